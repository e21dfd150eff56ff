/*
 * Dialog that lists the stored servers from DataManager, with the first one preselected, and
 * reports the chosen one through onEdit, or reports onCancel. The confirm button label can be
 * replaced by a string resource passed to the int constructor. That constructor stores the
 * resource in the arguments bundle, and onCreateView reads it back from there. Neither button
 * dismisses the dialog itself.
 */
package com.lanbeza.urmetwebserver;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.lanbeza.urmetwebserver.data.DataManager;
import com.lanbeza.urmetwebserver.data.Server;

public class ChooseServerDialogFragment extends DialogFragment {

    /**
     * -1 means no custom label, so the layout's default text stays.
     */
    private int okText = -1;

    public interface ChooseServerToEditDialogListener {
        void onEdit(Server server);
        void onCancel();
    }

    private ChooseServerToEditDialogListener mListener = null;

    public ChooseServerDialogFragment() {}
    public ChooseServerDialogFragment(int okText) {
        Bundle args = new Bundle();
        args.putInt("okText", okText);
        setArguments(args);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.choose_server_to_edit_dialog, container, false);

        final ServerChooser serverChooser = v.findViewById(R.id.server_list);
        DataManager dm = DataManager.getInstance(getActivity());
        if( serverChooser != null && dm != null ) {
            serverChooser.setServers(dm.getServers());
            // Checks row 0 so the first server starts out selected.
            serverChooser.setItemChecked(0, true);
        }

        Button button = v.findViewById(R.id.button_edit);
        // Reading from arguments rather than from a field set in the constructor lets the label
        // survive the fragment being recreated through the no-arg constructor.
        if (getArguments() != null)
            okText = getArguments().getInt("okText", -1);
        if (button != null) {
            // Only positive values are used as resource ids; 0 or the -1 default keep the layout's
            // text.
            if(okText > 0)
                button.setText(okText);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mListener != null && serverChooser != null) {
                        // Passes the chooser's current selection straight through to the listener.
                        mListener.onEdit(serverChooser.getSelectedServer());
                    }
                }
            });
        }

        button = v.findViewById(R.id.button_cancel);
        if( button != null ) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if( mListener != null ){
                        mListener.onCancel();
                    }

                }
            });
        }

        return v;
    }

    public void setChooseServerToEditDialogListener(ChooseServerToEditDialogListener l) {
        this.mListener = l;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }
}
