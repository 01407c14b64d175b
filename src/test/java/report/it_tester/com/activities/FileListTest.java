/*
 * Drives the spreadsheet list and the report-model list under Robolectric, feeding picked
 * documents from an in-test content provider and checking what ends up in each folder. pickFile
 * registers a document's bytes with the shadow resolver, answers the document-picker request and
 * resumes the screen. tick marks list rows, and the bottom-bar icons then export or delete the
 * marked files. Folder contents are compared as sorted name arrays. Documents must be registered
 * before any pick, so that its authority answers the display-name query.
 */
package report.it_tester.com.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static report.it_tester.com.AppTestSupport.lastToast;
import static report.it_tester.com.AppTestSupport.open;
import static report.it_tester.com.AppTestSupport.startMain;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import report.it_tester.com.R;

/**
 * The lists of the spreadsheet folder and of the report-model folder, opened from
 * GenerateReportActivity's bottom bar.
 */
@RunWith(RobolectricTestRunner.class)
public class FileListTest {

    /**
     * Names the files of content://report.test.documents/NAME as the system file picker's provider
     * would; their content is registered with the resolver.
     */
    public static class Documents extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The only column offered is the display name, taken from the URI's last segment, so a
            // pick named tests.xlsx is seen as a file of that name; an empty name leaves no
            // segment after the authority.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{uri.getLastPathSegment()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // The lists only read names and content, so type, insert, delete and update answer
            // with nothing.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static void pickFile(FileListActivity files, String name) {
        Uri uri = Uri.parse("content://report.test.documents/" + name);
        // The content is the name itself, so a copy can be traced back to its pick. A fresh stream
        // is registered on every pick because a ByteArrayInputStream read by an earlier pick of
        // the same name is already exhausted.
        shadowOf(files.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(name.getBytes()));
        files.findViewById(R.id.bottombar_first_icon).performClick();
        Intent pick = shadowOf(files).getNextStartedActivityForResult().intent;
        // The first bottom-bar icon must launch the system document picker; the shadow records
        // that request instead of showing it.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(files).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        // Resuming lets the screen refresh after the result, as it would on returning from the
        // picker.
        files.onResume();
    }

    private static void tick(FileListActivity files, int... rows) {
        ListView list = files.findViewById(R.id.fileListView);
        for (int row : rows) {
            // Each row is built from the adapter with no recycled view, and its selection image is
            // clicked to mark that row's file.
            list.getAdapter().getView(row, null, list).findViewById(R.id.selected_image).performClick();
        }
    }

    private static String[] names(File folder) {
        String[] names = folder.list();
        // File.list gives no fixed order, so sorting makes the comparisons independent of the file
        // system; tests(1).xlsx sorts before tests.xlsx because '(' comes before '.'.
        Arrays.sort(names);
        return names;
    }

    @Test
    public void job15_importRefuseExportAndDeleteInBothFolders() throws IOException {
        MainActivity main = startMain();
        // The authority must match the one pickFile builds its URIs with, or the display-name
        // query finds no provider.
        Robolectric.setupContentProvider(Documents.class, "report.test.documents");
        GenerateReportActivity gen = open(main, R.id.btn_generate_reports);

        FileListActivity spreadsheets = open(gen, R.id.bottombar_first_icon);
        TextView empty = spreadsheets.findViewById(R.id.emptyDirectoryTxt1);
        assertTrue(empty.isShown());
        assertEquals(spreadsheets.getString(R.string.empty_directory), empty.getText().toString());
        pickFile(spreadsheets, "tests.xlsx");
        // The second pick of the same name is kept beside the first under a (1) suffix instead of
        // replacing it.
        pickFile(spreadsheets, "tests.xlsx");
        // a name with no dot, and a document that gives no name, are refused as well
        for (String name : new String[]{"model.docx", "tests", ""}) {
            pickFile(spreadsheets, name);
            assertEquals(name, "Choose a file of type Excel", lastToast());
        }
        // Refused picks leave no file behind: only the two accepted copies remain.
        assertArrayEquals(new String[]{"tests(1).xlsx", "tests.xlsx"}, names(main.spreadsheetDirectory));
        // The suffixed copy holds the bytes of the second pick, which are the text tests.xlsx.
        assertEquals("tests.xlsx", new String(Files.readAllBytes(new File(main.spreadsheetDirectory, "tests(1).xlsx").toPath())));

        File documents = new File(Environment.getExternalStorageDirectory(), "Documents");
        // The tree URI below points at this Documents folder on primary external storage, so the
        // folder has to exist for the export to land.
        documents.mkdirs();
        // Row 1 is tests.xlsx, as the single exported name shows.
        tick(spreadsheets, 1);
        spreadsheets.findViewById(R.id.bottombar_third_icon).performClick();
        Intent tree = shadowOf(spreadsheets).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, tree.getAction());
        shadowOf(spreadsheets).receiveResult(tree, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADocuments")));
        assertArrayEquals(new String[]{"tests.xlsx"}, names(documents));
        // a folder that can't be written to
        tick(spreadsheets, 1);
        spreadsheets.findViewById(R.id.bottombar_third_icon).performClick();
        shadowOf(spreadsheets).receiveResult(shadowOf(spreadsheets).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AMissing")));
        // The Missing folder is never created, so the save fails and the toast asks for another
        // folder.
        assertEquals("Could Not Save Files try selecting another Folder", lastToast());
        spreadsheets.onResume();

        tick(spreadsheets, 0, 1);
        spreadsheets.findViewById(R.id.bottombar_second_icon).performClick();
        // Both marked files are deleted from the app folder, and the same empty-directory text is
        // shown again.
        assertEquals(0, names(main.spreadsheetDirectory).length);
        assertTrue(empty.isShown());

        FileListActivity models = open(gen, R.id.bottombar_second_icon);
        pickFile(models, "model.docx");
        pickFile(models, "tests.xlsx");
        // A spreadsheet offered to the model list is refused with the Docx message.
        assertEquals("Choose a file of type Docx", lastToast());
        assertArrayEquals(new String[]{"model.docx"}, names(main.reportsModelDirectory));
        // The refused spreadsheet did not reach the spreadsheet folder either, which was emptied
        // above.
        assertTrue(names(main.spreadsheetDirectory).length == 0);
    }
}
