package report.it_tester.com.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static report.it_tester.com.AppTestSupport.lastToast;
import static report.it_tester.com.AppTestSupport.next;
import static report.it_tester.com.AppTestSupport.open;
import static report.it_tester.com.AppTestSupport.startMain;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import report.it_tester.com.InstrumentTestSupport;
import report.it_tester.com.R;
import report.it_tester.com.ReportTestSupport;
import report.it_tester.com.modeles.A0659File;
import report.it_tester.com.stubs.InstrumentStandIn;
import report.it_tester.com.views.CustomDialogClass;

/**
 * A report generated from Excel files, a report model and an operator.
 */
public class GenerateReportTest extends InstrumentTestSupport {

    /**
     * Ticks every row of the multiple-choice dialog, or takes the single choice's first row.
     */
    private static void pick(GenerateReportActivity gen, int textId) {
        gen.findViewById(textId).performClick();
        // The dialog is the latest one shown; its list is the second child of its layout.
        CustomDialogClass dialog = (CustomDialogClass) ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.Layout.getChildAt(1);
        ListAdapter adapter = list.getAdapter();
        // Only the Excel dialog is multiple-choice: for any other text id the loop never runs and
        // OK confirms the row already chosen. Rows already checked are left alone, so every row
        // ends up ticked whatever the dialog preselected.
        for (int i = 0; textId == R.id.txt_excel_files && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (!((CheckBox) row.findViewById(R.id.checkbox)).isChecked()) {
                row.performClick();
            }
        }
        dialog.ok.performClick();
    }

    private static File[] reports(GeneralActivity activity) {
        File[] files = activity.reportsDirectory.listFiles();
        // Files sort by path text, so for one base name the .docx comes before the .pdf ('d'
        // before 'p'): reports[0] is the Word file and reports[1] the PDF.
        Arrays.sort(files);
        return files;
    }

    @Test
    public void job10_twoDownloadedFilesModelAndOperatorGiveDocxAndPdfShownInTheViewer() throws Exception {
        connectTo(InstrumentStandIn.data("mx535.properties"), "MX535-Lab");
        activity.findViewById(R.id.btn_download).performClick();
        // The download raises an alert whose negative button is pressed; idle() then lets the
        // pending work finish before the main screen starts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        MainActivity main = startMain();
        // The model and operator exist before the generate screen opens, so its fields can offer
        // them.
        ReportTestSupport.model(main, "Model-A.docx", "Inspection of the installation");
        ReportTestSupport.operators(main, "Jean", "Dupont", "jean@example.com");

        GenerateReportActivity gen = open(main, R.id.btn_generate_reports);
        pick(gen, R.id.txt_excel_files);
        pick(gen, R.id.txt_report_model);
        gen.findViewById(R.id.btn_generate).performClick();
        idle();

        File[] reports = reports(gen);
        // One generation gives exactly two files, the Word report and its PDF, sharing a base
        // name.
        assertEquals(2, reports.length);
        String pdfName = reports[1].getName();
        String name = A0659File.getFileNameWithoutExtension(pdfName);
        assertEquals(name + ".docx", reports[0].getName());
        // Fields are joined with '-': eight digits, hour 'h' minute, the operator's full name, the
        // model label, the serial number and the product reference. The hyphen in Model-A.docx
        // becomes an underscore in the label, so the separators stay unambiguous and getLabel and
        // getProductReferenceFromFileName read those fields back.
        assertTrue(name, name.matches("\\d{8}-\\d\\dh\\d\\d-Jean Dupont-Model_A-1234567-MX535"));
        assertEquals("Model_A", A0659File.getLabel(pdfName));
        assertEquals("MX535", A0659File.getProductReferenceFromFileName(pdfName));

        try (XWPFDocument docx = new XWPFDocument(new FileInputStream(reports[0]))) {
            // The first paragraph is the title text given to the model.
            assertEquals("Inspection of the installation", docx.getParagraphs().get(0).getText());
            String text = new XWPFWordExtractor(docx).getText();
            assertTrue(text, text.contains("Operator : Jean Dupont (jean@example.com)"));
            assertTrue(text, text.contains("Serial number : 1234567") && text.contains("Firmware version : 1.10"));
            List<XWPFTable> tables = docx.getTables();
            // One table per selected Excel file.
            assertEquals(2, tables.size());
            // First the last file downloaded (site 3), ticked already, then site 1.
            assertEquals("250.0 MΩ", tables.get(0).getRow(1).getCell(2).getText());
            // Rows 1 and 2 hold this file's two values; cell 2 of each row is the formatted value
            // with its unit.
            assertEquals(3, tables.get(1).getNumberOfRows());
            assertEquals("230.0 V", tables.get(1).getRow(1).getCell(2).getText());
            assertEquals("0.50 Ω", tables.get(1).getRow(2).getCell(2).getText());
            assertEquals(1, docx.getAllPictures().size());
        }
        try (PDDocument pdf = PDDocument.load(reports[1])) {
            // Extracted PDF text breaks lines where the layout does, so every run of whitespace is
            // collapsed to one space before the contains checks.
            String text = new PDFTextStripper().getText(pdf).replaceAll("\\s+", " ");
            assertTrue(text, text.contains("Inspection of the installation Operator : Jean Dupont (jean@example.com)"));
            // In the PDF a row's values are joined with " | ".
            assertTrue(text, text.contains("Value 1 | Value 2") && text.contains("230.0 V | 50.0 Hz") && text.contains("0.50 Ω"));
            assertTrue(text, text.contains("Site : 3, Date : ") && text.contains("250.0 MΩ | 500.0 V"));
        }

        // Peeking, unlike getNextStartedActivity, leaves the recorded intent in place for
        // next(gen) below.
        Intent shown = shadowOf(gen).peekNextStartedActivity();
        assertTrue(shown.getBooleanExtra("VIEW_REPORT", false));
        assertTrue(gen.isFinishing());
        ReportListActivity list = next(gen);
        ViewReportActivity viewer = next(list);
        // The viewer opens the PDF of this generation, not the Word file.
        assertEquals(pdfName, viewer.selectedPdfFile.getName());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.bottombar_second_icon).getVisibility());
    }

    @Test
    public void theOperatorPickedInSelectUserActivitySignsTheReport() throws Exception {
        MainActivity main = startMain();
        ReportTestSupport.twoExcelFiles(main);
        ReportTestSupport.model(main, "Model.docx", "Model");
        ReportTestSupport.operators(main, "Jean", "Dupont", "jean@example.com", "Marie", "Curie", "marie@example.com");

        GenerateReportActivity gen = open(main, R.id.btn_generate_reports);
        SelectUserActivity select = open(gen, R.id.txt_operator);
        // The operator field opens the user list in pick-only mode, flagged by ONLY_SELECT_USER.
        assertTrue(select.getIntent().getBooleanExtra("ONLY_SELECT_USER", false));
        ListView users = select.findViewById(R.id.userListView);
        // Row 1 is the second operator given to ReportTestSupport.operators.
        users.getAdapter().getView(1, null, users).findViewById(R.id.selectImg).performClick();
        assertTrue(select.isFinishing());
        // The generate screen reads the chosen operator again on resume, as after returning from
        // the list.
        gen.onResume();
        assertEquals("Marie Curie", ((TextView) gen.findViewById(R.id.txt_operator)).getText().toString());

        pick(gen, R.id.txt_excel_files);
        pick(gen, R.id.txt_report_model);
        gen.findViewById(R.id.btn_generate).performClick();
        idle();
        // Splitting the name on '-' gives date, time and operator first, so index 2 is the
        // operator who signs.
        assertEquals("Marie Curie", reports(gen)[0].getName().split("-")[2]);
    }

    @Test
    public void generationIsRefusedWithoutExcelFileModelOrOperator() throws Exception {
        MainActivity main = startMain();
        ReportTestSupport.twoExcelFiles(main);
        ReportTestSupport.model(main, "Model.docx", "Model");
        ReportTestSupport.operators(main, "Jean", "Dupont", "jean@example.com");

        GenerateReportActivity noFile = open(main, R.id.btn_generate_reports);
        // Only the model is chosen here, so the Excel files are missing.
        pick(noFile, R.id.txt_report_model);
        noFile.findViewById(R.id.btn_generate).performClick();
        assertEquals(main.getString(R.string.all_fields_required), lastToast());

        main.onResume();
        GenerateReportActivity noModel = open(main, R.id.btn_generate_reports);
        pick(noModel, R.id.txt_excel_files);
        // The expected message is the same as before, so earlier toasts are cleared; otherwise
        // lastToast could still return the old one even if no new toast appeared.
        ShadowToast.reset();
        noModel.findViewById(R.id.btn_generate).performClick();
        assertEquals(main.getString(R.string.all_fields_required), lastToast());

        // Removing the selected operator leaves the third screen with no one to sign.
        main.deleteSelectedUser();
        main.onResume();
        GenerateReportActivity noOperator = open(main, R.id.btn_generate_reports);
        pick(noOperator, R.id.txt_excel_files);
        pick(noOperator, R.id.txt_report_model);
        ShadowToast.reset();
        noOperator.findViewById(R.id.btn_generate).performClick();
        assertEquals(main.getString(R.string.all_fields_required), lastToast());
        // No refused attempt wrote anything to the reports folder.
        assertEquals(0, reports(main).length);
    }
}
