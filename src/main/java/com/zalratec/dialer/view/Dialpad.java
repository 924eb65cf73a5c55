/*
 * Builds a keypad in code as rows of three buttons. Each button is tagged with its label. A click
 * finds the label's index and reports the key code and tone at the same index in the parallel
 * arrays to one listener. Long presses on 0 and on Delete report extra codes instead. Subclasses
 * can build a shorter pad from the first keys and replace the click handling.
 */
package com.zalratec.dialer.view;

import android.content.Context;
import android.media.ToneGenerator;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.Arrays;

/**
 * The dialer's keypad, three keys a row. Digit keys send their KeyEvent code with the matching DTMF tone;
 * the other keys send the dialer's own codes with tone -1. A long press on 0 sends '+', and a long press
 * on delete clears.
 */
public class Dialpad extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {

	public interface OnDialpadKeyListener {
		void onClick(int keyCode, int keyTone);
	}

	/**
	 * LABELS, KEYS and TONES are parallel and must stay the same length and order. For example,
	 * "#" at index 11 maps to KEYCODE_POUND and TONE_DTMF_P.
	 */
	private static final String[] LABELS = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "0", "#", "Add",
			"Call", "Delete" };
	private static final int[] KEYS = { KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3,
			KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_8,
			KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_STAR, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_POUND, -1324, -15624,
			-110324 };
	private static final int[] TONES = { ToneGenerator.TONE_DTMF_1, ToneGenerator.TONE_DTMF_2,
			ToneGenerator.TONE_DTMF_3, ToneGenerator.TONE_DTMF_4, ToneGenerator.TONE_DTMF_5, ToneGenerator.TONE_DTMF_6,
			ToneGenerator.TONE_DTMF_7, ToneGenerator.TONE_DTMF_8, ToneGenerator.TONE_DTMF_9, ToneGenerator.TONE_DTMF_S,
			ToneGenerator.TONE_DTMF_0, ToneGenerator.TONE_DTMF_P, -1, -1, -1 };
	/**
	 * Sent only by a long press on Delete.
	 */
	private static final int KEY_CLEAR = -110323;

	private OnDialpadKeyListener mListener;

	public Dialpad(Context context, AttributeSet attrs) {
		this(context, attrs, LABELS.length);
	}

	/**
	 * A pad of the first keys only. Each key's tag is its label.
	 */
	protected Dialpad(Context context, AttributeSet attrs, int keys) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LinearLayout row = null;
		// A new row starts at every third key, so the full 15 keys make five rows and 12 keys make
		// four. Because i = 0 always starts a row, row is never null when a key is added.
		for (int i = 0; i < keys; i++) {
			if (i % 3 == 0) {
				row = new LinearLayout(context);
				addView(row);
			}
			Button key = new Button(context);
			key.setText(LABELS[i]);
			// The tag is what onClick and the tests look keys up by, independent of the displayed
			// text.
			key.setTag(LABELS[i]);
			key.setOnClickListener(this);
			key.setOnLongClickListener(this);
			// A width of 0 with weight 1 gives the three keys of a row equal shares of its width.
			row.addView(key, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
	}

	public void setOnDialpadKeyListener(OnDialpadKeyListener listener) {
		mListener = listener;
	}

	@Override
	public void onClick(View key) {
		// The tag is one of the labels, so the index is always found for keys this pad built.
		int i = Arrays.asList(LABELS).indexOf(key.getTag());
		// The listener must be set before the first click.
		mListener.onClick(KEYS[i], TONES[i]);
	}

	/**
	 * On any other key a long press is not handled, so it ends as a click.
	 */
	@Override
	public boolean onLongClick(View key) {
		if ("0".equals(key.getTag())) {
			// Reports a plus with tone -1, the same value the non-digit keys use.
			mListener.onClick(KeyEvent.KEYCODE_PLUS, -1);
		} else if ("Delete".equals(key.getTag())) {
			mListener.onClick(KEY_CLEAR, -1);
		} else {
			return false;
		}
		// Returning true consumes the long press, so no click follows it.
		return true;
	}
}
