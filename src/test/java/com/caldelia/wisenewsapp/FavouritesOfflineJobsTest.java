/*
 * Robolectric tests that sign a user in against a stub server, drive the app by clicking views and
 * list rows, and check three things: what the app lists, what the server's store holds (favourites
 * and deleted maps), and what lands on the device. On the device that means image folders under a
 * private directory and the favourites set in the shared-preferences XML. The helpers find rows by
 * a recursive exact-text search and wait on conditions through host.waitFor. They also advance the
 * main looper in fixed steps so that posted image loads finish. The offline case swaps the shadow
 * ConnectivityManager's network, broadcasts the change, and then hands the activity the intent it
 * started for itself.
 */
package com.caldelia.wisenewsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.caldelia.wisenewsapp.classes.Document;
import com.caldelia.wisenewsapp.fragments.DeletedArticlesFragment;
import com.caldelia.wisenewsapp.fragments.FolderEditPopFragment;
import com.caldelia.wisenewsapp.fragments.MyFavouritesFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ActivityReflector;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.reflector.Reflector;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

@RunWith(RobolectricTestRunner.class)
public class FavouritesOfflineJobsTest {

    /**
     * The server starts once for the class. It is restarted after every test, so a store one test
     * changed (as the first line of the refresh test does) does not reach the next test, and it is
     * stopped at the end.
     */
    @BeforeClass public static void startServer() throws Exception { AppHost.startServer(); }
    @After public void freshServer() throws Exception { AppHost.restartServer(); }
    @AfterClass public static void stopServer() { AppHost.stopServer(); }

    /**
     * Rows are found by exact, whole-text comparison against TextView text and
     * Document.getHeadline, so these strings must match the server's data character for character.
     */
    private static final String HUB = "Harbourline opens new logistics hub in Kwai Chung", PROFIT = "Harbourline reports record first-half profit",
            CONTRACT = "Rival A wins major terminal contract", SHARES = "Rival A shares slide on weak guidance",
            DEPOT = "Harbourline closes old Tsing Yi depot", FLEET = "Rival B delays fleet upgrade";

    /**
     * Assigned by each test before any helper runs; almost every helper reads host.activity.
     */
    private AppHost host;

    @Test
    public void starredArticlesAreListedInMyFavouritesAndStoredOnTheDevice() throws Exception {
        host = new AppHost().signIn("demo", "alice", "alice123");
        ListView list = openRivalA();
        // article() scrolls first, because the star button can only be clicked on a drawn child
        // row.
        for (String headline : new String[]{CONTRACT, SHARES}) article(list, headline).findViewById(R.id.star).performClick();
        // The server's set for demo/alice must reach exactly these four ids within 5 s: the two
        // already there plus the two just starred.
        assertTrue(host.waitFor(() -> favourites("alice").equals(set("1001", "1003", "1010", "1011")), 5000));
        frag("folder_lists").getView().findViewById(R.id.bar_left).performClick();
        // Image folders are named "D" plus the docId; each is polled by file count until both hold
        // the expected number of images.
        assertTrue(host.waitFor(() -> files("D1011").size() == 3 && files("D1010").size() == 2, 8000));

        MyFavouritesFragment favourites = openMyFavourites();
        assertEquals("4", text(favourites.getView(), R.id.total));
        assertEquals(set(HUB, PROFIT, CONTRACT, SHARES), headlines(favourites.getDocumentList()));
        assertThumbnails(favourites.getView().findViewById(R.id.my_favourites_listview));
        // storedOnDisk sorts its ids, so this comparison does not depend on the preference set's
        // order.
        assertEquals(Arrays.asList("D1001", "D1003", "D1010", "D1011"), storedOnDisk());
        assertEquals(set("0.png", "1.png", "2.png"), files("D1011"));
    }

    @Test
    public void refreshingAFavouriteKeepsAnotherWhoseTextNamesIt() throws Exception {
        // Runs before sign-in, so D1001 is served with text that names D1003 from the first
        // request on.
        AppHost.server.store().article("D1001").src.put("content", "<p>See also D1003.</p>");
        host = new AppHost().signIn("demo", "alice", "alice123");
        openAndLeaveRivalA();
        openMyFavourites();
        // Waits for requests to stop, so any refresh has finished writing before the preference
        // file is read.
        quiet();
        assertEquals(Arrays.asList("D1001", "D1003"), storedOnDisk());
    }

    @Test
    public void aFavouriteRemovedInEditLeavesTheListTheServerAndTheDevice() throws Exception {
        host = new AppHost().signIn("demo", "alice", "alice123");
        openAndLeaveRivalA();
        MyFavouritesFragment favourites = openMyFavourites();
        ListView list = favourites.getView().findViewById(R.id.my_favourites_listview);
        favourites.getView().findViewById(R.id.bar_right).performClick();
        // Lets edit mode redraw the rows before one of them is tapped.
        host.settle(300);
        tapRow(list, PROFIT);
        FolderEditPopFragment.instance.getView().findViewById(R.id.delete).performClick();
        host.settle(300);
        tapRow(popupList(), "Delete from this folder");
        // Confirms the last alert shown, which is the delete confirmation.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertTrue(host.waitFor(() -> !has(list, PROFIT), 5000));
        assertEquals("1", text(favourites.getView(), R.id.total));
        // The server keeps only 1001 after the removal; the total label is checked just above.
        assertEquals(set("1001"), favourites("alice"));
        favourites.getView().findViewById(R.id.bar_left).performClick();
        // The article's image folder is expected to disappear only after the list is left.
        assertTrue(host.waitFor(() -> !new File(images(), "D1003").exists(), 5000));
        assertEquals(Collections.singletonList("D1001"), storedOnDisk());
    }

    @Test
    public void aDeletedArticleRestoredToOneOfItsFoldersIsListedThereAgain() throws Exception {
        host = new AppHost().signIn("demo", "bob", "bob123");
        openAndLeaveRivalA();
        // "more" is the menu ListView; tapRow clicks its "Deleted articles" row.
        tapRow(host.activity.findViewById(R.id.more), "Deleted articles");
        DeletedArticlesFragment deleted = (DeletedArticlesFragment) frag("deleted_articles");
        ListView list = deleted.getView().findViewById(R.id.listview);
        assertTrue(host.waitFor(() -> has(list, DEPOT) && has(list, FLEET), 5000));
        assertEquals("2", text(deleted.getView(), R.id.total));

        row(list, DEPOT).findViewById(R.id.restore).performClick();
        host.settle(200);
        ListView folders = popupList();
        // The first popup row is the heading; the rows after it are the folders offered for the
        // restore.
        assertEquals(Arrays.asList("Restore article to", "All Folders", "Press and Results", "My Watchlist"), rowTexts(folders));
        tapRow(folders, "Press and Results");
        assertTrue(host.waitFor(() -> !has(list, DEPOT), 5000));
        assertEquals("1", text(deleted.getView(), R.id.total));
        // After the restore, the server's deleted entry keyed D1041 is left holding only d-watch,
        // so restoring to one folder does not clear the others.
        assertEquals(set("d-watch"), AppHost.server.store().deleted.get("demo/bob").get("D1041"));

        deleted.getView().findViewById(R.id.bar_left).performClick();
        host.settle(1000);
        // Company News is opened first so that its Press and Results row can be tapped.
        tapRow(host.activity.findViewById(R.id.folder), "Company News");
        tapRow(host.activity.findViewById(R.id.folder), "Press and Results");
        assertTrue(host.waitFor(() -> listed(host.activity.findViewById(R.id.folder_detail_listview), DEPOT), 5000));
    }

    @Test
    public void offlineTheNoticeOpensMyFavouritesFromTheDeviceAndTheNetworkComingBackReloadsTheFeatures() throws Exception {
        host = new AppHost().signIn("demo", "alice", "alice123");
        // Waits for the images saved at sign-in, which are what the offline list will show.
        assertTrue(host.waitFor(() -> files("D1003").size() == 4 && files("D1001").size() == 2, 5000));
        int sent = quiet();
        NetworkInfo online = network(null);
        // The app responds to the lost network by starting its own activity. This helper delivers
        // that intent so the notice appears.
        deliverStartedActivity();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(host.activity.getString(R.string.off_line), shadowOf(notice).getMessage().toString());
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Four looper steps give the thumbnails read from the device time to post.
        runFor(1000);

        MyFavouritesFragment favourites = (MyFavouritesFragment) frag("my_favourites");
        assertTrue(favourites.isVisible());
        assertEquals(set(HUB, PROFIT), headlines(favourites.getDocumentList()));
        assertEquals("2", text(favourites.getView(), R.id.total));
        // The edit button (bar_right) is hidden while offline.
        assertFalse(favourites.getView().findViewById(R.id.bar_right).isShown());
        assertThumbnails(favourites.getView().findViewById(R.id.my_favourites_listview));
        assertEquals(sent, AppHost.server.requests.size());

        network(online);
        // When the network comes back, exactly two getFeatures requests must follow and nothing
        // else.
        assertTrue(host.waitFor(() -> AppHost.server.requests.subList(sent, AppHost.server.requests.size()).equals(Arrays.asList("getFeatures", "getFeatures")), 5000));
        favourites.getView().findViewById(R.id.bar_left).performClick();
        host.settle(1000);
        ListView list = openMyFavourites().getView().findViewById(R.id.my_favourites_listview);
        // The star shown on the HUB row confirms the reloaded features reached the list.
        assertTrue(row(list, HUB).findViewById(R.id.star).isShown());
    }

    @Test
    public void anArticleThatLeftOneFolderOffersOnlyThatFolderAndAnEmptyListSaysSo() throws Exception {
        host = new AppHost().signIn("demo", "bob", "bob123");
        tapRow(host.activity.findViewById(R.id.more), "Deleted articles");
        DeletedArticlesFragment deleted = (DeletedArticlesFragment) frag("deleted_articles");
        ListView list = deleted.getView().findViewById(R.id.listview);
        assertTrue(host.waitFor(() -> has(list, DEPOT) && has(list, FLEET), 5000));
        row(list, FLEET).findViewById(R.id.restore).performClick();
        host.settle(200);
        // FLEET left a single folder, so the popup offers only its heading and Rival B, with no
        // All Folders row.
        assertEquals(Arrays.asList("Restore article to", "Rival B"), rowTexts(popupList()));
        tapRow(popupList(), "Rival B");
        row(list, DEPOT).findViewById(R.id.restore).performClick();
        host.settle(200);
        tapRow(popupList(), "All Folders");

        assertTrue(host.waitFor(() -> "0".equals(text(deleted.getView(), R.id.total)), 5000));
        assertTrue(deleted.getView().findViewById(R.id.no_articles).isShown());
        assertTrue(AppHost.server.store().deleted.get("demo/bob").isEmpty());
        // Restoring DEPOT to All Folders emptied bob's deleted map and put D1041 back in d-watch.
        assertTrue(AppHost.server.store().inFolder(AppHost.server.store().article("D1041"), "d-watch"));
    }

    @Test
    public void losingTheNetworkOffTheMainScreenShowsNoNotice() {
        // The user has only launched the app and accepted the terms, without signing in; the
        // activity stays LoginActivity throughout.
        host = new AppHost().launch().agreeTerms();
        network(null);
        // peekNextStartedActivity returns null here, meaning the network loss started no activity
        // from the login screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        assertTrue(host.activity instanceof LoginActivity);
    }

    // ---- helpers

    private Fragment frag(String tag) {
        // Returns null when no fragment carries the tag; callers dereference it straight away.
        return ((FragmentActivity) host.activity).getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Opens Competitors > Rival A and waits for its articles. */
    private ListView openRivalA() {
        tapRow(host.activity.findViewById(R.id.folder), "Competitors");
        tapRow(host.activity.findViewById(R.id.folder), "Rival A");
        ListView list = host.activity.findViewById(R.id.folder_detail_listview);
        // listed() reads the adapter rather than drawn rows, so articles scrolled out of view
        // still count.
        assertTrue(host.waitFor(() -> listed(list, CONTRACT) && listed(list, SHARES), 5000));
        return list;
    }

    /** Opens Rival A, then goes back to All Folders: the folder screen is left. */
    private void openAndLeaveRivalA() {
        openRivalA();
        frag("folder_lists").getView().findViewById(R.id.bar_left).performClick();
        // A full second lets the All Folders screen come back before the next step.
        host.settle(1000);
    }

    /** More > My favourites, with its rows drawn and their thumbnails loaded. */
    private MyFavouritesFragment openMyFavourites() {
        tapRow(host.activity.findViewById(R.id.more), "My favourites");
        // 1500 ms runs six 250 ms looper steps, enough for the rows and their thumbnails.
        runFor(1500);
        return (MyFavouritesFragment) frag("my_favourites");
    }

    /** Takes the network away (null) or gives it back, and lets the system announce it; returns the network there was. */
    private NetworkInfo network(NetworkInfo info) {
        // The shadow's active network is replaced, then CONNECTIVITY_ACTION is broadcast so that
        // registered receivers run and the app reacts.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo was = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(info);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.settle(300);
        return was;
    }

    /** As the system does: a single-top start of the activity on top pauses it, hands it the intent and resumes it. */
    private void deliverStartedActivity() {
        // getNextStartedActivity removes the intent from the shadow's queue. The asserts require
        // that it targets the current activity's class and carries FLAG_ACTIVITY_SINGLE_TOP.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(host.activity.getClass().getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
        // ActivityReflector reaches the activity's framework methods. Calling them in this order
        // matches how a single-top start of the top activity is delivered.
        ActivityReflector activity = Reflector.reflector(ActivityReflector.class, host.activity);
        activity.performPause();
        activity.onNewIntent(next);
        activity.performResume(true, "newIntent");
        host.settle(300);
    }

    private File images() {
        // Per-article image folders (D plus docId) are created inside this private directory.
        return host.activity.getDir("caldelia", Context.MODE_PRIVATE);
    }

    /** The images stored on the device for the article. */
    private Set<String> files(String docId) {
        // File.list returns null for a folder that does not exist yet, which becomes an empty set
        // so polling can start before any download.
        String[] names = new File(images(), docId).list();
        return names == null ? new HashSet<>() : set(names);
    }

    /** Waits until the app has sent nothing for half a second; returns the number of requests so far. */
    private int quiet() {
        // last[0] holds the request count last seen and last[1] the time it changed; arrays are
        // used because the lambda can only capture effectively final locals. Starting at -1 makes
        // the first poll record both.
        long[] last = {-1, 0};
        host.waitFor(() -> {
            if (AppHost.server.requests.size() != last[0]) {
                last[0] = AppHost.server.requests.size();
                last[1] = System.currentTimeMillis();
            }
            // Example: the count reaches 11 at time T and stays there, so the condition turns true
            // after T+500 and 11 is returned. The 8000 ms cap is not asserted, so the method
            // returns even if requests never stop.
            return System.currentTimeMillis() - last[1] > 500;
        }, 8000);
        return (int) last[0];
    }

    /** The docIds of the favourites in the app's preference file on disk. */
    private List<String> storedOnDisk() throws Exception {
        // The preference file is named by Caldelia.getXML() and lives at
        // dataDir/shared_prefs/<name>.xml.
        File file = new File(host.activity.getApplicationInfo().dataDir, "shared_prefs/" + ((Caldelia) host.activity.getApplication()).getXML() + ".xml");
        NodeList sets = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("set");
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < sets.getLength(); i++) {
            // Only the <set name="my_favourites"> element counts. Each of its <string> children is
            // a JSON object, and only its docId is kept.
            if (!((Element) sets.item(i)).getAttribute("name").equals("my_favourites")) continue;
            NodeList docs = ((Element) sets.item(i)).getElementsByTagName("string");
            for (int j = 0; j < docs.getLength(); j++) ids.add(new JSONObject(docs.item(j).getTextContent()).getString("docId"));
        }
        Collections.sort(ids);
        return ids;
    }

    private static Set<String> favourites(String user) {
        // Server store keys are "demo/" plus the user name; the result is null if the key is
        // absent.
        return AppHost.server.store().favourites.get("demo/" + user);
    }

    /**
     * Duplicate headlines collapse into one set entry.
     */
    private static Set<String> headlines(com.caldelia.wisenewsapp.classes.DocumentList list) {
        Set<String> out = new HashSet<>();
        for (Document d : list.getDocuments()) out.add(d.getHeadline());
        return out;
    }

    private static Set<String> set(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    private void assertThumbnails(ListView list) {
        // Requires at least one drawn row, then requires a drawable on each drawn row's image
        // view; rows not drawn are not checked.
        assertTrue(list.getChildCount() > 0);
        for (int i = 0; i < list.getChildCount(); i++) assertNotNull(((ImageView) list.getChildAt(i).findViewById(R.id.image)).getDrawable());
    }

    /** Lets the looper's clock move on (image loads post their results late). */
    private void runFor(long ms) {
        // Steps of 250 ms, each followed by settle(100); 1000 ms gives four steps, and a value
        // that is not a multiple of 250 rounds up (300 gives two).
        for (long t = 0; t < ms; t += 250) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            host.settle(100);
        }
    }

    private ListView popupList() {
        // The content view of the most recent popup must contain an R.id.listview, or this throws.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup.getContentView().findViewById(R.id.listview);
    }

    /** Scrolls the list to the article's row. */
    private View article(ListView list, String headline) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // If several rows match, the last match is the one selected.
            if (item instanceof Document && headline.equals(((Document) item).getHeadline())) list.setSelection(i);
        }
        // Lets the list lay out the selected position so row() can find it among the drawn
        // children.
        runFor(250);
        return row(list, headline);
    }

    private View row(ListView list, String text) {
        // Returns the first drawn child with a TextView whose whole text equals the given text
        // anywhere in its subtree. The failure message lists host.texts() to help diagnose it.
        for (int i = 0; i < list.getChildCount(); i++) if (has(list.getChildAt(i), text)) return list.getChildAt(i);
        throw new AssertionError("no row " + text + " in " + host.texts());
    }

    private static boolean listed(ListView list, String headline) {
        // A null list yields false, so waitFor may poll before the screen exists.
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Document && headline.equals(((Document) item).getHeadline())) return true;
        }
        return false;
    }

    private void tapRow(ListView list, String text) {
        View row = row(list, text);
        int pos = list.getPositionForView(row);
        // Clicks with the row's real position and id, as a user tap would, so the list's
        // item-click listener receives matching arguments.
        list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
        host.settle(300);
    }

    private static List<String> rowTexts(ListView list) {
        List<String> out = new ArrayList<>();
        // Heading rows are plain TextViews; other rows carry their label in R.id.text.
        for (int i = 0; i < list.getChildCount(); i++) if (list.getChildAt(i) instanceof TextView) out.add(String.valueOf(((TextView) list.getChildAt(i)).getText()));
        else out.add(text(list.getChildAt(i), R.id.text));
        return out;
    }

    private static String text(View root, int id) {
        return String.valueOf(((TextView) root.findViewById(id)).getText());
    }

    private static boolean has(View v, String text) {
        if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()))) return true;
        // Recurses through every child of a ViewGroup, so a match at any depth counts.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (has(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }
}
