/*
 * Launches the app with the dialer screen. It records the application context for other code to
 * use. On the first launch it starts the background service and the engine connection. Later
 * launches, which find the service's running flag set, leave both alone. The options menu swaps
 * the dialer for the more screen.
 */
package com.zalratec.dialer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.zalratec.dialer.fragment.DialerFragment;
import com.zalratec.dialer.fragment.MoreFragment;

/**
 * Launcher. Hosts the dialer screen, opens the more screen from the options menu, and starts the
 * background service and the connection unless the service runs already.
 */
public class Main extends FragmentActivity {
	/**
	 * Set on every onCreate. It holds the application context rather than the activity, so keeping
	 * it in a static field does not keep a destroyed activity alive.
	 */
	public static Context mApplicationContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApplicationContext = getApplicationContext();
		setContentView(R.layout.main);

		// The bundle is null only on a first creation. After a recreation the fragment manager
		// restores the dialer itself, and adding another here would stack a second dialer in the
		// container.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.container, new DialerFragment()).commit();
		}

		// The flag keeps a relaunch from starting a second sign-in. Receiver.manager keeps
		// whichever context it got first, so giving it the application context here avoids tying
		// it to this activity.
		if (!CksTabService.mRunning) {
			startService(new Intent(this, CksTabService.class));
			Receiver.manager(mApplicationContext).connect();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu has one untitled-ID item, and onOptionsItemSelected does not check which item
		// was chosen.
		menu.add("More");
		return true;
	}

	/**
	 * The only item opens the more screen on the back stack, so back returns to the dialer.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		getSupportFragmentManager().beginTransaction().replace(R.id.container, new MoreFragment())
				.addToBackStack(null).commit();
		return true;
	}
}
