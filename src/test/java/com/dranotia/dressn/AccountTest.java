/*
 * Robolectric tests that drive MainActivity's sign-in, sign-up, password-reset and contact screens
 * against stub REST and mail servers. The helpers type text into views, click them and idle the
 * main looper, so fragment changes take effect before the checks. waitFor polls until a condition
 * holds. The checks cover toasts, the text view's message, the shown fragment, saved preferences,
 * the stub server's users and the mails received. Each test makes its own users with
 * Host.createUser and then launches a fresh activity.
 */
package com.dranotia.dressn;

import static com.dranotia.dressn.Host.launch;
import static com.dranotia.dressn.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dranotia.dressn.ui.ArticlesFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import jakarta.mail.internet.MimeMessage;
import stubs.RestServer;
import stubs.Stubs;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * This runs once for the class, so every test shares the same servers and the users and mails
     * stored on them. The tests therefore use different user names.
     */
    @BeforeClass
    public static void servers() throws Exception {
        Stubs.start();
    }

    private static Object shown(MainActivity a) {
        // Idling first applies any pending fragment transaction before the container is read.
        shadowOf(Looper.getMainLooper()).idle();
        return a.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static void type(MainActivity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** The focus a tap gives (Robolectric keeps the activity's current focus apart from the views'). */
    private static void focus(MainActivity a, int id) {
        shadowOf(a).setCurrentFocus(a.findViewById(id));
    }

    private static void press(MainActivity a, int id) {
        // Idling after the click lets the fragment change that the click starts take effect.
        a.findViewById(id).performClick();
        shown(a);
    }

    private static String message(MainActivity a) {
        return ((TextView) a.findViewById(R.id.textView)).getText().toString();
    }

    /** Runs the main looper, its clock included, until the toast shows. */
    private static void toast(String text) throws InterruptedException {
        waitFor(() -> {
            // Each poll moves the looper's clock 500 ms ahead, so toasts posted with a delay still
            // show.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return text.equals(ShadowToast.getTextOfLatestToast());
        });
    }

    /** The body of the next mail GreenMail receives. */
    private static String nextMail(Runnable send) throws Exception {
        // Counting first means mails from earlier tests are ignored. The later assertEquals checks
        // that exactly one new mail came in.
        int before = Stubs.mail.getReceivedMessages().length;
        send.run();
        waitFor(() -> Stubs.mail.getReceivedMessages().length > before);
        MimeMessage[] all = Stubs.mail.getReceivedMessages();
        assertEquals(before + 1, all.length);
        return all[before].getContent().toString();
    }

    private static void assertSignedIn(MainActivity a, String name) throws InterruptedException {
        // The saved name must be 32 lowercase hex characters, and the saved user id must match the
        // id the stub server gave that username.
        waitFor(() -> shown(a) instanceof ArticlesFragment);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(a);
        assertTrue(pref.getString(MainActivity.KEY_NAME, "").matches("[0-9a-f]{32}"));
        // get() throws when the server has no such user, which fails the test.
        int id = RestServer.users.stream().filter(u -> u.username.equals(name)).findFirst().get().id;
        assertEquals(String.valueOf(id), pref.getString(MainActivity.KEY_USER_ID, null));
    }

    @Test
    public void signInSavesTheLoginAndShowsScreenshots() throws Exception {
        Host.createUser("ann", "ann@mail.example", "secret1");
        MainActivity a = launch();
        type(a, R.id.signinID, "ann");
        type(a, R.id.signinPASS, "secret1");
        press(a, R.id.signin);
        assertSignedIn(a, "ann");
    }

    @Test
    public void signInErrors() throws Exception {
        Host.createUser("bob", "bob@mail.example", "secret2");
        MainActivity a = launch();
        // With both fields empty, the ID check is the one that fires.
        press(a, R.id.signin);
        toast("Please enter ID or email.");
        type(a, R.id.signinID, "bob");
        // "sec" has 3 characters, below the 4-character minimum. The next password, "secret3",
        // passes that check but differs from bob's "secret2".
        type(a, R.id.signinPASS, "sec");
        press(a, R.id.signin);
        toast("Passwords must have at least 4 characters.");
        type(a, R.id.signinPASS, "secret3");
        press(a, R.id.signin);
        toast("Incorrect ID or password.");
        // After all three errors the sign-in fragment is still shown.
        assertTrue(shown(a) instanceof FragmentSignin);
    }

    @Test
    public void forgotPasswordMailsTheAddress() throws Exception {
        MainActivity a = launch();
        press(a, R.id.linkforget);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.email)).setText("lost@mail.example");
        // The positive button sends the request, and the mail must contain the address typed into
        // the dialog.
        assertTrue(nextMail(() -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick())
                .contains("lost@mail.example"));
    }

    @Test
    public void signUpCreatesTheAccountAndSignsIn() throws Exception {
        MainActivity a = launch();
        press(a, R.id.linksignup);
        type(a, R.id.email, "new@mail.example");
        press(a, R.id.next);
        type(a, R.id.password, "pass1");
        press(a, R.id.next);
        focus(a, R.id.password2);
        type(a, R.id.password2, "pass1");
        press(a, R.id.signup);
        // The email doubles as the username, so assertSignedIn looks the user up by it.
        toast("Welcome!");
        assertSignedIn(a, "new@mail.example");
        // the login's callback, on the task's thread, threw nothing
        assertTrue(ShadowLog.getLogsForTag("AsyncHttpRH").stream().noneMatch(log -> log.type == Log.ERROR));
    }

    @Test
    public void signUpErrors() throws Exception {
        Host.createUser("taken@mail.example", "other@mail.example", "pass2");
        MainActivity a = launch();
        press(a, R.id.linksignup);
        ((EditText) a.findViewById(R.id.email)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Please enter the email.", message(a));
        // With no dot after "@", "taken@mail" fails the format check.
        type(a, R.id.email, "taken@mail");
        press(a, R.id.next);
        assertEquals("Not a valid email.", message(a));
        type(a, R.id.email, "taken@mail.example");
        press(a, R.id.next);
        type(a, R.id.password, "abc");
        ((EditText) a.findViewById(R.id.password)).onEditorAction(EditorInfo.IME_ACTION_NEXT);
        press(a, R.id.next);
        assertEquals("Passwords must have\n at least 4 characters.", message(a));
        type(a, R.id.password, "abcd");
        press(a, R.id.next);
        focus(a, R.id.password2);
        type(a, R.id.password2, "abce");
        press(a, R.id.signup);
        assertEquals(" Passwords do not match .", message(a));
        type(a, R.id.password2, "abcd");
        press(a, R.id.signup);
        toast("This username is already taken.");
        // Exactly one user has this name, so the rejected sign-up created none.
        assertEquals(1, RestServer.users.stream().filter(u -> u.username.equals("taken@mail.example")).count());
    }

    @Test
    public void contactMailsTheForm() throws Exception {
        MainActivity a = launch();
        ((ListView) a.findViewById(R.id.navigation_drawer)).performItemClick(null, 3, 3);
        assertTrue(shown(a) instanceof FragmentContact);
        String[] values = {"me@mail.example", "010-1234-5678", "SM-G900", "crashes on save", "add folders"};
        int[] ids = {R.id.email, R.id.phoneNumber, R.id.phone_modelnum, R.id.bug, R.id.opinion};
        for (int i = 0; i < ids.length; i++) type(a, ids[i], values[i]);
        String body = nextMail(() -> a.findViewById(R.id.submit).performClick());
        // The body is the assertion message, so a failure shows what the mail held.
        for (String value : values) assertTrue(body, body.contains(value));
    }
}
