/*
 * Displays one report PDF passed in the intent and, once it has loaded, offers bottom-bar actions
 * to delete it or email it. Both actions also cover a .docx with the same base name in the reports
 * directory. onCreate resolves both files and starts loadPDFFile, and the viewer then calls back
 * into onPageChanged, loadComplete or loadFailed. loadComplete installs the delete and share
 * icons, so they appear only after a successful load. currentPage is tracked on page changes so a
 * configuration change can reload the document at the page being read.
 */
package report.it_tester.com.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.joanzapata.pdfview.PDFView;
import com.joanzapata.pdfview.listener.OnLoadCompleteListener;
import com.joanzapata.pdfview.listener.OnPageChangeListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import report.it_tester.com.R;
import report.it_tester.com.modeles.A0659File;
import report.it_tester.com.utils.A0659Log;

public class ViewReportActivity extends GeneralActivity implements OnPageChangeListener, OnLoadCompleteListener {
    private static final A0659Log Log = new A0659Log(ViewReportActivity.class);
    PDFView pdfView;
    File selectedDocxFile;
    A0659File selectedPdfFile;
    /**
     * Last page reported by the viewer; onConfigurationChanged reuses it as defaultPage when it
     * reloads the file.
     */
    int currentPage = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMainLayout(R.layout.activity_view_report);
        checkForDirectories();

        selectedPdfFile = getIntent().getExtras().getParcelable("SELECTED_FILE");

        // The companion document shares the PDF's base name, so report.pdf pairs with report.docx
        // in reportsDirectory; it may not exist, and each use checks exists() first.
        selectedDocxFile = new File(reportsDirectory + File.separator + A0659File.getFileNameWithoutExtension(selectedPdfFile.getName()) + ".docx");

        setActionbarTitle(selectedPdfFile.getName(), null);
        pdfView = findViewById(R.id.pdfview);
        // The waiting indicator stays up until loadComplete hides it; loadFailed closes the screen
        // instead.
        showBottombarWaiting();
        loadPDFFile();


    }

    private void loadPDFFile() {
        try {
            // Exceptions thrown while setting up the load only show a toast and keep the screen
            // open; failures the viewer reports later go to loadFailed.
            pdfView.fromFile(selectedPdfFile.getFile())
                    .defaultPage(1)
                    .enableDoubletap(true)
                    .onPageChange(this).showMinimap(true)
                    .enableSwipe(true)
                    .swipeVertical(true)
                    .onLoad(this)
                    .load();
            pdfView.setVerticalScrollBarEnabled(true);
        } catch (Exception e) {
            Toast.makeText(this, getResources().getString(R.string.error_opening_pdf), Toast.LENGTH_LONG).show();
        }

    }


    @Override
    public void onPageChanged(int page, int pageCount) {
        Log.e("PDF VIEW ::change page");
        currentPage = pdfView.getCurrentPage();


    }

    @Override
    public void loadComplete(int nbPages) {
        Log.e("PDF VIEW ::load complete");

        hideBottombarWaiting();
        setBottombarSecondIcon(R.mipmap.ic_delete_white, new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                AlertDialog.Builder alert = new AlertDialog.Builder(v.getContext());
                alert.setTitle(R.string.Confirmation);
                alert.setMessage(R.string.Are_you_sure_to_del);
                alert.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // Each file is deleted only if present. deleteFile calls finish() on
                        // success, but finish() does not return early, so the .docx is still
                        // checked and deleted afterwards, with a toast for each deletion.
                        if (selectedPdfFile.getFile().exists()) {
                            deleteFile(selectedPdfFile.getFile());
                        }

                        if (selectedDocxFile.exists()) {
                            deleteFile(selectedDocxFile);
                        }

                    }
                });
                alert.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
                alert.create().show();

            }
        });


        setBottombarThirdIcon(R.mipmap.ic_share_white, new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The subject joins the product reference from the file name, the send time with
                // ':' turned into 'h' (14:30 becomes 14h30) and the label from the file name.
                String dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(Calendar.getInstance().getTime());

                List<File> files = new ArrayList<>();

                // Only existing files are attached; if neither exists, the chooser still opens
                // with an empty stream list.
                if (selectedPdfFile.getFile().exists()) {
                    files.add(selectedPdfFile.getFile());
                }

                if (selectedDocxFile.exists()) {
                    files.add(selectedDocxFile);
                }

                sendMail(A0659File.getProductReferenceFromFileName(selectedPdfFile.getName()) + " - " + dateTime.replace(":", "h") + " " + A0659File.getLabel(selectedPdfFile.getName()), files);

            }
        });


    }

    @Override
    public void loadFailed() {
        Toast.makeText(this, getResources().getString(R.string.error_loading_pdf), Toast.LENGTH_LONG).show();
        finish();
    }

    private void deleteFile(File fileToDelete) {
        // File.delete returns false rather than throwing when the file cannot be removed, and that
        // leads to the error toast with the screen left open.
        boolean deleted = fileToDelete.delete();
        if (deleted) {
            Toast.makeText(this, getResources().getString(R.string.file_deleted), Toast.LENGTH_LONG).show();
            finish();

        } else {
            Toast.makeText(this, getResources().getString(R.string.error_deleting_pdf), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.e("PDF VIEW ::on config changed");
        // Rebuilds the viewer at currentPage, so a rotation does not send the reader back to page
        // 1.
        pdfView.fromFile(selectedPdfFile.getFile()).defaultPage(currentPage).onPageChange(this).load();

    }

    private void sendMail(String subject, List<File> files) {
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        ArrayList<Uri> uris = new ArrayList<>();
        for (int i = 0; i < files.size(); i++) {
            // Below Android N a plain file URI is passed; from N on, file URIs shared with other
            // apps are rejected, so a content URI from the FileProvider authority in the resources
            // is used.
            uris.add(Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? Uri.fromFile(files.get(i)) : FileProvider.getUriForFile(this, getString(R.string.file_provider_authority), files.get(i)));
        }
        intent.putExtra(Intent.EXTRA_STREAM, uris);
        try {
            // The chooser lists apps handling the message type; if none exists,
            // ActivityNotFoundException becomes a toast.
            startActivity(Intent.createChooser(intent, "Send mail..."));

        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, getResources().getString(R.string.no_email_client_installed), Toast.LENGTH_LONG).show();
        }
    }


}
