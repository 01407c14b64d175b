/*
 * Tests the download screen saving the connected instrument's sites as spreadsheets. Each test
 * connects through InstrumentTestSupport and uses download() to choose one site or all, press a
 * button and answer the save dialog. It then inspects the spreadsheet folder, the picked Documents
 * folder or the next screen. No keeps the files only in the app's folder; Yes also opens a folder
 * picker, which pickDocuments answers, and the files are copied there.
 */
package report.it_tester.com.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import report.it_tester.com.InstrumentTestSupport;
import report.it_tester.com.R;
import report.it_tester.com.modeles.A0659File;
import report.it_tester.com.stubs.InstrumentStandIn;

/**
 * Sites of the instrument's stand-in downloaded into Excel files.
 */
public class DownloadJobTest extends InstrumentTestSupport {

    /**
     * Matches a file name's timestamp prefix, such as "2024-05-02 09h30-"; the minute is its
     * finest unit.
     */
    private static final String NAME = "\\d{4}-\\d\\d-\\d\\d \\d\\dh\\d\\d-";

    /**
     * Download (or Download & generate) with the Save dialog's given button; its tasks run inline.
     */
    private void download(int buttonId, boolean oneSite, int saveButton) {
        if (oneSite) {
            activity.findViewById(R.id.radio_select_one_site).performClick();
        }
        activity.findViewById(buttonId).performClick();
        // The save dialog is the latest alert dialog; its button decides whether a folder picker
        // follows.
        ShadowAlertDialog.getLatestAlertDialog().getButton(saveButton).performClick();
    }

    private String[] spreadsheets() {
        // Sorted because File.list gives no order; list returns null if the folder does not exist.
        String[] names = activity.spreadsheetDirectory.list();
        Arrays.sort(names);
        return names;
    }

    private static String cell(Sheet sheet, int row, int column) {
        // DataFormatter gives the text as a spreadsheet shows it; a missing row makes getRow
        // return null, and this line throws.
        return new DataFormatter().formatCellValue(sheet.getRow(row).getCell(column));
    }

    /**
     * Answers the folder picker that Save -> Yes opens with the phone's Documents folder.
     */
    private File pickDocuments() {
        Intent tree = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, tree.getAction());
        File documents = new File(Environment.getExternalStorageDirectory(), "Documents");
        documents.mkdirs();
        // The tree Uri names primary:Documents, "%3A" being an encoded colon; the app must resolve
        // it to the folder created just above.
        shadowOf(activity).receiveResult(tree, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADocuments")));
        return documents;
    }

    @Test
    public void job7_oneSiteGivesItsFileThenAFreeNameThenACopyInThePickedFolder() throws Exception {
        // Waits out the last seconds of a minute so that all three downloads share one timestamp;
        // otherwise the (1) and (2) names below would not follow.
        while (LocalTime.now().getSecond() > 50) {
            Thread.sleep(500);
        }
        connectTo(InstrumentStandIn.data("mx535.properties"), "MX535-Lab");
        download(R.id.btn_download, true, DialogInterface.BUTTON_NEGATIVE);
        idle();
        String[] names = spreadsheets();
        assertEquals(1, names.length);
        assertTrue(names[0], names[0].matches(NAME + "1-MX535\\.xlsx"));
        try (XSSFWorkbook book = new XSSFWorkbook(new File(activity.spreadsheetDirectory, names[0]))) {
            Sheet sheet = book.getSheetAt(0);
            // Rows 0 to 5 of column 1 hold product, serial, firmware, hardware, date and site. The
            // date is the name's first 16 characters, such as "2024-05-02 09h30".
            String[] details = {"MX535", "1234567", "1.10", "3", names[0].substring(0, 16), "1"};
            for (int row = 0; row < details.length; row++) {
                assertEquals(details[row], cell(sheet, row, 1));
            }
            assertEquals("Value 1", cell(sheet, 6, 2));
            assertEquals("230.0 V", cell(sheet, 7, 2));
            assertEquals("50.0 Hz", cell(sheet, 7, 3));
            assertEquals("0.50 Ω", cell(sheet, 8, 2));
            assertEquals("OK", cell(sheet, 8, 7));
        }

        download(R.id.btn_download, true, DialogInterface.BUTTON_NEGATIVE);
        idle();
        // It sorts first because '(' (0x28) comes before '.' (0x2E), so "…MX535(1).xlsx" precedes
        // "…MX535.xlsx".
        assertEquals(names[0].replace(".xlsx", "(1).xlsx"), spreadsheets()[0]);

        download(R.id.btn_download, true, DialogInterface.BUTTON_POSITIVE);
        idle();
        File documents = pickDocuments();
        idle();
        String copied = names[0].replace(".xlsx", "(2).xlsx");
        assertArrayEquals(new String[]{copied}, documents.list());
        // Sorted order is (1), (2), then the original, so index 1 is the copy that is also kept in
        // the app folder.
        assertEquals(copied, spreadsheets()[1]);
    }

    @Test
    public void job7_anInstrumentThatStopsAnsweringMidSiteGivesTitleError() throws Exception {
        connectTo(InstrumentStandIn.data("mx535.properties"), "MX535-Lab");
        standIn.stopAnsweringAfter(2);
        download(R.id.btn_download, true, DialogInterface.BUTTON_NEGATIVE);
        idle();
        assertEquals(activity.getString(R.string.title_error), ShadowToast.getTextOfLatestToast());
        // A failed site leaves no partial file behind.
        assertEquals(0, spreadsheets().length);
    }

    @Test
    public void job8_allSitesGiveOneFileEachWhileTheDialogCountsThemAndYesCopiesEach() throws Exception {
        connectTo(InstrumentStandIn.data("mx535.properties"), "MX535-Lab");
        download(R.id.btn_download, false, DialogInterface.BUTTON_POSITIVE);
        idle();
        File documents = pickDocuments();
        // runOneTask runs one posted task at a time, so each progress message can be seen before
        // the next replaces it; idle() would run them all at once.
        while (!(ShadowDialog.getLatestDialog() instanceof ProgressDialog)) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        List<String> messages = new ArrayList<>();
        while (progress.isShowing()) {
            String message = shadowOf(progress).getMessage().toString();
            // A message is kept only when it differs from the last one, since the same text stays
            // up across many tasks.
            if (messages.isEmpty() || !messages.get(messages.size() - 1).equals(message)) {
                messages.add(message);
            }
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        String wait = activity.getString(R.string.please_wait);
        assertEquals(Arrays.asList(wait + " 0/2", wait + " 1/2", wait + " 2/2"), messages);
        String[] names = spreadsheets();
        assertTrue(names[0].matches(NAME + "1-MX535\\.xlsx") && names[1].matches(NAME + "3-MX535\\.xlsx"));
        String[] copies = documents.list();
        Arrays.sort(copies);
        // The copies carry the same names and, checked below, the same bytes.
        assertArrayEquals(names, copies);
        for (String name : names) {
            assertArrayEquals(Files.readAllBytes(new File(activity.spreadsheetDirectory, name).toPath()),
                    Files.readAllBytes(new File(documents, name).toPath()));
        }
    }

    @Test
    public void job9_downloadAndGenerateOpensGenerateReportWithTheNewFiles() throws Exception {
        connectTo(InstrumentStandIn.data("mx535.properties"), "MX535-Lab");
        download(R.id.btn_download_generate, false, DialogInterface.BUTTON_NEGATIVE);
        idle();
        // Download & generate closes this screen and hands the new files to the next one.
        assertTrue(activity.isFinishing());
        Intent started = shadowOf(activity).getNextStartedActivity();
        ArrayList<A0659File> files = started.getParcelableArrayListExtra("GENERATED_EXCEL_FILES");
        assertEquals(2, files.size());
        assertArrayEquals(spreadsheets(), new String[]{files.get(0).getName(), files.get(1).getName()});
        GenerateReportActivity gen = Robolectric.buildActivity(GenerateReportActivity.class, started).setup().get();
        // The new screen lists the file names one per line, in the same order.
        assertEquals(files.get(0).getName() + "\n" + files.get(1).getName(),
                ((android.widget.TextView) gen.findViewById(R.id.txt_excel_files)).getText().toString());
    }
}
