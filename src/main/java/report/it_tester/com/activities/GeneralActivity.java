/*
 * Base activity that the other screens extend. onCreate sets up the preferences and the folder
 * Files, and subclasses then call setMainLayout before any bar method, since those look up views
 * it inflates. The default operator, last picker URI, last Excel file, instrument model and report
 * model live in the SharedPreferences named after the package. The static tmpUser and
 * usersMailsArray are shared across screens in memory. OperatorsList.xml in mainDirectory holds
 * the operator list: checkForDirectories creates it, and the default-operator checks parse it.
 */
package report.it_tester.com.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.util.Base64;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import report.it_tester.com.R;
import report.it_tester.com.adapters.CustomUserAdapter;
import report.it_tester.com.modeles.A0659File;
import report.it_tester.com.modeles.User;
import report.it_tester.com.utils.A0659Log;
import report.it_tester.com.utils.ExternalStorage;
import report.it_tester.com.views.CustomDialogClass;

/**
 * Base of every screen: the screen's layout in a frame with the action bar and a bottom bar of
 * three icons, the app folders, the preferences, the default operator and the chosen report model.
 */
public class GeneralActivity extends AppCompatActivity {

    private static final A0659Log Log = new A0659Log(GeneralActivity.class);

    /**
     * Request codes of the system folder picker and file picker.
     */
    public static final int OPEN_DIRECTORY = 60;
    public static final int PICK_FILE = 61;
    /**
     * The user's answer to the permission request comes back to the activity's
     * onRequestPermissionsResult with this code.
     */
    static final int REQUEST_STORAGE_PERMISSION = 62;

    /**
     * The operator picked in SelectUserActivity and not saved yet, and the operators' e-mails that
     * SelectUserActivity read last.
     */
    private static User tmpUser;
    /**
     * Static, so the list outlives single activity instances. setUsersMailsArray replaces the
     * reference, and getUsersMailsArray hands out that same list.
     */
    private static ArrayList<String> usersMailsArray = new ArrayList<>();

    /**
     * Set in onCreate, so they are null if a subclass reads them before calling super.onCreate.
     */
    public File mainDirectory, spreadsheetDirectory, reportsDirectory, reportsModelDirectory;
    public SharedPreferences preferences;
    public A0659File selectedReportModel;
    /**
     * Last signature drawn in this activity instance; null until showSignaturePopup gets a
     * non-empty pad.
     */
    private Bitmap signatureBtmp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Named after the package, so every screen that extends this class reads and writes the
        // same store.
        preferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        // getExternalFilesDir(null) is the app's own folder on external storage. It is null when
        // that storage is unavailable, and new File(null, name) then gives a path relative to the
        // working directory.
        mainDirectory = new File(getExternalFilesDir(null), "_IT-Report");
        spreadsheetDirectory = new File(mainDirectory, "Spreadsheets");
        reportsDirectory = new File(mainDirectory, "Reports");
        reportsModelDirectory = new File(mainDirectory, "ReportModels");
    }

    /*
     ***********************************************************
     ********************** Frame and bars *********************
     ***********************************************************
     */

    public void setMainLayout(int layoutId) {
        // The shared frame is set first and the screen's layout is inflated into main_content, so
        // afterwards findViewById finds views of both.
        setContentView(R.layout.activity_general);
        FrameLayout content = findViewById(R.id.main_content);
        getLayoutInflater().inflate(layoutId, content, true);
        // The toolbar becomes the action bar, and its built-in title is hidden because
        // toolbar_title shows the title instead.
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    /**
     * The second argument carries nothing: every caller passes null.
     */
    public void setActionbarTitle(String title, String subtitle) {
        ((TextView) findViewById(R.id.toolbar_title)).setText(title);
    }

    public void hideToolBar() {
        findViewById(R.id.toolbar).setVisibility(View.GONE);
    }

    public void setBottombarFirstIcon(int icon, View.OnClickListener listener) {
        setBottombarIcon(R.id.bottombar_first_icon, icon, listener);
    }

    public void setBottombarSecondIcon(int icon, View.OnClickListener listener) {
        setBottombarIcon(R.id.bottombar_second_icon, icon, listener);
    }

    public void setBottombarThirdIcon(int icon, View.OnClickListener listener) {
        setBottombarIcon(R.id.bottombar_third_icon, icon, listener);
    }

    /**
     * Sets the image, the listener and the visibility together, so calling it again on the same
     * slot replaces the earlier listener.
     */
    private void setBottombarIcon(int id, int icon, View.OnClickListener listener) {
        ImageView image = findViewById(id);
        image.setImageResource(icon);
        image.setOnClickListener(listener);
        image.setVisibility(View.VISIBLE);
    }

    public void showBottombarWaiting() {
        findViewById(R.id.bottombar_waiting).setVisibility(View.VISIBLE);
    }

    public void hideBottombarWaiting() {
        // INVISIBLE rather than GONE keeps the indicator's space in the layout.
        findViewById(R.id.bottombar_waiting).setVisibility(View.INVISIBLE);
    }

    /*
     ***********************************************************
     ******************* Folders and pickers *******************
     ***********************************************************
     */

    /**
     * From Android 10 the app's own external folder needs no storage permission.
     */
    public boolean isCheckSelfPermission(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                || ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Creates the folders and an empty OperatorsList.xml when they are missing, or asks for the
     * storage permission first.
     */
    public void checkForDirectories() {
        // Without the permission this call creates nothing; the answer to the request arrives
        // later with REQUEST_STORAGE_PERMISSION.
        if (!isCheckSelfPermission(this)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION);
            return;
        }
        // mkdirs also creates mainDirectory as the parent, and simply returns false when a folder
        // already exists.
        spreadsheetDirectory.mkdirs();
        reportsDirectory.mkdirs();
        reportsModelDirectory.mkdirs();
        File usersFile = new File(mainDirectory, "OperatorsList.xml");
        // An existing file is never overwritten, so operators already saved are kept. A new file
        // holds only the root element, which parses to an empty Operator list.
        if (!usersFile.exists()) {
            try (FileOutputStream out = new FileOutputStream(usersFile)) {
                out.write("<Operators/>".getBytes("UTF-8"));
            } catch (IOException e) {
                Log.e("checkForDirectories " + e);
            }
        }
    }

    public void openDirectory() {
        startActivityForResult(withLastUri(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)), OPEN_DIRECTORY);
    }

    public void PickFile() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Every MIME type is offered in the picker.
        intent.setType("*/*");
        startActivityForResult(withLastUri(intent), PICK_FILE);
    }

    /**
     * The pickers open where the user last picked.
     */
    private Intent withLastUri(Intent intent) {
        String lastUri = preferences.getString("lastUri", "");
        // EXTRA_INITIAL_URI exists only from Android 8 (API 26); older versions open the picker at
        // its default place.
        if (!lastUri.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(lastUri));
        }
        return intent;
    }

    public void setLastUriToSharedPrefernece(String uri) {
        // Stored as text under the key that withLastUri reads back.
        preferences.edit().putString("lastUri", uri).apply();
    }

    public void saveLastGeneratedExcelFileToSharedPref(String fileName) {
        preferences.edit().putString("lastGeneratedExcelFile", fileName).apply();
    }

    public String getInstrumentModelFromShared() {
        return preferences.getString("instrumentModel", "");
    }

    public void setInstrumentModelToSharedPreferences(String model) {
        preferences.edit().putString("instrumentModel", model).apply();
    }

    /*
     ***********************************************************
     ******************* Operators *****************************
     ***********************************************************
     */

    public static User getTmpUser() {
        return tmpUser;
    }

    public static void setTmpUser(User user) {
        tmpUser = user;
    }

    public ArrayList<String> getUsersMailsArray() {
        return usersMailsArray;
    }

    public void setUsersMailsArray(ArrayList<String> mails) {
        usersMailsArray = mails;
    }

    public void saveSelectedUser(User user) {
        // The signature bytes become a String in the platform charset, and selectedUser turns it
        // back with getBytes. Only bytes that survive that round trip, such as the ASCII of Base64
        // text, come back unchanged.
        preferences.edit()
                .putString("selectedUserFirstName", user.getFirstName())
                .putString("selectedUserName", user.getName())
                .putString("selectedUserEmail", user.getDestinationEmail())
                .putString("selectedUserSignature", user.getSignature() == null ? "" : new String(user.getSignature()))
                .apply();
    }

    /**
     * The default operator, with empty fields when there is none. The argument carries nothing:
     * every caller passes null.
     */
    public User selectedUser(Context context) {
        // Keys never saved or already removed give empty fields. The shown callers treat an empty
        // e-mail as "no default operator".
        User user = new User(preferences.getString("selectedUserFirstName", ""), preferences.getString("selectedUserName", ""),
                preferences.getString("selectedUserEmail", ""), preferences.getString("selectedUserSignature", "").getBytes());
        // Always marked selected, even when every field is empty.
        user.setSelected(User.USER_IS_SELECTED);
        return user;
    }

    public void deleteSelectedUser() {
        preferences.edit().remove("selectedUserFirstName").remove("selectedUserName")
                .remove("selectedUserEmail").remove("selectedUserSignature").apply();
    }

    /**
     * Shows the default operator, or the placeholder when there is none. The last three
     * arguments carry nothing: every caller passes false and null.
     */
    public void setSelectedUser(TextView userTxt, String placeholder, boolean isGenerateReport, View view1, View view2) {
        User user = selectedUser(null);
        // Only the e-mail decides whether a default exists; the names alone are not checked.
        if (user.getDestinationEmail().isEmpty()) {
            userTxt.setText(placeholder);
        } else {
            userTxt.setText(user.getFirstName() + " " + user.getName());
        }
    }

    /**
     * The default operator must still be in OperatorsList.xml, else the first operator of the file
     * becomes the default. When the list's users are given, the default one is marked in them.
     */
    public void checkIfDefaultUserExistsInXmlFile(ArrayList<User> users, CustomUserAdapter adapter) throws IOException, ParserConfigurationException, SAXException {
        NodeList nodeList = parseOperators();
        String defaultMail = selectedUser(null).getDestinationEmail();
        boolean exists = false;
        for (int i = 0; i < nodeList.getLength(); i++) {
            // A default with no e-mail matches no listed operator unless that operator's Email is
            // empty too, so the first operator usually replaces it.
            if (getValue("Email", (Element) nodeList.item(i)).equals(defaultMail)) {
                exists = true;
            }
        }
        if (!exists) {
            // After this the preferences may hold a different default or none, which is why the
            // e-mail is read again below.
            selectTheFirstUserInXmlFileAsDefaut(null);
        }
        if (users != null) {
            defaultMail = selectedUser(null).getDestinationEmail();
            for (User user : users) {
                user.setSelected(user.getDestinationEmail().equals(defaultMail) ? User.USER_IS_SELECTED : User.USER_IS_NOT_SELECTED);
            }
            // adapter must be given whenever users is, or this line throws NullPointerException.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * With no operator left in the file, there is no default operator. The argument carries
     * nothing: every caller passes null.
     */
    public void selectTheFirstUserInXmlFileAsDefaut(ArrayList<User> users) throws IOException, ParserConfigurationException, SAXException {
        NodeList nodeList = parseOperators();
        if (nodeList.getLength() == 0) {
            deleteSelectedUser();
            return;
        }
        Element first = (Element) nodeList.item(0);
        saveSelectedUser(new User(getValue("FirstName", first), getValue("Name", first), getValue("Email", first),
                getValue("Signature", first).getBytes()));
    }

    private NodeList parseOperators() throws IOException, ParserConfigurationException, SAXException {
        // A new factory and builder on each call, so the file is read fresh every time. A missing
        // OperatorsList.xml throws IOException.
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(mainDirectory, "OperatorsList.xml"));
        return doc.getElementsByTagName("Operator");
    }

    public String getValue(String tag, Element element) {
        // Text of the first element with that tag anywhere under element. When there is none,
        // item(0) is null and this throws NullPointerException.
        return element.getElementsByTagName(tag).item(0).getTextContent();
    }

    /*
     ***********************************************************
     ******************* Signature *****************************
     ***********************************************************
     */

    /**
     * The drawn signature is kept for getSignatureBtmp and shown in signatureImg. An empty pad
     * leaves both unchanged.
     */
    public void showSignaturePopup(Activity activity, final ImageView signatureImg) {
        final CustomDialogClass dialog = new CustomDialogClass(activity);
        dialog.setTitle(R.string.signature);
        dialog.setIcon(R.mipmap.information_dialog);
        dialog.setSignatureView(activity, getString(R.string.draw_signature));
        showWithOkCancel(dialog, new Runnable() {
            @Override
            public void run() {
                // The pad is checked when OK is pressed, so its final state is what counts.
                if (!dialog.isEmptySignature()) {
                    signatureBtmp = dialog.getSignatureView().getmBitmap();
                    signatureImg.setImageBitmap(signatureBtmp);
                }
            }
        });
    }

    /**
     * OK runs onOk and closes the dialog, Cancel only closes it.
     */
    void showWithOkCancel(final CustomDialogClass dialog, final Runnable onOk) {
        dialog.setButtonOk(getString(R.string.btn_ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onOk runs before dismiss, so it can still read the dialog's views and choices.
                onOk.run();
                dialog.dismiss();
            }
        });
        dialog.setButtonCancel(getString(R.string.btn_cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public Bitmap getSignatureBtmp() {
        return signatureBtmp;
    }

    public String convertBitmapToBase64String(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect; NO_WRAP keeps the Base64 text on
        // one line.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    public Bitmap convertBase64StringToBitmap(String base64) {
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        // Base64.decode throws IllegalArgumentException on malformed text, and decodeByteArray
        // returns null when the bytes are not an image.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /*
     ***********************************************************
     ******************* Report model **************************
     ***********************************************************
     */

    /**
     * Lists the .docx files of the report-model folder; the pick becomes selectedReportModel and
     * is shown in reportModelTxt. The last three arguments carry nothing: every caller passes
     * false and null.
     */
    public void showReportsModelPopup(Activity activity, final TextView reportModelTxt, boolean isGenerateReport, View view1, View view2) {
        // listFiles has already shown the empty-folder toast in this case, so the popup is skipped
        // without another message.
        ArrayList<A0659File> models = listFiles(reportsModelDirectory, "docx");
        if (models.isEmpty()) {
            return;
        }
        final CustomDialogClass dialog = new CustomDialogClass(activity);
        dialog.setTitle(R.string.report_model);
        dialog.setIcon(R.mipmap.information_dialog);
        dialog.setSingleChoice(models, getString(R.string.select_report_model), activity);
        showWithOkCancel(dialog, new Runnable() {
            @Override
            public void run() {
                // The choice is not stored in the preferences here; saveSelectedReportToSharedPref
                // does that.
                selectedReportModel = dialog.getSelectedReportModel();
                reportModelTxt.setText(selectedReportModel.getName());
            }
        });
    }

    /**
     * The folder's files of that extension; when there is none, a toast says that the folder is
     * empty.
     */
    ArrayList<A0659File> listFiles(File folder, String extension) {
        ArrayList<A0659File> files = new ArrayList<>();
        for (A0659File file : ExternalStorage.getListFiles(folder, this)) {
            // The extension comparison ignores case.
            if (A0659File.getFileExtension(file.getName()).equalsIgnoreCase(extension)) {
                files.add(file);
            }
        }
        if (files.isEmpty()) {
            Toast.makeText(this, getString(R.string.empty_directory), Toast.LENGTH_LONG).show();
        }
        return files;
    }

    public void saveSelectedReportToSharedPref(String reportModel) {
        // GenerateReportActivity.onCreate reads this key to offer the saved model first.
        preferences.edit().putString("selectedReportModel", reportModel).apply();
    }

    public void deleteReportFromShared() {
        preferences.edit().remove("selectedReportModel").apply();
    }
}
