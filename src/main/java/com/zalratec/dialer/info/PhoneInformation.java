/*
 * Static helpers that read the app version and device and network details from the platform's
 * services. They use the shared context set through Receiver.manager, which must run first. Every
 * telephony lookup gets a fresh TelephonyManager. Absent values fall back to an empty string or
 * zero where the code handles them.
 */
package com.zalratec.dialer.info;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.zalratec.dialer.Receiver;

/**
 * What the auth server is told of the phone, and whether it has a network.
 */
public class PhoneInformation {

	/**
	 * The major and minor numbers of the manifest's versionName.
	 */
	public static int[] getVersion(Context context) {
		try {
			// The pattern is a regex, so the dot is escaped. A versionName of "1.0" splits into
			// ["1", "0"] and gives {1, 0}.
			String[] version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName
					.split("\\.");
			return new int[] { Integer.parseInt(version[0]), Integer.parseInt(version[1]) };
		} catch (PackageManager.NameNotFoundException e) {
			// Only a missing package falls back to {0, 0}.
			return new int[] { 0, 0 };
		}
	}

	public static String getIMEI() {
		String imei = telephony().getDeviceId();
		// A null device ID becomes an empty string, so callers always get a non-null value.
		return imei == null ? "" : imei;
	}

	public static String getCountryCode() {
		return telephony().getNetworkCountryIso();
	}

	public static String getOperatorCode() {
		return telephony().getNetworkOperator();
	}

	public static int getCellId() {
		CellLocation location = telephony().getCellLocation();
		// instanceof is false for null as well as for non-GSM locations, so both give 0.
		return location instanceof GsmCellLocation ? ((GsmCellLocation) location).getCid() : 0;
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// Having no active network and having an active network that is not connected both count
		// as unavailable.
		return network != null && network.isConnected();
	}

	private static TelephonyManager telephony() {
		// Depends on Receiver.mContext having been set through Receiver.manager.
		return (TelephonyManager) Receiver.mContext.getSystemService(Context.TELEPHONY_SERVICE);
	}
}
