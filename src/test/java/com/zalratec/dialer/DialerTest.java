/*
 * Exercises the dialer screen hosted by Main against the engine and the server record. The start
 * test follows the state text through authenticating, registering and registered at fixed
 * simulated times, then checks the brand, the footer and the balance. The other tests cover
 * typing, the plus and clear long presses, calling with a contact lookup, the Add key and
 * connection errors. They also cover redrawing on resume and the contact state's "name-number"
 * form.
 */
package com.zalratec.dialer;

import static com.component.CkslibraryEnum.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalratec.dialer.view.Dialpad;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowToneGenerator;

public class DialerTest extends DialerTestBase {

	@Test
	public void startConnectsAndShowsRegisteredWithBrandFooterAndBalance() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// Main starts the service on a first launch because the base class resets the running
		// flag.
		assertEquals(CksTabService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		idle(600);
		// The expected timeline is authenticating at 600 ms, registering at 2500 ms and registered
		// at 3500 ms.
		assertEquals("Authenticating...", text(main, R.id.dialerState));
		idle(1900);
		assertEquals("Registering...", text(main, R.id.dialerState));
		idle(1000);
		assertEquals("Registered", text(main, R.id.dialerState));
		ImageView light = main.findViewById(R.id.dialerStateLight);
		assertEquals(R.drawable.online, shadowOf(light.getDrawable()).getCreatedFromResId());
		assertEquals("Sample Telecom", text(main, R.id.dialerName));
		assertEquals("Calls to 200 countries", text(main, R.id.dialerFooter));
		// After ten more seconds the footer is expected to switch to the support line.
		idle(10000);
		assertEquals("Support: 5550199", text(main, R.id.dialerFooter));
		// the record's balance, asked of the balance server once registered
		waitFor(() -> text(main, R.id.dialerBalance).equals("Balance: $12.50"));
	}

	@Test
	public void typingDigitsWithTonesOnePlusAtTheStartDeleteAndClear() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Dialpad pad = main.findViewById(R.id.dialerFragmentKeypad);
		EditText number = main.findViewById(R.id.EditTextPhoneNumber);
		// A long press on 0 with the cursor after "44" adds nothing, so the plus is accepted only
		// at the start.
		click(pad, "4");
		click(pad, "4");
		pad.findViewWithTag("0").performLongClick();
		assertEquals("44", number.getText().toString());
		// Two long presses at the start still give a single plus.
		number.setSelection(0);
		pad.findViewWithTag("0").performLongClick();
		number.setSelection(0);
		pad.findViewWithTag("0").performLongClick();
		number.setSelection(number.length());
		click(pad, "*");
		click(pad, "#");
		assertEquals("+44*#", number.getText().toString());
		// The first digit played its DTMF tone.
		assertEquals(ToneGenerator.TONE_DTMF_4, ShadowToneGenerator.getPlayedTones().get(0).type());
		click(pad, "Delete");
		assertEquals("+44*", number.getText().toString());
		((TextView) main.findViewById(R.id.dialerContact)).setText("Alice");
		// A long press on Delete clears both the number and the contact name.
		pad.findViewWithTag("Delete").performLongClick();
		assertEquals("", number.getText().toString());
		assertEquals("", text(main, R.id.dialerContact));
	}

	/** A contacts match for any number. */
	static class ContactCursor extends BaseCursor {
		@Override
		public int getCount() {
			// One row for every query, so every number finds a contact.
			return 1;
		}

		@Override
		public boolean moveToFirst() {
			return true;
		}

		@Override
		public String getString(int column) {
			// Every column reads the same name.
			return "Bob";
		}

		@Override
		public void close() {
		}
	}

	@Test
	public void callKeyLooksUpTheContactAndCallsWhenRegistered() {
		Main main = registeredMain();
		// Contact lookups now return the cursor above.
		shadowOf(app.getContentResolver()).setCursor(new ContactCursor());
		View pad = main.findViewById(R.id.dialerFragmentKeypad);
		click(pad, "5");
		click(pad, "5");
		click(pad, "Call");
		// Within 500 ms the call key is expected to show the contact, store the call info, dial,
		// and have the state manager open the call screen.
		idle(500);
		assertEquals("Bob", text(main, R.id.dialerContact));
		assertEquals("Bob", StateManager.mCallInfo.getName());
		assertEquals("55", StateManager.mCallInfo.getPhoneNo());
		assertTrue(engineLog().contains("MakeCall 55"));
		assertEquals(IncallActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void callKeyDoesNothingWithoutANumberOrBeforeRegistered() {
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		View pad = controller.get().findViewById(R.id.dialerFragmentKeypad);
		click(pad, "5");
		// The first press comes before registration, and the second comes once registered; the
		// test expects neither to dial or store call info.
		click(pad, "Call");
		idle(3500);
		assertEquals(ERegistered, StateManager.mState);
		click(pad, "Call");
		idle(500);
		assertFalse(engineLog().contains("MakeCall"));
		assertNull(StateManager.mCallInfo);
	}

	@Test
	public void addKeyOpensShowOrCreateContactForTheNumber() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		View pad = main.findViewById(R.id.dialerFragmentKeypad);
		click(pad, "7");
		// Add opens the system's show-or-create-contact screen for the typed number as a tel: URI.
		click(pad, "Add");
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, intent.getAction());
		assertEquals("tel:7", intent.getDataString());
	}

	@Test
	public void connectionErrorSlidesInRedAndReconnectsOnlyWhileItIsTheState() {
		Main main = registeredMain();
		// An error followed by a registering state before the reconnect starts leaves only the
		// first sign-in.
		StateManager.mManager.onState(EConnectionError, "Server unreachable");
		StateManager.mManager.onState(ERegistering, "");
		idle(1000);
		assertEquals(1, count(engineLog(), "setCredentials"));
		// An error that stays the state does reconnect, which is the second setCredentials below,
		// and the dialer shows the error with a red "Unregistered".
		StateManager.mManager.onState(EConnectionError, "Server unreachable");
		idle(1000);
		assertEquals("Server unreachable", text(main, R.id.dialerError));
		assertEquals(View.VISIBLE, main.findViewById(R.id.errorLayout).getVisibility());
		assertEquals("Unregistered", text(main, R.id.dialerState));
		assertEquals(Color.RED, ((TextView) main.findViewById(R.id.dialerState)).getCurrentTextColor());
		assertEquals(2, count(engineLog(), "setCredentials"));
	}

	@Test
	public void noNetworkShowsNoInternetConnection() {
		ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
		// With no active network from the start, the receiver's error text is expected on the
		// dialer.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		idle(1000);
		assertEquals("No Internet Connection", text(main, R.id.dialerError));
	}

	@Test
	public void resumeRedrawsFromTheStateManagerAndReopensAnActiveCall() {
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		// Writing the statics directly and pausing and resuming shows that the screen redraws from
		// StateManager.
		StateManager.mState = ERegistered;
		StateManager.mBalance = "3.00";
		controller.pause().resume();
		assertEquals("Registered", text(controller.get(), R.id.dialerState));
		assertEquals("Balance: $3.00", text(controller.get(), R.id.dialerBalance));
		// An active call seen on resume reopens the call screen.
		StateManager.mInCall = true;
		controller.pause().resume();
		assertEquals(IncallActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void contactStateFillsNameAndNumberAndNeedsADash() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		idle(0);
		// The information is split at the dash into name and number, and the contact state leaves
		// mState as it was.
		StateManager.mManager.onState(JContact, "Alice-5551234");
		idle(100);
		assertEquals("Alice", text(main, R.id.dialerContact));
		assertEquals("5551234", text(main, R.id.EditTextPhoneNumber));
		assertEquals(EAccessPoint, StateManager.mState);
		// Without a dash, both fields are cleared.
		StateManager.mManager.onState(JContact, "Alice");
		idle(100);
		assertEquals("", text(main, R.id.dialerContact));
		assertEquals("", text(main, R.id.EditTextPhoneNumber));
	}
}
