/*
 * Builds the files and models that the report screens read, in a GeneralActivity's folders.
 * frame() packs one raw measurement. twoExcelFiles turns such frames into Measurement objects and
 * writes them with WriteExcel as two spreadsheets. model() writes a one-paragraph Word document,
 * and operators() writes the operator list and selects its first entry, with signature() supplying
 * every operator's image.
 */
package report.it_tester.com;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.apache.poi.xwpf.usermodel.XWPFDocument;

import report.it_tester.com.activities.GeneralActivity;
import report.it_tester.com.modeles.Measurement;
import report.it_tester.com.modeles.Site;
import report.it_tester.com.modeles.User;
import report.it_tester.com.utils.WriteExcel;

/**
 * Data for the report tests: measurement frames, Excel files, report models and operators.
 */
public final class ReportTestSupport {

    private ReportTestSupport() {
    }

    /**
     * A 16-byte frame: mode word, three big-endian floats, parameter word.
     */
    public static byte[] frame(int mode, float v1, float v2, float v3, int parameter) {
        // 2 + 3 × 4 + 2 = 16 bytes, big-endian by ByteBuffer's default. The casts keep only the
        // low 16 bits, so 0x8001 is stored as bytes 0x80 0x01.
        return ByteBuffer.allocate(16).putShort((short) mode).putFloat(v1).putFloat(v2).putFloat(v3)
                .putShort((short) parameter).array();
    }

    /**
     * Site 1 (230 V at 50 Hz, a continuity of 1.50 Ω) and site 3 (an insulation of 250 MΩ) in the
     * spreadsheet folder, written as DownloadTestsActivity writes them.
     */
    public static void twoExcelFiles(GeneralActivity activity) throws IOException {
        byte[][][] sites = {{frame(1, 230f, 50f, 0f, 1), frame(8, 1.5f, 0f, 0f, 0x8001)}, {frame(9, 500f, 250f, 0f, 0x421)}};
        for (int s = 0; s < 2; s++) {
            // Site ids 1 and 3 come from 2s + 1 with s = 0 and 1.
            Site site = new Site(2 * s + 1);
            Measurement[] measurements = new Measurement[sites[s].length];
            for (int i = 0; i < measurements.length; i++) {
                measurements[i] = new Measurement(sites[s][i], activity);
            }
            site.setMeasurements(measurements);
            WriteExcel writer = new WriteExcel(activity);
            // Date, site id and product make the name; site 3 gives "2024-05-02
            // 09h30-3-MX535.xlsx".
            writer.setOutputFile(new File(activity.spreadsheetDirectory, "2024-05-02 09h30-" + site.getSiteId() + "-MX535.xlsx").getPath());
            writer.setInputSites(site);
            writer.setSerialNumber("1234567");
            // Static, so it holds for every writer after this call.
            WriteExcel.setProductReference("MX535");
            writer.setDate("2024-05-02 09h30");
            writer.setSiteNumber(site.getSiteId());
            writer.write();
        }
    }

    /**
     * A report model .docx with one paragraph.
     */
    public static File model(GeneralActivity activity, String name, String text) throws IOException {
        File file = new File(activity.reportsModelDirectory, name);
        // Both resources close after write() has run, the stream first and then the document.
        try (XWPFDocument document = new XWPFDocument(); FileOutputStream out = new FileOutputStream(file)) {
            document.createParagraph().createRun().setText(text);
            document.write(out);
        }
        return file;
    }

    /**
     * OperatorsList.xml with these operators (first name, name, e-mail triples), each with a
     * drawn signature; the first one is the default operator.
     */
    public static void operators(GeneralActivity activity, String... fields) throws IOException {
        StringBuilder xml = new StringBuilder("<Operators>");
        // Fields are taken three at a time; a count that is not a multiple of three runs past the
        // end of the array.
        for (int i = 0; i < fields.length; i += 3) {
            xml.append("<Operator><FirstName>").append(fields[i]).append("</FirstName><Name>").append(fields[i + 1])
                    .append("</Name><Email>").append(fields[i + 2]).append("</Email><Signature>").append(signature())
                    .append("</Signature></Operator>");
        }
        Files.write(new File(activity.mainDirectory, "OperatorsList.xml").toPath(), xml.append("</Operators>").toString().getBytes(StandardCharsets.UTF_8));
        // The first triple becomes the selected user; with no fields the XML is still written, and
        // then fields[0] throws.
        activity.saveSelectedUser(new User(fields[0], fields[1], fields[2], signature().getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * A 60x30 PNG as Base64, as AddUserActivity stores a signature.
     */
    public static String signature() throws IOException {
        BufferedImage image = new BufferedImage(60, 30, BufferedImage.TYPE_INT_ARGB);
        // A single diagonal stroke, from lower left to upper right, gives the PNG visible content.
        image.getGraphics().drawLine(5, 25, 55, 5);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return Base64.getEncoder().encodeToString(png.toByteArray());
    }
}
