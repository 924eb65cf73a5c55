/*
 * Holds the SharedPreferences key names the dialer uses for server addresses, ports, credentials,
 * audio options and branding, plus default values for several options. Its one method reports
 * whether settings have been saved, reading the flag from the default shared preferences.
 */
package com.zalratec.dialer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class DialerSettings {

	public static final boolean IS_PLATINUM_DIALER = true;
	public static final int PLATINUM_OPCODE = 1000000;

	public static String SERVER_1 = "server1";
	public static String SERVER_2 = "server2";

	public static String LOCAL_IP = "localip";
	public static String LOCAL_PORT = "localport";

	public static String LOCAL_RTP_PORT = "localrtpport";

	public static String SIP_SERVER_IP = "sipserverip";
	public static String SIP_SERVER_PORT = "sipserverport";

	public static String VPN_IP = "vpnip";

	public static String VPN_HANDSHAKE_PORT = "vpnhandshakeport";
	public static String VPN_RTP_PORT = "vpnrtpport";
	
	public static String VPN_RTP_BUNDLE_SIZE = "rtpbundlesize";

	public static String BALANCE_IP = "balanceip";
	public static String BALANCE_PORT = "balanceport";

	public static String PTIME = "ptime";
	public static String ENCRYPTION_KEY = "encryptkey";

	public static String PREF_OPCODE = "opcode";
	public static String PREF_CACHE_OPCODE = "cacheopcode";

	public static String PREF_USERNAME = "username";
	public static String PREF_PASSWORD = "password";
	public static String PREF_PHONENO = "phoneno";

	public static String PREF_ECHO_CANCEL = "echooption2";
	public static String PREF_AUDIO_MODE = "audiooption";

	public static String DIALER_NAME = "dialername";
	public static String DIALER_FOOTER = "dialerfooter";
	public static String DIALER_IVR = "dialerivr";

	public static String DIALER_OPCODE_EDITABLE = "dialeropcodeedit";

	public static String DIALER_USE_BALANCE_SERVER = "bUseBalanceServer";
	public static String DIALER_BALANCE_URL = "dialerbalanceurl";

	public static String LAST_AUTHENTICATION_TIME = "authtime";

	public static String APP_ON = "on";
	/**
	 * Despite its name, this key holds the boolean flag that isSettingsSaved reads; a missing
	 * value counts as not saved.
	 */
	public static String APP_SETTINGS = "noprofile";

	/**
	 * Defaults that pair with the keys above: opcode editable, echo cancel off, audio option on
	 * and balance server off.
	 */
	public static boolean DEFAULT_DIALER_OPCODE_EDITABLE = true;
	public static boolean DEFAULT_ECHO_OPTION = false;
	public static boolean DEFAULT_AUDIO_OPTION = true;
	public static boolean DEFAULT_DIALER_USE_BALANCE_SERVER = false;
	/**
	 * A null default, so a lookup that falls back to it yields no URL.
	 */
	public static String DEFAULT_DIALER_BALANCE_URL = null;

	public static boolean isSettingsSaved(Context context) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Returns false when the key has never been written, such as on a first run.
		return settings.getBoolean(DialerSettings.APP_SETTINGS, false);
	}
}
