/*
 * Shows a title-less welcome dialog that cannot be cancelled, so its positive button is the only
 * way to close it. On click, if the checkbox is ticked, it stores true under
 * PREFERENCE_KEY_DO_NOT_ASK in the default shared preferences and then dismisses. The code never
 * writes false, so once set the flag stays set.
 */
package com.lanbeza.urmetwebserver;

import android.app.Dialog;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;

public class WelcomeDialogFragment extends DialogFragment implements View.OnClickListener {
    public static final String PREFERENCE_KEY_DO_NOT_ASK = "pref_key_do_not_ask";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.welcome_dialog,container,false);

        // With cancelable off, back presses and outside touches do nothing, so onClick is the only
        // path to dismiss().
        setCancelable(false);

        View button = view.findViewById(R.id.positive_button);
        button.setOnClickListener(this);

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onClick(View view) {

        View rootView = getView();
        CheckBox checkBox = rootView.findViewById(R.id.checkbox);
        if(checkBox.isChecked()){
            // commit() writes synchronously, so the flag is persisted before dismiss() runs.
            PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean(PREFERENCE_KEY_DO_NOT_ASK,true).commit();
        }
        dismiss();
    }
}
