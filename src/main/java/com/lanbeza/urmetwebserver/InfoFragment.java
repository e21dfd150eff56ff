/*
 * Builds the info screen: it shows the app version from the package manager, renders an HTML
 * string resource with clickable links, and forwards close-button taps to an InfoListener. Every
 * tenth tap on the logo collects this process's logcat lines, zips them into the app's external
 * files directory and offers the archive through a send chooser. The listener is read at tap time,
 * so it can be set before or after the view is created.
 */
package com.lanbeza.urmetwebserver;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class InfoFragment extends Fragment {
    /**
     * Counts logo taps over the life of this fragment instance; recreating the view does not reset
     * it.
     */
    private int count = 0;
    private Button mCloseBtn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_info, container, false);

        ImageView info_logo = v.findViewById(R.id.info_logo);
        if (info_logo != null) {
            info_logo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    count++;
                    // True on taps 10, 20, 30 and so on. A detached fragment has no activity, so
                    // such a tap sends nothing.
                    if (count % 10 == 0) {
                        FragmentActivity activity = getActivity();
                        if (activity != null) {
                            sendLogEMail(activity);
                        }
                    }
                }
            });
        }

        TextView app_version = v.findViewById(R.id.app_version);
        if (app_version != null) {
            try {
                // A NameNotFoundException for the app's own package is only logged, leaving the
                // layout's default text.
                app_version.setText("V" + getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        TextView info_message = v.findViewById(R.id.info_message);
        if (info_message != null) {
            info_message.setText(Html.fromHtml(getActivity().getResources().getString(R.string.info_dialog_text)));
            info_message.setMovementMethod(LinkMovementMethod.getInstance());
        }

        mCloseBtn = v.findViewById(R.id.info_close_button);
        // With no listener set, the close tap does nothing.
        mCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mInfoListener != null) {
                    mInfoListener.onDone();
                }
            }
        });
        return v;
    }

    /************************************************
     **************** Callbacks
     ***********************************************/

    private InfoListener mInfoListener;

    public void setInfoListener(InfoListener listener) {
        mInfoListener = listener;
    }

    public interface InfoListener {
        void onDone();
    }


    /************************************************
     **************** Mailing logs
     ***********************************************/

    private void sendLogEMail(@NonNull Context context) {
        // A null directory means external storage is unavailable, and then no logs are sent. Any
        // failure from running logcat through to starting the chooser is caught and only logged
        // below.
        File logsDir = context.getExternalFilesDir(null);
        if (logsDir != null) {
            try {
                // The -d flag makes logcat print the current buffer and exit, so the read loop
                // ends.
                String[] params = {"logcat", "-d"};
                String pid = String.valueOf(android.os.Process.myPid());
                Process process = Runtime.getRuntime().exec(params);
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()), 2048);

                String str;
                StringBuilder log = new StringBuilder();
                while ((str = bufferedReader.readLine()) != null) {
                    // Keeps a line when the pid digits occur anywhere in it, e.g. pid 4321 keeps
                    // every line containing "4321". Kept lines are joined with CRLF.
                    if (str.contains(pid))
                        log.append(str).append("\r\n");
                }
                bufferedReader.close();
                process.destroy();

                // The same logs.zip path is rewritten on each send.
                String zipPath = logsDir.getAbsolutePath() + "/" + "logs.zip";
                if (!zipLogs(log, zipPath)) {
                    return;
                }

                StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                StrictMode.setVmPolicy(builder.build());

                Uri uri = Uri.fromFile(new File(zipPath));
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"logs@app-support.example"});
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "My Elkron Home logs");
                sendIntent.setType("application/zip");
                sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                try {
                    // If no app can handle the chooser intent, the exception is only logged.
                    context.startActivity(Intent.createChooser(sendIntent, "Send mail..."));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the whole log as one entry named logs.txt. Returns true only when the stream closed
     * without an exception, and false after any failure.
     */
    private static boolean zipLogs(StringBuilder log, String zipPath) {
        boolean logsZipped = false;
        try {
            FileOutputStream fos = new FileOutputStream(zipPath);
            ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(fos));
            ZipEntry zipEntry = new ZipEntry("logs.txt");
            zos.putNextEntry(zipEntry);
            byte[] bytes = log.toString().getBytes();
            zos.write(bytes);
            // Closing finishes the entry, writes the zip directory and flushes the buffer to the
            // file, so success is recorded only after it.
            zos.close();
            logsZipped = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return logsZipped;
    }
}
