/*
 * Main screen that lists the stored servers from DataManager. Tapping a row reports that server's
 * id to ServerSelectedListener with a null event id. The list is rebuilt in onResume through
 * reloadServerList, which also toggles an empty-list message and then reports onServersLoaded.
 * When exactly one server exists, onCreateView reports it as selected straight away, so the host
 * can skip the list.
 */
package com.lanbeza.urmetwebserver;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbeza.urmetwebserver.data.DataManager;
import com.lanbeza.urmetwebserver.data.Server;

import java.util.List;

public class HomeFragment extends Fragment {
    private static final String TAG = "HomeFragment";

    public interface ServerSelectedListener {
        void onServerSelected(long serverId, String eventId);
        void onServersLoaded();
    }

    /**
     * Must be set before the view is created, because the single-server path in onCreateView calls
     * it without a null check.
     */
    private ServerSelectedListener mServerSelectedListener = null;
    private TextView mErrorView;
    private ServerListAdapter mListAdapter;

    public HomeFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View v = inflater.inflate(R.layout.home_fragment, container, false);

        mErrorView = v.findViewById(R.id.nolist_error);

        ListView listView = v.findViewById(R.id.server_list);
        // Without the list view, the single-server shortcut below is skipped as well.
        if( listView == null )
            return v;

        DataManager dm = DataManager.getInstance(getActivity());
        if(dm.getServers().size() == 1)
            mServerSelectedListener.onServerSelected(
                    dm.getServers().get(0).getId(),
                    null);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilding on each resume picks up servers added or removed while another screen was
        // showing.
        reloadServerList();
    }

    public void reloadServerList() {
        View view = getView();
        // Returns before onServersLoaded when there is no view yet, so the listener hears nothing
        // in that case.
        if( view == null )
            return;

        ListView listView = view.findViewById(R.id.server_list);
        if( listView != null ) {
            final DataManager dm = DataManager.getInstance(getActivity());
            mListAdapter = new ServerListAdapter(getActivity(),
                    R.layout.home_server_row,
                    R.id.list_server_name,
                    R.id.list_server_number,
                    dm.getServers());
            listView.setAdapter(mListAdapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    if( mServerSelectedListener == null )
                        return;

                    // Looks the server up by row position in the DataManager list as it stands at
                    // click time.
                    mServerSelectedListener.onServerSelected(dm.getServers().get(i).getId(), null);
                }
            });

            int serverCount = dm.getServers().size();
            // The "no servers" message shows only when the count is 0.
            mErrorView.setVisibility((serverCount == 0)?View.VISIBLE:View.GONE);
        }


        // Fires on every reload that has a view, even when the list view is absent.
        if( mServerSelectedListener != null )
            mServerSelectedListener.onServersLoaded();
    }

    public void setServerSelectedListener(ServerSelectedListener l) {
        this.mServerSelectedListener = l;
    }

    /**
     * Row adapter that replaces the text the base ArrayAdapter puts in the name view (from
     * toString) with getName, and numbers the rows from 1.
     */
    class ServerListAdapter extends ArrayAdapter<Server> {
        private int nameResId;
        private int numberResId;

        ServerListAdapter(Context context, int resource, int nameResId, int numberResId, List<Server> servers) {
            super(context, resource, nameResId, servers);
            this.nameResId = nameResId;
            this.numberResId = numberResId;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            View v = super.getView(pos, convertView, parent);
            Server item = getItem(pos);
            if( item != null ) {
                TextView tv = v.findViewById(nameResId);
                if( tv != null )
                    tv.setText(item.getName());
                tv = v.findViewById(numberResId);
                if( tv != null )
                    tv.setText(String.valueOf(pos+1));
            }
            return v;
        }
    }
}
