/*
 * Works on the reports folder through the main menu: report files are written there, listed,
 * opened in the viewer, shared and deleted. Sharing must send the PDF and the .docx with the same
 * base name through the app's file provider, and deleting must remove both files. A report that is
 * not a valid PDF must show the opening error and hide the share icon.
 */
package report.it_tester.com.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static report.it_tester.com.AppTestSupport.idle;
import static report.it_tester.com.AppTestSupport.lastToast;
import static report.it_tester.com.AppTestSupport.next;
import static report.it_tester.com.AppTestSupport.open;
import static report.it_tester.com.AppTestSupport.startMain;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;


import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import report.it_tester.com.R;

/**
 * The reports folder's list, the viewer, share and delete.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewReportTest {

    /**
     * The model part, "Model_A", must appear at the end of the share subject.
     */
    private static final String NAME = "20240502-09h30-Jean Dupont-Model_A-1234567-MX535";

    @Test
    public void job11_listOpensTheReportWhichIsSharedThenDeletedWithItsDocx() throws Exception {
        MainActivity main = startMain();
        // pdfbox-android needs this init before a document is built or saved.
        PDFBoxResourceLoader.init(main);
        File pdf = new File(main.reportsDirectory, NAME + ".pdf");
        File docx = new File(main.reportsDirectory, NAME + ".docx");
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage());
            document.addPage(new PDPage());
            document.save(pdf);
        }
        // Only the file's existence matters here, so one byte of content is enough.
        Files.write(docx.toPath(), new byte[]{1});

        ReportListActivity list = open(main, R.id.btn_view_reports);
        LinearLayout rows = list.findViewById(R.id.file_list_layout);
        // The PDF is expected in the second of the two rows.
        assertEquals(2, rows.getChildCount());
        assertEquals(NAME + ".pdf", ((TextView) rows.getChildAt(1).findViewById(R.id.fileNameTxt)).getText().toString());
        rows.getChildAt(1).findViewById(R.id.fileNameTxt).performClick();
        ViewReportActivity viewer = next(list);
        // Once the PDF has loaded, the delete icon is visible.
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.bottombar_second_icon).getVisibility());

        viewer.findViewById(R.id.bottombar_third_icon).performClick();
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The chooser wraps a multi-file send holding the PDF first and the .docx second.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        assertEquals(main.getString(R.string.file_provider_authority), uris.get(0).getAuthority());
        assertTrue(uris.get(0).getPath().endsWith(".pdf") && uris.get(1).getPath().endsWith(".docx"));
        String subject = send.getStringExtra(Intent.EXTRA_SUBJECT);
        // The subject is the instrument model, a date and hour in the form 2024-05-02 09h30, and
        // the report model.
        assertTrue(subject, subject.matches("MX535 - \\d{4}-\\d\\d-\\d\\d \\d\\dh\\d\\d Model_A"));

        viewer.findViewById(R.id.bottombar_second_icon).performClick();
        // Confirming deletes both files and closes the viewer.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(pdf.exists() || docx.exists());
        assertTrue(viewer.isFinishing());
        // The list is rebuilt on resume, so the deleted report's rows are gone and the empty
        // message shows.
        list.onResume();
        assertEquals(0, rows.getChildCount());
        assertEquals(View.VISIBLE, list.findViewById(R.id.emptyDirectoryTxt).getVisibility());
    }

    @Test
    public void aReportThatIsNotAPdfGivesErrorOpeningPdf() throws Exception {
        MainActivity main = startMain();
        Files.write(new File(main.reportsDirectory, NAME + ".pdf").toPath(), "not a pdf".getBytes());
        ReportListActivity list = open(main, R.id.btn_view_reports);
        ViewReportActivity viewer = open(list, R.id.fileNameTxt);
        assertEquals(main.getString(R.string.error_opening_pdf), lastToast());
        // Share stays hidden because no PDF was loaded.
        assertEquals(View.INVISIBLE, viewer.findViewById(R.id.bottombar_third_icon).getVisibility());
    }
}
