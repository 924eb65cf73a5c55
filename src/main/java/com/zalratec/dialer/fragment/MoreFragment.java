/*
 * Shows a small menu with three buttons: reconnect asks Receiver to connect and then goes back,
 * IVR calls the number stored in the dialer preferences, and about opens AboutActivity. All three
 * buttons share one click handler that switches on the view id.
 */
package com.zalratec.dialer.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.zalratec.dialer.AboutActivity;
import com.zalratec.dialer.DialerSettings;
import com.zalratec.dialer.Main;
import com.zalratec.dialer.R;
import com.zalratec.dialer.Receiver;

public class MoreFragment extends Fragment implements View.OnClickListener {

    private ImageButton reconnectButton, ivrButton, aboutButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.more_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The instance is retained across configuration changes; setupFragment re-binds the
        // buttons to the new view each time.
        setRetainInstance(true);

        /* setup the frame layout */
        setupFragment();
    }

    private void setupFragment () {
        /* initialize the buttons */
        reconnectButton = getView().findViewById(R.id.more_reconnect);
        ivrButton = getView().findViewById(R.id.more_ivr);
        aboutButton = getView().findViewById(R.id.more_about);

        /* create the onclick listeners */
        reconnectButton.setOnClickListener(this);
        ivrButton.setOnClickListener(this);
        aboutButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case  R.id.more_reconnect:
                // Starts a new connection, then leaves this screen so the previous fragment can
                // show the resulting state.
                Receiver.manager(Main.mApplicationContext).connect();
                onExit();
                break;

            case  R.id.more_ivr:
                // get the ivr number from the shared preferences
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Main.mApplicationContext);
                String ivr = prefs.getString(DialerSettings.DIALER_IVR, "");
                // With no IVR number stored, the button does nothing; otherwise the call is placed
                // with "IVR" as the display name.
                if (!ivr.equals("")) {
                    Receiver.manager(Main.mApplicationContext).callTo("IVR", ivr);
                }
                break;

            case  R.id.more_about:
                Intent intent = new Intent();
                intent.setClass(Main.mApplicationContext, AboutActivity.class);
                startActivity(intent);
                break;
        }
    }

    private void onExit () {
        // go back to the previous fragment
        ((Main) getActivity()).onBackPressed();
    }
}
