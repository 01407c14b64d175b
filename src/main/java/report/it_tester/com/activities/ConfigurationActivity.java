/*
 * Lets the user choose a report model and a user profile, then saves both. The report text opens
 * the model popup and the profile text starts SelectUserActivity; each time the screen resumes,
 * both labels are refreshed from stored state. Saving is refused while either label still shows
 * its placeholder string. A temporary user, when set, takes priority over the stored selection,
 * both for the label and when saving, and is cleared when the screen is destroyed.
 */
package report.it_tester.com.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import report.it_tester.com.R;

public class ConfigurationActivity extends GeneralActivity {

    TextView mTxTReportModel, mTxTUserProfile;
    Button mBtnSaveConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMainLayout(R.layout.activity_configuration);
        setActionbarTitle(getString(R.string.configuration_title), null);
        checkForDirectories();
        mTxTReportModel = findViewById(R.id.txt_report_model);
        mTxTUserProfile = findViewById(R.id.txt_user_profile);
        mBtnSaveConfig = findViewById(R.id.btn_save_config);

        mTxTReportModel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showReportsModelPopup(ConfigurationActivity.this, mTxTReportModel, false, null, null);
            }
        });

        mBtnSaveConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //save changes
                if (mTxTUserProfile.getText().toString().matches(getString(R.string.user_profile)) || mTxTReportModel.getText().toString().matches(getString(R.string.report_model))) {
                    Toast.makeText(ConfigurationActivity.this, getResources().getString(R.string.all_fields_required), Toast.LENGTH_LONG).show();
                } else {
                    // Save the selected report model
                    saveSelectedReportToSharedPref(mTxTReportModel.getText().toString());

                    // Save selected user
                    if (getTmpUser() != null) {
                        // The temporary user is preferred; otherwise the user returned by
                        // selectedUser(null) is stored.
                        saveSelectedUser(getTmpUser());
                    } else {
                        saveSelectedUser(selectedUser(null));
                    }
                    finish();
                }
            }
        });

        mTxTUserProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(ConfigurationActivity.this, SelectUserActivity.class);
                // Passes false for ONLY_SELECT_USER when the user list is opened from this screen.
                i.putExtra("ONLY_SELECT_USER", false);
                startActivity(i);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Runs on every resume, before the labels are filled; its IO and parse exceptions are
            // only printed, and the labels are still set.
            checkIfDefaultUserExistsInXmlFile(null, null);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }

        // Set the value of the selected report if there is one in the folder
        String selectedReport = preferences.getString("selectedReportModel", "");
        // Priority: an in-memory model whose file still exists, then an empty preference
        // (placeholder), then a stored name found in reportsModelDirectory, then a stale stored
        // name.
        if (selectedReportModel != null && selectedReportModel.getFile().exists()) {
            mTxTReportModel.setText(selectedReportModel.getName());
        } else if (selectedReport.matches("")) {
            mTxTReportModel.setText(getString(R.string.report_model));
        } else if (!selectedReport.matches("") && (new File(reportsModelDirectory + File.separator + selectedReport).exists())) {
            mTxTReportModel.setText(selectedReport);
        } else {
            // The stored name points to a file that no longer exists, so the preference is cleared
            // and the placeholder is shown.
            deleteReportFromShared();
            mTxTReportModel.setText(getString(R.string.report_model));
        }

        /// Set the value of the selected user profil
        if (getTmpUser() != null) {
            // Label format is first name, a space, then name.
            mTxTUserProfile.setText(getTmpUser().getFirstName() + " " + getTmpUser().getName());
        } else {
            setSelectedUser(mTxTUserProfile, getString(R.string.user_profile), false, null, null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clears the temporary user, which both onResume and the save handler otherwise prefer
        // over the stored selection.
        setTmpUser(null);
    }
}
