/*
 * Checks the Settings screen end to end: each test signs in through AppHost against the local test
 * server, opens Settings from All Folders and taps rows by list id and position. It then checks
 * the ticks, switches and dialogs on screen, the lists back on All Folders, and what the server's
 * store recorded. Row helpers locate a list's child view for an adapter position and click it as a
 * tap would, then settle. A server lifecycle of start per class, restart after each test and stop
 * at the end keeps the tests independent.
 */
package com.caldelia.wisenewsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;


import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    @BeforeClass
    public static void startServer() throws Exception { AppHost.startServer(); }

    @After
    public void freshServer() throws Exception { AppHost.restartServer(); }

    @AfterClass
    public static void stopServer() { AppHost.stopServer(); }

    private static AppHost signIn() {
        return new AppHost().signIn("demo", "alice", "alice123");
    }

    /** From All Folders: the settings button opens Settings. */
    private static AppHost settings(AppHost host) {
        // The settle after Settings opens gives its lists time to fill before rows are looked up.
        host.activity.findViewById(R.id.settings).performClick();
        assertTrue(host.open(SettingsActivity.class, 3000));
        host.settle(200);
        return host;
    }

    /** Done: back on All Folders with its lists loaded. */
    private static void done(AppHost host) {
        // The right-hand bar button is Done.
        host.activity.findViewById(R.id.bar_right).performClick();
        assertTrue(host.open(MainActivity.class, 3000));
        // Either the English or the Chinese folder name counts, because one test switches the app
        // to Chinese before returning.
        assertTrue(host.waitFor(() -> host.shows("Industry") || host.shows("行業"), 5000));
        host.settle(300);
    }

    private static View row(AppHost host, int list, int position) {
        ListView lv = host.activity.findViewById(list);
        // getChildAt counts only visible children, so the first visible position is subtracted.
        // For example, position 3 with position 1 at the top is child 2. A row that is scrolled
        // off screen gives null.
        return lv.getChildAt(position - lv.getFirstVisiblePosition());
    }

    private static void tap(AppHost host, int list, int position) {
        ListView lv = host.activity.findViewById(list);
        // Passes the position and id the adapter reports, as a real tap would.
        lv.performItemClick(row(host, list, position), position, lv.getItemIdAtPosition(position));
        host.settle(200);
    }

    private static void back(AppHost host) {
        host.activity.findViewById(R.id.back).performClick();
        host.settle(300);
    }

    /** Opens a folder of All Folders' folder list and waits for its articles. */
    private static ListView openFolder(AppHost host, int position) {
        tap(host, R.id.folder, position);
        assertTrue(host.waitFor(() -> {
            ListView lv = host.activity.findViewById(R.id.folder_detail_listview);
            // The list counts as loaded only once it is shown and has more than two child rows.
            return lv != null && lv.isShown() && lv.getChildCount() > 2;
        }, 5000));
        host.settle(300);
        return host.activity.findViewById(R.id.folder_detail_listview);
    }

    private static int ticked(View row, int id) {
        ImageView icon = row.findViewById(id);
        // Returns the resource id the icon's drawable was created from, or 0 when it has none, so
        // checks can compare directly with R.drawable ids.
        return icon.getDrawable() == null ? 0 : shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    private static JSONObject pushSettings() {
        // The store keys push settings by group, user and a fixed device id; an empty object keeps
        // optString reads returning "" until a record exists.
        JSONObject record = AppHost.server.store().pushSettings.get("demo/alice/a1b2c3d4e5f60718");
        return record == null ? new JSONObject() : record;
    }

    private static Set<String> pushFolders() {
        // Returns the first record for this group and user, whatever the device part of the key
        // is, or null if none exists.
        for (String key : AppHost.server.store().pushFolders.keySet()) {
            if (key.startsWith("demo/alice/")) return AppHost.server.store().pushFolders.get(key);
        }
        return null;
    }

    private static void waitPush(AppHost host) {
        assertTrue(host.waitFor(() -> host.activity.findViewById(R.id.detail).isShown(), 5000));
        host.settle(200);
    }

    /** Every article row of the list as the adapter draws it. */
    private static List<View> articleRows(ListView lv) {
        List<View> rows = new ArrayList<>();
        // getView with no recycled view builds a fresh row for each adapter item, including rows
        // scrolled off screen. Rows without a headline view are skipped, so only article rows are
        // counted.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View v = lv.getAdapter().getView(i, null, lv);
            if (v != null && v.findViewById(R.id.headline) != null) rows.add(v);
        }
        return rows;
    }

    /** Rows showing an image, an excerpt, a highlighted keyword, a similar-articles badge; then the row count. */
    private static int[] industryList(AppHost host) {
        // Position 1 of the folder list is Industry.
        ListView lv = openFolder(host, 1);
        int[] n = new int[5];
        for (View row : articleRows(lv)) {
            TextView content = row.findViewById(R.id.content);
            if (row.findViewById(R.id.image).getVisibility() == View.VISIBLE) n[0]++;
            if (content.getVisibility() == View.VISIBLE) n[1]++;
            // Any span in the excerpt counts as a highlighted keyword. The cast assumes the
            // adapter always sets styled text.
            if (((Spanned) content.getText()).getSpans(0, content.length(), Object.class).length > 0) n[2]++;
            if (row.findViewById(R.id.number).getVisibility() == View.VISIBLE) n[3]++;
        }
        // The count label after Industry is read while the folder is open.
        n[4] = Integer.parseInt(host.texts().get(host.texts().indexOf("Industry") + 1));
        // The back key returns to All Folders, which the settings button becoming visible confirms
        // before the next step.
        host.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(host.waitFor(() -> host.activity.findViewById(R.id.settings).isShown(), 3000));
        return n;
    }

    private static void switchOff(AppHost host, int... positions) {
        for (int position : positions) {
            Switch s = row(host, R.id.display_switch, position).findViewById(R.id.right_switch);
            // Asserting that each switch starts on makes the test fail if the default display
            // settings change.
            assertTrue(s.isChecked());
            s.performClick();
        }
    }

    private static AlertDialog dialog(AppHost host) {
        // The dialog is shown after the tap is handled, so a short settle comes before asking for
        // the latest one.
        host.settle(100);
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String resetRight(AppHost host, int position) {
        // The right-hand text of a Reset row, such as the cache size on row 2.
        return ((TextView) row(host, R.id.reset, position).findViewById(R.id.right_text)).getText().toString();
    }

    @Test
    public void settingsOpenWithTheirSectionsAndDoneReturnsToAllFolders() {
        AppHost host = settings(signIn());
        // All the section headers, the current values and the signed-in user name must be on
        // screen.
        assertTrue(host.texts().containsAll(Arrays.asList("Notification", "Choose folders", "Quiet mode", "Display", "Language",
                "English(繁)", "Font size", "Medium", "Landing page", "Navigation page", "Show images", "Show excerpts",
                "Highlight keywords", "Group articles", "Reset", "Clear My Favourites", "Clear cache", "About", "Account", "alice", "Help")));
        FragmentActivity settingsScreen = (FragmentActivity) host.activity;
        done(host);
        // Done finishes the Settings activity, and the main activity must already hold the
        // all_folders fragment.
        assertTrue(settingsScreen.isFinishing());
        assertNotNull(((FragmentActivity) host.activity).getSupportFragmentManager().findFragmentByTag("all_folders"));
        assertTrue(host.shows("Company News"));
    }

    @Test
    public void chosenPushFoldersAreHeldByTheServer() {
        AppHost host = settings(signIn());
        // Notification row 1 is Choose folders.
        tap(host, R.id.notification, 1);
        waitPush(host);
        // Company News, Press and Results, Executives, Industry, ...; My Watchlist, ...
        assertEquals(R.drawable.filters_tick_active, ticked(row(host, R.id.folder, 1), R.id.check));
        assertEquals(R.drawable.filters_circle_inactive, ticked(row(host, R.id.folder, 2), R.id.check));
        assertEquals(R.drawable.filters_tick_active, ticked(row(host, R.id.folder, 3), R.id.check));
        assertEquals(R.drawable.filters_tick_active, ticked(row(host, R.id.diy_folder, 0), R.id.check));
        // Each tap toggles a tick: folder 3 is unticked, then folder 2 is ticked.
        tap(host, R.id.folder, 3);
        tap(host, R.id.folder, 2);
        assertEquals(R.drawable.filters_tick_active, ticked(row(host, R.id.folder, 2), R.id.check));
        assertEquals(R.drawable.filters_circle_inactive, ticked(row(host, R.id.folder, 3), R.id.check));
        back(host);
        // The choice is sent to the server when leaving the page, not on each tap.
        assertTrue(host.waitFor(() -> AppHost.server.requests.contains("setPushFolders"), 3000));
        // Wrapping both sides in sets makes the comparison ignore order.
        assertEquals(new LinkedHashSet<>(Arrays.asList("f-company-pr", "f-company-exec", "d-watch")), new LinkedHashSet<>(pushFolders()));
        assertTrue(host.shows("Quiet mode"));
    }

    @Test
    public void quietModeSwitchIsHeldByTheServer() throws Exception {
        AppHost host = settings(signIn());
        Switch quiet = row(host, R.id.notification_switch, 1).findViewById(R.id.right_switch);
        // Quiet mode starts off, and each click is stored by the server as "1" or "0" along with
        // the device id.
        assertFalse(quiet.isChecked());
        quiet.performClick();
        assertTrue(host.waitFor(() -> "1".equals(pushSettings().optString("quietModeEnable")), 3000));
        assertEquals("a1b2c3d4e5f60718", pushSettings().getString("deviceId"));
        quiet.performClick();
        assertTrue(host.waitFor(() -> "0".equals(pushSettings().optString("quietModeEnable")), 3000));
    }

    @Test
    public void anotherLanguageMovesTheTickAndTheServerTextsFollow() throws Exception {
        AppHost host = settings(signIn());
        // Display row 1 is Language; the first option starts ticked.
        tap(host, R.id.display, 1);
        ListView select = host.activity.findViewById(R.id.select);
        assertTrue(((CheckBox) select.getChildAt(0).findViewById(R.id.right_checkbox)).isChecked());
        tap(host, R.id.select, 2);
        assertFalse(((CheckBox) select.getChildAt(0).findViewById(R.id.right_checkbox)).isChecked());
        assertTrue(((CheckBox) select.getChildAt(2).findViewById(R.id.right_checkbox)).isChecked());
        back(host);
        // Leaving the language page sends "zh-zh" as the push language.
        assertTrue(host.waitFor(() -> "zh-zh".equals(pushSettings().optString("language")), 3000));
        done(host);
        // Folder names from the server now come back in Chinese, and so do the source tabs of an
        // opened folder.
        assertTrue(host.texts().containsAll(Arrays.asList("公司新聞", "行業", "我的觀察")));
        openFolder(host, 1);
        assertTrue(host.texts().containsAll(Arrays.asList("全部", "印刷", "網上")));
    }

    @Test
    public void largeFontMovesTheTickAndEnlargesTheFolderLists() {
        AppHost host = signIn();
        float medium = ((TextView) row(host, R.id.folder, 1).findViewById(R.id.name)).getTextSize();
        settings(host);
        // Display row 2 is Font size, and option 1, Medium, starts ticked.
        tap(host, R.id.display, 2);
        ListView select = host.activity.findViewById(R.id.select);
        assertTrue(((CheckBox) select.getChildAt(1).findViewById(R.id.right_checkbox)).isChecked());
        tap(host, R.id.select, 2);
        host.settle(200);
        // The list is fetched again so the checks read it after the change has been applied.
        select = host.activity.findViewById(R.id.select);
        assertFalse(((CheckBox) select.getChildAt(1).findViewById(R.id.right_checkbox)).isChecked());
        assertTrue(((CheckBox) select.getChildAt(2).findViewById(R.id.right_checkbox)).isChecked());
        back(host);
        assertTrue(host.shows("Large"));
        done(host);
        float large = ((TextView) row(host, R.id.folder, 1).findViewById(R.id.name)).getTextSize();
        // Large is 1.1 times Medium; for example, a 40 px name becomes 44 px, within 0.01.
        assertEquals(medium * 1.1f, large, 0.01f);
    }

    @Test
    public void chosenLandingPageOpensAfterTheNextSignIn() {
        AppHost host = settings(signIn());
        // Display row 3 is Landing page, with the navigation page ticked by default.
        tap(host, R.id.display, 3);
        assertTrue(host.waitFor(() -> host.activity.findViewById(R.id.detail).isShown(), 5000));
        host.settle(200);
        assertEquals(R.drawable.small_tick, ticked(row(host, R.id.navigation_page, 0), R.id.tick));
        assertEquals("Industry", ((TextView) row(host, R.id.folder, 1).findViewById(R.id.name)).getText().toString());
        // Choosing Industry moves the tick away from the navigation page.
        tap(host, R.id.folder, 1);
        assertEquals(0, ticked(row(host, R.id.navigation_page, 0), R.id.tick));
        assertEquals(R.drawable.small_tick, ticked(row(host, R.id.folder, 1), R.id.tick));
        back(host);
        assertTrue(host.shows("Industry"));

        // A fresh launch signs in by itself with the stored token and should land on the Industry
        // article list instead of All Folders.
        AppHost next = new AppHost().launch();
        assertTrue(next.open(MainActivity.class, 5000));
        assertTrue(next.waitFor(() -> ((FragmentActivity) next.activity).getSupportFragmentManager().findFragmentByTag("folder_lists") != null
                && next.activity.findViewById(R.id.folder_detail_listview) != null, 5000));
        next.settle(1000);
        assertTrue(next.texts().toString(), next.shows("Industry"));
        // Either headline proves that Industry articles are shown, whichever one the list puts on
        // screen.
        assertTrue(next.shows("Port volumes recover as exports pick up") || next.shows("Rival B and Harbourline in talks on shared depots"));
    }

    @Test
    public void displaySwitchesChangeWhatTheArticleListShows() {
        AppHost host = signIn();
        int[] before = industryList(host);
        // The test's data must show every feature at first, or turning features off would prove
        // nothing.
        assertTrue(Arrays.toString(before), before[0] > 0 && before[1] > 0 && before[2] > 0 && before[3] > 0);
        settings(host);
        // Switches 1, 3 and 4 are Show images, Highlight keywords and Group articles; Show
        // excerpts stays on.
        switchOff(host, 1, 3, 4);
        done(host);
        int[] after = industryList(host);
        assertEquals(0, after[0]);
        assertTrue(after[1] > 0);
        assertEquals(0, after[2]);
        assertEquals(0, after[3]);
        // With grouping off, similar articles are counted one by one, which adds four to the
        // Industry count with this server's data.
        assertEquals(before[4] + 4, after[4]);
        settings(host);
        // Switch 2 is Show excerpts, the one left on above.
        switchOff(host, 2);
        done(host);
        assertEquals(0, industryList(host)[1]);
    }

    @Test
    public void clearingFavouritesAndCacheEmptiesThem() throws Exception {
        AppHost host = signIn();
        industryList(host);
        settings(host);
        Caldelia app = (Caldelia) host.activity.getApplication();
        // The signed-in user starts with two favourites.
        assertEquals(2, app.getFavouriteDocumentList().getDocIds().size());
        // Reset row 1 is Clear My Favourites; the positive button confirms it.
        tap(host, R.id.reset, 1);
        dialog(host).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.waitFor(() -> AppHost.server.requests.contains("clearMyFavourite"), 3000));
        host.settle(200);
        // The clear must reach the server, the in-memory list and the saved id set in preferences.
        assertTrue(AppHost.server.store().favourites.get("demo/alice").isEmpty());
        assertTrue(app.getFavouriteDocumentList().getDocIds().isEmpty());
        assertTrue(host.activity.getSharedPreferences(app.getXML(), 0).getStringSet("my_favourites_ids", null).isEmpty());

        String size = resetRight(host, 2);
        // The cache must hold something before it is cleared, so the final "0 bytes" proves the
        // clear worked.
        assertNotEquals("0 bytes", size);
        tap(host, R.id.reset, 2);
        dialog(host).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle(200);
        assertEquals("0 bytes", resetRight(host, 2));
    }

    @Test
    public void accountShowsTheSignInAndLogoutEndsItHelpOpensTheLink() throws Exception {
        AppHost host = settings(signIn());
        // About row 2, Help, opens a view intent for the test server's help path.
        tap(host, R.id.about, 2);
        Intent help = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("http://127.0.0.1:" + AppHost.server.port() + "/help", help.getDataString());

        Caldelia app = (Caldelia) host.activity.getApplication();
        // The token and device id are read before logging out so they can be checked afterwards.
        String token = app.getMobileToken();
        String device = host.activity.getSharedPreferences(app.getXML(), 0).getString("device_id", "");
        tap(host, R.id.about, 1);
        AlertDialog account = dialog(host);
        String message = ((TextView) account.findViewById(android.R.id.message)).getText().toString();
        // The account dialog names the group, the user and the device id, and the id must not be
        // empty.
        assertTrue(message, message.contains("demo") && message.contains("alice") && !device.isEmpty() && message.contains(device));
        // The positive button logs out.
        account.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.open(LoginActivity.class, 3000));
        assertTrue(host.waitFor(() -> AppHost.server.requests.contains("logout"), 3000));
        // The server must have dropped the session for the old token.
        assertNull(AppHost.server.store().session(token));
        assertEquals("", ((TextView) host.activity.findViewById(R.id.password)).getText().toString());
        // The login form keeps the user name and clears the password.
        assertEquals("alice", ((TextView) host.activity.findViewById(R.id.username)).getText().toString());
    }

    @Test
    public void leavingPushFoldersBeforeTheyLoadKeepsTheSubscriptions() {
        AppHost host = settings(signIn());
        // A slow server: it answers nothing while the test holds its data.
        synchronized (AppHost.server.store()) {
            tap(host, R.id.notification, 1);
            // The push page has no data yet when the test leaves it.
            assertFalse(host.activity.findViewById(R.id.detail).isShown());
            back(host);
            host.settle(400);
            assertTrue(host.shows("Quiet mode"));
        }
        host.settle(1000);
        // Once the server answers again, the subscriptions are still the original three, so
        // leaving early sent no change.
        assertEquals(new LinkedHashSet<>(Arrays.asList("f-company-pr", "f-industry", "d-watch")), pushFolders());
        tap(host, R.id.notification, 1);
        waitPush(host);
        assertEquals(R.drawable.filters_tick_active, ticked(row(host, R.id.folder, 1), R.id.check));
    }

    @Test
    public void leavingPushFoldersThatFailedToLoadKeepsTheSubscriptions() throws Exception {
        AppHost host = settings(signIn());
        // Removing the folders makes the push folder load fail; they are put back before leaving
        // so the page can be reopened.
        Object folders = AppHost.server.store().data.remove("folders");
        tap(host, R.id.notification, 1);
        assertTrue(host.waitFor(() -> AppHost.server.requests.contains("getPushFolders"), 3000));
        host.settle(500);
        AppHost.server.store().data.put("folders", folders);
        back(host);
        host.settle(1000);
        tap(host, R.id.notification, 1);
        waitPush(host);
        // After a failed load, the earlier subscriptions still show as ticked.
        assertEquals(R.drawable.filters_tick_active, ticked(row(host, R.id.folder, 1), R.id.check));
        assertEquals(R.drawable.filters_tick_active, ticked(row(host, R.id.diy_folder, 0), R.id.check));
    }

    @Test
    public void cancellingClearMyFavouritesKeepsThem() {
        AppHost host = settings(signIn());
        tap(host, R.id.reset, 1);
        dialog(host).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.settle(300);
        // Cancelling sends no request and leaves both the server's and the app's favourites at
        // two.
        assertFalse(AppHost.server.requests.contains("clearMyFavourite"));
        assertEquals(2, AppHost.server.store().favourites.get("demo/alice").size());
        assertEquals(2, ((Caldelia) host.activity.getApplication()).getFavouriteDocumentList().getDocIds().size());
    }

    @Test
    public void aParentFolderExpandsInsteadOfBecomingTheLandingPage() {
        AppHost host = settings(signIn());
        tap(host, R.id.display, 3);
        assertTrue(host.waitFor(() -> host.activity.findViewById(R.id.detail).isShown(), 5000));
        host.settle(200);
        // Folder 0 is a parent; tapping it expands it to show its children while the navigation
        // page keeps the tick.
        tap(host, R.id.folder, 0);
        host.settle(200);
        assertTrue(host.texts().toString(), host.shows("Press and Results"));
        assertEquals(R.drawable.small_tick, ticked(row(host, R.id.navigation_page, 0), R.id.tick));
        back(host);
        assertTrue(host.shows("Navigation page"));
    }
}
