/*
 * Checks sign-in through Receiver.manager(app).connect(). The first run sends the stored
 * preferences to the engine with empty cache values. The server's settings are then written to the
 * preferences. A second connect must send those cached values back to the engine.
 */
package com.zalratec.dialer;

import static org.junit.Assert.*;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class AuthenticationManagerTest extends DialerTestBase {

	@Test
	public void signInSendsStoredValuesStoresNewSettingsThenTakesTheCachedOnes() {
		// Written with commit so the values are on disk before connect reads them.
		prefs().edit().putInt(DialerSettings.PREF_OPCODE, 42).putString(DialerSettings.PREF_USERNAME, "1234")
				.putString(DialerSettings.PREF_PASSWORD, "secret").putString(DialerSettings.PREF_PHONENO, "5550001")
				.commit();
		Receiver.manager(app).connect();
		idle(1000);
		// The stored opcode 42 is expected to reach the engine as 1000042, and the cache fields
		// are 0 because nothing has been cached yet.
		assertTrue(engineLog().contains("setCredentials opcode=1000042 pin=1234 password=secret phone=5550001"
				+ " cachedOpcode=0 lastUpdate=0 version=1.0"));
		// With no servers cached, the first sign-in passes 0 for both.
		assertTrue(engineLog().contains("setServerSettings 0 0"));
		// These are the server's answer, as saved to the preferences after the first sign-in.
		assertEquals(1000042, prefs().getInt(DialerSettings.PREF_CACHE_OPCODE, 0));
		assertEquals("Sample Telecom", prefs().getString(DialerSettings.DIALER_NAME, ""));
		assertEquals("5550100", prefs().getString(DialerSettings.DIALER_IVR, ""));
		assertTrue(prefs().getBoolean(DialerSettings.DIALER_USE_BALANCE_SERVER, false));
		assertEquals(1765000000000L, prefs().getLong(DialerSettings.LAST_AUTHENTICATION_TIME, 0));
		assertEquals(0x7f000001L, prefs().getLong(DialerSettings.SERVER_1, 0));
		assertEquals(0x7f000002L, prefs().getLong(DialerSettings.SERVER_2, 0));

		// Clearing the log makes the assertions below see only the second sign-in.
		ShadowLog.clear();
		// The same shared manager and authentication manager are used again.
		Receiver.manager(app).connect();
		idle(1000);
		// The cached opcode and time saved by the first run now go back to the engine.
		assertTrue(engineLog().contains("cachedOpcode=1000042 lastUpdate=1765000000000"));
		assertTrue(engineLog().contains("setServerSettings " + 0x7f000001L + " " + 0x7f000002L));
		assertTrue(engineLog().contains("setCachedAttributes sip=127.0.0.1:5060 key=0123456789abcdef"));
	}
}
