/*
 * Shows the menu entries from a string-array resource in a list, greys out rows that need stored
 * servers, and reports taps on enabled rows to a MainMenuListener as row positions. Row positions
 * double as MenuOptions ordinals, so the enum order must match the resource order.
 */
package com.lanbeza.urmetwebserver;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lanbeza.urmetwebserver.data.DataManager;
import com.lanbeza.urmetwebserver.data.Server;

import java.util.List;

public class MainMenu extends Fragment {
    private MainMenuListener mMainMenuListener = null;
    private CustomAdapter mAdapter = null;

    public void setMainMenuListener(MainMenuListener listener) {
        mMainMenuListener = listener;
    }

    public interface MainMenuListener {
        void onMenuRowSelected(int entryPos);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        ListView listView = v.findViewById(R.id.menu_entries);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        if (listView != null) {
            String[] menuEntries = getResources().getStringArray(R.array.menu_entries);
            // The adapter starts with one enabled flag per entry, all true.
            mAdapter = new CustomAdapter(getActivity(), R.layout.simple_list_item, menuEntries);
            listView.setAdapter(mAdapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (mMainMenuListener != null) {
                        // Disabled rows still reach this callback, because only the row views are
                        // disabled, so the view state is checked before forwarding.
                        if (view != null && view.isEnabled()) {
                            mMainMenuListener.onMenuRowSelected(position);
                        }
                    }
                }
            });
            // Applies the server-based enabled state once the adapter exists. The method is
            // public, so it can be run again when the server list changes.
            checkMenuItemsStatus();
        }
        return v;
    }

    /************************************************
     **************** Menu items refresh
     ***********************************************/

    public enum MenuOptions {
        ServerList,
        NewServer,
        EditServer,
        DeleteServer,
        ForgetCredentials,
        About,
        Close
    }

    /**
     * ServerList needs at least two servers, while Edit, Delete and ForgetCredentials need one.
     * With one server, ServerList is disabled and the other three are enabled; with none, all four
     * are disabled. NewServer, About and Close are never touched here and stay enabled.
     */
    public void checkMenuItemsStatus() {
        // If no DataManager is returned, the current flags are kept.
        DataManager dataManager = DataManager.getInstance(getActivity());
        if (dataManager != null) {
            List<Server> servers = dataManager.getServers();
            int numOfServers = servers.size();
            setItemEnabled(MenuOptions.ServerList.ordinal(), (numOfServers > 1));
            setItemEnabled(MenuOptions.EditServer.ordinal(), (numOfServers > 0));
            setItemEnabled(MenuOptions.DeleteServer.ordinal(), (numOfServers > 0));
            setItemEnabled(MenuOptions.ForgetCredentials.ordinal(), (numOfServers > 0));
        }
    }

    private void setItemEnabled(int optionId, boolean enabled) {
        // mAdapter exists only after onCreateView, so this must not be called before the view is
        // created.
        mAdapter.setItemEnabled(optionId, enabled);
    }

    private static class CustomAdapter extends ArrayAdapter<String> {
        boolean mEnabledStatus[];

        CustomAdapter(Context ctx, int resource, String[] objects) {
            super(ctx, resource, objects);
            mEnabledStatus = new boolean[objects.length];
            for (int i = 0; i < mEnabledStatus.length; i++) {
                mEnabledStatus[i] = true;
            }
        }

        void setItemEnabled(int position, boolean enabled) {
            // Out-of-range positions are ignored; a valid change redraws the list.
            if (mEnabledStatus != null && position >= 0 && position < mEnabledStatus.length) {
                mEnabledStatus[position] = enabled;
                // Notify the ListView to refresh rows
                notifyDataSetChanged();
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            if (view != null && position >= 0 && position < mEnabledStatus.length) {
                // Set on every call because super.getView may return a recycled row carrying
                // another position's state.
                view.setEnabled(mEnabledStatus[position]);
            }
            return view;
        }
    }
}
