/*
 * Shows a title-less dialog with an HTML-formatted message and two buttons. The negative button
 * calls the listener's onExit and the positive button calls its onStart. Neither button dismisses
 * the dialog, so the listener decides what happens next. Clicks that arrive before a listener is
 * set are ignored.
 */
package com.lanbeza.urmetwebserver;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class StartWizardDialogFragment extends DialogFragment {

    public interface StartWizardDialogListener {
        void onExit();
        void onStart();
    }

    /**
     * This is a plain field that starts as null, and both click handlers check it. A fragment
     * instance re-created by the framework starts with it null again until
     * setStartWizardDialogListener is called on the new instance.
     */
    private StartWizardDialogListener mStartWizardDialogListener = null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.start_wizard_dialog,container,false);
        Button button = view.findViewById(R.id.button_negative);
        if(button != null){
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mStartWizardDialogListener != null){
                        mStartWizardDialogListener.onExit();
                    }
                }
            });
        }
        button = view.findViewById(R.id.button_positive);
        if(button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mStartWizardDialogListener != null) {
                        mStartWizardDialogListener.onStart();
                    }
                }
            });
        }

        TextView textView = view.findViewById(R.id.textView);
        if(textView != null){
            // Html.fromHtml turns tags in the string resource into styled text instead of showing
            // them literally.
            textView.setText(Html.fromHtml(getResources().getString(R.string.start_wizard_dialog_text)));
        }
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A window feature must be requested before the dialog's content is set. Doing it here
        // runs before the view from onCreateView is attached.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    public void setStartWizardDialogListener(StartWizardDialogListener listener) {
        mStartWizardDialogListener = listener;
    }
}
