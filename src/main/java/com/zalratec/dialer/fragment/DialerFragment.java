/*
 * Shows the dialer screen: a number field driven by a custom dialpad, a registration state line
 * with a status light, an error banner, a balance line and a rotating footer. StateManager calls
 * onState, which turns each state into a Message and posts it to mHandler with a delay.
 * handleMessage then updates the views on the UI thread. restoreView redraws the same views
 * straight from StateManager's static fields when the fragment resumes. The call and add-contact
 * keys read the number field and hand it to Receiver or the contacts app.
 */
package com.zalratec.dialer.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalratec.dialer.DialerSettings;
import com.zalratec.dialer.Main;
import com.zalratec.dialer.R;
import com.zalratec.dialer.Receiver;
import com.zalratec.dialer.StateManager;
import com.zalratec.dialer.StateObserver;
import com.zalratec.dialer.info.PhoneInformation;
import com.zalratec.dialer.view.Dialpad;
import com.component.CkslibraryEnum;

import static com.component.CkslibraryEnum.*;

public class DialerFragment extends Fragment implements Dialpad.OnDialpadKeyListener, StateObserver {

    // Special key codes sent by the dialpad
    private static final int KEY_DELETE = -110324;
    private static final int KEY_CLEAR = -110323;
    private static final int KEY_CALL = -15624;
    private static final int KEY_ADD_CONTACT = -1324;

    private ImageView dialerStateLight;
    private TextView dialerContact, dialerName, dialerFooter, dialerState, dialerBalance, dialerError;
    private FrameLayout dialerErrorLayout;
    private EditText dialerNumber;

    private Animation slidingTopIn, slidingTopOut;
    private ToneGenerator toneGenerator;

    // Create array of footer messages and iterator for footer view   DIALER_FOOTER - DialerSettings
    String[] footer;
    int footerNum = 0;

    // Create handler and runnable for footer ticker
    final Handler footerHandler = new Handler();
    /**
     * Shows one footer message and reschedules itself every 10 seconds, wrapping the index at the
     * end. For example, the text "A|B" gives A at 1 s, B at 11 s and A again at 21 s. With an
     * empty preference, split yields one empty string, so the footer just stays blank.
     */
    final Runnable footerRunnable = new Runnable() {
        public void run() {
            if (footerNum>=footer.length) {
                footerNum = 0;
            }
            dialerFooter.setText(footer[footerNum]);
            dialerFooter.setSelected(true);
            ++footerNum;
            footerHandler.postDelayed(this, 10000);
        };
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialer_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Keeps this instance across configuration changes, so the handler, tone generator and
        // animations survive; setupFragment re-binds the view fields each time the activity is
        // created.
        setRetainInstance(true);

        /* setup the frame layout components */
        setupFragment();
        setupDialpad();

		/* send empty message to initialize */
        mHandler.sendEmptyMessage(-1);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Hide keyboard from EditText dialerNumber
        InputMethodManager imm = (InputMethodManager) Main.mApplicationContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

        // In the access-point state the view is not refreshed. An active call takes priority and
        // switches to the call screen instead of redrawing the dialer.
        if (StateManager.mState != EAccessPoint && StateManager.mInCall == false) {
            restoreView();
        } else if (StateManager.mInCall == true) {
            StateManager.startCallScreen();
        }
    }

    @Override
    public void onDestroyView() {
        // Stops the footer ticker while its views still exist, and releases the tone generator so
        // setupDialpad builds a new one for the next view.
        removeHeaderFooter();
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Drops any delayed state messages still queued by onState, so none run against a
        // destroyed fragment.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void setupDialpad() {
		/* set keypress listener */

        Dialpad dialpad = getView().findViewById(R.id.dialerFragmentKeypad);
        dialpad.setOnDialpadKeyListener(this);

		/* initialize the tone generator */
        if (toneGenerator == null) {
            // ToneGenerator can throw if no audio resource is available; it is left null then, and
            // onClick just skips the tones.
            try {
                toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
            } catch (Exception e) {
                toneGenerator = null;
            }
        }
    }

    private void setupFragment () {
		/* initialize the values of the views */
        dialerState = getView().findViewById(R.id.dialerState);
        dialerStateLight = getView().findViewById(R.id.dialerStateLight);
        dialerName = getView().findViewById(R.id.dialerName);
        dialerError = getView().findViewById(R.id.dialerError);
        dialerBalance = getView().findViewById(R.id.dialerBalance);
        dialerContact = getView().findViewById(R.id.dialerContact);
        dialerFooter = getView().findViewById(R.id.dialerFooter);
        dialerErrorLayout = getView().findViewById(R.id.errorLayout);
        dialerNumber = getView().findViewById(R.id.EditTextPhoneNumber);


		/* hide the soft keyboard on touch */
        dialerNumber.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Passes the touch on to the EditText so cursor placement still works, then hides
                // the soft keyboard and consumes the event.
                view.onTouchEvent(event);
                InputMethodManager im = (InputMethodManager) Main.mApplicationContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                im.hideSoftInputFromWindow(dialerNumber.getWindowToken(), 0);
                return true;
            }
        });

		/* load error layout animations */
        if (slidingTopIn == null || slidingTopOut == null) {
            slidingTopIn = AnimationUtils.loadAnimation(Main.mApplicationContext,  R.anim.slide_in_up);
            slidingTopOut = AnimationUtils.loadAnimation(Main.mApplicationContext,  android.R.anim.fade_out);
        }
    }

    @Override
    public void onClick(int keyCode, int keyTone) {
		/* create the dtmf tones */
        if (toneGenerator != null && keyTone != -1) {
            toneGenerator.startTone(keyTone, 100);
        }

        switch (keyCode) {
            case KEY_DELETE:
                onKeyPressed(KeyEvent.KEYCODE_DEL);
                break;

            case KEY_CLEAR:
                dialerNumber.getText().clear();
                dialerContact.setText("");
                break;

            case KEY_CALL:
				/* clear the old values */
                String text = dialerNumber.getText().toString();
                String textName = dialerContact.getText().toString();
                dialerContact.setText("");

				/* start the call */
                if (!text.equals("") && StateManager.mState == ERegistered) {

					/* try and get the name from dialerNumber */
                    if (textName.equals("") ) {
                        // PhoneLookup matches the dialled number against the contacts. The first
                        // match's display name is shown and passed to callTo. With no match, the
                        // name stays empty.
                        Uri phoneUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(text));
                        Cursor phonesCursor = Main.mApplicationContext.getContentResolver().query(phoneUri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);

                        // If there is a contact matching the number return contact display name
                        if (phonesCursor != null && phonesCursor.getCount() > 0) {
                            phonesCursor.moveToFirst();
                            textName = phonesCursor.getString(0);
                            dialerContact.setText(textName);
                        }
                        if (phonesCursor != null) {
                            phonesCursor.close();
                        }
                    }

					/* make the call */
                    Receiver.manager(Main.mApplicationContext).callTo(textName, text);
                }
                break;

            case KEY_ADD_CONTACT:
				/* clear the old value */
                String add_contact = dialerNumber.getText().toString().trim();
                if (!add_contact.equals("")) {
                    // EXTRA_FORCE_CREATE asks the contacts app to open a new-contact form for the
                    // number rather than first showing an existing match.
                    Intent add_intent = new Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, Uri.parse("tel:"+add_contact));
                    add_intent.putExtra(ContactsContract.Intents.EXTRA_FORCE_CREATE, true);
                    startActivity(add_intent);
                }
                break;

            default:
                onKeyPressed(keyCode);
        }
    }

    private void onKeyPressed(final int keyCode) {

        // Allows a single leading plus only: it is inserted when the field has no '+' yet and is
        // empty or the cursor is at position 0. For example, "123" with the cursor at 0 becomes
        // "+123", while the same text with the cursor at 3 is left unchanged.
        if (keyCode == KeyEvent.KEYCODE_PLUS) {
            if (!dialerNumber.getText().toString().contains("+") && (dialerNumber.getText().toString().equals("") || dialerNumber.getSelectionStart() == 0)) {
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
                dialerNumber.onKeyDown(keyCode, event);
            }
        } else {
            // Sends a synthetic key-down so the EditText inserts the digit or, for KEYCODE_DEL,
            // deletes at the cursor itself.
            KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
            dialerNumber.onKeyDown(keyCode, event);
        }
    }

    private void showHeaderFooter() {
        // get the header and footer text
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Main.mApplicationContext);
        final String header = prefs.getString(DialerSettings.DIALER_NAME, "");
        // The pipe is escaped because String.split takes a regular expression.
        footer = prefs.getString(DialerSettings.DIALER_FOOTER, "").split("\\|");

        // remove old footer callbacks
        footerHandler.removeCallbacks(footerRunnable);

        // start ticker tape for name and footer elements
        dialerName.setText(header);
        // The first footer message appears after one second.
        footerHandler.postDelayed(footerRunnable, 1000);
    }

    /**
     * Besides stopping the ticker, this also clears the balance, the contact label and any typed
     * number.
     */
    private void removeHeaderFooter() {
        // remove ticker tape for name and footer elements
        dialerName.setText("");
        footerHandler.removeCallbacks(footerRunnable);
        dialerFooter.setText("");
        dialerBalance.setText("");
        dialerContact.setText("");
        dialerNumber.getText().clear();
    }

    @SuppressLint("HandlerLeak")
    public final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            int status = msg.what;
            String statusDetail = (String) msg.obj;

			/* handle dialer errors */
            if (statusDetail != null && !statusDetail.equals("") &&
                    (status != JBalanceReceived.getStatus()) && (status != JContact.getStatus()) ) {
                dialerError.setText(statusDetail);
                onErrorStart();
            }

			/* switch between states */
            switch (CkslibraryEnum.findById(status)) {

                case EAccessPoint :
					/* nothing to do it handled by the refreshing the dialer interface */
                    break;

                case EAuthenticating :
                    dialerState.setTextColor(Color.WHITE);
                    dialerState.setText("Authenticating...");
                    dialerStateLight.setImageResource(R.drawable.offline);
                    removeHeaderFooter();
                    onErrorStop();
                    break;

                case ERegistering :
                    dialerState.setTextColor(Color.WHITE);
                    dialerState.setText("Registering...");
                    dialerStateLight.setImageResource(R.drawable.waiting);
                    onErrorStop();
                    showHeaderFooter();
                    break;

                case ERegistered :
                    dialerState.setTextColor(Color.WHITE);
                    dialerState.setText("Registered");
                    dialerStateLight.setImageResource(R.drawable.online);
                    break;

                case EUnregistered :
                    dialerState.setTextColor(Color.RED);
                    dialerState.setText("Unregistered");
                    dialerStateLight.setImageResource(R.drawable.offline);
                    break;

                case EConnectionError :
                    dialerState.setTextColor(Color.RED);
                    dialerState.setText("Unregistered");
                    dialerStateLight.setImageResource(R.drawable.offline);
                    // The message arrives about a second after the state was posted, so
                    // reconnecting only if StateManager still reports a connection error avoids a
                    // reconnect after the state has moved on.
                    if (StateManager.mState == EConnectionError) {
                        Receiver.manager(Main.mApplicationContext).connect();
                    }

                    break;

                case JBalanceReceived:
                    // The detail string is the balance amount and is shown as received after the
                    // "$".
                    dialerBalance.setText("Balance: $"+statusDetail);
                    break;

                case JContact:
                    if (statusDetail != null) {
                        // The detail is expected as "name-number". For example, "Ann-555" fills
                        // both fields and "-555" fills only the number. A detail without '-'
                        // clears both fields and sets nothing. Only the first two pieces are used.
                        String[] contact = statusDetail.split("-");

                        // Update the contact view with the passed name and number, if present
                        dialerContact.setText("");
                        dialerNumber.getText().clear();
                        if (contact.length >= 2) {
                            if (!contact[0].equals("")) {
                                dialerContact.setText(contact[0]);
                            }
                            if (!contact[1].equals("")) {
                                dialerNumber.setText(contact[1]);
                            }
                        }
                    }
                    break;

                default :
					/* refresh the state manager observer */
                    Receiver.manager(Main.mApplicationContext).setStateObserver(DialerFragment.this);

					/* ensure the status is set */
                    if (!PhoneInformation.isNetworkAvailable(Main.mApplicationContext)) {
                        // Goes through onState, so the error text and red state appear about one
                        // second later via the handler.
                        onState(EConnectionError, "No Internet Connection");
                    }
            }

        }
    };

    @Override
    public void onState(CkslibraryEnum state, String info) {
        /**
         * method that is called when a state changes - state is the
         * CkslibraryEnum that defines the state.
         *
         * info - is any addition information that is suitable for the user interface if any.
         *
         */

        Message m = Message.obtain();
        // Only the status code and text travel in the message; handleMessage maps the code back
        // with findById.
        m.what = state.getStatus();
        m.obj = info;

		/* Reduce the state update delay */
        if (state == JContact || state == EAuthenticating) {
            mHandler.sendMessageDelayed(m, 100);
        } else {
            mHandler.sendMessageDelayed(m, 1000);
        }
    }

    public void onErrorStart() {
		/* animate and start the error layout */
        if (dialerErrorLayout.getVisibility() == View.GONE) {
            dialerErrorLayout.setVisibility(View.VISIBLE);
            dialerErrorLayout.startAnimation(slidingTopIn);
        }
    }

    public void onErrorStop() {
		/* animate and stop the error layout */
        if (dialerErrorLayout.getVisibility() == View.VISIBLE) {
            // Each call replaces the listener. The banner is hidden, and its text is cleared, only
            // once the fade-out ends, so it stays visible while fading.
            slidingTopOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    dialerErrorLayout.setVisibility(View.GONE);
                    dialerError.setText("");
                }
            });
            dialerErrorLayout.startAnimation(slidingTopOut);
        }
    }

    public void restoreView() {
        /**
         * method that is called to update the view based on the state, called on
         * resume of the activity and anytime we need the view to mirror the
         * state. Use mStateInfo to store the user interface information for the
         * state of the application.
         *
         */

		/* show the error message */
        if (StateManager.mState != JBalanceReceived && StateManager.mState != JContact) {
            if (!StateManager.mStateInfo.equals("")) {
                dialerError.setText(StateManager.mStateInfo);
                onErrorStart();
            }
        }

		/* set the text areas to display the correct text and images */
        if (StateManager.mState == EConnectionError || StateManager.mState == EUnregistered) {
            dialerState.setTextColor(Color.RED);
            dialerState.setText("Unregistered");
            dialerStateLight.setImageResource(R.drawable.offline);

        } else if (StateManager.mState == EAuthenticating) {
            dialerState.setTextColor(Color.WHITE);
            dialerState.setText("Authenticating...");
            dialerStateLight.setImageResource(R.drawable.offline);

        } else if (StateManager.mState == ERegistering) {
            dialerState.setTextColor(Color.WHITE);
            dialerState.setText("Registering...");
            dialerStateLight.setImageResource(R.drawable.waiting);
            showHeaderFooter();

        } else if (StateManager.mState == ERegistered) {
            dialerState.setTextColor(Color.WHITE);
            dialerState.setText("Registered");
            dialerStateLight.setImageResource(R.drawable.online);
            showHeaderFooter();

            // The balance is shown only while registered, and only once one has been received.
            if (!StateManager.mBalance.equals("")) {
                dialerBalance.setText("Balance: $"+StateManager.mBalance);
            }
        }
    }
}
