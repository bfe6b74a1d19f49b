/*
 * Robolectric UI tests that sign in to the app against a local stub server and drive its folder
 * screens: the folder tree and clip lists, the media tabs with their counts, paging and
 * pull-to-refresh, custom and date sorting, in-folder and all-folder search, the favourites star,
 * similar-article groups, sharing, push messages and deep links, and screens being recreated. A
 * test may seed the server's store first, while holding the store's monitor, and then sign in. The
 * helpers find the current tab's list fragment through the static FolderFragment.instance and that
 * fragment's child fragment manager. Every wait goes through the host's settle or waitFor.
 */
package com.caldelia.wisenewsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.caldelia.wisenewsapp.classes.Document;
import com.caldelia.wisenewsapp.fragments.FolderDetailFragment;
import com.caldelia.wisenewsapp.fragments.FolderFragment;
import com.caldelia.wisenewsapp.fragments.FolderListsFragment;
import com.caldelia.wisenewsapp.fragments.FolderReorderFragment;
import com.caldelia.wisenewsapp.stubserver.Store;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FolderJobsTest {

    /**
     * The server is started once for the class and restarted after every test, so a test that
     * seeds the store starts from the state the restart leaves.
     */
    @BeforeClass public static void startServer() throws Exception { AppHost.startServer(); }
    @After public void freshServer() throws Exception { AppHost.restartServer(); }
    @AfterClass public static void stopServer() { AppHost.stopServer(); }

    /**
     * Reassigned by each test. Its activity field is swapped whenever an activity is rebuilt or
     * recreated, because every helper reads views and fragments through it.
     */
    private AppHost host;

    @Test
    public void allFoldersOpensAndClosesATreeAndALeafOpensWithMediaTabs() throws Exception {
        host = new AppHost().signIn("demo", "alice", "alice123");
        ListView folders = host.activity.findViewById(R.id.folder);
        // A tree row toggles its children: the first tap shows the child row checked next, and the
        // second tap on the same row hides it again.
        tapRow(folders, "Company News");
        host.settle(100);
        assertTrue(host.shows("Press and Results"));
        tapRow(folders, "Company News");
        host.settle(100);
        assertFalse(host.shows("Press and Results"));

        // The folder tree list is passed by id, and openFolder returns only after the first tab's
        // progress bar is gone.
        openFolder(R.id.folder, "Industry");
        assertEquals("Industry", FolderFragment.instance.getTitle().getText().toString());
        assertEquals("25", FolderFragment.instance.getCount().getText().toString());
        TabWidget tabs = FolderFragment.instance.getTabHost().getTabWidget();
        // The tabs are checked in their fixed order, All, Print and Web, each by its own name and
        // count views.
        String[] labels = {"All", "Print", "Web"}, counts = {"25", "19", "7"};
        for (int i = 0; i < 3; i++) {
            assertEquals(labels[i], ((TextView) tabs.getChildTabViewAt(i).findViewById(R.id.name)).getText().toString());
            assertEquals(counts[i], ((TextView) tabs.getChildTabViewAt(i).findViewById(R.id.count)).getText().toString());
        }
        // Only the first page of 20 is loaded, although the folder count says 25; the rest come
        // from scrolling, as the next test shows.
        assertEquals(20, docs().size());
        View row = rowOf("Rival B and Harbourline in talks on shared depots");
        assertEquals("Asia Weekly Company  Grace Ho A1", text(row, R.id.metadata));
        assertTrue(text(row, R.id.content).startsWith("People familiar with the matter"));
        // Only the time's shape is checked (four-digit year, then month, day, hour and minute),
        // not its value.
        assertTrue(text(row, R.id.time).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        assertTrue(row.findViewById(R.id.tone).isShown());
        assertFalse(row.findViewById(R.id.flag).isShown());
        // rowOf searches only the rows attached to the list, so the row further down has to be
        // scrolled into view before its flag can be read.
        scrollTo("E-commerce parcels drive air cargo growth");
        assertTrue(rowOf("E-commerce parcels drive air cargo growth").findViewById(R.id.flag).isShown());
    }

    @Test
    public void scrollingToTheEndAppendsTheNextPageAndPullingDownReloads() throws Exception {
        host = new AppHost().signIn("demo", "alice", "alice123");
        openFolder(R.id.folder, "Industry");
        assertEquals(20, docs().size());
        // Reaching the last row loads the second page, which brings the list to 25; the set of
        // headlines shows that the appended page repeats none of the first.
        scrollToEnd();
        assertEquals(25, docs().size());
        assertEquals(25, new HashSet<>(headlines()).size());

        // The extra article is added to the folder while holding the store's monitor, the same
        // lock every store edit in these tests takes.
        Store store = AppHost.server.store();
        synchronized (store) {
            store.addToFolder(store.article("1001"), "f-industry");
        }
        pullDown();
        // The count changes only once the reload triggered by the pull has finished, so the test
        // waits for 26 before checking that the list went back to a single page of 20 that
        // includes the new article.
        host.waitFor(() -> FolderFragment.instance.getCount().getText().toString().equals("26"), 5000);
        assertEquals("26", FolderFragment.instance.getCount().getText().toString());
        assertEquals(20, docs().size());
        assertTrue(headlines().contains("Harbourline opens new logistics hub in Kwai Chung"));
    }

    @Test
    public void unsortedHeaderSitsAfterTheSavedOrderAndTheJumpBarScrollsToIt() throws Exception {
        // The store is seeded before sign-in so the app's first load of the clip folder already
        // sees the copied articles and the saved order.
        Store store = AppHost.server.store();
        List<String> saved = new ArrayList<>();
        synchronized (store) {
            // an mClip folder of two pages, most of it in an order of its own
            for (Store.Article a : store.folderArticles("f-industry")) store.addToFolder(a, "m-weekly");
            // At most 22 ids go into the saved order: that is more than one page of 20, and the
            // remaining articles of the folder stay outside it.
            for (Store.Article a : store.folderArticles("m-weekly")) if (saved.size() < 22) saved.add(a.docId);
            store.customSort.put("m-weekly", saved);
        }
        host = new AppHost().signIn("demo", "alice", "alice123");
        openFolder(R.id.m_clip, "Weekly Clips");
        // With the custom order chosen, the first four headlines follow the saved id order rather
        // than the folder's own order.
        sortBy("Custom order");
        assertEquals(Arrays.asList("Harbourline chief executive outlines five-year plan", "Port volumes recover as exports pick up",
                "Shipping rates ease after peak season", "Green fuel trial for container ships begins"), headlines().subList(0, 4));
        assertEquals(20, docs().size());
        // the saved order fills the first page: the jump loads the rest, in the folder's order
        View bar = tab().getUnsort();
        // The jump bar is visible while the unsorted header is not loaded yet.
        assertTrue(bar.isShown());
        bar.performClick();
        host.settle(1500);
        ListView list = tab().getListView();
        // getChildAt indexes only the attached children, so the header's adapter position (20 plus
        // the list's header views) is turned into a child index by subtracting the first visible
        // position; with 2 header views and a first visible position of 22, that gives child 0.
        TextView top = (TextView) list.getChildAt(20 + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
        assertEquals("Unsorted (9)", top.getText().toString());
        // A top of 0 shows that the jump scrolled the unsorted header exactly to the top edge of
        // the list.
        assertEquals(0, top.getTop());
    }

    @Test
    public void searchInTheFolderAndInAllFoldersThenCancel() throws Exception {
        host = new AppHost().signIn("demo", "alice", "alice123");
        openFolder(R.id.folder, "Industry");
        View header = tab().getHeader();
        // The overlap view is tapped to reveal the search field. setQuery with submit set to true
        // runs the search at once.
        header.findViewById(R.id.overlap).performClick();
        ((SearchView) header.findViewById(R.id.search)).setQuery("port", true);
        waitLoaded();
        assertEquals("4", FolderFragment.instance.getCount().getText().toString());
        assertEquals(Arrays.asList("Typhoon season prompts port safety drills", "Smart port conference opens",
                "Mainland ports post double-digit growth", "Port congestion eases in Shenzhen"), headlines());
        ((Spinner) header.findViewById(R.id.spinner)).setSelection(1);
        host.settle(100);
        ((SearchView) header.findViewById(R.id.search)).setQuery("port", true);
        waitLoaded();
        assertEquals("5", FolderFragment.instance.getCount().getText().toString());
        assertTrue(headlines().contains("Harbourline reports record first-half profit"));
        // Cancelling restores the folder's full count of 25 and brings the overlap view back.
        header.findViewById(R.id.cancel).performClick();
        waitLoaded();
        assertEquals("25", FolderFragment.instance.getCount().getText().toString());
        assertTrue(header.findViewById(R.id.overlap).isShown());
    }

    @Test
    public void sortFromTheTitleMenuKeepsTheOrderForTheNextFolderAndPagesFollowOn() throws Exception {
        Store store = AppHost.server.store();
        synchronized (store) {
            // The size of the clip folder is checked again before each copy, so copying stops once
            // the folder holds 25 articles.
            for (Store.Article a : store.folderArticles("f-industry")) if (store.folderArticles("m-weekly").size() < 25) store.addToFolder(a, "m-weekly");
        }
        host = new AppHost().signIn("demo", "alice", "alice123");
        openFolder(R.id.m_clip, "Weekly Clips");
        sortBy("Oldest first");
        scrollToEnd();
        // The count and the loaded list are compared only after scrolling to the end, so every
        // page is in the list when the order is checked.
        assertEquals("23", FolderFragment.instance.getCount().getText().toString());
        assertEquals(23, docs().size());
        assertAscending(times());

        // The left bar button leaves this folder. The sort order chosen here must still apply when
        // the next clip folder opens.
        host.activity.findViewById(R.id.bar_left).performClick();
        host.settle(1500);
        openFolder(R.id.m_clip, "Daily Briefing");
        assertEquals("Daily Briefing", FolderFragment.instance.getTitle().getText().toString());
        assertAscending(times());
    }

    @Test
    public void starAddsTheArticleToTheFavouritesOnTheServerAndASecondTapRemovesIt() throws Exception {
        host = new AppHost().signIn("demo", "alice", "alice123");
        openFolder(R.id.folder, "Industry");
        ImageButton star = rowOf("Rival B and Harbourline in talks on shared depots").findViewById(R.id.star);
        // The star's state is read from the drawable resource it was created from: grey means not
        // a favourite and yellow means a favourite.
        assertEquals(R.drawable.star_full_grey, shadowOf(star.getDrawable()).getCreatedFromResId());
        star.performClick();
        host.settle(500);
        assertEquals(R.drawable.star_full_yellow, shadowOf(star.getDrawable()).getCreatedFromResId());
        // The server keeps favourites per signed-in account, and 1013 is the document id behind
        // the row that was starred.
        assertTrue(AppHost.server.store().favourites.get("demo/alice").contains("1013"));
        star.performClick();
        host.settle(500);
        assertEquals(R.drawable.star_full_grey, shadowOf(star.getDrawable()).getCreatedFromResId());
        assertFalse(AppHost.server.store().favourites.get("demo/alice").contains("1013"));
    }

    @Test
    public void similarBadgeOpensTheGroupedArticles() throws Exception {
        host = new AppHost().signIn("demo", "alice", "alice123");
        openFolder(R.id.folder, "Industry");
        scrollTo("Shipping rates ease after peak season");
        // The number badge shows how many similar articles are grouped under this row. Tapping it
        // opens a list of those articles under the group title.
        TextView badge = rowOf("Shipping rates ease after peak season").findViewById(R.id.number);
        assertEquals("2", badge.getText().toString());
        badge.performClick();
        host.waitFor(() -> host.shows("Container leasing rates stabilise"), 5000);
        assertTrue(host.shows(host.activity.getString(R.string.group_articles)));
        assertTrue(host.shows("Freight forwarders see steady bookings"));
        assertTrue(host.shows("Container leasing rates stabilise"));
    }

    @Test
    public void shareOneArticleOpensTheChooserWithTheArticleText() throws Exception {
        // A mail app is installed first so that the share has a target package to resolve to.
        AppHost.installMailApp();
        host = new AppHost().signIn("demo", "alice", "alice123");
        openFolder(R.id.folder, "Industry");
        rowOf("Rival B and Harbourline in talks on shared depots").findViewById(R.id.share).performClick();
        host.settle(1000);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real share intent, which is read back to check its target package,
        // subject and body.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.android.email", share.getPackage());
        assertEquals("Rival B and Harbourline in talks on shared depots", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("People familiar with the matter"));
    }

    @Test
    public void pushMessageViewAndLinkOpenTheFolderOnItsTabAndTheArticle() throws Exception {
        host = new AppHost().signIn("demo", "alice", "alice123");
        // The push payload travels as intent extras on the login screen: a JSON string with the
        // folder id, the media type and the document id, plus a title and a message that the
        // dialog shows.
        relaunch(new Intent(host.activity, LoginActivity.class)
                .putExtra("data", "{\"fid\":\"f-company-exec\",\"t\":\"print\",\"did\":\"D1004\"}")
                .putExtra("title", "Executives").putExtra("msg", "New chief financial officer"));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New chief financial officer", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The media type picks the tab by the order checked in the first test: print opens tab 1
        // and web opens tab 2.
        assertOpened("Executives", 1, "Harbourline appoints new chief financial officer");

        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("wisenewsapp://open?folderId=f-industry&mediaType=web&docId=D1007")).addCategory(Intent.CATEGORY_BROWSABLE);
        // The deep link is resolved through the package manager, as the system would do, so the
        // test depends on the manifest declaring an activity for this scheme with the browsable
        // category.
        ResolveInfo target = host.activity.getPackageManager().resolveActivity(link, 0);
        assertNotNull("no activity of the manifest takes the link", target);
        // The class name of the resolved activity is set explicitly so Robolectric can build that
        // activity from the link.
        relaunch(link.setClassName(host.activity, target.activityInfo.name));
        // This checks the metadata line of the article the link points to.
        assertOpened("Industry", 2, "NewsWire Online Shipping  Helen Yip ");
    }

    @Test
    public void aFolderOpenedByALinkStaysOnTopWhenItsScreenIsRecreated() throws Exception {
        host = new AppHost().signIn("demo", "alice", "alice123");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("wisenewsapp://open?folderId=f-industry&mediaType=web")).addCategory(Intent.CATEGORY_BROWSABLE);
        link.setClassName(host.activity, host.activity.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        // The link starts the login screen, which is expected to start the main screen. That
        // started intent is then taken from the shadow application and used to build the main
        // activity.
        host.activity = Robolectric.buildActivity(LoginActivity.class, link).setup().get();
        assertTrue(host.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 10000));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        host.activity = main.get();
        // The folder_lists fragment appearing shows that the linked folder has opened. The
        // recreate then happens with that folder on top.
        assertTrue(host.waitFor(() -> main.get().getSupportFragmentManager().findFragmentByTag("folder_lists") != null, 8000));
        host.settle(500);
        main.recreate();
        host.activity = main.get();
        host.settle(1500);
        // After recreation the all_folders fragment must still exist under its tag but not be
        // added, and the linked folder's title must be on top.
        assertFalse(main.get().getSupportFragmentManager().findFragmentByTag("all_folders").isAdded());
        assertEquals("Industry", FolderFragment.instance.getTitle().getText().toString());
    }

    @Test
    public void anArticleOpenFromAFolderClosesBackToTheListWhenItsScreenIsRecreated() throws Exception {
        host = new AppHost().signIn("demo", "alice", "alice123");
        openFolder(R.id.folder, "Industry");
        tapRow(tab().getListView(), "Rival B and Harbourline in talks on shared depots");
        // The detail screen counts as open only once its pager has an adapter.
        assertTrue(host.waitFor(() -> FolderDetailFragment.instance != null && FolderDetailFragment.instance.getViewPager().getAdapter() != null, 8000));
        host.settle(500);
        host.activity.recreate();
        host.settle(300);
        // Recreation yields a new activity, so the host is pointed at the activity that now holds
        // the folder fragment.
        host.activity = FolderFragment.instance.getActivity();
        waitLoaded();
        // After recreation no detail fragment remains; the folder list is shown with the tapped
        // row still in it.
        assertNull(((FragmentActivity) host.activity).getSupportFragmentManager().findFragmentByTag("folder_detail"));
        assertEquals("Industry", FolderFragment.instance.getTitle().getText().toString());
        assertTrue(host.shows("Rival B and Harbourline in talks on shared depots"));
    }

    @Test
    public void theReorderTitlePopClosesWhenTheReorderScreenIsRecreated() throws Exception {
        host = new AppHost().signIn("demo", "alice", "alice123");
        openFolder(R.id.folder, "Industry");
        FolderFragment.instance.getTitle().performClick();
        host.settle(300);
        host.activity.findViewById(R.id.reorder).performClick();
        assertTrue(host.waitFor(() -> FolderReorderFragment.instance != null && FolderReorderFragment.instance.getView() != null
                && ((ListView) FolderReorderFragment.instance.getView().findViewById(R.id.listview)).getCount() > 10, 8000));
        ((ListView) FolderReorderFragment.instance.getView().findViewById(R.id.listview)).setSelection(10);
        host.settle(200);
        FolderReorderFragment.instance.getView().findViewById(R.id.title).performClick();
        host.settle(300);
        assertTrue(host.shows(host.activity.getString(R.string.back_to_top)));
        host.activity.recreate();
        host.settle(300);
        host.activity = FolderReorderFragment.instance.getActivity();
        assertTrue(host.waitFor(() -> ((ListView) FolderReorderFragment.instance.getView().findViewById(R.id.listview)).getCount() > 10, 8000));
        // The popup is tied to the screen that was recreated: after recreation its tag is gone,
        // and the title shows the other entry.
        assertNull(((FragmentActivity) host.activity).getSupportFragmentManager().findFragmentByTag("reorder_title_pop"));
        assertFalse(host.shows(host.activity.getString(R.string.back_to_top)));
        assertTrue(host.shows(host.activity.getString(R.string.bring_to_top)));
    }

    @Test
    public void dismissingThePushMessageStaysOnAllFolders() throws Exception {
        host = new AppHost().signIn("demo", "alice", "alice123");
        relaunch(new Intent(host.activity, LoginActivity.class)
                .putExtra("data", "{\"fid\":\"f-industry\",\"t\":\"all\",\"did\":\"D1007\"}").putExtra("title", "Industry").putExtra("msg", "News"));
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.waitFor(() -> host.shows("Industry"), 5000);
        assertTrue(host.shows("Industry"));
        assertNull(((FragmentActivity) host.activity).getSupportFragmentManager().findFragmentByTag("folder_lists"));
    }

    @Test
    public void aSearchWithoutMatchesSaysSo() throws Exception {
        host = new AppHost().signIn("demo", "alice", "alice123");
        openFolder(R.id.folder, "Industry");
        View header = tab().getHeader();
        header.findViewById(R.id.overlap).performClick();
        ((SearchView) header.findViewById(R.id.search)).setQuery("zeppelin", true);
        waitLoaded();
        assertEquals("0", FolderFragment.instance.getCount().getText().toString());
        assertTrue(host.shows(host.activity.getString(R.string.no_articles)));
    }

    @Test
    public void aStarBeyondTheFavouritesLimitIsTakenBackWithAMessage() throws Exception {
        // The limit is put into the store's data before sign-in, so the server refuses the star
        // with an error once the limit is reached.
        AppHost.server.store().data.put("favouriteLimit", 2);
        host = new AppHost().signIn("demo", "alice", "alice123");
        openFolder(R.id.folder, "Industry");
        ImageButton star = rowOf("Rival B and Harbourline in talks on shared depots").findViewById(R.id.star);
        star.performClick();
        host.settle(500);
        // The refused star is set back to grey, and the dialog shows the limit message. The store
        // is checked to confirm that no favourite was recorded.
        assertEquals(R.drawable.star_full_grey, shadowOf(star.getDrawable()).getCreatedFromResId());
        assertEquals(host.activity.getString(R.string.error_limit_favourites),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(AppHost.server.store().favourites.get("demo/alice").contains("1013"));
    }

    // ---- helpers

    private void assertOpened(String folder, int tabIndex, String articleText) {
        assertTrue(host.waitFor(() -> ((FragmentActivity) host.activity).getSupportFragmentManager().findFragmentByTag("folder_detail") != null, 8000));
        host.settle(500);
        assertEquals(folder, FolderFragment.instance.getTitle().getText().toString());
        assertEquals(tabIndex, FolderFragment.instance.getTabHost().getCurrentTab());
        assertTrue(host.texts().toString(), host.shows(articleText));
    }

    /**
     * Builds the login activity from the given intent and expects it to bring up the main activity
     * within ten seconds; the short settle lets the main screen finish its first work.
     */
    private void relaunch(Intent intent) {
        host.activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        assertTrue(host.open(MainActivity.class, 10000));
        host.settle(300);
    }

    /**
     * Collects the insert time of each loaded document in list order.
     */
    private List<String> times() {
        List<String> out = new ArrayList<>();
        for (Document d : docs()) out.add(d.getInsertDateTime());
        return out;
    }

    /**
     * Compares the times as strings. That matches chronological order only while every time uses
     * the same fixed-width format with the year first.
     */
    private static void assertAscending(List<String> times) {
        List<String> sorted = new ArrayList<>(times);
        Collections.sort(sorted);
        assertEquals(sorted, times);
    }

    /**
     * The title opens a menu, and its sorting entry opens a popup window. The order is tapped by
     * its label in the latest popup's list, then the reload is awaited.
     */
    private void sortBy(String order) {
        FolderFragment.instance.getTitle().performClick();
        host.settle(300);
        host.activity.findViewById(R.id.sorting).performClick();
        host.settle(100);
        View pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        tapRow(pop.findViewById(R.id.listview), order);
        waitLoaded();
    }

    /**
     * The list id chooses which list holds the folder, the folder tree or the clip list.
     */
    private void openFolder(int listId, String name) {
        tapRow(host.activity.findViewById(listId), name);
        waitLoaded();
    }

    /**
     * The tab fragment is looked up by the current tab tag in the folder fragment's child manager.
     * It is null until that fragment is attached, which waitLoaded allows for.
     */
    private FolderListsFragment tab() {
        FolderFragment f = FolderFragment.instance;
        return (FolderListsFragment) f.getChildFragmentManager().findFragmentByTag(f.getTabHost().getCurrentTabTag());
    }

    /**
     * Settles first, so that the check for a hidden progress bar comes after the work posted by
     * the last action has been processed. It then waits up to eight seconds and settles once more
     * so the rows can lay out.
     */
    private void waitLoaded() {
        host.settle(200);
        assertTrue(host.waitFor(() -> tab() != null && tab().getView() != null
                && tab().getView().findViewById(R.id.progress_bar).getVisibility() == View.GONE, 8000));
        host.settle(100);
    }

    /**
     * These are the documents the adapter has loaded so far, not only the rows on screen.
     */
    private List<Document> docs() {
        return tab().getDocumentList().getDocuments();
    }

    private List<String> headlines() {
        List<String> out = new ArrayList<>();
        for (Document d : docs()) out.add(d.getHeadline());
        return out;
    }

    /**
     * Searches only the attached child rows. If the headline is not among them, the error lists
     * every text on screen.
     */
    private View rowOf(String headline) {
        ListView list = tab().getListView();
        for (int i = 0; i < list.getChildCount(); i++) if (has(list.getChildAt(i), headline)) return list.getChildAt(i);
        throw new AssertionError("no row " + headline + " in " + host.texts());
    }

    /**
     * The list position is the headline's index in the loaded documents plus the list's header
     * views. For example, index 7 with one header view selects position 8.
     */
    private void scrollTo(String headline) {
        ListView list = tab().getListView();
        list.setSelection(headlines().indexOf(headline) + list.getHeaderViewsCount());
        host.settle(100);
    }

    private void scrollToEnd() {
        ListView list = tab().getListView();
        // Scrolls down 150 pixels at a time until the last item is visible, stopping after at most
        // 200 steps. The final wait lets any page that loaded during the scroll finish.
        for (int i = 0; i < 200 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
            list.scrollListBy(150);
            host.settle(30);
        }
        waitLoaded();
    }

    private void pullDown() {
        ListView list = tab().getListView();
        // Scrolls up 300 pixels at a time until the first item is visible, at most 100 steps, so
        // the drag that follows starts at the top of the list.
        for (int i = 0; i < 100 && list.getFirstVisiblePosition() > 0; i++) {
            list.scrollListBy(-300);
            host.settle(30);
        }
        long t = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f, y = 20;
        // A synthetic drag down the middle of the list: down at y 20, ten moves 40 pixels apart
        // reaching y 420 at 100 ms, then up at the same point at 120 ms, a 400-pixel pull in all.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + i * 40, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y + 400, 0));
        host.settle(200);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * The position passed to performItemClick is the first visible position plus the child's
     * index, so header views count as they do in the adapter, and the item id is taken from that
     * position. Only the attached rows are searched.
     */
    private void tapRow(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (has(row, text)) {
                int pos = list.getFirstVisiblePosition() + i;
                list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /**
     * A depth-first search for a TextView whose whole text equals the string exactly; a text that
     * only contains the string does not count.
     */
    private static boolean has(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (has(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }
}
