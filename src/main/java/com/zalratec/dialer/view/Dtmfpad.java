/*
 * A 12-key pad for the call screen. It reuses Dialpad's layout of the digits, star and pound, but
 * sends each pressed key's character straight to the engine instead of to a listener.
 */
package com.zalratec.dialer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.zalratec.dialer.StateManager;

/**
 * The call screen's 12-key pad: a key sends its digit to the engine.
 */
public class Dtmfpad extends Dialpad {

	public Dtmfpad(Context context, AttributeSet attrs) {
		// Twelve keys stop after "#", so Add, Call and Delete are left out.
		super(context, attrs, 12);
	}

	@Override
	public void onClick(View key) {
		// The first character of the tag is the key itself, for example "#" sends '#'.
		StateManager.mCksLibrary.SendDtmf(((String) key.getTag()).charAt(0));
	}

	@Override
	public boolean onLongClick(View key) {
		// Returning false turns every long press into a plain click, so a long press on 0 sends
		// '0' rather than a plus.
		return false;
	}
}
