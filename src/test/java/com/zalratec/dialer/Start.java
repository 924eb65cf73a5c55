/*
 * Asserts nothing: it passes whatever the screen shows unless launching or waiting throws.
 */
package com.zalratec.dialer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The program's start: Robolectric is the Android host here. Launches Main, lets the stand-in engine
 * connect and prints what the dialer screen then shows. The README's start command runs it; it is no test.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws InterruptedException {
		Main main = DialerTestBase.registeredMain();
		// An empty balance field means the engine's balance report hasn't reached the screen yet.
		DialerTestBase.waitFor(() -> !DialerTestBase.text(main, R.id.dialerBalance).isEmpty());
		for (int id : new int[] { R.id.dialerState, R.id.dialerName, R.id.dialerFooter, R.id.dialerBalance }) {
			// Each line pairs the view's resource entry name, such as dialerState, with its text.
			System.out.println(main.getResources().getResourceEntryName(id) + ": " + DialerTestBase.text(main, id));
		}
	}
}
