/*
 * Stand-in for the native engine library: how the engine hands the balance server's answers to the app.
 * The real engine and its servers can't be had here; see README.md.
 */
package com.zalratec.dialer.ckslib;

public interface BalanceListener {
	void onBalanceUrlResponse(String balance_url);

	void onBalanceURLRequestTimeout();
}
