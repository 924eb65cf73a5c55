/*
 * Obtains the account balance in one of two ways chosen by DIALER_USE_BALANCE_SERVER: polling the
 * native balance server on a timer, or asking the native library for a balance URL, saving it, and
 * fetching it over HTTP with the PIN substituted. The native side answers through BalanceListener
 * with the URL or a timeout, and a timeout switches to server polling. A fetched reply is cut to
 * its first number, formatted to two decimals and passed back through receivedBalance.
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

public class BalanceManager implements BalanceListener {

	private Timer mBalanceTimer;
	/**
	 * Static, so one attempt counter is shared by every instance; reset by the constructor and
	 * disposeBalanceServerRequest.
	 */
	private static int mTimeout = 0;

	public BalanceManager() {
		mTimeout = 0;
	}

	public synchronized void reqBalance() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(Receiver.mContext);
		boolean useBalanceServer = settings.getBoolean(DialerSettings.DIALER_USE_BALANCE_SERVER,
				DialerSettings.DEFAULT_DIALER_USE_BALANCE_SERVER);

		if (useBalanceServer) {
			reqBalanceServer();
		} else {
			new BalanceTask(BalanceTask.REQ_BALANCE_URL).start();
		}

	}

	private void reqBalanceServer() {

		// Cancels any earlier timer first, so only one poll runs and the count restarts at 0.
		disposeBalanceServerRequest();
		mBalanceTimer = new Timer();
		// First attempt runs at once, then every 3 seconds; the task disposes after its second run
		// (t=0 gives mTimeout 1, t=3s gives 2), so each request makes at most two
		// ConnectBalanceServer calls.
		mBalanceTimer.scheduleAtFixedRate(createBalanceTask(), 0, 3 * 1000);

	}

	// A TimerTask can be scheduled only once, so each request gets a fresh one
	private TimerTask createBalanceTask() {
		return new TimerTask() {
			public void run() {
				Log.i("BalanceManager", "Requesting Balance Server..");
				CksNativeLibrary.getInstance().ConnectBalanceServer();
				mTimeout++;

				if (mTimeout >= 2) {

					if (mBalanceTimer != null) {
						disposeBalanceServerRequest();
					}

				}
			}
		};
	}

	public void disposeBalanceServerRequest() {
		if (mBalanceTimer != null) {
			mBalanceTimer.cancel();
			// purge drops the cancelled task; nulling the field lets the next request create a new
			// Timer.
			mBalanceTimer.purge();
			mBalanceTimer = null;
			mTimeout = 0;
		}
	}

	@Override
	public void onBalanceUrlResponse(String balance_url) {

		// Accepted only if every character is ASCII (an empty string passes too); otherwise a new
		// thread asks for the URL again.
		if (balance_url.matches("\\A\\p{ASCII}*\\z")) {
			Log.e("Balance URL", balance_url);
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Receiver.mContext).edit();
			editor.putString(DialerSettings.DIALER_BALANCE_URL, balance_url);
			editor.commit();

			new BalanceTask(BalanceTask.FETCH_BALANCE).start();

		} else {
			new BalanceTask(BalanceTask.REQ_BALANCE_URL).start();
		}

	}

	@Override
	public void onBalanceURLRequestTimeout() {
		// A URL request timeout falls back to polling the balance server.
		reqBalanceServer();
	}

	private class BalanceTask extends Thread {
		private int taskType = -1;

		public static final int REQ_BALANCE_URL = 0;
		public static final int FETCH_BALANCE = 1;

		public BalanceTask(int req) {
			taskType = req;
		}

		public void run() {
			String response = null;
			switch (taskType) {
			case REQ_BALANCE_URL:
				CksNativeLibrary.getInstance().RequestBalanceUrl();
				break;
			case FETCH_BALANCE:
				response = fetchBalance();
				
				
				break;
			}
			// Null for REQ_BALANCE_URL tasks and for fetches that failed or were skipped.
			if(response != null){
				try {
					// Keeps the first number in the reply, e.g. "Balance: 3.14159 USD" gives
					// "3.14159" and then "3.14"; with no match the whole reply is parsed, and any
					// parse error is only logged.
					Pattern p = Pattern.compile("[-+]?\\d*\\.?\\d+([eE][-+]?\\d+)?");
					 Matcher m = p.matcher(response);
					 if (m.find()) {
					       response = m.group();
					 }
					
					double balance = Double.parseDouble(response);
					DecimalFormat df = new DecimalFormat("0.00");
					response = df.format(balance);
					
					CksNativeLibrary.getInstance().receivedBalance(response);
				} catch (Exception e) {
					Log.e("Balance Parse", "Error");
				}
			}
		}

		public String fetchBalance() {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(Receiver.mContext);
			String balanceUrl = settings.getString(DialerSettings.DIALER_BALANCE_URL,
					DialerSettings.DEFAULT_DIALER_BALANCE_URL);
			String pinNo = settings.getString(DialerSettings.PREF_USERNAME, "");
			if (balanceUrl != null) {
				// Without a "<pin>" placeholder or a saved PIN no request is made and null is
				// returned.
				if (balanceUrl.contains("<pin>") && !pinNo.equals("")) {
					balanceUrl = balanceUrl.replace("<pin>", pinNo);
					try {
						DefaultHttpClient httpClient = new DefaultHttpClient();
						HttpGet httpGet = new HttpGet(balanceUrl);
						HttpResponse httpResponse = httpClient.execute(httpGet);
						String result = EntityUtils.toString(httpResponse.getEntity());
						if (result != null) {
							return result;
						}
					} catch (Exception e) {
					}
				}
			}
			return null;
		}

	}

}
