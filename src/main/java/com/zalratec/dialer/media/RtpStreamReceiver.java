/*
 * Changes the voice-call stream's volume one step at a time for the call screen's volume keys,
 * through the shared context's AudioManager.
 */
package com.zalratec.dialer.media;

import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;

import com.zalratec.dialer.Receiver;

/**
 * The call's received audio. Its volume follows the volume keys of the call screen.
 */
public class RtpStreamReceiver {

	/**
	 * Turns the voice call volume one step up for the volume up key, otherwise one step down.
	 */
	public static void adjust(int keyCode, boolean down) {
		AudioManager audioManager = (AudioManager) Receiver.mContext.getSystemService(Context.AUDIO_SERVICE);
		// The flags are 0, so no volume panel or sound comes with the change.
		audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL,
				keyCode == KeyEvent.KEYCODE_VOLUME_UP ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, 0);
	}
}
