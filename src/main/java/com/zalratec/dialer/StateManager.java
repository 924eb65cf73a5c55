/*
 * Receives every engine state and keeps the latest one in static fields for the screens to redraw
 * from on resume. These fields are the state and its text, the balance and the current call.
 * Balance and contact reports pass through without replacing the connection state. Call states
 * record the caller or the start time and open the call screen. The static block registers the
 * manager with the engine before any report can arrive. Each report is then forwarded to whichever
 * screen observer is set at that moment.
 */
package com.zalratec.dialer;

import android.content.Intent;
import android.os.SystemClock;

import com.component.CkslibraryEnum;
import com.zalratec.dialer.auth.BalanceManagerNew;
import com.zalratec.dialer.ckslib.CksNativeLibrary;

import static com.component.CkslibraryEnum.*;

/**
 * The engine reports every state here. The state, its information, the balance and the call are kept
 * for the screens, and each state is handed on to the screen's observer.
 */
public class StateManager implements StateObserver {

	/**
	 * The state before the engine has reported anything, and the value each test resets to.
	 */
	public static CkslibraryEnum mState = EAccessPoint;
	public static String mStateInfo = "";
	public static String mBalance = "";
	public static boolean mInCall = false;
	public static CallInfo mCallInfo;
	public static CksNativeLibrary mCksLibrary = CksNativeLibrary.getInstance();

	/**
	 * Static fields run in textual order, so both of these exist before the static block below
	 * registers them with the engine.
	 */
	static final StateManager mManager = new StateManager();
	static final BalanceManagerNew mBalanceManager = new BalanceManagerNew();
	static StateObserver mObserver;

	static {
		mCksLibrary.setStateObserver(mManager);
		mCksLibrary.setBalanceListener(mBalanceManager);
	}

	/**
	 * The name and number of the current call, and the call screen's clock base once it is established.
	 */
	public static class CallInfo {
		private final String mName, mPhoneNo;
		/**
		 * Set from SystemClock.elapsedRealtime, the clock that Chronometer bases use, so the call
		 * screen can pass it straight to its timer.
		 */
		public long base;

		public CallInfo(String name, String phoneNo) {
			mName = name;
			mPhoneNo = phoneNo;
		}

		public String getName() {
			return mName;
		}

		public String getPhoneNo() {
			return mPhoneNo;
		}
	}

	/**
	 * The balance and contact states leave the state as it is. Each call state, and the first state after
	 * the call, (re)opens the call screen, which redraws on resume.
	 */
	@Override
	public void onState(CkslibraryEnum state, String info) {
		if (state == JBalanceReceived) {
			mBalance = info;
		} else if (state != JContact) {
			// Read before mInCall is overwritten. The first non-call state after a call, such as
			// the termination, then still reopens the call screen to show how the call ended.
			boolean wasInCall = mInCall;
			mState = state;
			mStateInfo = info;
			// For example, ERinging sets mInCall to true, and a later ERegistered sets it back to
			// false.
			mInCall = state == ECalling || state == ERinging || state == ECallReceiving || state == ECallEstablished;

			if (state == ECallReceiving) {
				// the information of an incoming call is the caller's number
				mCallInfo = new CallInfo("", info);
			} else if (state == ECallEstablished) {
				// mCallInfo must already exist here. Receiver.callTo sets it for outgoing calls
				// and the branch above sets it for incoming ones.
				mCallInfo.base = SystemClock.elapsedRealtime();
			} else if (state == ERegistered) {
				// The balance is asked for every time registration is reported, including after
				// each reconnect.
				mBalanceManager.requestBalance();
			}

			if (mInCall || wasInCall) {
				startCallScreen();
			}
		}

		// The observer also gets the balance and contact states, which left mState untouched
		// above.
		if (mObserver != null) {
			mObserver.onState(state, info);
		}
	}

	public static void callEnd() {
		mCksLibrary.EndCall();
	}

	public static void callAccept() {
		mCksLibrary.AcceptCall();
	}

	public static void startCallScreen() {
		Intent intent = new Intent(Receiver.mContext, IncallActivity.class);
		// The context is the shared application context, not an activity, so starting an activity
		// from it needs a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Receiver.mContext.startActivity(intent);
	}
}
