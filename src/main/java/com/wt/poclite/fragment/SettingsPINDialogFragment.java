/*
 * Asks for a PIN before opening settings. newInstance stores the expected PIN in the fragment
 * arguments, onCreate reads it back, and the OK button compares the input with it, calling the
 * host activity's startSettings on a match. onAttach requires the activity to implement Callback.
 */
package com.wt.poclite.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.wt.poclite.ui.R;

import roboguice.util.Ln;

public class SettingsPINDialogFragment extends DialogFragment {
    private static final String ARG_PIN = "itemId";
    private String mExpectedPin;
    private TextView pinInput;
    private Callback mListener;
    public interface Callback {
        void startSettings();
    }
    public SettingsPINDialogFragment() { }

    /**
     * Passed through arguments because the framework restores them when it recreates the fragment,
     * unlike constructor parameters.
     */
    public static SettingsPINDialogFragment newInstance(String pin) {
        SettingsPINDialogFragment fragment = new SettingsPINDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PIN, pin);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mExpectedPin = getArguments().getString(ARG_PIN);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Ln.d("Creating dialog");
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View v = getActivity().getLayoutInflater().inflate(R.layout.settings_pin_dialog_fragment, null);
        pinInput = v.findViewById(R.id.textView);
        builder.setView(v)
                .setPositiveButton(android.R.string.ok, (dialog, id) -> {
                Ln.d("Checking PIN input");
                // Only the input is upper-cased, so "ab12" becomes "AB12" and matches only if the
                // expected PIN is stored upper-case; a null expected PIN never matches.
                if (pinInput.getText().toString().toUpperCase().equals(mExpectedPin)) {
                    Ln.d("Matches");
                    mListener.startSettings();
                } else {
                    Ln.d("Wrong pin");
                    // The OK button still dismisses the AlertDialog, so a wrong PIN clears the
                    // field and closes the dialog.
                    pinInput.setText("");
                }
            })
                .setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The cast is of getActivity(), not of the context argument; a failure is rethrown
            // naming the activity.
            mListener = (Callback) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity() + " must implement SettingsPINDialogFragment.Callback");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
}
