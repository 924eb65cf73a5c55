/*
 * Fetches the account balance using timers that each try twice, polling either the native balance
 * server or the native balance-URL request, chosen by DIALER_USE_BALANCE_SERVER. When a URL
 * arrives, polling stops, the URL is saved and a thread fetches it over HTTP with the PIN
 * substituted, keeping the reply's first number to two decimals for receivedBalance. Both timers
 * and the shared attempt counter are reset by dispose, which every new request and URL response
 * calls first.
 */
package com.zalratec.dialer.auth;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zalratec.dialer.DialerSettings;
import com.zalratec.dialer.Receiver;
import com.zalratec.dialer.ckslib.BalanceListener;
import com.zalratec.dialer.ckslib.CksNativeLibrary;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class BalanceManagerNew implements BalanceListener {

	private boolean DEBUG = false;
	private Timer mBalanceUrlTimer;
	private Timer mBalanceConTimer;
	private int mTimeout = 0;

	public synchronized void requestBalance() {
		// Clearing both timers first keeps repeated calls from stacking pollers and restarts the
		// attempt count at 0.
		dispose();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(Receiver.mContext);
		boolean useBalanceServer = settings.getBoolean(DialerSettings.DIALER_USE_BALANCE_SERVER,
				DialerSettings.DEFAULT_DIALER_USE_BALANCE_SERVER);

		println("Using Balance Server: " + useBalanceServer);
		if (useBalanceServer) {
			mBalanceConTimer = new Timer();
			// Runs at once and every 2 seconds; the task disposes on its second run (t=0 gives
			// mTimeout 1, t=2s gives 2), so at most two attempts per request.
			mBalanceConTimer.scheduleAtFixedRate(new FetchBalance(), 0, 2 * 1000);
		} else {
			mBalanceUrlTimer = new Timer();
			mBalanceUrlTimer.scheduleAtFixedRate(new FetchBalanceUrl(), 0, 2 * 1000);
		}

	}

	public synchronized void dispose() {

		mTimeout = 0;

		if (mBalanceUrlTimer != null) {
			mBalanceUrlTimer.cancel();
			mBalanceUrlTimer.purge();
			mBalanceUrlTimer = null;
		}

		if (mBalanceConTimer != null) {
			mBalanceConTimer.cancel();
			mBalanceConTimer.purge();
			mBalanceConTimer = null;
		}

	}

	@Override
	public synchronized void onBalanceUrlResponse(String balance_url) {
		// Any response ends URL polling before it is checked.
		dispose();
		if (balance_url.matches("\\A\\p{ASCII}*\\z")) {
			println("Balance URL: " + balance_url);
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Receiver.mContext).edit();
			editor.putString(DialerSettings.DIALER_BALANCE_URL, balance_url);
			editor.commit();
			new BalanceFetcherThread().start();
		} else {
			// A non-ASCII reply restarts URL polling; dispose already reset mTimeout, so two more
			// attempts follow.
			mBalanceUrlTimer = new Timer();
			mBalanceUrlTimer.scheduleAtFixedRate(new FetchBalanceUrl(), 0, 2 * 1000);
		}

	}

	/**
	 * Left empty; retries are bounded only by the two-attempt limit in the timer tasks.
	 */
	@Override
	public void onBalanceURLRequestTimeout() {
	}

	private class FetchBalanceUrl extends TimerTask {

		@Override
		public void run() {
			CksNativeLibrary.getInstance().RequestBalanceUrl();
			// mTimeout is shared by both task types, which works because requestBalance leaves
			// only one timer running.
			mTimeout++;
			println("Fetching Balance From URL..");
			if (mTimeout >= 2) {
				if (mBalanceUrlTimer != null) {
					dispose();
				}

			}
		}
	}

	private class FetchBalance extends TimerTask {

		@Override
		public void run() {
			CksNativeLibrary.getInstance().ConnectBalanceServer();
			mTimeout++;
			println("Fetching Balance From BALANCE SERVER..");
			if (mTimeout >= 2) {

				if (mBalanceConTimer != null) {
					dispose();
				}

			}
		}
	}

	/**
	 * Logs only when DEBUG is true; it is false as declared here.
	 */
	public void println(String message) {
		if (DEBUG) {
			Log.d("BalanceManagerNew", message);
		}
	}

	private class BalanceFetcherThread extends Thread {

		@Override
		public void run() {

			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(Receiver.mContext);
			String balanceUrl = settings.getString(DialerSettings.DIALER_BALANCE_URL,
					DialerSettings.DEFAULT_DIALER_BALANCE_URL);
			String pinNo = settings.getString(DialerSettings.PREF_USERNAME, "");
			if (balanceUrl != null) {
				if (balanceUrl.contains("<pin>") && !pinNo.equals("")) {
					balanceUrl = balanceUrl.replace("<pin>", pinNo);
					try {
						DefaultHttpClient httpClient = new DefaultHttpClient();
						HttpGet httpGet = new HttpGet(balanceUrl);
						HttpResponse httpResponse = httpClient.execute(httpGet);
						String result = EntityUtils.toString(httpResponse.getEntity());
						if (result != null) {
							// Replies of 20 or more characters are ignored, so no balance is
							// delivered; a short reply such as "12.5" becomes "12.50".
							if (result.length() < 20) {
								Pattern p = Pattern.compile("[-+]?\\d*\\.?\\d+([eE][-+]?\\d+)?");
								Matcher m = p.matcher(result);
								if (m.find()) {
									result = m.group();
								}
								double balance = Double.parseDouble(result);
								DecimalFormat df = new DecimalFormat("0.00");
								result = df.format(balance);
								println("Balance Parsed: " + result);
								CksNativeLibrary.getInstance().receivedBalance(result);
							}

						}

					} catch (Exception e) {
						// String.valueOf turns a null exception message into "null" before
						// logging.
						Log.e("BalanceFetcherFromURL", String.valueOf(e.getMessage()));
					}
				}
			}

		}

	}
}
