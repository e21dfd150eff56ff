/*
 * Builds a reusable confirm dialog whose title, HTML message, button labels and "do not ask again"
 * checkbox all come from the arguments bundle, read in onCreateView, so arguments must be set
 * before the dialog is shown. The positive button reports onOkClicked. The negative button reports
 * onChecked only when the checkbox is ticked. Both buttons then dismiss. The listener is supplied
 * separately through setListener rather than through the bundle.
 */
package com.lanbeza.urmetwebserver;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

public class AlertDialogFragment extends DialogFragment {
    public static final String TITLE_ARGUMENT_KEY = "title_key";
    public static final String MESSAGE_ARGUMENT_KEY = "message_key";
    public static final String DO_NOT_ASK_AGAIN = "do_not_ask_again";
    public static final String POSITIVE_BUTTON_ARGUMENT_KEY = "positive_key";
    public static final String NEGATIVE_BUTTON_ARGUMENT_KEY = "negative_key";

    public interface AlertDialogListener {
        void onChecked();
        void onOkClicked();
    }

    /**
     * Package-private and may stay null; every callback checks it before use.
     */
    AlertDialogListener listener;

    public AlertDialogFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String title = getArguments().getString(TITLE_ARGUMENT_KEY);
        String message = getArguments().getString(MESSAGE_ARGUMENT_KEY);
        String yesButton = getArguments().getString(POSITIVE_BUTTON_ARGUMENT_KEY);
        String noButton = getArguments().getString(NEGATIVE_BUTTON_ARGUMENT_KEY);
        // Defaults to false, so the checkbox is removed with GONE unless the caller opts in.
        boolean isCheckBoxVisible = getArguments().getBoolean(DO_NOT_ASK_AGAIN, false);
        View v = inflater.inflate(R.layout.alert_dialog, container, false);

        final CheckBox checkBox = v.findViewById(R.id.checkbox);
        checkBox.setVisibility(isCheckBoxVisible ? View.VISIBLE : View.GONE);

        Button positiveButton = v.findViewById(R.id.positive_button);
        // A missing label hides the button with INVISIBLE, which keeps its layout space, so the
        // other button does not move.
        if( yesButton == null ) {
            positiveButton.setVisibility(View.INVISIBLE);
        } else {
            positiveButton.setText(yesButton);
        }
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // onOkClicked fires before dismiss(), so the listener runs while the dialog is
                // still showing.
                if(listener != null )
                    listener.onOkClicked();
                dismiss();
            }
        });

        Button negativeButton = v.findViewById(R.id.negative_button);
        if( noButton == null ) {
            negativeButton.setVisibility(View.INVISIBLE);
        } else {
            negativeButton.setText(noButton);
        }
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ticking the box and pressing positive reports nothing about the box; only the
                // negative path calls onChecked.
                if(listener != null && checkBox.isChecked() )
                    listener.onChecked();
                dismiss();
            }
        });

        TextView titleView = v.findViewById(R.id.title);
        // Unlike the buttons, an absent title uses GONE and gives up its space.
        if (title == null) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(Html.fromHtml(title));
        }
        TextView messageView = v.findViewById(R.id.message);
        if (messageView != null) {
            messageView.setText(Html.fromHtml(message));
        }
        return v;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Drops the platform title bar so only the layout's own title view shows.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    public void setListener(AlertDialogListener listener) {
        this.listener = listener;
    }
}
