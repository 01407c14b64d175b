/*
 * Drives the Settings screen from the main menu to check how the report model and the default
 * operator are chosen and kept. Model files are created in the main activity's model folder, and
 * the operator list is written as OperatorsList.xml in the main directory. The test then checks
 * the save validation, the operator fallback, the model picker, the saved preference, and what
 * happens after the model file is deleted.
 */
package report.it_tester.com.activities;

import static org.junit.Assert.assertEquals;
import static report.it_tester.com.AppTestSupport.lastToast;
import static report.it_tester.com.AppTestSupport.open;
import static report.it_tester.com.AppTestSupport.startMain;

import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import report.it_tester.com.R;
import report.it_tester.com.views.CustomDialogClass;

/**
 * The report model and the default operator, saved from Settings.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The picked user is static and would otherwise carry over from an earlier test into this
     * one's profile label.
     */
    @Before
    public void noPickedUser() {
        GeneralActivity.setTmpUser(null);
    }

    private static String text(GeneralActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void theModelAndTheOperatorAreSavedAndAGoneModelIsForgotten() throws Exception {
        MainActivity main = startMain();
        File models = main.reportsModelDirectory;
        // The text file is there to show that only the two .docx files are offered in the picker.
        for (String name : new String[]{"Model A.docx", "Model B.docx", "notes.txt"}) {
            new File(models, name).createNewFile();
        }
        ConfigurationActivity settings = open(main, R.id.btn_settings);
        // Nothing has been chosen yet, so saving is refused with the all-fields toast and the
        // profile label keeps its placeholder.
        settings.findViewById(R.id.btn_save_config).performClick();
        assertEquals(settings.getString(R.string.all_fields_required), lastToast());
        assertEquals(settings.getString(R.string.user_profile), text(settings, R.id.txt_user_profile));

        // A default operator that is no longer in the file gives way to the file's first one.
        settings.saveSelectedUser(new report.it_tester.com.modeles.User("Paul", "Gone", "gone@example.com", new byte[0]));
        // Holds one operator. It replaces the saved one, which is absent from the file.
        try (FileOutputStream out = new FileOutputStream(new File(settings.mainDirectory, "OperatorsList.xml"))) {
            out.write(("<Operators><Operator><FirstName>Anne</FirstName><Name>Durand</Name><Email>anne@example.com</Email>"
                    + "<Signature>AA==</Signature></Operator></Operators>").getBytes("UTF-8"));
        }
        // The operator file is read again on resume, which is where the fallback takes place.
        settings.onResume();
        assertEquals("Anne Durand", text(settings, R.id.txt_user_profile));

        settings.findViewById(R.id.txt_report_model).performClick();
        CustomDialogClass popup = (CustomDialogClass) ShadowDialog.getLatestDialog();
        ListView list = (ListView) popup.Layout.getChildAt(1);
        assertEquals(2, list.getAdapter().getCount());
        // The adapter's order is not assumed, so the row for Model B is found by its name.
        int b = ((report.it_tester.com.modeles.A0659File) list.getAdapter().getItem(0)).getName().equals("Model B.docx") ? 0 : 1;
        list.getAdapter().getView(b, null, list).findViewById(R.id.radioButonTxt).performClick();
        popup.ok.performClick();
        assertEquals("Model B.docx", text(settings, R.id.txt_report_model));
        settings.findViewById(R.id.btn_save_config).performClick();
        // The choice is kept under the selectedReportModel preference key.
        assertEquals("Model B.docx", settings.preferences.getString("selectedReportModel", ""));

        // The menu opens only one screen until it resumes, so each reopen is preceded by onResume.
        main.onResume();
        ConfigurationActivity again = open(main, R.id.btn_settings);
        assertEquals("Model B.docx", text(again, R.id.txt_report_model));
        assertEquals("Anne Durand", text(again, R.id.txt_user_profile));

        // Once its file is gone, the saved model is dropped: the label shows its placeholder and
        // the preference is emptied.
        new File(models, "Model B.docx").delete();
        main.onResume();
        ConfigurationActivity third = open(main, R.id.btn_settings);
        assertEquals(third.getString(R.string.report_model), text(third, R.id.txt_report_model));
        assertEquals("", third.preferences.getString("selectedReportModel", ""));
    }
}
