/*
 * Shows the operators listed in OperatorsList.xml in mainDirectory as a selectable list, and
 * offers a bottom-bar button that opens AddUserActivity. Every onResume starts fresh arrays,
 * empties the old adapter and re-parses the file, so users added on the other screen appear on
 * return. Parsing builds two index-aligned lists, the User objects and their destination emails,
 * and both go to CustomUserAdapter. The ONLY_SELECT_USER intent extra is passed through to the
 * adapter. A parse or I/O failure is only logged, which leaves the list empty.
 */
package report.it_tester.com.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import report.it_tester.com.R;
import report.it_tester.com.adapters.CustomUserAdapter;
import report.it_tester.com.modeles.User;
import report.it_tester.com.utils.A0659Log;

public class SelectUserActivity extends GeneralActivity {
    private static final A0659Log Log = new A0659Log(SelectUserActivity.class);

    ArrayList<User> usersArray;
    ArrayList<String> usersMailArray;

    CustomUserAdapter customListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMainLayout(R.layout.activity_select_user);
        setActionbarTitle(getString(R.string.select_user_title),null);
        checkForDirectories();
        setBottombarFirstIcon(R.mipmap.ic_add_white, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SelectUserActivity.this,AddUserActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        usersArray = new ArrayList<>();
        usersMailArray = new ArrayList<>();

        // The adapter is null on the first resume. Later it is emptied so the old rows do not stay
        // if parsing fails below.
        if (customListAdapter != null)
            customListAdapter.clear();


        parseXmlFile();

    }

    private void parseXmlFile()  {

        try {
        File file = new File(mainDirectory + File.separator + "OperatorsList.xml");
        // A missing file throws FileNotFoundException, which is caught in the IOException branch
        // and logged.
        FileInputStream stream = new FileInputStream(file);

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();

            Document doc = db.parse(stream);
            // The stream is closed only after a successful parse.
            stream.close();
            // Merges adjacent text nodes so the text of each child element can be read as one
            // value.
            doc.getDocumentElement().normalize();
            // Matches Operator elements at any depth, in document order.
            NodeList nodeList = doc.getElementsByTagName("Operator");

            for (int i = 0; i < nodeList.getLength(); i++) {
                Node node = nodeList.item(i);

                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element element = (Element) node;

                    // FirstName becomes the user's name, Name the company, and Email the mail
                    // address.
                    String name = getValue("FirstName", element);
                    String company = getValue("Name", element);
                    String mail = getValue("Email", element);
                    String xmlSignature = getValue("Signature", element);
                    // The Signature text is kept as raw bytes in the platform's default charset;
                    // it is not decoded here.
                    byte[] signature = xmlSignature.getBytes();
                    User user = new User(name,company,mail,signature);
                    usersArray.add(user);
                    // Entry i of usersMailArray belongs to entry i of usersArray.
                    usersMailArray.add(user.getDestinationEmail());
                }
            }
            setUsersMailsArray(usersMailArray);
            customListAdapter = new CustomUserAdapter(SelectUserActivity.this, R.layout.item_user_row, usersArray, usersMailArray ,getIntent().getBooleanExtra("ONLY_SELECT_USER",false));
            ((ListView) findViewById(R.id.userListView)).setAdapter(customListAdapter);
            // Runs only after the adapter is attached, with the same users list and adapter.
            checkIfDefaultUserExistsInXmlFile(usersArray,customListAdapter);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            Log.e(e.getMessage());
            e.printStackTrace();
        }

    }

}
