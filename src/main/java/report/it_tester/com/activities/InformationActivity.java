/*
 * Shows the app version and an underlined privacy-policy link, and lets a hidden gesture turn on
 * log mode. Tapping the logo five times while log mode is "Disabled" switches it to "Enabled",
 * sets up ACRA crash reporting with the app log file attached, and reveals the send-log button.
 * That button hands the log file to sendMail, which builds a multi-attachment email intent and
 * opens a chooser. The button's visibility follows A0659Application's log mode, so it is also
 * shown when the screen opens with logging already on.
 */
package report.it_tester.com.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.acra.ACRA;
import org.acra.config.CoreConfigurationBuilder;
import org.acra.config.MailSenderConfigurationBuilder;
import org.acra.config.ToastConfigurationBuilder;

import report.it_tester.com.A0659Application;
import report.it_tester.com.R;
import report.it_tester.com.utils.A0659Log;

public class InformationActivity extends GeneralActivity {
    private static final A0659Log Log = new A0659Log(InformationActivity.class);

    private ImageView imgLogo;
    private TextView version, link;
    private Button sendLog;
    private final String URL = "https://www.vendor.example/android/privacy_policy.html";
    /**
     * Starts at 1, and each tap that does not enable logging adds 1. Enabling logging resets it to
     * 1.
     */
    private int counter = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMainLayout(R.layout.activity_information);
        setActionbarTitle(getString(R.string.btn_information), null);
        sendLog = findViewById(R.id.btn_download_log);
        String strVersion = "";
        try {
            // The text has a "Version : " prefix and a trailing newline. If the package lookup
            // fails, the title is set to an empty string.
            strVersion = "Version : " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName + "\n";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        version = findViewById(R.id.title);
        version.setText(strVersion);

        link = findViewById(R.id.link);
        SpannableString span = new SpannableString(getString(R.string.privacy_policy));
        // The underline spans the whole string, from index 0 to its length.
        span.setSpan(new UnderlineSpan(), 0, span.length(), 0);
        link.setText(span);
        link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL));
                startActivity(intent);
            }
        });
        imgLogo = findViewById(R.id.imgLogo);
        imgLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trace with logging disabled: taps 1 to 4 show 4, 3, 2 and 1 remaining (5 -
                // counter) and raise counter to 5. Tap 5 then takes this branch. Once logging is
                // enabled, every tap only shows the "already enabled" toast.
                if (counter == 5 && A0659Application.getLogMode().equals("Disabled")) {
                    A0659Application.setLogMode("Enabled");
                    Toast.makeText(InformationActivity.this, getResources().getString(R.string.mode_log_enable), Toast.LENGTH_LONG).show();
                    // Crash reports built from this configuration carry the app's log file, are
                    // mailed as an attached "Crash.txt", and show a toast with the crash_msg text.
                    CoreConfigurationBuilder builder = new CoreConfigurationBuilder(getApplication())
                            .setApplicationLogFile(A0659Application.getLogFilePath());
                    builder.getPluginConfigurationBuilder(MailSenderConfigurationBuilder.class)
                            .setMailTo("support@vendor.example")
                            .setReportAsFile(true)
                            .setReportFileName("Crash.txt")
                            .setEnabled(true);
                    builder.getPluginConfigurationBuilder(ToastConfigurationBuilder.class)
                            .setResText(R.string.crash_msg)
                            .setEnabled(true);
                    // The cast needs the application context to be an A0659Application, otherwise
                    // it throws ClassCastException.
                    ACRA.init((A0659Application) getApplication().getApplicationContext(), builder);
                    counter = 1;
                    sendLog.setVisibility(View.VISIBLE);
                } else if (A0659Application.getLogMode().equals("Enabled")) {
                    Toast.makeText(InformationActivity.this, getResources().getString(R.string.mode_log_already_enable), Toast.LENGTH_LONG).show();
                } else {
                    String msg = getResources().getString(R.string.msg_1_enable_log_mode) + " " + (5 - counter) + " " + getResources().getString(R.string.msg_2_enable_log_mode);
                    Toast.makeText(InformationActivity.this, msg, Toast.LENGTH_LONG).show();
                    counter++;
                }
            }
        });

        // Restores the button when the screen is recreated after logging was already turned on.
        if (A0659Application.getLogMode().equals("Enabled")) {
            sendLog.setVisibility(View.VISIBLE);
        }
        sendLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<File> attachmentFiles = new ArrayList<>();
                attachmentFiles.add(new File(A0659Application.getLogFilePath()));
                sendMail(getResources().getString(R.string.subject_mail_log), attachmentFiles);
            }
        });
    }

    /**
     * Each File becomes one Uri in EXTRA_STREAM, so the order of attachmentFiles is the order of
     * the attachments.
     */
    private void sendMail(String subject, List<File> attachmentFiles) {

        Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        ArrayList<Uri> uris = new ArrayList<>();
        //convert from paths to Android friendly Parcelable Uri's
        for (int i = 0; i < attachmentFiles.size(); i++) {
            Uri u;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                u = Uri.fromFile(attachmentFiles.get(i));
            } else {
                u = FileProvider.getUriForFile(this,
                        getString(R.string.file_provider_authority), attachmentFiles.get(i));
            }
            uris.add(u);
        }
        emailIntent.putExtra(Intent.EXTRA_STREAM, uris);
        try {
            // If no app can take the chooser, ActivityNotFoundException is caught and a toast
            // reports that no email client is installed.
            startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, getResources().getString
                    (R.string.no_email_client_installed), Toast.LENGTH_LONG).show();
        }
    }
}
