/*
 * A ListView that shows Wi-Fi scan results as rows, each a radio button with the SSID, and reports
 * which result is checked. setWifis replaces the adapter with one backed by the given list.
 * getSelectedWifi maps the ListView's checked position back to that list's ScanResult. Checked
 * state is owned by the ListView, which pushes it into rows through their Checkable interface.
 * getCheckedItemPosition only reports a position in single-choice mode, so selection depends on
 * the list being in that mode.
 */
package com.lanbeza.urmetwebserver;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.support.annotation.NonNull;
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

import java.util.List;

public class WifiChooser extends ListView {
    private static final String TAG = "WifiChooser";

    public WifiChooser(Context context) {
        super(context);
    }

    public WifiChooser(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WifiChooser(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setWifis(List<ScanResult> list){
        // Resource -1 is passed because getView builds its own rows and never asks ArrayAdapter to
        // inflate a layout.
        setAdapter(new WifiChooserAdapter(getContext(), -1, list));
    }

    public ScanResult getSelectedWifi(){
        ScanResult wifi = null;
        // The position is INVALID_POSITION (-1) when nothing is checked. The range check turns
        // that, or a stale position past the end of a smaller list, into a null result. For
        // example, position 3 with 2 items returns null.
        int position = getCheckedItemPosition();
        if((position >= 0) && (position < getAdapter().getCount())){
            Object item = getAdapter().getItem(position);
            if(item instanceof ScanResult){
                wifi = (ScanResult) item;
            }
        }
        return wifi;
    }

    /**
     * Supplies rows for the Wi-Fi list. Each item is drawn from its SSID only.
     */
    private class WifiChooserAdapter extends ArrayAdapter<ScanResult> {
        private Context mContext = null;

        public WifiChooserAdapter(@NonNull Context context, int resource, @NonNull List<ScanResult> objects) {
            super(context, resource, objects);
            mContext = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // obtengo el ScanResult a dibujar
            ScanResult wifi = getItem(position);

            // instancio la vista
            RowView view = null;
            if(wifi != null){
                String ssid = wifi.SSID;
                // A fresh RowView is built on every call and convertView is ignored, so rows are
                // never recycled.
                view = new RowView(mContext,ssid);
            }
            return view;
        }

        /**
         * Implementing Checkable on the row root lets ListView set a row's checked state directly,
         * and the row forwards it to its radio button. If the radio button is not found, the row
         * reports unchecked and ignores set and toggle.
         */
        private class RowView extends LinearLayout implements Checkable {
            private RadioButton mRadioButton = null;
            public RowView(Context context, String ssid) {
                super(context);
                LayoutInflater inflater = LayoutInflater.from(context);
                // attachToRoot is true, so the inflated children are added to this LinearLayout
                // and row_view is this row itself.
                View row_view = inflater.inflate(R.layout.server_chooser_row,this,true);
                mRadioButton = row_view.findViewById(R.id.server_chooser_radio_button);
                TextView textView = row_view.findViewById(R.id.server_chooser_name);
                if(textView != null) {
                    textView.setText(ssid);
                }
            }

            @Override
            public void setChecked(boolean b) {
                if(mRadioButton != null){
                    mRadioButton.setChecked(b);
                }
            }

            @Override
            public boolean isChecked() {
                boolean val = false;
                if(mRadioButton != null){
                    val = mRadioButton.isChecked();
                }
                return val;
            }

            @Override
            public void toggle() {
                if(mRadioButton != null){
                    mRadioButton.toggle();
                }
            }
        }
    }
}
