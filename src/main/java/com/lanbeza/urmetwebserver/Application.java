/*
 * Custom application class that starts ACRA crash reporting. The annotations configure a
 * confirmation dialog with a comment prompt, and delivery of each report by email as an attached
 * file.
 */
package com.lanbeza.urmetwebserver;

import android.content.Context;

import androidx.multidex.MultiDexApplication;

import org.acra.ACRA;
import org.acra.annotation.AcraCore;
import org.acra.annotation.AcraDialog;
import org.acra.annotation.AcraMailSender;

@AcraCore(buildConfigClass = BuildConfig.class)
@AcraMailSender(mailTo = "crashreports@mail.example", reportFileName = "MyElkronHome.log",
        reportAsFile = true, resSubject = R.string.log_email_subject)
@AcraDialog(resText=R.string.log_dialog_text, resCommentPrompt=R.string.log_dialog_comment,
        resTheme= R.style.Theme_Dialog)
public class Application extends MultiDexApplication {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // Acra
        ACRA.init(this);
    }


}
