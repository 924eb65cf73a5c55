/*
 * Shows the in-call screen for the call held in StateManager: its state text, an elapsed-time
 * chronometer, and end, accept, mute, speaker and DTMF-pad buttons. onResume maps
 * StateManager.mState to the status text. Once StateManager.mInCall is false, it marks the call as
 * terminated and posts a message that opens BringToFrontActivity and finishes this screen two
 * seconds later. A wake lock and a keyguard lock are held from onStart to onStop so the screen
 * stays on over the lock screen.
 */
package com.zalratec.dialer;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalratec.dialer.media.RtpStreamReceiver;
import com.zalratec.dialer.view.Dtmfpad;
import com.component.CkslibraryEnum;

public class IncallActivity extends Activity implements View.OnClickListener  {

	private Chronometer incallElapsedTime;
	
	private ImageButton speaker;
	private ImageButton dtmf;
	private ImageButton mic;
		
	private Dtmfpad dtmfpad;
	private EditText dtmfEditText;
	
	/**
	 * Static, so the speaker state outlives this instance; it is reset to false in init and when
	 * the call is seen ended.
	 */
	public static boolean mSpeakerOn; 
	public static boolean mBtoothOn; 
	private boolean mMicOn; 
	
	/**
	 * True once the chronometer has been started from the call's base time, so later resumes or
	 * messages do not restart it.
	 */
	private boolean started;
	
	private Button endButton, acceptButton;
	
	private TextView incallName, incallNumber, incallState;

	private PowerManager.WakeLock powerLock;
	private AudioManager mAudioManager;
	
	private KeyguardManager.KeyguardLock keyLock;
	
	private int mBtoothState = -1;

	/**
	 * Message 0 leaves the screen after a call ends; message 1 starts the timer only if call info
	 * exists and the timer is not running yet.
	 */
	final Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			
			switch(msg.what){
			
			case 0:
				Intent intent =new Intent();
				intent.setClass(IncallActivity.this, BringToFrontActivity.class);
				startActivity(intent);
				IncallActivity.this.finish();
				break;
				
			case 1:
				if((!started)&&(StateManager.mCallInfo!=null)){
					incallElapsedTime.setTextColor(Color.BLUE);
					incallElapsedTime.setBase(StateManager.mCallInfo.base);
					incallElapsedTime.start();
					started = true;
					incallState.setText("Call Established");
				}
				break;
			}
		}
	};

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Lets the window show over the keyguard and ignores touches from the cheek during the
		// call.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.incall_layout);
		
		init();
	}
	
	private void init(){
		
		mAudioManager =  (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		
		dtmfpad = findViewById(R.id.dtmfpad);
		
		incallElapsedTime = findViewById(R.id.callElapsed);

		incallName = findViewById(R.id.incall_name);
		incallNumber = findViewById(R.id.incall_number);
		incallState = findViewById(R.id.incall_state);
		
		endButton = findViewById(R.id.button_end_call);
		acceptButton = findViewById(R.id.button_accept_call);
		
		speaker = findViewById(R.id.speaker);
		dtmf = findViewById(R.id.dtmf);
		mic = findViewById(R.id.mic);

		
		endButton.setOnClickListener(this);
		acceptButton.setOnClickListener(this);
		speaker.setOnClickListener(this);
		dtmf.setOnClickListener(this);
		mic.setOnClickListener(this);
		

		// Each new instance starts with the timer stopped and mute, speaker and Bluetooth off.
		started = false;
		
		mMicOn = false;
		mSpeakerOn = false;
		mBtoothOn = false;
		
		if(StateManager.mCallInfo != null){
			incallName.setText(StateManager.mCallInfo.getName());
			incallNumber.setText(StateManager.mCallInfo.getPhoneNo());
		}
		
	}
	
	
	@Override
	public void onStart(){
		super.onStart();
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		powerLock = pm.newWakeLock(
				(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
						| PowerManager.ACQUIRE_CAUSES_WAKEUP), "PlDialer.PWLock");
		powerLock.acquire();
		
		KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		keyLock = km.newKeyguardLock("PlDialer.KYLock");
		keyLock.disableKeyguard();

		// Restarts the chronometer that onStop halted; setting the stored call base keeps the
		// shown duration counting from the call's start.
		if(incallElapsedTime!=null&&(StateManager.mCallInfo != null)){
			if(started){
				incallElapsedTime.setBase(StateManager.mCallInfo.base);
				incallElapsedTime.start();
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		switch(StateManager.mState){
		case ECalling:
			//do incall
			incallState.setText("Calling...");
			break;
		
		case ERinging: 
			
			incallState.setText("Ringing...");
			// Posts message 1 after 100000 ms (100 seconds), which starts the timer then if it has
			// not started by that time.
			handler.sendEmptyMessageDelayed(1, 100000);
			
			break;
			
		case ECallReceiving: 
			//incoming call
			incallState.setText("Ringing...");
			
			// Only an incoming call shows the accept button.
			acceptButton.setVisibility(View.VISIBLE);
			break;
		
		case ECallEstablished:
			if(StateManager.mCallInfo != null){
				if(!started){
					incallElapsedTime.setTextColor(Color.BLUE);
					incallElapsedTime.setBase(StateManager.mCallInfo.base);
					incallElapsedTime.start();
					started = true;
				}
				incallState.setText("Call Established");
			}
			break;

		default:
			break;
		}
		
		// Checked after the state switch, so a finished call overrides whatever text the switch
		// set.
		if(!StateManager.mInCall){
			incallState.setTextColor(Color.RED);
			incallState.setText("Call Terminated");
			incallElapsedTime.stop();
			
			if(mBtoothOn){
				mAudioManager.stopBluetoothSco();
			}

			// Message 0 runs 2000 ms later, so "Call Terminated" stays visible for two seconds
			// before the screen closes.
			handler.sendEmptyMessageDelayed(0,2000);
			mSpeakerOn = false;
			mBtoothOn = false;
		}
	}
	
	@Override
	public void onStop() {
		
		super.onStop();
		// The isHeld check avoids releasing a lock that is not held; a new lock is created on each
		// onStart.
		if (powerLock != null && powerLock.isHeld()) {
			powerLock.release();
			powerLock = null;
		}
		
		if (keyLock != null) {
			keyLock.reenableKeyguard();
			keyLock = null;
		}
		
		if(incallElapsedTime != null)
			incallElapsedTime.stop();
		
	}
	
	@Override
	public void onClick(View view) {
		
		// While the DTMF pad is visible, every button press here is ignored; only the back key
		// hides the pad.
		if(dtmfpad.getVisibility() != View.VISIBLE){
		
			switch (view.getId()) {
				case R.id.button_end_call:
					StateManager.callEnd();
					break;
				case R.id.button_accept_call:
					acceptButton.setVisibility(View.GONE);
					StateManager.callAccept();
					break;
				case R.id.mic:
					if(StateManager.mState == CkslibraryEnum.ECallEstablished) {
						// mMicOn true means muted: a press unmutes and shows incall_mic2,
						// otherwise it mutes and shows incall_mic.
						if (mMicOn) {
							StateManager.mCksLibrary.SetMute(false);
							mic.setImageResource(R.drawable.incall_mic2);
						} else {
							StateManager.mCksLibrary.SetMute(true);
							mic.setImageResource(R.drawable.incall_mic);
						}
						mMicOn = !mMicOn;
					}
					break;
				case R.id.speaker:
					// Speaker toggles only when Bluetooth is off and the call is ringing or
					// established; the flag flips before restoreSpeakerMode applies it.
					if((!mBtoothOn)&&((StateManager.mState == CkslibraryEnum.ECallEstablished)||(StateManager.mState == CkslibraryEnum.ERinging))) {
		
						if (mSpeakerOn) {
							speaker.setImageResource(R.drawable.incall_speaker2);
						} else {
							speaker.setImageResource(R.drawable.incall_speaker);
						}
						mSpeakerOn = !mSpeakerOn;
						restoreSpeakerMode();
					}
					break;
				case R.id.dtmf:
					if(StateManager.mState == CkslibraryEnum.ECallEstablished) {
						if (dtmfpad.getVisibility() == View.GONE) {
							dtmfpad.setVisibility(View.VISIBLE);
						} else {
							dtmfpad.setVisibility(View.GONE);
						}
					}
					break;
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys go to RtpStreamReceiver and back only hides the pad; all three are consumed,
		// so back never closes this screen, while other keys return false for default handling.
		boolean result = true;
		switch(keyCode){
		case KeyEvent.KEYCODE_VOLUME_UP:
			RtpStreamReceiver.adjust(keyCode, true);
			break;
		
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			RtpStreamReceiver.adjust(keyCode, true);
			break;
			
		case KeyEvent.KEYCODE_BACK:
			if(dtmfpad.getVisibility() == View.VISIBLE) {
				dtmfpad.setVisibility(View.GONE);
			}
			break;
			
		default:
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Applies mSpeakerOn through the manager that Receiver returns for this activity.
	 */
	public void restoreSpeakerMode() {
		
		if (mSpeakerOn) {
			Receiver.manager(this).speaker(true);
		} else {
			Receiver.manager(this).speaker(false);
		}
		
	}


}
