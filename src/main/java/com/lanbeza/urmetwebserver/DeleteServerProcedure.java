/*
 * Runs a delete flow of up to three dialogs: pick a server (only when more than one is stored),
 * confirm, then a done notice. Each step is a DialogFragment whose listener is wired by the
 * enclosing procedure, which dismisses that step and opens the next. The removal itself happens in
 * the confirm step through DataManager.removeServerById. After it, the outer
 * DeleteServerProcedureListener hears onServerDeleted, and it hears onDoneDialogClosed once the
 * notice closes. Cancelling at the pick or confirm step ends the flow with onCancel.
 */
package com.lanbeza.urmetwebserver;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.lanbeza.urmetwebserver.data.DataManager;
import com.lanbeza.urmetwebserver.data.Server;

import java.util.List;

public class DeleteServerProcedure {

    /**
     * Callbacks to the code that started the procedure. onServerDeleted fires before the done
     * dialog appears, and onDoneDialogClosed fires after it closes.
     */
    public interface DeleteServerProcedureListener {
        void onCancel();
        void onServerDeleted(Server s);
        void onDoneDialogClosed(Server s);
    }

    /**
     * First step: a server list with the first entry checked, and a button that forwards the
     * selection.
     */
    public static class ChooseServerDialog extends DialogFragment {

        public interface ChooseServerDialogListener {
            void onServerSelected(Server selectedServer);
            void onCancel();
        }

        private ChooseServerDialogListener mChooseServerDialogListener = null;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.delete_server, container, false);

            final ServerChooser serverChooser = v.findViewById(R.id.server_list);
            if( serverChooser != null ){
                DataManager dm = DataManager.getInstance(getActivity());
                if( dm != null ) {
                    serverChooser.setServers(dm.getServers());
                    serverChooser.setItemChecked(0, true);
                }
            }

            Button button = v.findViewById(R.id.button_cancel);
            if( button != null ) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismiss();
                        if (mChooseServerDialogListener != null)
                            mChooseServerDialogListener.onCancel();
                    }
                });
            }

            button = v.findViewById(R.id.button_edit);
            if (button != null) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The selection is forwarded only while the dialog is hosted by a
                        // MainActivity. With no activity, or with nothing selected, the click does
                        // nothing.
                        MainActivity act = (MainActivity) getActivity();
                        if (act == null)
                            return;
                        if( serverChooser != null ) {
                            Server s = serverChooser.getSelectedServer();
                            if( s == null )
                                return;

                            if (mChooseServerDialogListener != null) {
                                mChooseServerDialogListener.onServerSelected(s);
                            }
                        }
                    }
                });
            }

            return v;
        }

        public void setChooseServerDialogListener(ChooseServerDialogListener l) {
            this.mChooseServerDialogListener = l;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            return dialog;
        }
    }

    /**
     * Second step: shows the chosen server's domain and reports onDelete or onCancel. The server
     * is set through setServer before showing, not through arguments.
     */
    public static class ConfirmDeleteServerDialog extends DialogFragment {

        public interface ConfirmDeleteServerDialogListener {
            void onCancel();
            void onDelete(Server s);
        }

        private ConfirmDeleteServerDialogListener mConfirmDeleteServerDialogListener = null;
        private Server mServer = null;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.delete_server_confirm, container, false);

            TextView tv = v.findViewById(R.id.delete_server_text);
            if( tv != null && mServer != null ) {
                // The shown name is the server's domain with the server_domain resource appended,
                // inserted into the confirm text and rendered as HTML.
                String text = String.format(getString(R.string.delete_dialog_confirm_text),
                        (mServer.getDomain() +
                                getResources().getString(R.string.server_domain)));
                tv.setText(Html.fromHtml(text));
            }

            Button button = v.findViewById(R.id.button_delete);
            if( button != null ) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Hands back the server given to setServer, so onDelete receives the same
                        // object the text was built from.
                        if( mConfirmDeleteServerDialogListener != null )
                            mConfirmDeleteServerDialogListener.onDelete(mServer);
                    }
                });
            }

            button = v.findViewById(R.id.button_cancel);
            if( button != null ) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if( mConfirmDeleteServerDialogListener != null )
                            mConfirmDeleteServerDialogListener.onCancel();
                    }
                });
            }

            return v;
        }

        public void setConfirmDeleteServerDialogListener(ConfirmDeleteServerDialogListener l) {
            this.mConfirmDeleteServerDialogListener = l;
        }

        public void setServer(Server s) {
            this.mServer = s;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            return dialog;
        }

        /**
         * Back press or touching outside reports the same onCancel as the cancel button, so the
         * procedure ends either way.
         */
        @Override
        public void onCancel(DialogInterface dialog) {
            if( mConfirmDeleteServerDialogListener != null )
                mConfirmDeleteServerDialogListener.onCancel();
        }
    }

    /**
     * Final step: a notice naming the deleted server's domain, closed with a button.
     */
    public static class DoneDeleteServerDialog extends DialogFragment {

        public interface DoneDeleteServerDialogListener {
            void onDone();
        }

        private DoneDeleteServerDialogListener mDoneDeleteServerDialogListener = null;

        private String mServerName = null;
        private String mServerDomain = null;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.delete_server_done, container, false);

            TextView tv = v.findViewById(R.id.delete_server_done_text);
            // The text is filled only when setServerDomain was called with a non-null value.
            if( tv != null && mServerDomain != null ) {
                String text = String.format(getString(R.string.delete_dialog_done_text),
                        (mServerDomain +
                        getResources().getString(R.string.server_domain)));
                tv.setText(Html.fromHtml(text));
            }

            Button button = v.findViewById(R.id.button_done);
            if( button != null ) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if( mDoneDeleteServerDialogListener != null )
                            mDoneDeleteServerDialogListener.onDone();
                    }
                });
            }

            return v;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            return dialog;
        }

        public void setServerName(String name) {
            this.mServerName = name;
        }

        public void setServerDomain(String domain) {
            this.mServerDomain = domain;
        }

        public void setDoneDeleteServerDialogListener(DoneDeleteServerDialogListener l) {
            this.mDoneDeleteServerDialogListener = l;
        }

        /**
         * Cancelling the notice counts as closing it, so onDoneDialogClosed is reported in both
         * cases.
         */
        @Override
        public void onCancel(DialogInterface dialog) {
            if( mDoneDeleteServerDialogListener != null )
                mDoneDeleteServerDialogListener.onDone();
        }
    }

    /**
     * All dialogs are shown on this manager; each show method returns without doing anything when
     * it is null.
     */
    private FragmentManager mFragmentManager = null;
    private DeleteServerProcedureListener mDeleteServerProcedureListener;

    public DeleteServerProcedure(FragmentManager fm,
                                 DeleteServerProcedureListener inDeleteServerProcedureListener) {
        this.mFragmentManager = fm;
        this.mDeleteServerProcedureListener = inDeleteServerProcedureListener;
    }

    /**
     * With more than one server the user must pick one first; otherwise the confirm dialog opens
     * directly for the first entry in the list.
     */
    public void startProcedure(DataManager dm) {
        List<Server> ls = dm.getServers();
        if (ls.size() > 1)
            showChooseServerDialog();
        else
            showConfirmDialog(ls.get(0), true);
    }

    private void showChooseServerDialog() {
        if (this.mFragmentManager == null)
            return;

        final ChooseServerDialog chooseServerDialog = new ChooseServerDialog();
        chooseServerDialog.setChooseServerDialogListener(
                new ChooseServerDialog.ChooseServerDialogListener() {
                    @Override
                    public void onServerSelected(Server server) {
                        // Closes the picker before opening the confirm dialog so only one step is
                        // on screen.
                        chooseServerDialog.dismiss();

                        showConfirmDialog(server, false);
                    }

                    @Override
                    public void onCancel() {
                        chooseServerDialog.dismiss();
                        if( mDeleteServerProcedureListener != null )
                            mDeleteServerProcedureListener.onCancel();
                    }
                });

        chooseServerDialog.show(this.mFragmentManager, ChooseServerDialog.class.getName());
    }

    /**
     * Both entry paths, direct and through the picker, arrive here with the server to delete.
     */
    private void showConfirmDialog(Server server, boolean onlyServerToDelete) {
        if (this.mFragmentManager == null)
            return;

        final ConfirmDeleteServerDialog confirmDeleteServerDialog = new ConfirmDeleteServerDialog();
        confirmDeleteServerDialog.setConfirmDeleteServerDialogListener(
                new ConfirmDeleteServerDialog.ConfirmDeleteServerDialogListener() {
            @Override
            public void onCancel() {
                confirmDeleteServerDialog.dismiss();
                if( mDeleteServerProcedureListener != null )
                    mDeleteServerProcedureListener.onCancel();
            }

            @Override
            public void onDelete(Server s) {
                // The activity is taken before dismiss() so the DataManager lookup uses the
                // context the dialog was attached to.
                FragmentActivity activity = confirmDeleteServerDialog.getActivity();
                confirmDeleteServerDialog.dismiss();
                DataManager dm = DataManager.getInstance(activity);
                // Without a DataManager the dialog closes and neither the deletion nor any
                // callback happens.
                if( dm != null ) {
                    dm.removeServerById(s.getId());
                    if (mDeleteServerProcedureListener != null)
                        mDeleteServerProcedureListener.onServerDeleted(s);
                    // The done dialog is shown only after the outer listener has handled
                    // onServerDeleted.
                    showDoneDialog(s);
                }
            }
        });
        confirmDeleteServerDialog.setServer(server);
        confirmDeleteServerDialog.show(this.mFragmentManager,
                ConfirmDeleteServerDialog.class.getName());
    }

    private void showDoneDialog(Server s) {
        if (this.mFragmentManager == null)
            return;

        final DoneDeleteServerDialog doneDeleteServerDialog = new DoneDeleteServerDialog();
        doneDeleteServerDialog.setDoneDeleteServerDialogListener(
                new DoneDeleteServerDialog.DoneDeleteServerDialogListener() {
            @Override
            public void onDone() {
                doneDeleteServerDialog.dismiss();
                if( mDeleteServerProcedureListener != null )
                    mDeleteServerProcedureListener.onDoneDialogClosed(s);
            }
        });
        // A null server becomes empty strings; the name is stored, but only the domain appears in
        // the notice text.
        doneDeleteServerDialog.setServerName((s != null )?s.getName():"");
        doneDeleteServerDialog.setServerDomain((s != null )?s.getDomain():"");
        // Each dialog type is tagged with its own class name in the fragment manager.
        doneDeleteServerDialog.show(this.mFragmentManager, DoneDeleteServerDialog.class.getName());
    }
}
