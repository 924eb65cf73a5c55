/*
 * Stand-in for the native engine library: the states that the engine reports to the app.
 * The real engine and its servers can't be had here; see README.md.
 */
package com.component;

public enum CkslibraryEnum {
	EAccessPoint, EAuthenticating, ERegistering, ERegistered, EUnregistered, EConnectionError, ECalling,
	ERinging, ECallReceiving, ECallEstablished, JBalanceReceived, JContact, EUnknown;

	public int getStatus() {
		return ordinal();
	}

	/** The state with the given status, EUnknown for any other id. */
	public static CkslibraryEnum findById(int id) {
		return id >= 0 && id < EUnknown.ordinal() ? values()[id] : EUnknown;
	}
}
