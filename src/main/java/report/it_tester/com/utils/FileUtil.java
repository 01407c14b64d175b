/*
 * Turns picker results into paths or copies, and copies, renames or deletes files on disk. The
 * copy methods share copy, which streams into dst through an 8 KB buffer and closes the output.
 * Each caller opens and closes its own input.
 */
package report.it_tester.com.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;

/**
 * File helpers for the folder picker, the file picker, exports and deletions.
 */
public class FileUtil {

    private static final A0659Log Log = new A0659Log(FileUtil.class);

    /**
     * The folder behind a tree URI of the system folder picker. Its document id is
     * "<volume>:<path>": "primary:Documents" gives "<external storage>/Documents", and another
     * volume is read under /storage/<volume>.
     */
    public static String getFullPathFromTreeUri(Uri treeUri, Context con) {
        // A limit of 2 keeps any further colons inside the path part; an id with no colon gives
        // one element, which is handled below as the volume root.
        String[] documentId = DocumentsContract.getTreeDocumentId(treeUri).split(":", 2);
        String volumePath;
        if ("primary".equalsIgnoreCase(documentId[0])) {
            volumePath = Environment.getExternalStorageDirectory().getPath();
        } else {
            volumePath = "/storage/" + documentId[0];
        }
        // Both "primary:" and "primary" give the volume folder itself.
        if (documentId.length < 2 || documentId[1].isEmpty()) {
            return volumePath;
        }
        return volumePath + File.separator + documentId[1];
    }

    /**
     * Copies a file, or a folder with all its content, to dst. An existing dst file is replaced.
     */
    public static void copyDirectoryOneLocationToAnotherLocation(File src, File dst) throws IOException {
        if (src.isDirectory()) {
            if (!dst.exists()) {
                dst.mkdirs();
            }
            String[] children = src.list();
            for (String child : children) {
                // Recursion mirrors the tree, with each child keeping its name under dst.
                copyDirectoryOneLocationToAnotherLocation(new File(src, child), new File(dst, child));
            }
        } else {
            InputStream in = new FileInputStream(src);
            try {
                copy(in, dst);
            } finally {
                in.close();
            }
        }
        // Logged once per file and once per folder, each folder after its content.
        Log.i("copied " + src + " to " + dst);
    }

    /**
     * The path itself when no file has it, else the first free one of "name(1).ext",
     * "name(2).ext"… in the same folder.
     */
    public static String getNewName(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return path;
        }
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a leading-dot name such as ".nomedia" whole, with no extension. For
        // example, if "report.xlsx" is taken this gives "report(1).xlsx", then "report(2).xlsx" if
        // that one is taken too.
        String baseName = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        int i = 1;
        do {
            // Each try is built from the base name, not from the previous try, so suffixes never
            // pile up.
            file = new File(file.getParentFile(), baseName + "(" + i + ")" + extension);
            i++;
        } while (file.exists());
        return file.getPath();
    }

    /**
     * Deletes a file, or a folder and everything in it.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            // Children go first because File.delete removes only empty folders; each delete result
            // is only logged.
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }
        boolean deleted = fileOrDirectory.delete();
        Log.i("delete " + fileOrDirectory + " : " + deleted);
    }

    /**
     * Copies the content behind a URI of the file picker into dst.
     */
    public static void CopyFileFromURi(Context context, Uri uri, File dst) throws URISyntaxException, IOException {
        // Goes through the ContentResolver, so it works for content URIs that have no readable
        // file path.
        InputStream in = context.getContentResolver().openInputStream(uri);
        try {
            copy(in, dst);
        } finally {
            in.close();
        }
    }

    private static void copy(InputStream in, File dst) throws IOException {
        // An existing dst is truncated, not appended to.
        OutputStream out = new FileOutputStream(dst);
        try {
            byte[] buffer = new byte[8192];
            int length;
            // Loops until read returns -1 at the end of the stream, writing only the bytes
            // actually read each time.
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
        } finally {
            out.close();
        }
    }
}
