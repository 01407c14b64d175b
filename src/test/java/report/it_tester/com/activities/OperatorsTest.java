/*
 * Exercises the operator list stored in OperatorsList.xml: adding operators with a drawn
 * signature, marking one, editing and deleting them. It also covers the refusals for bad or
 * duplicate mails, empty fields and a missing signature. Helpers fill the form, open the signature
 * pad and draw strokes with touch events, then read the XML back to check names, mails and the
 * Base64 PNG of the signature. Native graphics mode makes the drawing real, so the decoded crop
 * has true dimensions. AsyncTasks run inline and the main looper is idled after saving, so the
 * file is written before it is read.
 */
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

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
 * The operators in OperatorsList.xml, with their drawn signatures and the default one.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OperatorsTest {

    @Before
    public void setUp() {
        // The temporary user is static in GeneralActivity, so it is cleared before each test.
        GeneralActivity.setTmpUser(null);
        // AsyncTasks run on the calling thread, so a save or delete is done once its click
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static void type(GeneralActivity activity, String name, String firstName, String mail) {
        ((EditText) activity.findViewById(R.id.edt_user_name)).setText(name);
        ((EditText) activity.findViewById(R.id.edt_user_first_name)).setText(firstName);
        ((EditText) activity.findViewById(R.id.edt_user_mail)).setText(mail);
    }

    private static CustomDialogClass signaturePopup(AddUserActivity add) {
        add.findViewById(R.id.signatureLayout).performClick();
        // Idling lets the click's posted work show the dialog before it is fetched.
        idle();
        return (CustomDialogClass) ShadowDialog.getLatestDialog();
    }

    private static void stroke(DrawingView pad, float[]... points) {
        // A stroke is one ACTION_DOWN at the first point, an ACTION_MOVE per further point and an
        // ACTION_UP at the last; at least one point is needed.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, points[0][0], points[0][1], 0));
        for (int i = 1; i < points.length; i++) {
            pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, points[i][0], points[i][1], 0));
        }
        float[] last = points[points.length - 1];
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, last[0], last[1], 0));
    }

    /**
     * Two strokes, the second starting left of and above the first: the ink spans x 10..120 and
     * y 10..80.
     */
    private static void sign(AddUserActivity add) {
        CustomDialogClass dialog = signaturePopup(add);
        stroke(dialog.getSignatureView(), new float[]{60, 40}, new float[]{120, 80});
        stroke(dialog.getSignatureView(), new float[]{10, 10}, new float[]{90, 50});
        dialog.ok.performClick();
    }

    private static void addOperator(SelectUserActivity users, String name, String firstName, String mail) {
        AddUserActivity add = open(users, R.id.bottombar_first_icon);
        type(add, name, firstName, mail);
        sign(add);
        add.findViewById(R.id.btn_add_user).performClick();
        // A finishing add screen means the operator was accepted; resuming the list makes it read
        // the operators again.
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

    /**
     * The edit screen of the operator at position, from a refreshed list.
     */
    private static EditUserActivity edit(SelectUserActivity users, int position) {
        // The list is resumed first so the row comes from the saved file, not from data held
        // before an earlier save.
        users.onResume();
        row(users, position).findViewById(R.id.editImg).performClick();
        return next(users);
    }

    private static void save(EditUserActivity edit, int field, String text) {
        ((EditText) edit.findViewById(field)).setText(text);
        edit.findViewById(R.id.btn_edit_user).performClick();
        // Idling lets the save's follow-up work on the main looper run before the file is checked.
        idle();
    }

    @Test
    public void operatorsAreAddedMarkedEditedAndDeleted() throws Exception {
        MainActivity main = startMain();
        ConfigurationActivity settings = open(main, R.id.btn_settings);
        SelectUserActivity users = open(settings, R.id.txt_user_profile);
        // E-mails are compared as texts: "." and "+" in them are no patterns.
        addOperator(users, "Roux", "Jean", "jean.roux@example.com");
        // This mail differs from the first only by '_' in place of '.', and the next one uses '+'.
        addOperator(users, "Roux", "Jeanne", "jean_roux@example.com");
        addOperator(users, "Petit", "Lea", "lea+reports@example.net");

        String xml = operators(users);
        assertTrue(xml, xml.contains("<FirstName>Jeanne</FirstName>") && xml.contains("<Email>lea+reports@example.net</Email>"));
        // 11 is the length of "<Signature>", so the substring is the first signature's content up
        // to its closing tag.
        String signature = xml.substring(xml.indexOf("<Signature>") + 11, xml.indexOf("</Signature>"));
        byte[] png = Base64.decode(signature, Base64.DEFAULT);
        // A PNG file starts with one byte followed by the letters PNG.
        assertEquals("PNG", new String(png, 1, 3));
        // the crop holds all the ink and half a stroke around it
        Bitmap crop = BitmapFactory.decodeByteArray(png, 0, png.length);
        // The ink spans 110 by 70; 3 pixels on every side give 110 + 6 = 116 by 70 + 6 = 76, so
        // half a stroke is 3 pixels.
        assertEquals(116 + "x" + 76, crop.getWidth() + "x" + crop.getHeight());
        // All three operators were kept despite their similar mails.
        assertEquals(3, ((ListView) users.findViewById(R.id.userListView)).getAdapter().getCount());
        assertEquals("Jeanne Roux", ((TextView) row(users, 1).findViewById(R.id.userNameTxt)).getText().toString());

        // The first operator became the default; the checkbox marks another one.
        row(users, 1).findViewById(R.id.selectImg).performClick();
        // The toast names the marked operator by first name.
        assertEquals("Jeanne " + users.getString(R.string.user_is_selected), lastToast());
        settings.onResume();
        assertEquals("Jeanne Roux", ((TextView) settings.findViewById(R.id.txt_user_profile)).getText().toString());

        save(edit(users, 1), R.id.edt_user_first_name, "Jeanne-Marie");
        // Editing the marked operator leaves the default one, which selectedUser(null) returns,
        // unchanged.
        assertEquals("Jean", users.selectedUser(null).getFirstName());
        save(edit(users, 0), R.id.edt_user_first_name, "Jean-Luc");
        xml = operators(users);
        assertTrue(xml, xml.contains("<FirstName>Jeanne-Marie</FirstName>") && xml.contains("<FirstName>Jean-Luc</FirstName>"));
        // An edit of the default operator is seen through selectedUser(null).
        assertEquals("Jean-Luc", users.selectedUser(null).getFirstName());

        EditUserActivity lea = edit(users, 2);
        lea.findViewById(R.id.btn_edit_user).performClick();
        // Saving with no change is refused with a toast and the screen stays open, so the same
        // screen is then saved with a new name.
        assertEquals(users.getString(R.string.nothing_has_changed), lastToast());
        save(lea, R.id.edt_user_name, "Dupont");
        assertTrue(operators(users).contains("<Name>Dupont</Name>"));

        edit(users, 2).findViewById(R.id.btn_delete_user).performClick();
        idle();
        assertFalse(operators(users).contains("lea+reports@example.net"));
        // Deleting another operator leaves the default's mail as it was.
        assertEquals("jean.roux@example.com", users.selectedUser(null).getDestinationEmail());
    }

    @Test
    public void aBadOrUsedMailAnEmptyFieldOrNoSignatureIsRefused() {
        MainActivity main = startMain();
        SelectUserActivity users = open(open(main, R.id.btn_settings), R.id.txt_user_profile);
        // An operator with this mail now exists, so a copy differing only in case can be refused
        // as a duplicate.
        addOperator(users, "Durand", "Anne", "anne@example.com");
        AddUserActivity add = open(users, R.id.bottombar_first_icon);
        // the pad shrinks after ink near its far edge: that ink is gone, so no signature is taken
        CustomDialogClass dialog = signaturePopup(add);
        stroke(dialog.getSignatureView(), new float[]{200, 100}, new float[]{270, 130});
        // The ink at x 200..270 and y 100..130 lies outside a 100 by 50 pad, so nothing is left to
        // crop when OK is pressed.
        dialog.getSignatureView().layout(0, 0, 100, 50);
        dialog.ok.performClick();
        // Each row gives name, first name, mail and the name of the expected string resource; the
        // last row is valid except for the signature, so that row is refused for the missing
        // signature alone.
        String[][] refused = {
                {"Martin", "Marie", "marie@example", "invalid_email"},
                {"Martin", "Marie", "ANNE@example.com", "invalid_email"},
                {"", "Marie", "marie@example.com", "all_fields_required"},
                {"Martin", "Marie", "marie@example.com", "all_fields_required"}};
        for (String[] fields : refused) {
            type(add, fields[0], fields[1], fields[2]);
            add.findViewById(R.id.btn_add_user).performClick();
            // The message is looked up by resource name, so the table can hold names rather than
            // ids.
            int message = add.getResources().getIdentifier(fields[3], "string", add.getPackageName());
            assertEquals(fields[2], add.getString(message), lastToast());
            // A refused add keeps the screen open.
            assertFalse(add.isFinishing());
        }
    }

    @Test
    public void mailsAreCheckedForFormAndForDuplicatesIgnoringCase() {
        EmailValidator validator = new EmailValidator();
        for (String good : new String[]{"anne@example.com", "a.b+c@sub.example.fr"}) {
            assertTrue(good, validator.validate(good));
        }
        // Refused forms: empty, no '@', nothing after or before it, no dot in the domain, and a
        // space in the local part.
        for (String bad : new String[]{"", "anne", "anne@", "@example.com", "anne@example", "an ne@example.com"}) {
            assertFalse(bad, validator.validate(bad));
        }
        java.util.List<String> mails = java.util.Arrays.asList("anne@example.com", "marie@example.com");
        // The duplicate check ignores case: this mail differs from one in the list only in
        // capitals.
        assertTrue(validator.isDuplicatedMail(mails, "Marie@Example.com"));
        assertFalse(validator.isDuplicatedMail(mails, "paul@example.com"));
    }
}
