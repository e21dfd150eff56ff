/*
 * Shows a title-less dialog listing the cached Wi-Fi scan results from WifiManager in a
 * WifiChooser, with the first entry pre-checked. Only results already held by getScanResults are
 * listed; no new scan is started. OK passes the checked ScanResult to the listener's
 * onWifiSelected, and that value can be null when nothing is checked. Cancel calls onCancel.
 * Neither button dismisses the dialog, so the listener is responsible for closing it.
 */
package com.lanbeza.urmetwebserver;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

public class WifiPickerDialog extends DialogFragment {
    public interface WifiPickerDialogListener{
        void onWifiSelected(ScanResult wifi);
        void onCancel();
    }

    /**
     * Null until setWifiPickerDialogListener is called; both buttons do nothing while it is null.
     */
    private WifiPickerDialogListener mWifiPickerDialogListener = null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wifi_picker_dialog,container,false);
        // Declared final so the OK click handler can read the selection from it later.
        final WifiChooser wifiChooser = view.findViewById(R.id.wifi_list);

        Activity activity = getActivity();
        Context appContext = activity.getApplicationContext();
        WifiManager wifiManager = (WifiManager)appContext.getSystemService(Context.WIFI_SERVICE);

        if( (wifiChooser != null) && (activity != null) && (wifiManager != null) ){
            // obtengo la lista de wifis
            List<ScanResult> scanList = wifiManager.getScanResults();
            if(scanList != null) {
                // Entries are removed from this copy while the loop iterates the original list.
                // Removing from the list being iterated would throw
                // ConcurrentModificationException.
                List<ScanResult> finalScanList = new ArrayList<>(scanList);

                // quito los wifi de la lista que el SSID no tenga nada
                for (ScanResult result : scanList) {
                    // Hidden networks report an empty SSID and cannot be shown by name. For
                    // example, a scan of "Home", "" and "Office" leaves "Home" and "Office", with
                    // "Home" pre-checked.
                    if(result.SSID.equals("")){
                        finalScanList.remove(result);
                    }
                }
                wifiChooser.setWifis(finalScanList);

                // marco el primero de la lista
                if (!finalScanList.isEmpty()) {
                    // Pre-checking means OK returns the first network unless the user picks
                    // another. The check only takes effect in single-choice mode.
                    wifiChooser.setItemChecked(0, true);
                }
            }
        }

        Button button = view.findViewById(R.id.button_ok);
        if(button != null){
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if( (mWifiPickerDialogListener != null) && (wifiChooser != null) ){
                        // getSelectedWifi returns null when no row is checked or the row is out of
                        // range, and that null is passed to the listener as is.
                        mWifiPickerDialogListener.onWifiSelected(wifiChooser.getSelectedWifi());
                    }
                }
            });
        }

        button = view.findViewById(R.id.button_cancel);
        if(button != null){
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if( (mWifiPickerDialogListener != null) ){
                        mWifiPickerDialogListener.onCancel();
                    }
                }
            });
        }
        return view;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    public void setWifiPickerDialogListener(WifiPickerDialogListener listener){
        mWifiPickerDialogListener = listener;
    }
}
