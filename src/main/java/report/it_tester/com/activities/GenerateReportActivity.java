/*
 * Collects three inputs (the Excel files, the report model and the operator) and, once all are
 * set, runs GenerateReport off the main thread. generateReport reads each workbook into an
 * ExcelContent and opens the model with POI. It then writes every line twice, into the
 * XWPFDocument and into a ReportPdf, so both files carry the same text in the same order. onCreate
 * fills the inputs from the intent and the preferences, and onResume takes an operator handed back
 * through the static newSelectedUser. On success the screen finishes and ReportListActivity shows
 * the .pdf.
 */
package report.it_tester.com.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.font.PDFont;
import com.tom_roush.pdfbox.pdmodel.font.PDType0Font;
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.util.Units;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.Document;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import report.it_tester.com.R;
import report.it_tester.com.modeles.A0659File;
import report.it_tester.com.modeles.User;
import report.it_tester.com.utils.A0659Log;
import report.it_tester.com.utils.WriteExcel;
import report.it_tester.com.views.CustomDialogClass;

/**
 * Builds a report from Excel files, a report model (.docx) and an operator: the model's own
 * content followed by the operator, the instrument, one table per Excel file and the operator's
 * signature. It is saved as .docx and as .pdf in the reports folder, then shown in the viewer
 * through ReportListActivity. The bottom bar opens the lists of the spreadsheet folder and of the
 * report-model folder.
 */
public class GenerateReportActivity extends GeneralActivity {

    private static final A0659Log Log = new A0659Log(GenerateReportActivity.class);

    /**
     * The operator picked in SelectUserActivity opened with ONLY_SELECT_USER. onResume takes it
     * and clears it.
     */
    public static User newSelectedUser;

    /**
     * All sizes are PDF points (1/72 inch). A4 is about 595.3 × 841.9 points, so a line of text is
     * at most about 495 points wide.
     */
    private static final float PDF_MARGIN = 50;
    private static final float PDF_FONT_SIZE = 10;
    /**
     * 14 points between the baselines of 10-point text: with 50-point margins, a page holds (841.9
     * − 100) / 14, rounded down to 52 lines.
     */
    private static final float PDF_LEADING = 14;
    /**
     * Used both for the PDF image and, through Units.toEMU, for the .docx picture; the height
     * follows the bitmap's aspect ratio.
     */
    private static final float SIGNATURE_WIDTH = 150;

    TextView excelFilesTxt, reportModelTxt, operatorTxt;
    Button btnGenerate;
    /**
     * showExcelFilesPopup replaces the whole list when OK is pressed.
     */
    ArrayList<A0659File> selectedExcelFiles = new ArrayList<>();
    /**
     * Null until a default operator exists or one is picked; the generate button refuses to run
     * while it is null.
     */
    User operator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMainLayout(R.layout.activity_generate_report);
        setActionbarTitle(getString(R.string.generate_report_title), null);
        checkForDirectories();

        excelFilesTxt = findViewById(R.id.txt_excel_files);
        reportModelTxt = findViewById(R.id.txt_report_model);
        operatorTxt = findViewById(R.id.txt_operator);
        btnGenerate = findViewById(R.id.btn_generate);

        // The files just downloaded when DownloadTestsActivity passes them, else the last Excel
        // file generated if it is still there.
        ArrayList<A0659File> generatedExcelFiles = getIntent().getParcelableArrayListExtra("GENERATED_EXCEL_FILES");
        // An empty list in the intent falls back to the last generated file, just as a missing
        // extra does.
        if (generatedExcelFiles != null && !generatedExcelFiles.isEmpty()) {
            selectedExcelFiles = generatedExcelFiles;
        } else {
            String lastExcelFile = preferences.getString("lastGeneratedExcelFile", "");
            // A file name saved earlier but since deleted is ignored rather than shown.
            if (!lastExcelFile.isEmpty() && new File(spreadsheetDirectory, lastExcelFile).exists()) {
                selectedExcelFiles.add(new A0659File(new File(spreadsheetDirectory, lastExcelFile)));
            }
        }
        showSelectedExcelFiles();

        // The model saved in the settings is offered first.
        String savedModel = preferences.getString("selectedReportModel", "");
        if (!savedModel.isEmpty() && new File(reportsModelDirectory, savedModel).exists()) {
            selectedReportModel = new A0659File(new File(reportsModelDirectory, savedModel));
            reportModelTxt.setText(savedModel);
        }

        User defaultUser = selectedUser(null);
        // An empty e-mail means there is no default operator, so operator stays null until one is
        // picked.
        if (!defaultUser.getDestinationEmail().isEmpty()) {
            operator = defaultUser;
        }

        excelFilesTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExcelFilesPopup();
            }
        });

        reportModelTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showReportsModelPopup(GenerateReportActivity.this, reportModelTxt, false, null, null);
            }
        });

        operatorTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GenerateReportActivity.this, SelectUserActivity.class);
                // The pick comes back through newSelectedUser, which onResume reads when this
                // screen returns.
                intent.putExtra("ONLY_SELECT_USER", true);
                startActivity(intent);
            }
        });

        btnGenerate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A single toast covers all three inputs; it does not say which one is missing.
                if (selectedExcelFiles.isEmpty() || selectedReportModel == null || operator == null) {
                    Toast.makeText(GenerateReportActivity.this, getResources().getString(R.string.all_fields_required), Toast.LENGTH_LONG).show();
                } else {
                    // Each click starts a new task. The progress dialog cannot be cancelled and
                    // blocks further clicks while the task runs.
                    new GenerateReport().execute(null, null, null);
                }
            }
        });

        setBottombarFirstIcon(R.drawable.ic_spreadsheets_white, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GenerateReportActivity.this, FileListActivity.class);
                // Only the folder's name, "Spreadsheets", is passed, not its path.
                intent.putExtra("Directory", spreadsheetDirectory.getName());
                startActivity(intent);
            }
        });

        setBottombarSecondIcon(R.drawable.ic_report_models_white, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GenerateReportActivity.this, FileListActivity.class);
                intent.putExtra("Directory", reportsModelDirectory.getName());
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Taken once and then cleared, so a later return without a new pick keeps the current
        // operator.
        if (newSelectedUser != null) {
            operator = newSelectedUser;
            newSelectedUser = null;
        }
        if (operator != null) {
            operatorTxt.setText(operator.getFirstName() + " " + operator.getName());
        }
    }

    private void showSelectedExcelFiles() {
        if (selectedExcelFiles.isEmpty()) {
            excelFilesTxt.setText(getString(R.string.excel_files));
        } else {
            StringBuilder names = new StringBuilder();
            for (A0659File file : selectedExcelFiles) {
                // One name per line, with no line break before the first.
                names.append(names.length() == 0 ? "" : "\n").append(file.getName());
            }
            excelFilesTxt.setText(names.toString());
        }
    }

    /**
     * The .xlsx files of the spreadsheet folder, the chosen ones ticked. OK keeps the ticked ones.
     */
    private void showExcelFilesPopup() {
        ArrayList<A0659File> excelFiles = listFiles(spreadsheetDirectory, "xlsx");
        if (excelFiles.isEmpty()) {
            return;
        }
        // Files are ticked by name. A selected file that has been deleted from the folder does not
        // appear, so pressing OK drops it.
        for (A0659File file : excelFiles) {
            for (A0659File selectedFile : selectedExcelFiles) {
                if (selectedFile.getName().equals(file.getName())) {
                    file.setChecked(true);
                }
            }
        }
        final CustomDialogClass dialog = new CustomDialogClass(this);
        dialog.setTitle(R.string.excel_files);
        dialog.setIcon(R.mipmap.information_dialog);
        dialog.setMultipleChoice(excelFiles, getString(R.string.select_excel_files), this);
        showWithOkCancel(dialog, new Runnable() {
            @Override
            public void run() {
                // A new list is built from the checked items, so later changes to the dialog's
                // items do not reach selectedExcelFiles.
                selectedExcelFiles = new ArrayList<>(dialog.getCheckedItems());
                showSelectedExcelFiles();
            }
        });
    }

    /**
     * Writes the report and returns its .pdf, or null when it failed, which shows the error toast.
     */
    private class GenerateReport extends AsyncTask<Void, Void, File> {

        private ProgressDialog dialog;

        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(GenerateReportActivity.this);
            // Not cancellable, so the user waits until onPostExecute dismisses it.
            dialog.setCancelable(false);
            dialog.setMessage(getResources().getString(R.string.please_wait));
            dialog.show();
        }

        @Override
        protected File doInBackground(Void... args) {
            try {
                return generateReport();
            } catch (Exception e) {
                Log.e("GenerateReport EXCEPTION " + e);
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(File pdfFile) {
            super.onPostExecute(pdfFile);
            dialog.dismiss();
            if (pdfFile == null) {
                Toast.makeText(GenerateReportActivity.this, getResources().getString(R.string.error_generating_report), Toast.LENGTH_LONG).show();
            } else {
                // The viewer opens above the report list, so Back lands on the list.
                Intent intent = new Intent(GenerateReportActivity.this, ReportListActivity.class);
                intent.putExtra("VIEW_REPORT", true);
                intent.putExtra("SELECTED_FILE", new A0659File(pdfFile));
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * The name is "yyyyMMdd-HHhmm-<operator>-<model name>-<serial>-<product reference>", with no
     * "-" inside a field, so A0659File.getLabel reads the model name and
     * getProductReferenceFromFileName the reference. The instrument is the first Excel file's.
     */
    private File generateReport() throws IOException {
        List<ExcelContent> excelContents = new ArrayList<>();
        for (A0659File excelFile : selectedExcelFiles) {
            excelContents.add(readExcelFile(excelFile.getFile()));
        }
        // selectedExcelFiles is not empty here because the button checks it. Row 0 of the first
        // file's detail block holds the product reference and row 1 the serial.
        String[][] instrument = excelContents.get(0).info;

        // Uses the device's default locale and time zone; the quoted 'h' is a literal letter
        // between hours and minutes. A model "Std-A.docx" gives the field "Std_A" and a serial
        // "S/12" gives "S_12".
        String reportName = new SimpleDateFormat("yyyyMMdd-HH'h'mm").format(new Date())
                + "-" + nameField(operator.getFirstName() + " " + operator.getName())
                + "-" + nameField(A0659File.getFileNameWithoutExtension(selectedReportModel.getName()))
                + "-" + nameField(instrument[1][1])
                + "-" + nameField(instrument[0][1]);
        Log.i("generate report " + reportName);

        // Must run before ReportPdf, whose constructor reads its font through
        // PDFBoxResourceLoader.
        PDFBoxResourceLoader.init(getApplicationContext());
        FileInputStream modelStream = new FileInputStream(selectedReportModel.getFile());
        XWPFDocument document;
        try {
            // The model's stream is closed once POI has built the document; the document itself is
            // closed in the outer finally.
            document = new XWPFDocument(modelStream);
        } finally {
            modelStream.close();
        }
        ReportPdf pdf = new ReportPdf();
        try {
            // The model's own text comes first in the .pdf, as it does in the .docx.
            for (IBodyElement element : document.getBodyElements()) {
                if (element instanceof XWPFParagraph) {
                    pdf.addText(((XWPFParagraph) element).getText());
                } else if (element instanceof XWPFTable) {
                    // Only paragraphs and tables reach the .pdf. A table row becomes its cells
                    // joined by " | ", and other kinds of body element are left out.
                    for (XWPFTableRow row : ((XWPFTable) element).getRows()) {
                        List<String> cells = new ArrayList<>();
                        for (XWPFTableCell cell : row.getTableCells()) {
                            cells.add(cell.getText());
                        }
                        pdf.addText(String.join(" | ", cells));
                    }
                }
            }

            // The generated part is appended after the model's own body, so in the .docx the
            // model's content keeps its formatting above it.
            addParagraph(document, pdf, "");
            addParagraph(document, pdf, getString(R.string.report_operator) + " : " + operator.getFirstName() + " " + operator.getName() + " (" + operator.getDestinationEmail() + ")");
            addParagraph(document, pdf, getString(R.string.report_instrument) + " :");
            for (int i = 0; i < 4; i++) {
                addParagraph(document, pdf, instrument[i][0] + " : " + instrument[i][1]);
            }

            for (ExcelContent excelContent : excelContents) {
                addParagraph(document, pdf, "");
                // info has WriteExcel.HEADER_ROW rows, which must be at least six for index 5.
                // Rows 4 and 5 are shown for each file, rows 0 to 3 only once, for the first file.
                addParagraph(document, pdf, excelContent.info[5][0] + " : " + excelContent.info[5][1] + ", " + excelContent.info[4][0] + " : " + excelContent.info[4][1]);
                // readExcelFile always adds the header row first, so rows.get(0) exists. Every row
                // has that same width, which keeps getCell(c) within the table.
                XWPFTable table = document.createTable(excelContent.rows.size(), excelContent.rows.get(0).length);
                for (int r = 0; r < excelContent.rows.size(); r++) {
                    String[] values = excelContent.rows.get(r);
                    for (int c = 0; c < values.length; c++) {
                        table.getRow(r).getCell(c).setText(values[c]);
                    }
                    pdf.addText(String.join(" | ", values));
                }
            }

            addParagraph(document, pdf, "");
            addParagraph(document, pdf, getString(R.string.signature) + " :");
            // The signature is stored as the bytes of a Base64 PNG.
            byte[] signature = Base64.decode(new String(operator.getSignature(), "UTF-8"), Base64.DEFAULT);
            Bitmap signatureBitmap = BitmapFactory.decodeByteArray(signature, 0, signature.length);
            if (signatureBitmap != null) {
                // A 600 × 200 bitmap gives 150 × 200 / 600 = 50 points high.
                float height = SIGNATURE_WIDTH * signatureBitmap.getHeight() / signatureBitmap.getWidth();
                XWPFRun run = document.createParagraph().createRun();
                try {
                    // The .docx gets the stored PNG bytes as they are, while the .pdf gets the
                    // decoded bitmap re-encoded losslessly.
                    run.addPicture(new ByteArrayInputStream(signature), Document.PICTURE_TYPE_PNG, "signature.png", Units.toEMU(SIGNATURE_WIDTH), Units.toEMU(height));
                } catch (InvalidFormatException e) {
                    throw new IOException(e);
                }
                pdf.addImage(signatureBitmap, SIGNATURE_WIDTH, height);
            }

            // The .docx is written before the .pdf, so a failure while saving the .pdf leaves the
            // .docx in place.
            File docxFile = new File(reportsDirectory, reportName + ".docx");
            FileOutputStream out = new FileOutputStream(docxFile);
            try {
                document.write(out);
            } finally {
                out.close();
            }
            File pdfFile = new File(reportsDirectory, reportName + ".pdf");
            pdf.save(pdfFile);
            return pdfFile;
        } finally {
            // Runs on success and on failure alike, so both documents are released either way.
            document.close();
            pdf.close();
        }
    }

    private static String nameField(String value) {
        // "Std-A" becomes "Std_A" and "S/12" becomes "S_12". A "-" would add a field to the name,
        // and a "/" would make File read it as a subfolder.
        return value.trim().replaceAll("[-/]", "_");
    }

    private void addParagraph(XWPFDocument document, ReportPdf pdf, String text) throws IOException {
        // Every generated line goes to both documents, which keeps the .docx and the .pdf in step.
        document.createParagraph().createRun().setText(text);
        pdf.addText(text);
    }

    /**
     * One Excel file as WriteExcel lays it out: the detail rows (label, value), then the header row
     * and the measurement rows.
     */
    private static class ExcelContent {
        /**
         * One pair per detail row above the header; rows holds the header row first, then the
         * measurement rows.
         */
        String[][] info = new String[WriteExcel.HEADER_ROW][2];
        List<String[]> rows = new ArrayList<>();
    }

    private ExcelContent readExcelFile(File file) throws IOException {
        ExcelContent content = new ExcelContent();
        DataFormatter formatter = new DataFormatter();
        FileInputStream in = new FileInputStream(file);
        try {
            XSSFWorkbook workbook = new XSSFWorkbook(in);
            Sheet sheet = workbook.getSheetAt(0);
            // Missing rows or cells read as empty text, so a short detail block does not throw.
            for (int r = 0; r < WriteExcel.HEADER_ROW; r++) {
                for (int c = 0; c < 2; c++) {
                    content.info[r][c] = cellText(formatter, sheet.getRow(r), c);
                }
            }
            // getLastCellNum is one past the last cell index, so it is the column count from
            // column 0. Every later row is read to that width: longer rows are cut and shorter
            // ones padded with empty text.
            int columns = sheet.getRow(WriteExcel.HEADER_ROW).getLastCellNum();
            // getLastRowNum is the index of the last row, not a count, hence the <=.
            for (int r = WriteExcel.HEADER_ROW; r <= sheet.getLastRowNum(); r++) {
                String[] values = new String[columns];
                for (int c = 0; c < columns; c++) {
                    values[c] = cellText(formatter, sheet.getRow(r), c);
                }
                content.rows.add(values);
            }
            // Closed inside the try, while the finally closes the file stream whether or not
            // parsing succeeds.
            workbook.close();
        } finally {
            in.close();
        }
        return content;
    }

    private static String cellText(DataFormatter formatter, Row row, int column) {
        if (row == null || row.getCell(column) == null) {
            return "";
        }
        // DataFormatter returns the cell's text as formatted in the sheet; a 0.5 cell with a
        // percent format reads "50%".
        return formatter.formatCellValue(row.getCell(column));
    }

    /**
     * A4 pages of plain text, one line after the other, cut at spaces to fit the width. The font
     * is the Liberation Sans that pdfbox-android carries: the standard 14 fonts have no "Ω"
     * (U+03A9), which most measurements show.
     */
    private static class ReportPdf {
        private final PDDocument document = new PDDocument();
        private final PDFont font;
        /**
         * Content stream of the current page; null only after save.
         */
        private PDPageContentStream stream;
        /**
         * Baseline of the last line drawn, measured up from the bottom of the page.
         */
        private float y;

        ReportPdf() throws IOException {
            InputStream fontStream = PDFBoxResourceLoader.getStream("com/tom_roush/pdfbox/resources/ttf/LiberationSans-Regular.ttf");
            try {
                font = PDType0Font.load(document, fontStream);
            } finally {
                fontStream.close();
            }
            newPage();
        }

        private void newPage() throws IOException {
            // Only one page stream is open at a time, so the previous page's stream is closed
            // before a new page starts.
            if (stream != null) {
                stream.close();
            }
            PDPage page = new PDPage(PDRectangle.A4);
            document.addPage(page);
            stream = new PDPageContentStream(document, page);
            // Starts at the top margin, about 791.9 on A4; addLine moves down before it draws.
            y = PDRectangle.A4.getHeight() - PDF_MARGIN;
        }

        /**
         * A line break of the text starts a new line and a tab becomes spaces.
         */
        void addText(String text) throws IOException {
            float maxWidth = PDRectangle.A4.getWidth() - 2 * PDF_MARGIN;
            // The -1 limit keeps trailing empty parts, so "a\n" gives two lines, the second blank,
            // and an empty paragraph still takes one line.
            for (String paragraph : text.replace("\t", "    ").split("\n", -1)) {
                String line = "";
                // Consecutive spaces give empty words, which keep the extra spaces in the line.
                for (String word : paragraph.split(" ")) {
                    String longerLine = line.isEmpty() ? word : line + " " + word;
                    // getStringWidth is in thousandths of the font size, so the width in points is
                    // width / 1000 × 10. A single word wider than the line is kept whole on a line
                    // of its own.
                    if (!line.isEmpty() && font.getStringWidth(longerLine) / 1000 * PDF_FONT_SIZE > maxWidth) {
                        addLine(line);
                        line = word;
                    } else {
                        line = longerLine;
                    }
                }
                addLine(line);
            }
        }

        private void addLine(String line) throws IOException {
            // The check comes before drawing, so a new page starts whenever the next baseline
            // would fall below the bottom margin.
            if (y - PDF_LEADING < PDF_MARGIN) {
                newPage();
            }
            y -= PDF_LEADING;
            stream.beginText();
            stream.setFont(font, PDF_FONT_SIZE);
            stream.newLineAtOffset(PDF_MARGIN, y);
            stream.showText(line);
            stream.endText();
        }

        void addImage(Bitmap bitmap, float width, float height) throws IOException {
            PDImageXObject image = LosslessFactory.createFromImage(document, bitmap);
            // An image is placed by its lower-left corner, so y drops by its height first; an
            // image taller than the room left goes to a fresh page.
            if (y - height < PDF_MARGIN) {
                newPage();
            }
            y -= height;
            stream.drawImage(image, PDF_MARGIN, y, width, height);
        }

        void save(File file) throws IOException {
            // The page stream must be closed before the document is saved; setting it to null
            // keeps close() from closing it a second time.
            stream.close();
            stream = null;
            document.save(file);
        }

        void close() throws IOException {
            if (stream != null) {
                stream.close();
            }
            document.close();
        }
    }
}
