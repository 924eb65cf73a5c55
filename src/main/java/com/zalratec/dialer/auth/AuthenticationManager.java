/*
 * Authenticates the dialer through the native CKS library and keeps its results in the default
 * SharedPreferences. start reads the saved PIN, password, phone number, opcodes, last-auth
 * timestamp and server pair, adds device and app-version details, hands them all to the native
 * library and connects to the auth server. The library answers through the AuthResponseListener
 * callbacks: usingNewAuthSettings stores newly issued SIP, VPN, balance and branding settings,
 * UseCachedAuthSettings loads the stored ones back into the library, and saveServerAddress records
 * the server pair that the next start reuses. mOpcode is shared state, since the callback caches
 * whatever value was sent last.
 */
package com.zalratec.dialer.auth;

import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.zalratec.dialer.DialerSettings;
import com.zalratec.dialer.Receiver;
import com.zalratec.dialer.ckslib.AuthResponseListener;
import com.zalratec.dialer.ckslib.CksLogger;
import com.zalratec.dialer.ckslib.CksNativeLibrary;
import com.zalratec.dialer.info.PhoneInformation;

public class AuthenticationManager implements AuthResponseListener {
	/**
	 * Holds the opcode sent in the latest setCredentials call, set by start or connectionThread;
	 * usingNewAuthSettings stores it as PREF_CACHE_OPCODE.
	 */
	private int mOpcode;

	private CksNativeLibrary mCksNative;

	public AuthenticationManager(CksNativeLibrary nativeLibrary) {
		mCksNative = nativeLibrary;
		// Registered in the constructor, so callbacks can arrive as soon as start connects.
		mCksNative.addAuthResponseListener(this);

	}

	public void start() {

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(Receiver.mContext);
		mOpcode = settings.getInt(DialerSettings.PREF_OPCODE, 0);
		// The value sent is the stored opcode plus PLATINUM_OPCODE, so a stored 12 goes out as 12
		// + PLATINUM_OPCODE; mOpcode keeps this sum for usingNewAuthSettings to cache.
		mOpcode += DialerSettings.PLATINUM_OPCODE;
		// Opcode cached by the last usingNewAuthSettings, or 0 before any successful
		// authentication.
		int copcode = settings.getInt(DialerSettings.PREF_CACHE_OPCODE, 0);
		String username = settings.getString(DialerSettings.PREF_USERNAME, "");
		String password = settings.getString(DialerSettings.PREF_PASSWORD, "");
		String phone = settings.getString(DialerSettings.PREF_PHONENO, "");
		// 0 until usingNewAuthSettings has stored a server timestamp.
		long lastupdate = settings.getLong(DialerSettings.LAST_AUTHENTICATION_TIME, 0);

		long connectedServer1 = settings.getLong(DialerSettings.SERVER_1, 0);
		long connectedServer2 = settings.getLong(DialerSettings.SERVER_2, 0);

		// Elements 0 and 1 are passed on, so the array needs at least two entries.
		int[] version = PhoneInformation.getVersion(Receiver.mContext);

		mCksNative.setCredentials("2", Build.VERSION.RELEASE, PhoneInformation.getIMEI(),
				PhoneInformation.getCountryCode(), PhoneInformation.getOperatorCode(), PhoneInformation.getCellId(),
				mOpcode, username, password, phone, copcode, lastupdate, version[0], version[1]);

		mCksNative.setPlatinumOpcode(DialerSettings.PLATINUM_OPCODE);

		// A saved pair is reused only when both addresses are non-zero; with SERVER_1 saved and
		// SERVER_2 still 0, setServerSettings(0, 0) is called, the same as on a first run.
		if (connectedServer1 != 0 && connectedServer2 != 0) {
			this.mCksNative.setServerSettings(connectedServer1, connectedServer2);
		} else {
			this.mCksNative.setServerSettings(0, 0);
		}

		CksLogger.printDebug(mCksNative.getState(), "AuthenticationManager:Connect", "Connect");
		// Runs last, once credentials, platinum opcode and server settings are all set.
		mCksNative.connectAuthServer();

	}

	public void stop() {
		mCksNative.addAuthResponseListener(null);
	}

	/**
	 * Repeats start's connect sequence on a thread named ConnectionThread, but sends the stored
	 * opcode without PLATINUM_OPCODE and sets servers and platinum opcode before credentials. As a
	 * single Thread field it can be started only once per instance.
	 */
	final Thread connectionThread = new Thread(new Runnable() {

		@Override
		public void run() {

			Thread.currentThread().setName("ConnectionThread");

			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(Receiver.mContext);
			// Overwrites the value start left in mOpcode, so a later usingNewAuthSettings caches
			// this raw opcode.
			mOpcode = settings.getInt(DialerSettings.PREF_OPCODE, 0);
			int copcode = settings.getInt(DialerSettings.PREF_CACHE_OPCODE, 0);
			String username = settings.getString(DialerSettings.PREF_USERNAME, "");
			String password = settings.getString(DialerSettings.PREF_PASSWORD, "");
			String phone = settings.getString(DialerSettings.PREF_PHONENO, "");
			long lastupdate = settings.getLong(DialerSettings.LAST_AUTHENTICATION_TIME, 0);

			long connectedServer1 = settings.getLong(DialerSettings.SERVER_1, 0);
			long connectedServer2 = settings.getLong(DialerSettings.SERVER_2, 0);

			if (connectedServer1 != 0 && connectedServer2 != 0) {
				mCksNative.setServerSettings(connectedServer1, connectedServer2);
			} else {
				mCksNative.setServerSettings(0, 0);
			}

			mCksNative.setPlatinumOpcode(DialerSettings.PLATINUM_OPCODE);

			int[] version = PhoneInformation.getVersion(Receiver.mContext);

			mCksNative.setCredentials("2", Build.VERSION.RELEASE, PhoneInformation.getIMEI(),
					PhoneInformation.getCountryCode(), PhoneInformation.getOperatorCode(),
					PhoneInformation.getCellId(), mOpcode, username, password, phone, copcode, lastupdate, version[0],
					version[1]);
			CksLogger.printDebug(mCksNative.getState(), "AuthenticationManager:Connect", "Connect");
			mCksNative.connectAuthServer();

		}
	});

	@Override
	@Deprecated
	public void onReady() {

	}

	/**
	 * Stores only part of the response; flags such as bQuickRegistration, bUseVpn and
	 * bAllowSipIncoming, the background image values and the version bytes are not written here.
	 */
	@Override
	public void usingNewAuthSettings(String sip_server_ip, int iSipServerPort, int iVpnIp, int iVpnServerPort,
			int iBalanceServerIp, int iBalanceServerPort, boolean bQuickRegistration, boolean bUseVpn,
			boolean bAllowSipIncoming, boolean bUsePhoneNo, boolean bEnableOpcodeEdit, boolean bDialerUseBalanceServer,
			int iNumOfPacketsPerVpnHeader, String sDialerBrand, String sDialerIvr, String sDialerFooter,
			int iVpnPacketTime, String sEncryptionKey, String sBackgroundImageUrl, int iBackgroundImageColor,
			long lLastUpdateTimeStamp, int iVersionLength, byte[] sDialerVersion) {

		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Receiver.mContext).edit();

		// Next start reads this back as copcode and sends it with the credentials.
		editor.putInt(DialerSettings.PREF_CACHE_OPCODE, mOpcode);
		editor.putString(DialerSettings.SIP_SERVER_IP, sip_server_ip);
		editor.putInt(DialerSettings.SIP_SERVER_PORT, iSipServerPort);
		editor.putInt(DialerSettings.VPN_IP, iVpnIp);
		editor.putInt(DialerSettings.VPN_HANDSHAKE_PORT, iVpnServerPort);

		editor.putBoolean(DialerSettings.DIALER_USE_BALANCE_SERVER, bDialerUseBalanceServer);
		editor.putInt(DialerSettings.BALANCE_IP, iBalanceServerIp);
		editor.putInt(DialerSettings.BALANCE_PORT, iBalanceServerPort);

		editor.putInt(DialerSettings.VPN_RTP_BUNDLE_SIZE, iNumOfPacketsPerVpnHeader);
		editor.putInt(DialerSettings.PTIME, iVpnPacketTime);
		editor.putString(DialerSettings.ENCRYPTION_KEY, sEncryptionKey);
		editor.putBoolean(DialerSettings.DIALER_OPCODE_EDITABLE, bEnableOpcodeEdit);
		editor.putString(DialerSettings.DIALER_NAME, sDialerBrand);
		editor.putString(DialerSettings.DIALER_IVR, sDialerIvr);
		editor.putString(DialerSettings.DIALER_FOOTER, sDialerFooter);

		// The server's timestamp comes back as lastupdate on the next start.
		editor.putLong(DialerSettings.LAST_AUTHENTICATION_TIME, lLastUpdateTimeStamp);

		// commit writes synchronously, so the values are persisted before the callback returns.
		editor.commit();

	}

	@Override
	public void UseCachedAuthSettings(String pinNo) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(Receiver.mContext);

		// Every value read here is written by usingNewAuthSettings; before that runs the library
		// gets empty strings and zeros.
		String sip_server_ip = settings.getString(DialerSettings.SIP_SERVER_IP, "");
		int iSipServerPort = settings.getInt(DialerSettings.SIP_SERVER_PORT, 0);
		int iVpnIp = settings.getInt(DialerSettings.VPN_IP, 0);
		int iVpnServerPort = settings.getInt(DialerSettings.VPN_HANDSHAKE_PORT, 0);
		int iBalanceServerIp = settings.getInt(DialerSettings.BALANCE_IP, 0);
		int iBalanceServerPort = settings.getInt(DialerSettings.BALANCE_PORT, 0);
		int iVpnPacketTime = settings.getInt(DialerSettings.PTIME, 0);
		String sEncryptionKey = settings.getString(DialerSettings.ENCRYPTION_KEY, "");
		int iNumOfPacketsPerVpnHeader = settings.getInt(DialerSettings.VPN_RTP_BUNDLE_SIZE, 0);

		mCksNative.setCachedAttributes(sip_server_ip, iSipServerPort, iVpnIp, iVpnServerPort, iBalanceServerIp,
				iBalanceServerPort, iVpnPacketTime, iNumOfPacketsPerVpnHeader, sEncryptionKey, false, true, false,
				false);
	}

	/**
	 * Stored pair is read by start; if either value is 0 there, start falls back to
	 * setServerSettings(0, 0).
	 */
	@Override
	public void saveServerAddress(long lServerAddress1, long lServerAddress2) {

		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Receiver.mContext).edit();
		editor.putLong(DialerSettings.SERVER_1, lServerAddress1);
		editor.putLong(DialerSettings.SERVER_2, lServerAddress2);
		editor.commit();

	}

}
