/*
 * Activity that finishes immediately on creation; IncallActivity starts it when leaving an ended
 * call.
 */
package com.zalratec.dialer;

import android.app.Activity;
import android.os.Bundle;

public class BringToFrontActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}

}
