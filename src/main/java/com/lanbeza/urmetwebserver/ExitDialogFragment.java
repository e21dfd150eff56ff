/*
 * Yes/no dialog asking whether to leave, with its HTML message taken from the exit_dialog_text
 * resource. Both buttons only forward to the ExitDialogListener, as onExit or onCancel. Neither
 * button dismisses the dialog itself, and with no listener set a click does nothing.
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
import android.widget.TextView;

public class ExitDialogFragment extends DialogFragment {

    public interface ExitDialogListener {
        void onExit();

        void onCancel();
    }

    /**
     * Set through setExitDialogListener after construction; it is not saved in the arguments.
     */
    private ExitDialogListener mExitDialogListener = null;

    public ExitDialogFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.exit_dialog, container, false);

        Button button = v.findViewById(R.id.positive_button);
        if( button != null ) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if( mExitDialogListener != null )
                        mExitDialogListener.onExit();
                }
            });
        }

        button = v.findViewById(R.id.negative_button);
        if( button != null ){
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if( mExitDialogListener != null )
                        mExitDialogListener.onCancel();
                }
            });
        }

        TextView messageView = v.findViewById(R.id.message);
        if (messageView != null) {
            // Parsed with Html.fromHtml so markup in the resource is rendered instead of shown as
            // text.
            messageView.setText(Html.fromHtml(getResources().getString(R.string.exit_dialog_text)));
        }

        return v;
    }

    public void setExitDialogListener(ExitDialogListener listener) {
        this.mExitDialogListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Removing the platform title leaves the layout's own views as the whole dialog.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }
}
