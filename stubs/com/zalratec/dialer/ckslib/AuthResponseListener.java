/*
 * Stand-in for the native engine library: how the engine hands the auth server's answers to the app.
 * The real engine and its servers can't be had here; see README.md.
 */
package com.zalratec.dialer.ckslib;

public interface AuthResponseListener {
	void onReady();

	void usingNewAuthSettings(String sip_server_ip, int iSipServerPort, int iVpnIp, int iVpnServerPort,
			int iBalanceServerIp, int iBalanceServerPort, boolean bQuickRegistration, boolean bUseVpn,
			boolean bAllowSipIncoming, boolean bUsePhoneNo, boolean bEnableOpcodeEdit, boolean bDialerUseBalanceServer,
			int iNumOfPacketsPerVpnHeader, String sDialerBrand, String sDialerIvr, String sDialerFooter,
			int iVpnPacketTime, String sEncryptionKey, String sBackgroundImageUrl, int iBackgroundImageColor,
			long lLastUpdateTimeStamp, int iVersionLength, byte[] sDialerVersion);

	void UseCachedAuthSettings(String pinNo);

	void saveServerAddress(long lServerAddress1, long lServerAddress2);
}
