/*
 * The caller sets the output path, the site, the instrument details and the site number through
 * the setters, then calls write. write builds the whole workbook in memory from those fields and
 * saves it in one go. The product reference is static, so every WriteExcel shares it and it stays
 * set across exports until changed.
 */
package report.it_tester.com.utils;

import android.content.Context;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import java.io.FileOutputStream;
import java.io.IOException;

import report.it_tester.com.R;
import report.it_tester.com.modeles.Measurement;
import report.it_tester.com.modeles.Site;

/**
 * Writes one downloaded site into an .xlsx file of one sheet: a row per instrument detail (label,
 * value), then a header row and one row per measurement with the texts that Measurement decoded.
 */
public class WriteExcel {

    private static final A0659Log Log = new A0659Log(WriteExcel.class);

    /**
     * The header row comes right after the six detail rows (product reference, serial number,
     * firmware, hardware, date, site), so it is row 6 and the measurements start at row 7.
     */
    public static final int HEADER_ROW = 6;

    /**
     * Static, unlike the other details, so one setProductReference call serves every later export.
     */
    private static String productReference;

    private Context context;
    private String outputFile;
    private Site site;
    private String serialNumber;
    private String firmwareVersion;
    private String hardwareVersion;
    private String date;
    private int siteNumber;

    public WriteExcel(Context context) {
        this.context = context;
    }

    public void setOutputFile(String outputFile) {
        this.outputFile = outputFile;
    }

    public void setInputSites(Site site) {
        this.site = site;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public static void setProductReference(String reference) {
        productReference = reference;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public void setHardwareVersionn(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setSiteNumber(int siteNumber) {
        this.siteNumber = siteNumber;
    }

    public void write() throws IOException {
        XSSFWorkbook workbook = new XSSFWorkbook();
        // The sheet is named after the site, for example the site label, a space and "3" for site
        // 3.
        Sheet sheet = workbook.createSheet(context.getString(R.string.excel_site) + " " + siteNumber);

        addRow(sheet, 0, context.getString(R.string.excel_product_reference), productReference);
        addRow(sheet, 1, context.getString(R.string.excel_serial_number), serialNumber);
        addRow(sheet, 2, context.getString(R.string.excel_firmware_version), firmwareVersion);
        addRow(sheet, 3, context.getString(R.string.excel_hardware_version), hardwareVersion);
        addRow(sheet, 4, context.getString(R.string.excel_date), date);
        addRow(sheet, 5, context.getString(R.string.excel_site), String.valueOf(siteNumber));

        // Nine header cells, columns 0 to 8, matching the nine getters written in each measurement
        // row below; both lists must keep the same order.
        addRow(sheet, HEADER_ROW,
                context.getString(R.string.excel_mode),
                context.getString(R.string.excel_description),
                context.getString(R.string.excel_value1),
                context.getString(R.string.excel_value2),
                context.getString(R.string.excel_value3),
                context.getString(R.string.excel_value4),
                context.getString(R.string.excel_limit),
                context.getString(R.string.excel_result),
                context.getString(R.string.excel_auto));

        // Needs a site whose measurements were set, since they are iterated directly. For example,
        // with 2 measurements rows 7 and 8 are written and rowNumber ends at 9, so the log reports
        // 9 - 6 - 1 = 2.
        int rowNumber = HEADER_ROW + 1;
        for (Measurement measurement : site.getMeasurements()) {
            addRow(sheet, rowNumber++,
                    measurement.getMode(),
                    measurement.getDescription(),
                    measurement.getValue1(),
                    measurement.getValue2(),
                    measurement.getValue3(),
                    measurement.getValue4(),
                    measurement.getLimite(),
                    measurement.getResultat(),
                    measurement.getAuto());
        }

        // The file is opened only once the whole sheet is built, so a failure while building
        // leaves any earlier file alone; an existing file at outputFile is overwritten.
        FileOutputStream out = new FileOutputStream(outputFile);
        try {
            workbook.write(out);
        } finally {
            // The stream and the workbook are closed even when writing fails.
            out.close();
            workbook.close();
        }
        Log.i("Excel file written : " + outputFile + " (" + (rowNumber - HEADER_ROW - 1) + " measurements)");
    }

    private void addRow(Sheet sheet, int rowNumber, String... values) {
        // Each value becomes a string cell in column i, counting from 0, so values are written as
        // text, not as numbers.
        Row row = sheet.createRow(rowNumber);
        for (int i = 0; i < values.length; i++) {
            row.createCell(i).setCellValue(values[i]);
        }
    }
}
