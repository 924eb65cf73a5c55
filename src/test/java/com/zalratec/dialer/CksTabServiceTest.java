/*
 * Runs the background service through its lifetime. Losing the network must report an error, and a
 * data state broadcast with the network back must reconnect to registered. A phone going off-hook
 * during a VoIP call must end that call. Destroying the service must leave no receivers
 * registered. The file also checks the saved-settings flag.
 */
package com.zalratec.dialer;

import static com.component.CkslibraryEnum.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class CksTabServiceTest extends DialerTestBase {

	@Test
	public void serviceFollowsTheNetworkAndThePhoneUntilDestroyed() {
		ServiceController<CksTabService> service = Robolectric.buildService(CksTabService.class).create();
		// START_STICKY asks the system to restart the service if it is killed.
		assertEquals(Service.START_STICKY, service.get().onStartCommand(null, 0, 1));
		assertTrue(CksTabService.mRunning);

		ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
		// Kept so the same network can be restored later in the test.
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle(0);
		// Both the state and its text come from the receiver's no-network branch.
		assertEquals(EConnectionError, StateManager.mState);
		assertEquals("No Internet Connection", StateManager.mStateInfo);

		shadowOf(connectivity).setActiveNetworkInfo(network);
		// From the error state, this broadcast with a network present reconnects, and 2000 ms is
		// enough for the test to see registered.
		app.sendBroadcast(new Intent("android.intent.action.ANY_DATA_STATE"));
		idle(2000);
		assertEquals(ERegistered, StateManager.mState);

		Receiver.manager(app).callTo("Bob", "5551234");
		idle(1500);
		assertTrue(StateManager.mInCall);
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
		idle(500);
		assertFalse(StateManager.mInCall);

		service.destroy();
		// Every receiver the service registered must be gone after destroy.
		assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
	}

	@Test
	public void settingsAreSavedOnlyOnceTheFlagIsWritten() {
		// Nothing is saved until the flag is written.
		assertFalse(DialerSettings.isSettingsSaved(app));
		prefs().edit().putBoolean(DialerSettings.APP_SETTINGS, true).commit();
		assertTrue(DialerSettings.isSettingsSaved(app));
	}
}
