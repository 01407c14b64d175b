/*
 * Shows the files of one of two folders, picked by the "Directory" intent extra, as a checkable
 * list and lets the user import, delete or export them. The add icon opens a picker, and the
 * chosen file is copied in only if its extension fits the folder: xlsx for the spreadsheet folder,
 * docx for the report model folder. Delete and export first gather the ticked entries into
 * SelectedFiles. Export then opens a folder picker, and the copying happens in onActivityResult.
 * onResume empties the adapter and the selection and rebuilds the list, and the handlers call it
 * to refresh the view after a change.
 */
package report.it_tester.com.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;

import report.it_tester.com.R;
import report.it_tester.com.adapters.CustomFilesAdapter;
import report.it_tester.com.adapters.FileAdapter;
import report.it_tester.com.modeles.A0659File;
import report.it_tester.com.utils.A0659Log;
import report.it_tester.com.utils.ExternalStorage;
import report.it_tester.com.utils.FileUtil;
import report.it_tester.com.views.CustomDialogClass;

public class FileListActivity extends GeneralActivity {
    private static final A0659Log logger = new A0659Log(FileListActivity.class);
    /**
     * Files found in Directory at the last refresh; stays as it was when storage permission is not
     * granted.
     */
    ArrayList<A0659File> filesList = new ArrayList<>();
    /**
     * One checkable wrapper per listed file, handed to the adapter; the delete and export handlers
     * read their check state.
     */
    ArrayList<FileAdapter> Files = new ArrayList<>();
    /**
     * Entries ticked at the moment delete or export was pressed; the export copy in
     * onActivityResult reads them and onResume clears them.
     */
    ArrayList<A0659File> SelectedFiles = new ArrayList<>();
    private File Directory;

    public CustomFilesAdapter CustomListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Chooses the spreadsheet folder when the extra equals its name, otherwise the report
            // model folder; when the extra is missing, getStringExtra gives null, the exception is
            // logged and Directory stays null.
            Directory = getIntent().getStringExtra("Directory").equals(spreadsheetDirectory.getName()) ? spreadsheetDirectory : reportsModelDirectory;
        } catch (Exception f) {
            logger.e(f.getMessage());
        }
        setMainLayout(R.layout.activity_file_list);
        setActionbarTitle(getString(R.string.view_report_title), null);

        setBottombarFirstIcon(R.mipmap.ic_add_white, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PickFile();
            }
        });

        setBottombarSecondIcon(R.mipmap.ic_delete_white, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (filesList.isEmpty()) {
                    Toast.makeText(FileListActivity.this, "No files to delete", Toast.LENGTH_LONG).show();
                } else {
                    // Check states are read only at the moment of the click; each ticked wrapper's
                    // file joins the selection.
                    for (FileAdapter e : Files) {
                        if (e.isChecked()) {
                            SelectedFiles.add(e.getFile());
                        }
                    }
                    if (SelectedFiles.isEmpty()) {
                        Toast.makeText(FileListActivity.this, "No files Selected : tick the boxes to select", Toast.LENGTH_LONG).show();
                    } else {
                        for (A0659File file : SelectedFiles) {
                            FileUtil.deleteRecursive(file.getFile());
                        }
                        // onResume is called directly so the selection is cleared and the list is
                        // reloaded from disk after the deletion.
                        onResume();
                    }
                }
            }
        });

        setBottombarThirdIcon(R.drawable.ic_export_white, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (filesList.isEmpty()) {
                    Toast.makeText(FileListActivity.this, "No files to export", Toast.LENGTH_LONG).show();
                } else {
                    for (FileAdapter e : Files) {
                        if (e.isChecked()) {
                            SelectedFiles.add(e.getFile());
                        }
                    }
                    if (SelectedFiles.isEmpty()) {
                        Toast.makeText(FileListActivity.this, "No files Selected : tick the boxes to select", Toast.LENGTH_LONG).show();
                    } else {
                        // Nothing is copied yet; the copy runs once the user has picked a target
                        // folder and the result arrives with OPEN_DIRECTORY.
                        openDirectory();
                    }
                }
            }
        });
    }

    /*------save file ----------------*/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == OPEN_DIRECTORY) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    Uri treeUri = data.getData();
                    Log.e("Shared Storage", "URI :" + treeUri);
                    String Path = FileUtil.getFullPathFromTreeUri(treeUri, this);
                    Log.e("Shared Storage", "PATH :" + Path);
                    for (A0659File file : SelectedFiles) {
                        try {
                            // Each selected file is copied into the chosen folder under the path
                            // returned by FileUtil.getNewName, and the folder URI is stored as the
                            // last used one after each successful copy.
                            FileUtil.copyDirectoryOneLocationToAnotherLocation(file.getFile(), new File(FileUtil.getNewName(Path + File.separator + file.getFile().getName())));
                            setLastUriToSharedPrefernece(treeUri.toString());

                        } catch (IOException e) {
                            // A failure caused by "Operation not permitted" shows a dialog
                            // suggesting the documents folder, but only on versions above Q; any
                            // other error shows a short toast. In both cases the rest of the
                            // selection is skipped and the refresh below is not reached.
                            if (e.getCause() != null && String.valueOf(e.getCause().getLocalizedMessage()).contains("Operation not permitted")) {
                                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {

                                    CustomDialogClass WrongFolder = new CustomDialogClass(FileListActivity.this);
                                    WrongFolder.setTitle("Invalid folder");
                                    WrongFolder.setIcon(R.mipmap.information_dialog);
                                    WrongFolder.setMessage("Copying files in a directory under root is not possible in the new versions of android\ntry selecting the documents Folder");
                                    WrongFolder.setButtonOk(getString(R.string.btn_ok), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            WrongFolder.dismiss();
                                        }
                                    });
                                    WrongFolder.show();
                                    logger.e("dialog");
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), "Could Not Save Files try selecting another Folder", Toast.LENGTH_SHORT).show();
                            }

                            e.printStackTrace();
                            return;
                        }

                    }
                }
            }
            // Also reached when the folder picker is cancelled, so the selection is cleared and
            // the list reloaded either way.
            onResume();

        } else if (requestCode == PICK_FILE && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                Uri uri = data.getData();
                // A document that gives no name is taken as "null", which the type check refuses.
                String FULLName = String.valueOf(DocumentFile.fromSingleUri(this, uri).getName());
                logger.e("full name" + FULLName);
                logger.e("full name" + A0659File.getFileNameWithoutExtension(FULLName));
                // The extension is the text after the last dot. For example, "audit.v2.xlsx" gives
                // "xlsx"; a name with no dot is its own type.
                String fileType = FULLName.substring(FULLName.lastIndexOf('.') + 1);
                logger.e("file type" + fileType);

                // Directory is compared by reference with the two folder fields, so the type check
                // applies only when onCreate assigned one of them; with a null Directory the file
                // goes straight to the copy.
                if ((Directory == spreadsheetDirectory) && (!fileType.equalsIgnoreCase("xlsx"))) {
                    Toast.makeText(getApplicationContext(), "Choose a file of type Excel", Toast.LENGTH_SHORT).show();
                } else if ((Directory == reportsModelDirectory) && (!fileType.equalsIgnoreCase("docx"))) {
                    Toast.makeText(getApplicationContext(), "Choose a file of type Docx", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        // The picked file is copied into Directory under a path derived by
                        // getNewName from its own name; the list is refreshed by onResume, which
                        // Android calls after onActivityResult when returning from the picker.
                        FileUtil.CopyFileFromURi(this, uri, new File(FileUtil.getNewName(Directory + File.separator + FULLName)));

                        setLastUriToSharedPrefernece(uri.toString());
                    } catch (URISyntaxException | IOException e) {
                        Toast.makeText(getApplicationContext(), "Could Not Export File Try another File", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing the adapter empties the list it shows before getFileListView builds a new one.
        if (CustomListAdapter != null)
            CustomListAdapter.clear();
        if (SelectedFiles != null)
            SelectedFiles.clear();
        getFileListView();
    }

    /**
     * This is for filling the listView with files contained in a directory
     */
    private void getFileListView() {
        final LinearLayout fileLayoutView = findViewById(R.id.fileLL);
        LinearLayout all = fileLayoutView.findViewById(R.id.select_all);
        TextView EmptyDirectory = fileLayoutView.findViewById(R.id.emptyDirectoryTxt1);
        final ListView list = fileLayoutView.findViewById(R.id.fileListView);
        //========A partir de Android 6.0 (nivel de API 23), el usuario concede permisos mientras
        // se ejecuta la aplicación, no cuando la instala
        boolean permiso = isCheckSelfPermission(FileListActivity.this);
        // Without permission filesList keeps its previous content, which is an empty list on the
        // first load.
        if (permiso) {
            filesList = ExternalStorage.getListFiles(Directory, this);
        }

        // Wrappers are appended to Files, each starting unchecked.
        for (int i = 0; i < filesList.size(); i++) {
            Files.add(new FileAdapter(false, false, filesList.get(i)));
        }
        if (filesList.size() != 0) {
            list.setVisibility(View.VISIBLE);
            all.setVisibility(View.GONE);
            fileLayoutView.setVisibility(View.VISIBLE);
            EmptyDirectory.setVisibility(View.GONE);
            // The adapter receives the select_all layout, which stays hidden here.
            CustomListAdapter = new CustomFilesAdapter(this, R.layout.item_models_excel_row, Files, all);
            list.setAdapter(CustomListAdapter);


        } else {
            all.setVisibility(View.GONE);
            list.setVisibility(View.GONE);
            EmptyDirectory.setVisibility(View.VISIBLE);

            EmptyDirectory.setText(getResources().getString(R.string.empty_directory));
            logger.e("EMPTY DIRECTORY ");


        }
    }

}
