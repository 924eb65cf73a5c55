package com.zalratec.dialer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The program's start: Robolectric is the Android host here. Launches Main, lets the stand-in engine
 * connect and prints what the dialer screen then shows. The README's start command runs it; it is no test.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws InterruptedException {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// the engine's steps and the balance request run on the main looper's clock and a timer thread
		for (int second = 0; second < 8; second++) {
			DialerTestBase.idle(1000);
			Thread.sleep(200);
		}
		for (int id : new int[] { R.id.dialerState, R.id.dialerName, R.id.dialerFooter, R.id.dialerBalance }) {
			System.out.println(main.getResources().getResourceEntryName(id) + ": " + DialerTestBase.text(main, id));
		}
	}
}
