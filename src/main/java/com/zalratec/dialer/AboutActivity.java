/*
 * Builds the about screen in code as a single TextView with the app name followed by the major and
 * minor version, such as "name 1.0".
 */
package com.zalratec.dialer;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.zalratec.dialer.info.PhoneInformation;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Gives {0, 0} when the package can't be found, so the screen then shows "0.0".
		int[] version = PhoneInformation.getVersion(this);
		TextView about = new TextView(this);
		about.setText(getString(R.string.app_name) + " " + version[0] + "." + version[1]);
		setContentView(about);
	}
}
