/*
 * Drives the app's sign-in flow against a local test server that AppHost starts once per class,
 * restarts after each test and stops at the end. Each test launches the app through AppHost and
 * either signs in or types the form fields. It then checks what the screen shows, the toasts and
 * dialogs Robolectric recorded, the request names the server logged and the stored preferences.
 * Several tests first change the server's store, for example removing the user list, changing the
 * expected app version, expiring tokens or disabling a user, to drive the app down its failure
 * paths.
 */
package com.caldelia.wisenewsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        AppHost.startServer();
    }

    @After
    public void freshServer() throws Exception {
        // Restarting after every test keeps one test's store edits and request log out of the next
        // test.
        AppHost.restartServer();
    }

    @AfterClass
    public static void stopServer() {
        AppHost.stopServer();
    }

    /**
     * The server's article count for a folder path, as text, so it can be compared with the count
     * label the app shows.
     */
    private static String count(String catPath) {
        return String.valueOf(AppHost.server.store().folderArticles(catPath).size());
    }

    /**
     * Returns the text that comes right after the given one in screen order. If the text is
     * absent, indexOf gives -1 and this returns the first text instead.
     */
    private static String after(List<String> texts, String text) {
        return texts.get(texts.indexOf(text) + 1);
    }

    /**
     * The activity's private preferences file, where the tests look for the stored token and
     * password.
     */
    private static SharedPreferences prefs(AppHost host) {
        return host.activity.getSharedPreferences("CaldeliaXML", Context.MODE_PRIVATE);
    }

    @Test
    public void signInOpensAllFoldersWithTheServersSectionsAndCounts() {
        AppHost host = new AppHost().signIn("demo", "alice", "alice123");

        assertTrue(host.activity instanceof MainActivity);
        List<String> texts = host.texts();
        for (String row : new String[]{"Folder", "DIY Folder", "mClip", "More", "My favourites", "Deleted articles"}) {
            assertTrue(row + " in " + texts, texts.contains(row));
        }
        // The count label that follows a folder name must match what the server holds, for a
        // normal folder and for a DIY one.
        assertEquals(count("f-industry"), after(texts, "Industry"));
        assertEquals(count("d-watch"), after(texts, "My Watchlist"));
        assertTrue(AppHost.server.requests.contains("login"));
        // A successful sign-in must not leave the password in preferences.
        assertFalse(prefs(host).contains("password"));
    }

    @Test
    public void anEmptyFieldShowsTheLoginErrorAndSendsNoRequest() {
        AppHost host = new AppHost().launch().agreeTerms();
        host.typeLogin("demo", "alice", "");
        // No request should go out, so a short settle is enough for the toast to appear.
        host.settle(300);

        assertEquals(host.activity.getString(R.string.login_error), ShadowToast.getTextOfLatestToast());
        assertFalse(AppHost.server.requests.contains("login"));
    }

    @Test
    public void aWrongPasswordShowsTheServersMessageAndTheFormStays() {
        AppHost host = new AppHost().launch().agreeTerms();
        host.typeLogin("demo", "alice", "wrong");

        // The toast only appears once the server's reply arrives, so this polls for up to five
        // seconds rather than settling for a fixed time.
        assertTrue(host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 5000));
        assertEquals(host.activity.getString(R.string.login_error_3), ShadowToast.getTextOfLatestToast());
        // MainActivity must not open; the form and a hidden progress bar show that the failed
        // attempt was fully undone.
        assertFalse(host.open(MainActivity.class, 300));
        assertTrue(host.activity.findViewById(R.id.login).isShown());
        assertNotEquals(View.VISIBLE, host.activity.findViewById(R.id.progress_bar).getVisibility());
    }

    @Test
    public void aServerFailureAtSignInSaysSoAndTheFormStays() throws Exception {
        // Removing the group's user list makes the server fail the login request itself, which the
        // app reports with its no-network message rather than a wrong-password message.
        AppHost.server.store().group("demo").remove("users");
        AppHost host = new AppHost().launch().agreeTerms();
        host.typeLogin("demo", "alice", "alice123");

        assertTrue(host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 5000));
        assertEquals(host.activity.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
        assertTrue(host.activity.findViewById(R.id.login).isShown());
        assertNotEquals(View.VISIBLE, host.activity.findViewById(R.id.progress_bar).getVisibility());
    }

    @Test
    public void aStoredTokenSignsInAgainByItself() {
        new AppHost().signIn("demo", "alice", "alice123");
        // Clearing the log means the checks below see only the second launch's requests.
        AppHost.server.requests.clear();

        // Neither agreeTerms nor typing is needed here; the token stored by the first sign-in is
        // meant to carry the app past the form.
        AppHost again = new AppHost().launch();

        assertTrue(again.open(MainActivity.class, 10000));
        // The stored token is sent through relogin, and no fresh login with credentials is made.
        assertTrue(AppHost.server.requests.contains("relogin"));
        assertFalse(AppHost.server.requests.contains("login"));
    }

    @Test
    public void anotherServerVersionPromptsAndLaterGoesOn() throws Exception {
        // A server version that differs from the app's triggers the upgrade prompt during sign-in.
        AppHost.server.store().androidVersion = "2.0";
        AppHost host = new AppHost().launch().agreeTerms();
        host.typeLogin("demo", "alice", "alice123");

        assertTrue(host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        JSONObject account = AppHost.server.store().data.getJSONObject("account");
        // The message and both button labels must come from the account's upgrade fields in the
        // server data, using their enZh texts.
        assertEquals(account.getJSONObject("upgradeMessage").getString("enZh"), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(account.getJSONObject("upgradeButton1").getString("enZh"), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(account.getJSONObject("upgradeButton2").getString("enZh"), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

        // The negative button is the postpone choice, after which sign-in must carry on to
        // MainActivity.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        assertTrue(host.open(MainActivity.class, 10000));
    }

    @Test
    public void theBrandIconIsSavedAndShownAsTheAllFoldersTitle() {
        AppHost host = new AppHost().signIn("demo", "alice", "alice123");

        // The icon fetched by getMobileIcon is written as icon.png into the app's private
        // "caldelia" directory.
        assertTrue(new File(host.activity.getDir("caldelia", Context.MODE_PRIVATE), "icon.png").exists());
        assertTrue(AppHost.server.requests.contains("getMobileIcon"));
        ImageView logo = host.activity.findViewById(R.id.title_logo);
        assertTrue(logo.isShown());
        assertTrue(logo.getDrawable() != null);
    }

    @Test
    public void anExpiredTokenIsRenewedInTheBackground() {
        AppHost host = new AppHost().signIn("demo", "alice", "alice123");
        // The token is kept so the test can see it replaced later.
        String token = prefs(host).getString("mobileToken", "");
        AppHost.server.store().expireTokens();
        AppHost.server.requests.clear();

        // Opening a folder makes a server call with the now expired token, which is what starts
        // the renewal.
        clickRow(host, "Industry");

        // Renewal has finished once the stored token differs from the old one; the activity must
        // stay MainActivity throughout.
        assertTrue(host.waitFor(() -> !prefs(host).getString("mobileToken", "").equals(token), 5000));
        assertTrue(AppHost.server.requests.contains("relogin"));
        assertTrue(host.activity instanceof MainActivity);
    }

    @Test
    public void aFailedReloginSignsOutToTheLoginScreen() throws Exception {
        AppHost host = new AppHost().signIn("demo", "alice", "alice123");
        AppHost.server.store().expireTokens();
        // Disabling the first user of the group makes the background relogin fail as well.
        AppHost.server.store().group("demo").getJSONArray("users").getJSONObject(0).put("disabled", true);

        clickRow(host, "Industry");

        assertTrue(host.open(LoginActivity.class, 5000));
        // After a forced sign-out the password is cleared, while the group field keeps its value.
        assertEquals("", prefs(host).getString("password", ""));
        assertNotEquals("", ((TextView) host.activity.findViewById(R.id.group)).getText().toString());
        assertTrue(host.activity.findViewById(R.id.login).isShown());
    }

    /** Taps the list row that shows the text, as a finger would. */
    static void clickRow(AppHost host, String text) {
        // Searches the whole window, so the first shown match anywhere wins. If no shown view has
        // the text, view is null and the loop throws.
        View view = find(host.activity.getWindow().getDecorView(), text);
        // Climbs from the matching text view up to the row that is a direct child of the
        // AdapterView.
        while (!(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        AdapterView<?> list = (AdapterView<?>) view.getParent();
        // The position comes from the list itself, so it stays right when the list is scrolled or
        // has header rows.
        int position = list.getPositionForView(view);
        list.performItemClick(view, position, list.getItemIdAtPosition(position));
    }

    private static View find(View view, String text) {
        // Depth-first search that needs an exact text match. Views that are not shown are skipped,
        // so a hidden page with the same text does not match.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        // Null means no shown TextView under this view holds the text.
        return null;
    }
}
