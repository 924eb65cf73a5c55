/*
 * Drives the More screen of a registered Main through its three entries: About must open
 * AboutActivity showing the version text, IVR must call only once a number is stored, and
 * Reconnect must resend credentials and return to the keypad.
 */
package com.zalratec.dialer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MoreFragmentTest extends DialerTestBase {

	@Test
	public void moreScreenOpensAboutCallsTheIvrAndReconnects() {
		Main main = registeredMain();
		shadowOf(main).clickMenuItem(0);
		idle(0);

		main.findViewById(R.id.more_about).performClick();
		Intent about = shadowOf(app).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
		AboutActivity aboutActivity = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
		// The version TextView is expected as the first child of the activity's content root.
		View shown = ((ViewGroup) aboutActivity.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("Dialer 1.0", ((TextView) shown).getText().toString());

		// With no IVR number stored, the click must leave mCallInfo null, so no call is set up.
		prefs().edit().remove(DialerSettings.DIALER_IVR).commit();
		main.findViewById(R.id.more_ivr).performClick();
		assertNull(StateManager.mCallInfo);
		prefs().edit().putString(DialerSettings.DIALER_IVR, "5550100").commit();
		main.findViewById(R.id.more_ivr).performClick();
		assertEquals("IVR", StateManager.mCallInfo.getName());
		assertTrue(engineLog().contains("MakeCall 5550100"));

		main.findViewById(R.id.more_reconnect).performClick();
		idle(0);
		// Two entries mean the reconnect sent credentials again.
		assertEquals(2, count(engineLog(), "setCredentials"));
		assertNull(main.findViewById(R.id.more_reconnect));
		assertNotNull(main.findViewById(R.id.dialerFragmentKeypad));
	}
}
