/*
 * Lets the user view, change or delete one operator record stored in OperatorsList.xml under
 * mainDirectory, starting from a User passed in the launching intent. On a button click the
 * listener parses the whole file into a DOM. It then either starts a background delete, or runs
 * checks for no change, a bad or duplicate email and empty fields before starting a background
 * update. Each task rewrites the file from that same in-memory document. Back on the UI thread,
 * each task refreshes the stored selected user when it matches the edited one, shows a toast and
 * closes the screen. The form fields, currentUser and signatureBtmp are shared between the
 * listener and both tasks.
 */
package report.it_tester.com.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import report.it_tester.com.R;
import report.it_tester.com.modeles.User;
import report.it_tester.com.utils.A0659Log;
import report.it_tester.com.utils.AppFirebaseAnalyticsUtils;
import report.it_tester.com.utils.EmailValidator;

public class EditUserActivity extends GeneralActivity {

    private static final A0659Log Log = new A0659Log(EditUserActivity.class);
    /**
     * The record as it was when the screen opened; its email is the key used to find the matching
     * Operator element, so it is only changed after the XML write has finished.
     */
    User currentUser;
    Button btnDeleteUser, btnEditUser;
    EditText userNameEdt, userFirstNameEdt, userEmailEdt;
    ImageView userSignatureImg;
    /**
     * Holds the signature loaded in onCreate, replaced by a newly drawn one only when an edit is
     * accepted; the update writes it as Base64 both to the file and to the selected user.
     */
    Bitmap signatureBtmp;
    private OnClickListener buttonOnClickListener = new OnClickListener() {

        @Override
        public void onClick(View view) {
            try {
                // The file is read and parsed on every click, before the button is known, so both
                // actions work on a fresh DOM; a missing or unparsable file lands in the catch
                // blocks below with no message and no task started.
                String xmlFile = mainDirectory + File.separator + "OperatorsList.xml";
                File file = new File(xmlFile);
                FileInputStream fileInputStream = new FileInputStream(file);

                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder dBuilder;

                dBuilder = dbFactory.newDocumentBuilder();
                Document doc = dBuilder.parse(fileInputStream);
                // The stream can be closed right after parsing because the DOM holds all the
                // content; the tasks only write the file, they never read it again.
                fileInputStream.close();
                Element parentElement = doc.getDocumentElement();
                // Merging adjacent text nodes leaves each field element with a single text child,
                // which the update later reaches as item(0).
                parentElement.normalize();
                NodeList nList = doc.getElementsByTagName("Operator");
                switch (view.getId()) {
                    case R.id.btn_delete_user:
                        // The task runs in the background; the listener returns at once and the
                        // task closes the activity when it is done.
                        new DeleteUserAsync(doc, parentElement, nList).execute(null, null, null);
                        break;

                    case R.id.btn_edit_user:
                        // Counts as unchanged only when all three fields equal the stored values
                        // and getSignatureBtmp() gives null.
                        if (userNameEdt.getText().toString().equals(currentUser.getName()) && userEmailEdt.getText().toString().equals(currentUser.getDestinationEmail())
                                && userFirstNameEdt.getText().toString().equals(currentUser.getFirstName()) && getSignatureBtmp() == null) {
                            Toast.makeText(EditUserActivity.this, getResources().getString(R.string.nothing_has_changed), Toast.LENGTH_LONG).show();
                        } else if (!(isEmailValid(userEmailEdt.getText().toString())) || (isDuplicatedMail(userEmailEdt.getText().toString()) && !currentUser.getDestinationEmail().equalsIgnoreCase(userEmailEdt.getText().toString()))) {
                            Toast.makeText(EditUserActivity.this, getResources().getString(R.string.invalid_email), Toast.LENGTH_LONG).show();
                        } else if (userNameEdt.getText().toString().matches("") || userFirstNameEdt.getText().toString().matches("") || userEmailEdt.getText().toString().matches("") || userSignatureImg.getDrawable() == null) {
                            Toast.makeText(EditUserActivity.this, getResources().getString(R.string.all_fields_required), Toast.LENGTH_LONG).show();
                        } else {
                            // Only a newly drawn signature replaces the one loaded in onCreate;
                            // otherwise the old bitmap is written back.
                            if (getSignatureBtmp() != null) {
                                signatureBtmp = getSignatureBtmp();
                            }
                            new UpdateUserAsync(doc, parentElement, nList).execute(null, null, null);
                        }
                        break;
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setMainLayout(R.layout.activity_edit_user);
        // The intent must carry extras with a User parcel under "SELECTED_USER"; the title and all
        // fields are filled from it.
        currentUser = getIntent().getExtras().getParcelable("SELECTED_USER");
        setActionbarTitle(currentUser.getFirstName() + " " + currentUser.getName(), null);
        checkForDirectories();

        userNameEdt = findViewById(R.id.edt_user_name);
        userFirstNameEdt = findViewById(R.id.edt_user_first_name);
        userEmailEdt = findViewById(R.id.edt_user_mail);
        userSignatureImg = findViewById(R.id.signature);

        btnDeleteUser = findViewById(R.id.btn_delete_user);
        btnEditUser = findViewById(R.id.btn_edit_user);
        btnDeleteUser.setOnClickListener(buttonOnClickListener);
        btnEditUser.setOnClickListener(buttonOnClickListener);

        userFirstNameEdt.setText(currentUser.getFirstName());
        userNameEdt.setText(currentUser.getName());
        userEmailEdt.setText(currentUser.getDestinationEmail());
        try {
            // The stored signature is Base64 text kept as bytes; it is turned back into a UTF-8
            // string and then decoded into the bitmap that is shown and kept in signatureBtmp.
            signatureBtmp = convertBase64StringToBitmap(new String(currentUser.getSignature(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Log.e("UnsupportedEncodingException : " + e.getMessage());
        }
        userSignatureImg.setImageBitmap(signatureBtmp);

        userSignatureImg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showSignaturePopup(EditUserActivity.this, userSignatureImg);
            }
        });
    }

    /**
     * True when EmailValidator finds the address among those returned by getUsersMailsArray.
     */
    private boolean isDuplicatedMail(String email) {
        return new EmailValidator().isDuplicatedMail(getUsersMailsArray(), email);
    }

    private boolean isEmailValid(String email) {
        return new EmailValidator().validate(email);
    }

    @SuppressLint("StaticFieldLeak")
    private class DeleteUserAsync extends AsyncTask<Void, Void, Void> {
        Document doc;
        NodeList nList;
        Element parentElement;
        ProgressDialog dialog;
        boolean isSelected = false;

        private DeleteUserAsync(Document doc, Element parentElement, NodeList nList) {
            this.doc = doc;
            this.parentElement = parentElement;
            this.nList = nList;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(EditUserActivity.this);
            dialog.setMessage(getResources().getString(R.string.please_wait));
            dialog.show();
            if (currentUser.isSelected() == User.USER_IS_SELECTED) {
                isSelected = true;
            } else {
                isSelected = false;
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Runs off the UI thread on the DOM and NodeList built in the listener, which does not
            // touch them again.
            deleteUserInXmlFile(doc, parentElement, nList);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // When the deleted operator has the same email as the stored selected user, the first
            // operator left in the file becomes the default; if that throws, the stored selection
            // is deleted instead.
            if (currentUser.getDestinationEmail().equals(selectedUser(null).getDestinationEmail())) {
                try {
                    selectTheFirstUserInXmlFileAsDefaut(null);

                } catch (Exception e) {
                    deleteSelectedUser();
                    e.printStackTrace();
                }
            }
            setTmpUser(null);

            dialog.dismiss();
            Toast.makeText(EditUserActivity.this, getResources().getString(R.string.user_deleted), Toast.LENGTH_LONG).show();
            new AppFirebaseAnalyticsUtils().addEventToAnalytics(EditUserActivity.this, "User", "Delete_User");
            finish();
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class UpdateUserAsync extends AsyncTask<Void, Void, Void> {
        Document doc;
        NodeList nList;
        Element parentElement;
        ProgressDialog dialog;

        private UpdateUserAsync(Document doc, Element parentElement, NodeList nList) {
            this.doc = doc;
            this.parentElement = parentElement;
            this.nList = nList;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(EditUserActivity.this);
            dialog.setMessage(getResources().getString(R.string.please_wait));
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Runs off the UI thread and writes the form values into the matching Operator element
            // of the file.
            updateUserInXmlFile(doc, parentElement, nList);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // currentUser still holds the old email here, so a selected user is recognised even
            // when its address was just edited; only then is the copy refreshed from the form,
            // saved as the selected user, and the Edit_User event logged.
            if (currentUser.getDestinationEmail().equals(selectedUser(null).getDestinationEmail())) {

                currentUser.setSignature(convertBitmapToBase64String(signatureBtmp).getBytes());
                currentUser.setName(userNameEdt.getText().toString());
                currentUser.setFirstName(userFirstNameEdt.getText().toString());
                currentUser.setDestinationEmail(userEmailEdt.getText().toString());
                saveSelectedUser(currentUser);
                new AppFirebaseAnalyticsUtils().addEventToAnalytics(EditUserActivity.this, "User", "Edit_User");
            }

            dialog.dismiss();
            Toast.makeText(EditUserActivity.this, getResources().getString(R.string.user_updated), Toast.LENGTH_LONG).show();

            finish();
        }
    }

    /**
     * Goes through the Operator elements and, for each whose Email value equals currentUser's
     * address, removes it from the root and overwrites OperatorsList.xml with the whole document;
     * the write happens inside the loop, once per match.
     */
    private void deleteUserInXmlFile(Document doc, Element parentElement, NodeList nList) {
        try {
            for (int i = 0; i < nList.getLength(); i++) {

                Node node = nList.item(i);

                switch (node.getNodeType()) {
                    case Node.ELEMENT_NODE:
                        Element e = (Element) node;

                        if (getValue("Email", e).equals(currentUser.getDestinationEmail())) {
                            // Operator elements must be direct children of the root element, since
                            // removeChild only detaches a child of the node it is called on.
                            parentElement.removeChild(node);

                            TransformerFactory transformerFactory = TransformerFactory.newInstance();
                            Transformer transformer;

                            transformer = transformerFactory.newTransformer();
                            DOMSource source = new DOMSource(doc);

                            File file = new File(mainDirectory + File.separator + "OperatorsList.xml");
                            StreamResult result = new StreamResult(file);
                            // A Transformer with no stylesheet copies the DOM unchanged, so the
                            // file on disk is replaced with the full edited document.
                            transformer.transform(source, result);

                        }
                }
            }
        } catch (TransformerException e) {
            e.printStackTrace();
        }
    }

    /**
     * For each Operator whose Email value equals currentUser's old address, sets the text of the
     * FirstName, Name, Email and Signature elements to the form values and the Base64 signature,
     * then overwrites the file with the whole document.
     */
    private void updateUserInXmlFile(Document doc, Element parentElement, NodeList nList) {
        try {
            for (int i = 0; i < nList.getLength(); i++) {

                Node node = nList.item(i);

                switch (node.getNodeType()) {
                    case Node.ELEMENT_NODE:
                        Element e = (Element) node;

                        if (getValue("Email", e).equals(currentUser.getDestinationEmail())) {

                            // Fields are found by position across the whole document: the i-th
                            // FirstName, Name, Email and Signature under the root are taken as
                            // those of the i-th Operator. Each Operator therefore needs exactly
                            // one of each, in order, already holding text. For example, a match at
                            // i = 1 edits the second FirstName element in the file.
                            Node firstName = parentElement.getElementsByTagName("FirstName").item(i).getChildNodes().item(0);
                            firstName.setTextContent(userFirstNameEdt.getText().toString());

                            Node name = parentElement.getElementsByTagName("Name").item(i).getChildNodes().item(0);
                            name.setTextContent(userNameEdt.getText().toString());

                            Node email = parentElement.getElementsByTagName("Email").item(i).getChildNodes().item(0);
                            email.setTextContent(userEmailEdt.getText().toString());

                            Node signature = parentElement.getElementsByTagName("Signature").item(i).getChildNodes().item(0);
                            // The signature is stored as the Base64 text of signatureBtmp, the
                            // same form that onCreate decodes.
                            signature.setTextContent(convertBitmapToBase64String(signatureBtmp));

                            TransformerFactory transformerFactory = TransformerFactory.newInstance();
                            Transformer transformer;

                            transformer = transformerFactory.newTransformer();
                            DOMSource source = new DOMSource(doc);

                            File file = new File(mainDirectory + File.separator + "OperatorsList.xml");
                            StreamResult result = new StreamResult(file);
                            transformer.transform(source, result);

                        }
                }
            }
        } catch (TransformerException e) {
            e.printStackTrace();
        }
    }

}
