/*
 * Stand-in for the native engine library (calls, SIP/VPN media) and the operator's auth and balance
 * servers, which can't be had here; see README.md. It makes no connection and plays no audio: it answers
 * from the server record in stubs/server.properties (the system property dialer.server names another
 * file) and reports the engine's states on the main thread, one step at a time.
 */
package com.zalratec.dialer.ckslib;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.component.CkslibraryEnum;
import com.zalratec.dialer.StateObserver;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Properties;

public class CksNativeLibrary {
	private static final String TAG = "CksNativeLibrary";
	private static final long STEP = 500;
	private static CksNativeLibrary mInstance;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	// Token of the pending steps of a connection or a call; a new one drops them.
	private final Object mSteps = new Object();
	private CkslibraryEnum mState = CkslibraryEnum.EAccessPoint;
	private AuthResponseListener mAuthListener;
	private BalanceListener mBalanceListener;
	private StateObserver mStateObserver;
	private int mOpcode, mCachedOpcode;
	private long mLastUpdate;
	private String mPin;

	public static synchronized CksNativeLibrary getInstance() {
		if (mInstance == null) {
			mInstance = new CksNativeLibrary();
		}
		return mInstance;
	}

	public void addAuthResponseListener(AuthResponseListener listener) {
		mAuthListener = listener;
	}

	public void setBalanceListener(BalanceListener listener) {
		mBalanceListener = listener;
	}

	public void setStateObserver(StateObserver observer) {
		mStateObserver = observer;
	}

	public CkslibraryEnum getState() {
		return mState;
	}

	public void setCredentials(String platform, String osVersion, String imei, String countryCode,
			String operatorCode, int cellId, int opcode, String pin, String password, String phone, int cachedOpcode,
			long lastUpdate, int versionMajor, int versionMinor) {
		mOpcode = opcode;
		mPin = pin;
		mCachedOpcode = cachedOpcode;
		mLastUpdate = lastUpdate;
		log("setCredentials opcode=" + opcode + " pin=" + pin + " password=" + password + " phone=" + phone
				+ " cachedOpcode=" + cachedOpcode + " lastUpdate=" + lastUpdate + " version=" + versionMajor + "."
				+ versionMinor);
	}

	public void setPlatinumOpcode(int opcode) {
		log("setPlatinumOpcode " + opcode);
	}

	public void setServerSettings(long server1, long server2) {
		log("setServerSettings " + server1 + " " + server2);
	}

	public void setCachedAttributes(String sipServerIp, int sipServerPort, int vpnIp, int vpnServerPort,
			int balanceServerIp, int balanceServerPort, int vpnPacketTime, int packetsPerVpnHeader,
			String encryptionKey, boolean quickRegistration, boolean useVpn, boolean allowSipIncoming,
			boolean usePhoneNo) {
		log("setCachedAttributes sip=" + sipServerIp + ":" + sipServerPort + " key=" + encryptionKey);
	}

	/** Authenticating, the auth server's answer, then Registering and Registered. */
	public void connectAuthServer() {
		steps(CkslibraryEnum.EAuthenticating);
		mHandler.postAtTime(new Runnable() {
			@Override
			public void run() {
				answerAuthRequest();
				steps(CkslibraryEnum.ERegistering, CkslibraryEnum.ERegistered);
			}
		}, mSteps, SystemClock.uptimeMillis() + 2 * STEP);
	}

	private void answerAuthRequest() {
		if (mAuthListener == null) {
			return;
		}
		Properties record = record();
		long lastUpdate = Long.parseLong(record.getProperty("lastupdate"));
		if (mCachedOpcode == mOpcode && mLastUpdate == lastUpdate) {
			mAuthListener.UseCachedAuthSettings(mPin);
		} else {
			mAuthListener.usingNewAuthSettings(record.getProperty("sip.ip"), number(record, "sip.port"),
					address(record, "vpn.ip"), number(record, "vpn.port"), address(record, "balance.ip"),
					number(record, "balance.port"), false, true, true, false, true,
					Boolean.parseBoolean(record.getProperty("balance.server")), number(record, "packets"),
					record.getProperty("brand"), record.getProperty("ivr"), record.getProperty("footer"),
					number(record, "ptime"), record.getProperty("key"), "", 0, lastUpdate, 0, new byte[0]);
			mAuthListener.saveServerAddress(address(record, "server1") & 0xffffffffL,
					address(record, "server2") & 0xffffffffL);
		}
	}

	public void ConnectBalanceServer() {
		report(CkslibraryEnum.JBalanceReceived, record().getProperty("balance"), null, STEP);
	}

	public void RequestBalanceUrl() {
		mBalanceListener.onBalanceUrlResponse(record().getProperty("balance.url"));
	}

	public void receivedBalance(String balance) {
		report(CkslibraryEnum.JBalanceReceived, balance, null, 0);
	}

	public void MakeCall(String number) {
		log("MakeCall " + number);
		steps(CkslibraryEnum.ECalling, CkslibraryEnum.ERinging, CkslibraryEnum.ECallEstablished);
	}

	public void AcceptCall() {
		steps(CkslibraryEnum.ECallEstablished);
	}

	public void EndCall() {
		steps(CkslibraryEnum.ERegistered);
	}

	public void SetMute(boolean mute) {
		log("SetMute " + mute);
	}

	public void SendDtmf(char digit) {
		log("SendDtmf " + digit);
	}

	/** Drops the steps still pending and reports the given states, one a step. */
	private void steps(CkslibraryEnum... states) {
		mHandler.removeCallbacksAndMessages(mSteps);
		for (int i = 0; i < states.length; i++) {
			report(states[i], "", mSteps, (i + 1) * STEP);
		}
	}

	private void report(final CkslibraryEnum state, final String info, Object token, long delay) {
		mHandler.postAtTime(new Runnable() {
			@Override
			public void run() {
				if (state != CkslibraryEnum.JBalanceReceived) {
					mState = state;
				}
				mStateObserver.onState(state, info);
			}
		}, token, SystemClock.uptimeMillis() + delay);
	}

	private void log(String message) {
		CksLogger.printDebug(mState, TAG, message);
	}

	private static Properties record() {
		Properties record = new Properties();
		try (InputStream in = new FileInputStream(System.getProperty("dialer.server", "stubs/server.properties"))) {
			record.load(in);
		} catch (IOException e) {
			throw new IllegalStateException("no server record", e);
		}
		return record;
	}

	private static int number(Properties record, String key) {
		return Integer.parseInt(record.getProperty(key));
	}

	private static int address(Properties record, String key) {
		try {
			return ByteBuffer.wrap(InetAddress.getByName(record.getProperty(key)).getAddress()).getInt();
		} catch (UnknownHostException e) {
			throw new IllegalArgumentException(key, e);
		}
	}
}
