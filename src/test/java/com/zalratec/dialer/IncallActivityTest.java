/*
 * Drives the call screen through the intents StateManager starts. A call is set up through
 * Receiver or by reporting a state directly. The screen is built from the started intent and given
 * each later intent while it stays on top, so it redraws for every state. The tests cover the
 * state text and timer, ending the call, and accepting an incoming call. They also cover mute,
 * speaker, the DTMF pad and the volume keys, and that these are ignored before the call is
 * established.
 */
package com.zalratec.dialer;

import static com.component.CkslibraryEnum.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class IncallActivityTest extends DialerTestBase {

	/** The state manager has opened the call screen. */
	private Intent callScreenIntent() {
		// Takes the next started activity from the queue and checks that it is the call screen.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(IncallActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private ActivityController<IncallActivity> callScreen() {
		return Robolectric.buildActivity(IncallActivity.class, callScreenIntent()).setup();
	}

	/** The state manager opens the call screen again: on top already, it gets the intent and redraws. */
	private void reopen(ActivityController<IncallActivity> screen) {
		// Pause, new intent and resume match what happens when the call screen is already on top
		// and the state manager starts it again.
		screen.pause().newIntent(callScreenIntent()).resume();
	}

	@Test
	public void callScreenFollowsTheCallAndClosesAfterIt() {
		Receiver.manager(app).callTo("Bob", "5551234");
		// After 500 ms the call is expected to be calling, then ringing at 1000 ms and established
		// at 1500 ms.
		idle(500);
		ActivityController<IncallActivity> screen = callScreen();
		IncallActivity call = screen.get();
		assertEquals("Bob", text(call, R.id.incall_name));
		assertEquals("5551234", text(call, R.id.incall_number));
		assertEquals("Calling...", text(call, R.id.incall_state));
		idle(500);
		reopen(screen);
		assertEquals("Ringing...", text(call, R.id.incall_state));
		idle(500);
		reopen(screen);
		assertEquals("Call Established", text(call, R.id.incall_state));
		// The timer starts from the base stored when the call was established.
		assertEquals(StateManager.mCallInfo.base, ((Chronometer) call.findViewById(R.id.callElapsed)).getBase());

		// Ending the call reports a terminated state, which is the first state after the call and
		// so reopens the screen.
		call.findViewById(R.id.button_end_call).performClick();
		idle(500);
		reopen(screen);
		assertEquals("Call Terminated", text(call, R.id.incall_state));
		assertEquals(Color.RED, ((TextView) call.findViewById(R.id.incall_state)).getCurrentTextColor());
		// Two seconds after the termination, the screen is expected to finish and start
		// BringToFrontActivity, which finishes itself at once.
		idle(2000);
		assertEquals(BringToFrontActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(call.isFinishing());
		assertTrue(Robolectric.buildActivity(BringToFrontActivity.class).setup().get().isFinishing());
	}

	@Test
	public void acceptIsShownForAnIncomingCallAndAnswersIt() {
		// Reporting the incoming state directly creates the call info from the number and opens
		// the call screen.
		StateManager.mManager.onState(ECallReceiving, "5550001");
		ActivityController<IncallActivity> screen = callScreen();
		View accept = screen.get().findViewById(R.id.button_accept_call);
		assertEquals(View.VISIBLE, accept.getVisibility());
		assertEquals("5550001", text(screen.get(), R.id.incall_number));
		accept.performClick();
		// Accepting hides the accept button at once, before the engine reports the established
		// call.
		assertEquals(View.GONE, accept.getVisibility());
		idle(500);
		reopen(screen);
		assertEquals("Call Established", text(screen.get(), R.id.incall_state));
	}

	@Test
	public void establishedCallKeysMuteSwitchTheSpeakerSendDtmfAndSetTheVolume() {
		Receiver.manager(app).callTo("Bob", "5551234");
		// By 1500 ms the call is established, so the keys are active.
		idle(1500);
		IncallActivity call = callScreen().get();
		AudioManager audio = app.getSystemService(AudioManager.class);

		ImageButton mic = call.findViewById(R.id.mic);
		mic.performClick();
		assertTrue(engineLog().contains("SetMute true"));
		// The mic drawable is expected to change once mute is on.
		assertEquals(R.drawable.incall_mic, shadowOf(mic.getDrawable()).getCreatedFromResId());
		call.findViewById(R.id.speaker).performClick();
		assertTrue(audio.isSpeakerphoneOn());

		call.findViewById(R.id.dtmf).performClick();
		View pad = call.findViewById(R.id.dtmfpad);
		assertEquals(View.VISIBLE, pad.getVisibility());
		click(pad, "5");
		assertTrue(engineLog().contains("SendDtmf 5"));
		// while the pad shows, the other keys are ignored; back hides it
		mic.performClick();
		assertFalse(engineLog().contains("SetMute false"));
		// Back hides the pad.
		call.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.GONE, pad.getVisibility());

		// Starting at volume 3, volume down gives 2 and volume up gives 3 again.
		audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 3, 0);
		call.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
		call.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
	}

	@Test
	public void muteSpeakerAndPadAreIgnoredBeforeTheCallIsEstablished() {
		Receiver.manager(app).callTo("Bob", "5551234");
		// At 500 ms the call is only calling, not yet established.
		idle(500);
		IncallActivity call = callScreen().get();
		call.findViewById(R.id.mic).performClick();
		call.findViewById(R.id.speaker).performClick();
		call.findViewById(R.id.dtmf).performClick();
		// None of the three keys acted: no mute was sent, the speaker stayed off and the pad
		// stayed hidden.
		assertFalse(engineLog().contains("SetMute"));
		assertFalse(app.getSystemService(AudioManager.class).isSpeakerphoneOn());
		assertEquals(View.GONE, call.findViewById(R.id.dtmfpad).getVisibility());
	}
}
