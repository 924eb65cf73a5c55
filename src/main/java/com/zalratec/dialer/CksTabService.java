/*
 * Background service that registers a Receiver for connectivity, mobile data state and phone state
 * broadcasts while it exists, and makes itself Receiver.mContext if none is set yet. The static
 * mRunning flag is cleared on create and on destroy, and set only once a start command arrives.
 */
package com.zalratec.dialer;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.telephony.TelephonyManager;

public class CksTabService extends Service {
	public static boolean mRunning = false;
	NotificationManager mNM;
	Receiver m_receiver;

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (m_receiver != null) {
			unregisterReceiver(m_receiver);
			m_receiver = null;
			mRunning = false;
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		mRunning = false;
		if (Receiver.mContext == null)
			Receiver.mContext = this;
		// Listen for connectivity, data state and phone state changes
		if (m_receiver == null) {
			IntentFilter intentfilter = new IntentFilter();
			intentfilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			intentfilter.addAction("android.intent.action.ANY_DATA_STATE");
			intentfilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
			m_receiver = new Receiver();
			registerReceiver(m_receiver, intentfilter);
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mRunning = true;
		// START_STICKY asks the system to recreate the service if it is killed, which registers
		// the receiver again in onCreate.
		return START_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
}
