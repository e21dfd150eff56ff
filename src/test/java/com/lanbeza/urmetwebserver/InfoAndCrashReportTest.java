/*
 * Covers two flows: the About screen opened from the drawer menu and closed again, and a crash
 * report taken through ACRA's dialog to an e-mail app. The crash test registers a fake mail
 * activity in the package manager and waits for ACRA's start work. It then holds ACRA's "Calling
 * ReportInteraction" log call until the crashing thread is waiting, so the dialog is started only
 * then. After the dialog's comment is filled in, the test runs SenderService by hand with the
 * configuration the dialog intent carried. Last, it reads the mail intent and the report file it
 * attaches.
 */
package com.lanbeza.urmetwebserver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.acra.ACRA;
import org.acra.dialog.CrashReportDialog;
import org.acra.log.ACRALog;
import org.acra.sender.SenderService;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.Serializable;
import java.nio.file.Files;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InfoAndCrashReportTest {
    @After
    public void tearDown() throws Exception {
        AppRun.reset();
    }

    @Test
    public void aboutShowsVersionAndLinksAndCloseGoesBack() throws Exception {
        // One saved server is seeded so that closing About has a server view to return to, which
        // the later checks expect in main_content.
        ServerManagementTest.addServer("Home", "home");
        MainActivity activity = AppRun.launch().get();
        AppRun.menu(activity, MainMenu.MenuOptions.About);

        View info = AppRun.fragment(activity, InfoFragment.class).getView();
        assertEquals("V" + BuildConfig.VERSION_NAME, AppRun.text(info, R.id.app_version));
        Spanned message = (Spanned) ((TextView) info.findViewById(R.id.info_message)).getText();
        // The info text must carry exactly one link span.
        assertEquals(1, message.getSpans(0, message.length(), URLSpan.class).length);
        // The connection-type indicator is hidden while About is showing and must be visible again
        // once it closes.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.connection_type).getVisibility());

        AppRun.click(info, R.id.info_close_button);
        assertNull(AppRun.fragment(activity, InfoFragment.class));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof ServerViewFragment);
        assertTrue(AppRun.fragment(activity, ServerViewFragment.class).isVisible());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.connection_type).getVisibility());
    }

    @Test
    public void crashAsksForACommentThenMailsTheReportAsAFile() throws Exception {
        // the device's e-mail app
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
        // The fake activity answers both ACTION_SENDTO with a mailto scheme and
        // ACTION_SEND_MULTIPLE with message/rfc822, so the mail intent the sender builds later
        // resolves to it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("mailto");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(mail, filter);
        filter = new IntentFilter(Intent.ACTION_SEND_MULTIPLE, "message/rfc822");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(mail, filter);

        // the app's start work is done before anything goes wrong, ACRA's included, which runs on a thread of its own
        AppRun.idle();
        // The acra.lastVersionNr preference is taken as the sign that ACRA's start work is done;
        // waitFor polls at most 100 times at 50 ms, about five seconds, and carries on even if it
        // never appears.
        AppRun.waitFor(() -> PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).contains("acra.lastVersionNr"));
        // ACRA 5.2.1 sends a report at once, unasked, when its dialog has been started before it begins to wait for
        // the user's answer; starting an activity takes a device longer, so ACRA is mostly waiting by then: here the
        // dialog is started once ACRA waits
        Thread crashing = Thread.currentThread();
        // ACRA's current logger is kept so that every call can be passed on to it and it can be
        // put back after the crash.
        ACRALog log = ACRA.log;
        // DEV_LOGGING makes ACRA write its debug messages, among them the ReportInteraction one
        // the proxy below waits for.
        ACRA.DEV_LOGGING = true;
        // Every log call is forwarded unchanged to the saved logger; before forwarding the
        // ReportInteraction message, the proxy polls the crashing thread's stack up to 500 times
        // at 10 ms, about five seconds, for a frame named awaitDone.
        ACRA.setLog((ACRALog) Proxy.newProxyInstance(ACRALog.class.getClassLoader(), new Class<?>[]{ACRALog.class}, (proxy, method, args) -> {
            if (args.length > 1 && String.valueOf(args[1]).startsWith("Calling ReportInteraction")) {
                for (int i = 0; i < 500 && Arrays.stream(crashing.getStackTrace()).noneMatch(f -> f.getMethodName().equals("awaitDone")); i++) Thread.sleep(10);
            }
            return method.invoke(log, args);
        }));
        // The proxy and dev logging only stay in place for this one report and are undone right
        // after it.
        ACRA.getErrorReporter().handleException(new IllegalStateException("boom"));
        ACRA.DEV_LOGGING = false;
        ACRA.setLog(log);
        // The first activity started since the crash must be ACRA's CrashReportDialog, and its
        // intent is kept for the sender step.
        Intent dialogIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CrashReportDialog.class.getName(), dialogIntent.getComponent().getClassName());

        // Building the dialog activity from ACRA's own intent makes it show its AlertDialog, which
        // getLatestDialog then returns.
        Robolectric.buildActivity(CrashReportDialog.class, dialogIntent).setup();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        List<TextView> texts = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), texts);
        // collect gathers every TextView in the dialog window, EditTexts included because EditText
        // extends TextView, and the app's prompt text and comment label must both be among them.
        assertTrue(texts.stream().anyMatch(t -> t.getText().toString().equals(RuntimeEnvironment.getApplication().getString(R.string.log_dialog_text))));
        assertTrue(texts.stream().anyMatch(t -> t.getText().toString().equals(RuntimeEnvironment.getApplication().getString(R.string.log_dialog_comment))));
        // The first EditText found is taken as the comment field; get() throws if the dialog has
        // none.
        EditText comment = (EditText) texts.stream().filter(t -> t instanceof EditText).findFirst().get();
        comment.setText("opened the menu");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Once the positive button's work has run, an approved report exists as a file in the
        // ACRA-approved directory, so the test waits for that directory to be non-empty.
        AppRun.waitFor(() -> RuntimeEnvironment.getApplication().getDir("ACRA-approved", 0).list().length > 0);

        // the host runs the sender service that the dialog asked for, with the app's configuration
        Intent work = new Intent().putExtra(SenderService.EXTRA_ONLY_SEND_SILENT_REPORTS, false);
        for (String key : dialogIntent.getExtras().keySet()) {
            Object value = dialogIntent.getExtras().get(key);
            if (value instanceof org.acra.config.CoreConfiguration) work.putExtra(SenderService.EXTRA_ACRA_CONFIG, (Serializable) value);
        }
        SenderService sender = Robolectric.setupService(SenderService.class);
        // onHandleWork is not public, so it is called through reflection on a service built by
        // Robolectric.
        Method onHandleWork = SenderService.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        onHandleWork.invoke(sender, work);

        Intent email = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("org.example.mail", email.getPackage());
        // The mail must go to the one configured recipient with the app's subject string, and
        // attach the named log file from the cache directory; reading that file shows it holds
        // both the typed comment and the exception.
        assertArrayEquals(new String[]{"crashreports@mail.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.log_email_subject), email.getStringExtra(Intent.EXTRA_SUBJECT));
        ArrayList<Uri> attached = email.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals("MyElkronHome.log", attached.get(0).getLastPathSegment());
        String report = new String(Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getCacheDir(), "MyElkronHome.log").toPath()));
        assertTrue(report.contains("opened the menu"));
        assertTrue(report.contains("IllegalStateException: boom"));
    }

    /**
     * Depth-first walk that adds each TextView and then visits a ViewGroup's children in index
     * order, so texts end up in layout order.
     */
    private static void collect(View view, List<TextView> texts) {
        if (view instanceof TextView) texts.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
