/*
 * Checks FloatNumberUtils.formatTensionACDC's decimals and decimal point under a French default
 * locale. It also checks FileUtil's choice of a free file name and its mapping of storage-document
 * tree URIs to file-system folders.
 */
package report.it_tester.com.utils;

import static org.junit.Assert.assertEquals;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * FloatNumberUtils' format and FileUtil's rules.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void formatKeepsTheDecimalsAndADotInAnyLocale() {
        // The French default locale would give a comma, so this proves a dot is always used. The
        // default stays set for later code in the same JVM.
        Locale.setDefault(Locale.FRANCE);
        assertEquals("230.0 V", FloatNumberUtils.formatTensionACDC(230f, 1, "V"));
        assertEquals("0.0 ms", FloatNumberUtils.formatTensionACDC(0f, 1, "ms"));
        assertEquals("12.346 mA", FloatNumberUtils.formatTensionACDC(12.3456f, 3, "mA"));
        // With 0 decimals, 2.5 rounds up to "3 Ω", and -0.6 keeps its sign.
        assertEquals("3 Ω", FloatNumberUtils.formatTensionACDC(2.5f, 0, "Ω"));
        assertEquals("-0.6 V", FloatNumberUtils.formatTensionACDC(-0.6f, 1, "V"));
    }

    @Test
    public void newNameIsTheFirstFreeOne() throws IOException {
        File folder = RuntimeEnvironment.getApplication().getCacheDir();
        String path = new File(folder, "x.xlsx").getPath();
        // A path that does not exist is returned unchanged. Once "x.xlsx" exists the name becomes
        // "x(1).xlsx", then "x(2).xlsx", with the number placed before the extension.
        assertEquals(path, FileUtil.getNewName(path));
        Files.write(new File(folder, "x.xlsx").toPath(), new byte[0]);
        assertEquals(new File(folder, "x(1).xlsx").getPath(), FileUtil.getNewName(path));
        Files.write(new File(folder, "x(1).xlsx").toPath(), new byte[0]);
        assertEquals(new File(folder, "x(2).xlsx").getPath(), FileUtil.getNewName(path));
        Files.write(new File(folder, "notes").toPath(), new byte[0]);
        // A name without an extension gets the number at its end.
        assertEquals(new File(folder, "notes(1)").getPath(), FileUtil.getNewName(new File(folder, "notes").getPath()));
    }

    @Test
    public void treeUriGivesItsFolder() {
        String root = Environment.getExternalStorageDirectory().getPath();
        String tree = "content://com.android.externalstorage.documents/tree/";
        // The "primary" volume maps to the external storage root, and the decoded path after the
        // colon is appended. Any other volume id maps to /storage/ followed by that id.
        assertEquals(root + "/Documents/Tests", FileUtil.getFullPathFromTreeUri(Uri.parse(tree + "primary%3ADocuments%2FTests"), null));
        assertEquals(root, FileUtil.getFullPathFromTreeUri(Uri.parse(tree + "primary%3A"), null));
        assertEquals("/storage/1A2B-3C4D/Download", FileUtil.getFullPathFromTreeUri(Uri.parse(tree + "1A2B-3C4D%3ADownload"), null));
    }
}
