package report.it_tester.com.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static report.it_tester.com.AppTestSupport.idle;
import static report.it_tester.com.AppTestSupport.lastToast;
import static report.it_tester.com.AppTestSupport.next;
import static report.it_tester.com.AppTestSupport.open;
import static report.it_tester.com.AppTestSupport.startMain;

import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import report.it_tester.com.R;
import report.it_tester.com.utils.EmailValidator;
import report.it_tester.com.views.CustomDialogClass;
import report.it_tester.com.views.DrawingView;

/**
 * Job 14: the operators in OperatorsList.xml, with their drawn signatures and the default one.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OperatorsTest {

    @Before
    public void setUp() {
        GeneralActivity.setTmpUser(null);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static void type(GeneralActivity activity, String name, String firstName, String mail) {
        ((EditText) activity.findViewById(R.id.edt_user_name)).setText(name);
        ((EditText) activity.findViewById(R.id.edt_user_first_name)).setText(firstName);
        ((EditText) activity.findViewById(R.id.edt_user_mail)).setText(mail);
    }

    private static void sign(AddUserActivity add) {
        add.findViewById(R.id.signatureLayout).performClick();
        idle();
        CustomDialogClass dialog = (CustomDialogClass) ShadowDialog.getLatestDialog();
        DrawingView pad = dialog.getSignatureView();
        float[][] points = {{10, 10}, {60, 40}, {120, 80}};
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        for (float[] p : points) {
            pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, p[0], p[1], 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 120, 80, 0));
        dialog.ok.performClick();
    }

    private static void addOperator(SelectUserActivity users, String name, String firstName, String mail) {
        AddUserActivity add = open(users, R.id.bottombar_first_icon);
        type(add, name, firstName, mail);
        sign(add);
        add.findViewById(R.id.btn_add_user).performClick();
        assertTrue(add.isFinishing());
        users.onResume();
    }

    private static View row(SelectUserActivity users, int position) {
        ListView list = users.findViewById(R.id.userListView);
        return list.getAdapter().getView(position, null, list);
    }

    private static String operators(GeneralActivity activity) throws Exception {
        return new String(Files.readAllBytes(new File(activity.mainDirectory, "OperatorsList.xml").toPath()));
    }

    @Test
    public void operatorsAreAddedMarkedEditedAndDeleted() throws Exception {
        MainActivity main = startMain();
        ConfigurationActivity settings = open(main, R.id.btn_settings);
        SelectUserActivity users = open(settings, R.id.txt_user_profile);
        addOperator(users, "Durand", "Anne", "anne@example.com");
        addOperator(users, "Martin", "Marie", "marie@example.com");

        String xml = operators(users);
        assertTrue(xml, xml.contains("<FirstName>Anne</FirstName>") && xml.contains("<Email>marie@example.com</Email>"));
        String signature = xml.substring(xml.indexOf("<Signature>") + 11, xml.indexOf("</Signature>"));
        assertEquals("PNG", new String(Base64.decode(signature, Base64.DEFAULT), 1, 3));
        assertEquals(2, ((ListView) users.findViewById(R.id.userListView)).getAdapter().getCount());
        assertEquals("Marie Martin", ((TextView) row(users, 1).findViewById(R.id.userNameTxt)).getText().toString());

        // The first operator became the default; the checkbox marks another one.
        row(users, 1).findViewById(R.id.selectImg).performClick();
        assertEquals("Marie " + users.getString(R.string.user_is_selected), lastToast());
        settings.onResume();
        assertEquals("Marie Martin", ((TextView) settings.findViewById(R.id.txt_user_profile)).getText().toString());

        row(users, 0).findViewById(R.id.editImg).performClick();
        EditUserActivity edit = next(users);
        edit.findViewById(R.id.btn_edit_user).performClick();
        assertEquals(users.getString(R.string.nothing_has_changed), lastToast());
        ((EditText) edit.findViewById(R.id.edt_user_name)).setText("Dupont");
        edit.findViewById(R.id.btn_edit_user).performClick();
        idle();
        assertTrue(operators(users).contains("<Name>Dupont</Name>"));
        assertEquals("Dupont", users.selectedUser(null).getName());

        users.onResume();
        row(users, 0).findViewById(R.id.editImg).performClick();
        EditUserActivity delete = next(users);
        delete.findViewById(R.id.btn_delete_user).performClick();
        idle();
        assertFalse(operators(users).contains("anne@example.com"));
        assertEquals("marie@example.com", users.selectedUser(null).getDestinationEmail());
    }

    @Test
    public void aBadOrUsedMailAnEmptyFieldOrNoSignatureIsRefused() {
        MainActivity main = startMain();
        SelectUserActivity users = open(open(main, R.id.btn_settings), R.id.txt_user_profile);
        addOperator(users, "Durand", "Anne", "anne@example.com");
        AddUserActivity add = open(users, R.id.bottombar_first_icon);
        String[][] refused = {
                {"Martin", "Marie", "marie@example", "invalid_email"},
                {"Martin", "Marie", "ANNE@example.com", "invalid_email"},
                {"", "Marie", "marie@example.com", "all_fields_required"},
                {"Martin", "Marie", "marie@example.com", "all_fields_required"}};
        for (String[] fields : refused) {
            type(add, fields[0], fields[1], fields[2]);
            add.findViewById(R.id.btn_add_user).performClick();
            int message = add.getResources().getIdentifier(fields[3], "string", add.getPackageName());
            assertEquals(fields[2], add.getString(message), lastToast());
            assertFalse(add.isFinishing());
        }
    }

    @Test
    public void mailsAreCheckedForFormAndForDuplicatesIgnoringCase() {
        EmailValidator validator = new EmailValidator();
        for (String good : new String[]{"anne@example.com", "a.b+c@sub.example.fr"}) {
            assertTrue(good, validator.validate(good));
        }
        for (String bad : new String[]{"", "anne", "anne@", "@example.com", "anne@example", "an ne@example.com"}) {
            assertFalse(bad, validator.validate(bad));
        }
        java.util.List<String> mails = java.util.Arrays.asList("anne@example.com", "marie@example.com");
        assertTrue(validator.isDuplicatedMail(mails, "Marie@Example.com"));
        assertFalse(validator.isDuplicatedMail(mails, "paul@example.com"));
    }
}
