/*
 * Adds an operator to the app's user list. The add button checks storage permission, reads the
 * name, first name and email fields, and requires a valid email that is not already listed,
 * non-empty names and a captured signature image. addUser then parses OperatorsList.xml from
 * mainDirectory into a DOM, appends one Operator entry holding the signature as a Base64 string,
 * writes the whole document back to the same file and logs an analytics event. Tapping the
 * signature area opens the signature popup, which fills the image view that the add button checks.
 */
package report.it_tester.com.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import report.it_tester.com.R;
import report.it_tester.com.utils.A0659Log;
import report.it_tester.com.utils.AppFirebaseAnalyticsUtils;
import report.it_tester.com.utils.EmailValidator;

public class AddUserActivity extends GeneralActivity {
    private static final A0659Log Log = new A0659Log(AddUserActivity.class);
    EditText userNameEdt, userFirstNameEdt, userEmailEdt;
    LinearLayout signatureLayout;
    ImageView userSignatureImg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("*** onCreate ***");
        super.onCreate(savedInstanceState);
        setMainLayout(R.layout.activity_add_user);
        setActionbarTitle(getString(R.string.add_user_title), null);
        checkForDirectories();
        // The click listener is attached before the edit-text and image fields are looked up,
        // which works only because no click can be handled until onCreate has returned and those
        // fields are set.
        Button addUserBtn = findViewById(R.id.btn_add_user);
        addUserBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without the permission nothing is read or saved; the handler runs
                // checkForDirectories again instead.
                if (isCheckSelfPermission(AddUserActivity.this)) {
                    String userName = userNameEdt.getText().toString();
                    String userFirstName = userFirstNameEdt.getText().toString();
                    String userEmail = userEmailEdt.getText().toString();
                    // Email format and uniqueness are checked before the other fields, so an
                    // invalid or duplicate email shows invalid_email even when the name fields are
                    // also empty.
                    if (isEmailValid(userEmail) && !isDuplicatedMail(userEmail)) {
                        // matches("") is a full regex match against an empty pattern, so it is
                        // true only for a zero-length string; a name made only of spaces passes. A
                        // null drawable means no signature has been captured yet.
                        if (!userName.matches("") && !userFirstName.matches("") && !userEmail.matches("") && userSignatureImg.getDrawable() != null) {
                            addUser(userName, userFirstName, userEmail, convertBitmapToBase64String(getSignatureBtmp()));
                            // finish() runs whenever addUser returns, including after addUser has
                            // caught and printed a parse or write exception, so the screen closes
                            // even if nothing was saved.
                            finish();
                        } else {
                            Toast.makeText(AddUserActivity.this, getResources().getString(R.string.all_fields_required), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(AddUserActivity.this, getResources().getString(R.string.invalid_email), Toast.LENGTH_LONG).show();
                    }
                } else {
                    checkForDirectories();
                }
            }
        });

        userNameEdt = findViewById(R.id.edt_user_name);
        userFirstNameEdt = findViewById(R.id.edt_user_first_name);
        userEmailEdt = findViewById(R.id.edt_user_mail);
        userSignatureImg = findViewById(R.id.signature_img);
        signatureLayout = findViewById(R.id.signatureLayout);
        signatureLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSignaturePopup(AddUserActivity.this, userSignatureImg);
            }
        });
    }

    /**
     * Checks the mail against the addresses returned by getUsersMailsArray, which come from the
     * stored operator list.
     */
    private boolean isDuplicatedMail(String mail) {
        Log.i("*** start isDuplicatedMail:: " + mail);
        EmailValidator validator = new EmailValidator();
        boolean isduplicated = validator.isDuplicatedMail(getUsersMailsArray(), mail);
        Log.i("*** end isDuplicatedMail:: " + isduplicated);
        return isduplicated;
    }

    private boolean isEmailValid(String email) {
        Log.i("*** start isEmailValid:: " + email);
        EmailValidator validator = new EmailValidator();
        boolean validate = validator.validate(email);
        Log.i("*** end isEmailValid:: " + validate);
        return validate;
    }

    /**
     * Rewrites the whole file rather than appending to it: parse, add one node, serialise. If
     * OperatorsList.xml is missing, FileInputStream throws FileNotFoundException, which is caught,
     * so nothing is created or written.
     */
    private void addUser(String userName, String userFirstName, String userMail, String sigantureBase64String) {

        try {
            //creating a new DocumentBuilderFactory and a transformer
            File usersFile = new File(mainDirectory + File.separator + "OperatorsList.xml");

            FileInputStream fis = new FileInputStream(usersFile);
            DocumentBuilderFactory documentBuilderFactory =

                    DocumentBuilderFactory.newInstance();
            // do not expand entity references found in the stored file
            documentBuilderFactory.setExpandEntityReferences(false);
            DocumentBuilder documentBuilder =

                    documentBuilderFactory.newDocumentBuilder();
            Document doc = documentBuilder.parse(fis);
            // The input stream is closed after parsing and before the transformer reopens the same
            // path for writing.
            fis.close();

            Element root = doc.getDocumentElement();

            //create an operator node
            Element operator = doc.createElement("Operator");

            // create FirstName element
            Element firstName = doc.createElement("FirstName");
            // Values are added as text nodes, so characters such as & or < in a name are escaped
            // when the document is written out.
            firstName.appendChild(doc.createTextNode(userFirstName));
            operator.appendChild(firstName);

            // create Name element
            Element name = doc.createElement("Name");
            name.appendChild(doc.createTextNode(userName));
            operator.appendChild(name);

            // create email element
            Element email = doc.createElement("Email");
            email.appendChild(doc.createTextNode(userMail));
            operator.appendChild(email);

            // create signature element
            Element singature = doc.createElement("Signature");
            singature.appendChild(doc.createTextNode(sigantureBase64String));
            operator.appendChild(singature);

            //Add the operator node to the document
            root.appendChild(operator);

            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // Indent amount of 4 applies only with the Apache-based transformer that recognises
            // this property key; INDENT=yes alone leaves the width to the implementation.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
            DOMSource source = new DOMSource(doc);
            // Output goes to the same path that was parsed, replacing its previous contents.
            StreamResult result = new StreamResult(new File(mainDirectory + File.separator + "OperatorsList.xml"));
            transformer.transform(source, result);

            AppFirebaseAnalyticsUtils firebaseAnalyticsUtils = new AppFirebaseAnalyticsUtils();
            // Reached only when parsing and writing both succeed, because any exception skips
            // directly to the catch blocks.
            firebaseAnalyticsUtils.addEventToAnalytics(this, "User", "Add_User");

        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (TransformerException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }

    }
}
