/*
 * A list of servers in which each row shows a radio button and the server's name. Rows implement
 * Checkable, so the ListView's checked position is mirrored onto the radio buttons, and
 * getSelectedServer reads the server back from that position.
 */
package com.lanbeza.urmetwebserver;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lanbeza.urmetwebserver.data.Server;

import java.util.List;

public class ServerChooser extends ListView {
    private static final String TAG = "ServerChooser";

    public ServerChooser(Context context) {
        super(context);
    }

    public ServerChooser(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ServerChooser(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setServers(List<Server> servers) {
        // Each call installs a new adapter. The -1 resource id is never inflated because getView
        // builds its own rows.
        setAdapter(new ServerChooserAdapter(getContext(), -1, servers));
    }

    public Server getSelectedServer() {
        Server element = null;
        // INVALID_POSITION (-1) when nothing is checked, which fails the range test and returns
        // null.
        int selectedServerIdx = this.getCheckedItemPosition();

        if (selectedServerIdx >= 0 && selectedServerIdx < getAdapter().getCount()) {
            Object o = getAdapter().getItem(selectedServerIdx);
            if (o instanceof Server) {
                element = (Server) o;
            }
        }
        return element;
    }

    private class ServerChooserAdapter extends ArrayAdapter<Server> {
        private Context mContext = null;

        public ServerChooserAdapter(Context context, int textViewResourceId,
                                    List<Server> objects) {
            super(context, textViewResourceId, objects);
            mContext = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new RowView is built on every call, ignoring convertView; a null item yields a
            // null view.
            RowView view = null;
            Server row = getItem(position);
            if (row != null) {
                String name = row.getName();
                view = new RowView(mContext, name);
            }
            return view;
        }

        /**
         * ListView calls setChecked on Checkable rows as the choice changes, which drives each
         * row's radio button.
         */
        private class RowView extends LinearLayout implements Checkable {
            private RadioButton mRadioButton = null;

            public RowView(Context context, String title) {
                super(context);
                LayoutInflater layoutInflater = LayoutInflater.from(context);
                // With attachToRoot true, the returned view is this RowView, so the lookups below
                // search its inflated children.
                View view = layoutInflater.inflate(R.layout.server_chooser_row, this, true);

                mRadioButton = view.findViewById(R.id.server_chooser_radio_button);

                TextView text = view.findViewById(R.id.server_chooser_name);
                if (text != null) {
                    text.setText(title);
                }
            }

            @Override
            public void setChecked(boolean checked) {
                if (mRadioButton != null) {
                    mRadioButton.setChecked(checked);
                }
            }

            @Override
            public boolean isChecked() {
                // Reports unchecked when the layout has no radio button.
                return (mRadioButton != null ? mRadioButton.isChecked() : false);
            }

            @Override
            public void toggle() {
                if (mRadioButton != null) {
                    mRadioButton.toggle();
                }
            }
        }
    }
}
