/*
 * Gives the app one shared object for connecting, calling and switching the speaker. It also acts
 * as a broadcast receiver for network and phone changes. Its static context is the one every other
 * class uses for system services and for opening the call screen. Network loss is turned into an
 * engine-style error state. Regaining the network reconnects only from a failed or unregistered
 * state. A phone call going off-hook ends any VoIP call.
 */
package com.zalratec.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import com.component.CkslibraryEnum;
import com.zalratec.dialer.auth.AuthenticationManager;
import com.zalratec.dialer.info.PhoneInformation;

/**
 * One shared manager connects, calls and switches the speaker. CksTabService registers another instance
 * for connectivity, data and phone state changes.
 */
public class Receiver extends BroadcastReceiver {
	/**
	 * Read by PhoneInformation, RtpStreamReceiver and StateManager, so manager must have been
	 * called once before any of them runs.
	 */
	public static Context mContext;
	private static Receiver mManager;

	/**
	 * Created on the first connect and kept afterwards, so every later connect restarts the same
	 * authentication manager.
	 */
	private AuthenticationManager mAuthenticationManager;

	/**
	 * The shared manager. The context is set only if none exists yet, so an earlier one is kept.
	 */
	public static synchronized Receiver manager(Context context) {
		if (mContext == null)
			mContext = context;
		if (mManager == null)
			mManager = new Receiver();
		return mManager;
	}

	public void connect() {
		if (mAuthenticationManager == null)
			mAuthenticationManager = new AuthenticationManager(StateManager.mCksLibrary);
		mAuthenticationManager.start();
	}

	public void callTo(String name, String number) {
		// The call info is stored before dialling so that the call screen, opened by the engine's
		// first call state, already has the name and number.
		StateManager.mCallInfo = new StateManager.CallInfo(name, number);
		StateManager.mCksLibrary.MakeCall(number);
	}

	public void speaker(boolean on) {
		// Uses the static context, which must already be set by manager.
		AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setSpeakerphoneOn(on);
	}

	public void setStateObserver(StateObserver observer) {
		StateManager.mObserver = observer;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
			// A phone call going off-hook takes the audio, so the VoIP call ends.
			if (StateManager.mInCall && TelephonyManager.EXTRA_STATE_OFFHOOK
					.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE))) {
				StateManager.callEnd();
			}
		} else if (!PhoneInformation.isNetworkAvailable(context)) {
			// Any other broadcast, from connectivity or data state changes, without a network is
			// reported through StateManager as if the engine had sent it. The screens and mState
			// therefore show the error.
			StateManager.mManager.onState(CkslibraryEnum.EConnectionError, "No Internet Connection");
		} else if (StateManager.mState == CkslibraryEnum.EConnectionError
				|| StateManager.mState == CkslibraryEnum.EUnregistered) {
			// Only an error or unregistered state reconnects. A network change while already
			// registering or registered therefore starts no second sign-in.
			manager(context).connect();
		}
	}
}
