/*
 * Builds the list the app shows for one of its folders, wrapping each plain file found there in an
 * A0659File.
 */
package report.it_tester.com.utils;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import report.it_tester.com.modeles.A0659File;

/**
 * Lists the app's folders on the external storage.
 */
public class ExternalStorage {

    /**
     * The files of the folder, sorted by name, each as an unchecked A0659File. Sub-folders are
     * left out; a folder that cannot be listed gives an empty list.
     */
    public static ArrayList<A0659File> getListFiles(File folder, Context context) {
        ArrayList<A0659File> files = new ArrayList<>();
        File[] folderFiles = folder.listFiles();
        // listFiles gives null when the folder is missing, is not a directory or cannot be read,
        // so the result is then empty.
        if (folderFiles != null) {
            // File compares by path text, which within one folder orders by name, case-sensitively
            // on Android.
            Arrays.sort(folderFiles);
            for (File file : folderFiles) {
                if (file.isFile()) {
                    files.add(new A0659File(file));
                }
            }
        }
        return files;
    }
}
