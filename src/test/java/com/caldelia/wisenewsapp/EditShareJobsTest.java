/*
 * Robolectric tests that sign in, open a folder from one of the side lists and then drive the
 * title menu, the edit bar, popup menus, dialogs and the article pager, checking both the rows on
 * screen and the stub server's store. Helpers find the current tab's list fragment through
 * FolderFragment.instance and its tab host; position, row and tapArticle map a document id to an
 * adapter position, counting header views. Every asynchronous server round trip is awaited through
 * waitFor, with an 8-second limit, and host.settle lets the UI run between steps. The server
 * starts once for the class and is restarted after each test.
 */
package com.caldelia.wisenewsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.caldelia.wisenewsapp.classes.Document;
import com.caldelia.wisenewsapp.fragments.DocumentDetailFragment;
import com.caldelia.wisenewsapp.fragments.FolderDetailFragment;
import com.caldelia.wisenewsapp.fragments.FolderEditPopFragment;
import com.caldelia.wisenewsapp.fragments.FolderFragment;
import com.caldelia.wisenewsapp.fragments.FolderListsFragment;
import com.caldelia.wisenewsapp.stubserver.Store;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The edit and share bars, move, copy, delete, labels, the article's floating menu, reorder and the mClip share. */
@RunWith(RobolectricTestRunner.class)
public class EditShareJobsTest {

    @BeforeClass public static void startServer() throws Exception { AppHost.startServer(); }
    @After public void freshServer() throws Exception { AppHost.restartServer(); }
    @AfterClass public static void stopServer() { AppHost.stopServer(); }

    /**
     * Set by openFolder, which every test calls first.
     */
    private AppHost host;

    @Test
    public void editBarCountsTappedArticlesAndSelectsByTheServersRule() {
        openFolder(R.id.diy_folder, "My Watchlist");
        startEdit("D1002", "D1026");
        // The edit bar shows how many articles have been tapped.
        assertTrue(host.shows("2 selected"));

        // Expected ids for each rule are the listed documents whose store article has mustRead "1"
        // (Must read) or tone "30" (Negative), in list order.
        for (String rule : new String[]{"Must read", "Negative"}) {
            barButton(R.id.select);
            pick(rule);
            List<String> expected = new ArrayList<>();
            for (Document d : list().getDocumentList().getDocuments()) {
                Store.Article a = article(d.getDocId());
                if (rule.equals("Must read") ? a.mustRead.equals("1") : a.tone.equals("30")) expected.add(d.getDocId());
            }
            // The list's selection must equal those ids in the same order.
            assertTrue(waitFor(() -> list().getDocIds().equals(expected)));
            // Both rules match exactly two of the listed articles, so the bar reads "2 selected"
            // each time.
            assertEquals(2, expected.size());
            assertTrue(host.shows(expected.size() + " selected"));
        }
    }

    @Test
    public void labelsReachTheServerAndTheRows() {
        openFolder(R.id.diy_folder, "My Watchlist");
        // Each step is option, expected mustRead and expected tone of D1002; for example, Negative
        // gives "1" and "30", and Remove all labels gives "0" and "0", which toneIcon maps to 0, a
        // hidden icon.
        String[][] steps = {{"Must read", "1", "20"}, {"Negative", "1", "30"}, {"Remove all labels", "0", "0"}};
        for (String[] step : steps) {
            startEdit("D1002", "D1026");
            barButton(R.id.label);
            pick(step[0]);
            // The edit bar leaving is the sign that the label request has been handled.
            assertTrue(waitFor(() -> !FolderEditPopFragment.instance.isAdded()));
            for (String id : Arrays.asList("D1002", "D1026")) {
                assertEquals(step[1], article(id).mustRead);
                // The flag icon must be visible exactly when mustRead is "1".
                assertEquals(step[1].equals("1"), row(id).findViewById(R.id.flag).getVisibility() == View.VISIBLE);
            }
            assertEquals(step[2], article("D1002").tone);
            // The tone icon's drawable must be the one matching the stored tone.
            assertEquals(toneIcon(step[2]), shown((ImageView) row("D1002").findViewById(R.id.tone)));
        }
    }

    @Test
    public void moveLeavesTheFolderAndCopyKeepsIt() {
        openFolder(R.id.diy_folder, "My Watchlist");
        startEdit("D1004", "D1035");
        barButton(R.id.move);
        Fragment move = screen("move_document");
        tapRow(tree(move, R.id.folder), "Industry");
        move.getView().findViewById(R.id.bar_right).performClick();
        // The move screen closes when the move is done.
        assertTrue(waitFor(() -> screenGone("move_document")));
        for (String id : Arrays.asList("D1004", "D1035")) {
            // Moved articles leave the loaded list and d-watch and are now in f-industry.
            assertFalse(loaded(id));
            assertTrue(AppHost.server.store().inFolder(article(id), "f-industry"));
            assertFalse(AppHost.server.store().inFolder(article(id), "d-watch"));
        }

        startEdit("D1002", "D1026");
        barButton(R.id.copy);
        Fragment copy = screen("copy_document");
        tapRow(tree(copy, R.id.folder), "Industry");
        // Regional is tapped before Hong Kong, after which d-reg-hk must be among the copy
        // targets.
        tapRow(tree(copy, R.id.diy_folder), "Regional");
        tapRow(tree(copy, R.id.diy_folder), "Hong Kong");
        copy.getView().findViewById(R.id.bar_right).performClick();
        // Waits on the last target of the last article, then checks all three folders for both.
        assertTrue(waitFor(() -> AppHost.server.store().inFolder(article("D1026"), "d-reg-hk")));
        for (String id : Arrays.asList("D1002", "D1026")) {
            // A copy keeps the article in d-watch as well as adding the targets.
            for (String f : Arrays.asList("f-industry", "d-reg-hk", "d-watch")) assertTrue(AppHost.server.store().inFolder(article(id), f));
            assertTrue(loaded(id));
        }
    }

    @Test
    public void deleteFromThisFolderAndFromAllFolders() {
        openFolder(R.id.diy_folder, "My Watchlist");
        // Counts read from the first two tab indicators before any delete; D1019 and D1033 must
        // each be counted in both tabs, since each delete lowers both by one.
        int all = tabCount(0), print = tabCount(1);
        startEdit("D1019");
        barButton(R.id.delete);
        pick("Delete from this folder");
        confirm("Delete the selected article(s) from current folder?");
        assertTrue(waitFor(() -> !loaded("D1019")));
        assertEquals(all - 1, tabCount(0));
        assertEquals(print - 1, tabCount(1));

        startEdit("D1033");
        barButton(R.id.delete);
        pick("Delete from all folders");
        confirm("Delete the selected article(s) from All Folders?");
        assertTrue(waitFor(() -> !loaded("D1033")));
        assertEquals(all - 2, tabCount(0));
        assertEquals(print - 2, tabCount(1));

        // The store records, per account and document, the folder ids a delete removed: from this
        // folder only d-watch, leaving D1019 in f-company-pr.
        assertEquals(Arrays.asList("d-watch"), new ArrayList<>(deleted().get("D1019")));
        assertTrue(AppHost.server.store().inFolder(article("D1019"), "f-company-pr"));
        // Delete from all folders removes all four folders in this order and leaves the article in
        // none.
        assertEquals(Arrays.asList("f-company-pr", "d-watch", "d-reg-hk", "m-daily"), new ArrayList<>(deleted().get("D1033")));
        assertTrue(article("D1033").folders.isEmpty());
    }

    @Test
    public void articleMenuAddsTextLabelsCopiesMovesAndDeletes() {
        openFolder(R.id.diy_folder, "My Watchlist");
        openArticle("D1002");
        fab(R.id.fab_add);
        pick("Translated headline");
        ((EditText) host.activity.findViewById(R.id.edit_edit)).setText("Hafen-Chef legt Plan vor");
        host.activity.findViewById(R.id.edit_add).performClick();
        assertTrue(waitFor(() -> "Hafen-Chef legt Plan vor".equals(article("D1002").translatedHeadline)));
        assertTrue(waitFor(() -> host.shows("Hafen-Chef legt Plan vor")));

        fab(R.id.fab_label);
        pick("Negative");
        assertTrue(waitFor(() -> article("D1002").tone.equals("30")));
        // The page's tone icon must switch to the negative drawable.
        assertTrue(waitFor(() -> shown((ImageView) page().getView().findViewById(R.id.tone)) == R.drawable.detail_negative));

        fab(R.id.fab_copy);
        Fragment copy = screen("copy_document");
        tapRow(tree(copy, R.id.folder), "Industry");
        copy.getView().findViewById(R.id.bar_right).performClick();
        assertTrue(waitFor(() -> AppHost.server.store().inFolder(article("D1002"), "f-industry")));

        // The result of this wait is not checked; the move below runs either way.
        waitFor(() -> screenGone("copy_document"));
        fab(R.id.fab_move);
        Fragment move = screen("move_document");
        tapRow(tree(move, R.id.diy_folder), "Regional");
        tapRow(tree(move, R.id.diy_folder), "Mainland");
        move.getView().findViewById(R.id.bar_right).performClick();
        assertTrue(waitFor(() -> screenGone("move_document")));
        assertTrue(AppHost.server.store().inFolder(article("D1002"), "d-reg-cn"));
        assertFalse(AppHost.server.store().inFolder(article("D1002"), "d-watch"));
        // After the move, D1002 is no longer in the loaded list.
        assertFalse(loaded("D1002"));

        // The pager now shows another article, so its id is taken before deleting it.
        String shown = page().getDocument().getDocId();
        fab(R.id.fab_delete);
        pick("Delete from this folder");
        confirm("Delete the selected article(s) from current folder?");
        assertTrue(waitFor(() -> !loaded(shown)));
        assertEquals(Arrays.asList("d-watch"), new ArrayList<>(deleted().get(shown)));
    }

    @Test
    public void shareOpensTheChooserWithTheSelectedArticles() {
        AppHost.installMailApp();
        openFolder(R.id.diy_folder, "My Watchlist");
        titleMenu(R.id.share);
        tapArticle("D1002");
        tapArticle("D1026");
        assertTrue(host.shows("2 selected"));
        // The share button is in the fragment held by the edit pop container.
        act().getSupportFragmentManager().findFragmentById(R.id.edit_pop_fragment_container).getView().findViewById(R.id.share).performClick();
        // peek does not consume the started activity, so the following get still returns it.
        assertTrue(waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real share intent in EXTRA_INTENT; its EXTRA_TEXT must hold both
        // headlines.
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains(article("D1002").s("headline")));
        assertTrue(text.contains(article("D1026").s("headline")));
    }

    @Test
    public void reorderSavesTheOrderAndTheRestIsUnsorted() {
        openFolder(R.id.diy_folder, "My Watchlist");
        FolderFragment.instance.getTabHost().setCurrentTab(1);
        assertTrue(waitFor(() -> list() != null && !list().getDocumentList().getDocuments().isEmpty()));
        // Reorders in the second tab with a drag, and returns the order that was saved.
        List<String> order = reorder(true);
        assertTrue(waitFor(() -> !list().getDocumentList().getDocuments().isEmpty()));
        List<String> shown = ids();
        List<String> expected = new ArrayList<>(order);
        // The tab may show only some of the saved documents; filtered to those, the saved order
        // must equal what the tab shows.
        expected.retainAll(shown);
        assertEquals(expected, shown);
        // The server keeps the full saved order for d-watch.
        assertEquals(order, AppHost.server.store().customSort.get("d-watch"));

        FolderFragment.instance.getTabHost().setCurrentTab(0);
        // The first tab must list more documents than the second.
        assertTrue(waitFor(() -> list().getDocumentList().getDocuments().size() > shown.size()));
        List<String> rows = new ArrayList<>();
        ListView lv = list().getListView();
        // Every adapter row is built with getView, skipping header and footer rows, so rows that
        // are not on screen are read too.
        for (int i = lv.getHeaderViewsCount(); i < lv.getAdapter().getCount() - lv.getFooterViewsCount(); i++) rows.addAll(texts(lv.getAdapter().getView(i, null, lv)));
        assertTrue(rows.contains("Unsorted (3)"));
        // The "Unsorted (3)" label must come after the headline of the last sorted document.
        assertTrue(rows.indexOf("Unsorted (3)") > rows.indexOf(article(shown.get(shown.size() - 1)).s("headline")));

        // Popping the back stack returns to the screen with the mClip list.
        act().getSupportFragmentManager().popBackStack();
        host.settle(300);
        tapRow((ListView) host.activity.findViewById(R.id.m_clip), "Weekly Clips");
        waitFor(() -> list() != null && !list().getDocumentList().getDocuments().isEmpty());
        // An mClip is reordered without a drag; the save goes out as a saveCustomSortMClip
        // request.
        List<String> clips = reorder(false);
        assertTrue(AppHost.server.requests.contains("saveCustomSortMClip"));
        assertEquals(clips, AppHost.server.store().customSort.get("m-weekly"));
        // The list reloads in the saved order.
        assertTrue(waitFor(() -> ids().equals(clips)));
    }

    @Test
    public void mClipSharedByEmailAndFolderUpdateSent() {
        openFolder(R.id.m_clip, "Weekly Clips");
        titleMenu(R.id.share_mclip);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View send = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Send stays disabled until an email address is entered.
        assertFalse(send.isEnabled());
        // The first EditText found in the dialog's view tree, depth first.
        EditText email = find(dialog.getWindow().getDecorView(), EditText.class);
        email.setText("boss@example.com");
        assertTrue(send.isEnabled());
        send.performClick();
        assertTrue(waitFor(() -> !AppHost.server.store().mClipShares.isEmpty()));
        JSONObject share = AppHost.server.store().mClipShares.get(0);
        assertEquals("boss@example.com", share.optString("emailAddress"));
        assertEquals("m-weekly", share.optString("mClipId"));

        titleMenu(R.id.send_notification);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> !AppHost.server.store().folderPushes.isEmpty()));
        assertEquals("m-weekly", AppHost.server.store().folderPushes.get(0).optString("folderId"));

        // With the server gone, both requests say that they failed.
        AppHost.stopServer();
        titleMenu(R.id.share_mclip);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText("boss@example.com");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> host.activity.getString(R.string.no_network).equals(ShadowToast.getTextOfLatestToast())));
        // Clears the last toast, so the second check cannot pass on the first one's text.
        ShadowToast.reset();
        titleMenu(R.id.send_notification);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> host.activity.getString(R.string.no_network).equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void editBarWithNothingSelectedOffersOnlySelect() {
        openFolder(R.id.diy_folder, "My Watchlist");
        titleMenu(R.id.edit);
        assertTrue(host.shows("Select to edit"));
        View bar = FolderEditPopFragment.instance.getView();
        assertTrue(bar.findViewById(R.id.select).hasOnClickListeners());
        // With nothing selected only Select has a click listener; Label, Move, Copy and Delete
        // have none.
        for (int id : new int[]{R.id.label, R.id.move, R.id.copy, R.id.delete}) assertFalse(bar.findViewById(id).hasOnClickListeners());
        tapArticle("D1002");
        // A second tap on the same article deselects it, so the bar goes back to "Select to edit".
        tapArticle("D1002");
        assertTrue(host.shows("Select to edit"));
        assertFalse(bar.findViewById(R.id.delete).hasOnClickListeners());
    }

    @Test
    public void folderTreeStaysSingleWhenTheCopyScreenIsResumed() {
        openFolder(R.id.diy_folder, "My Watchlist");
        startEdit("D1002");
        barButton(R.id.copy);
        Fragment copy = screen("copy_document");
        // The folder tree's row count before a pause and resume must not change afterwards, so
        // rows are not added a second time.
        int rows = tree(copy, R.id.folder).getAdapter().getCount();
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(host.activity);
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(host.activity);
        host.settle(1000);
        assertEquals(rows, tree(copy, R.id.folder).getAdapter().getCount());
    }

    @Test
    public void deleteCancelledKeepsTheArticle() {
        openFolder(R.id.diy_folder, "My Watchlist");
        startEdit("D1019");
        barButton(R.id.delete);
        pick("Delete from this folder");
        // The negative button cancels the delete; the article must stay loaded and in d-watch, and
        // no addDocuments request may be seen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.settle(500);
        assertTrue(loaded("D1019"));
        assertTrue(AppHost.server.store().inFolder(article("D1019"), "d-watch"));
        assertFalse(AppHost.server.requests.contains("addDocuments"));
    }

    // ---- helpers

    private void openFolder(int section, String name) {
        host = new AppHost().signIn("demo", "alice", "alice123");
        tapRow((ListView) host.activity.findViewById(section), name);
        // The folder counts as open once the current tab's list has documents.
        assertTrue(waitFor(() -> list() != null && !list().getDocumentList().getDocuments().isEmpty()));
    }

    private boolean waitFor(BooleanSupplier condition) {
        // Every wait in these tests uses an 8-second limit.
        return host.waitFor(condition, 8000);
    }

    private FragmentActivity act() {
        return (FragmentActivity) host.activity;
    }

    private static Store.Article article(String docId) {
        return AppHost.server.store().article(docId);
    }

    private static java.util.Map<String, java.util.Set<String>> deleted() {
        // Deletes are recorded per account, keyed "demo/alice".
        return AppHost.server.store().deleted.get("demo/alice");
    }

    private FolderListsFragment list() {
        FolderFragment f = FolderFragment.instance;
        // The current tab's tag names its child list fragment; null until a FolderFragment exists.
        return f == null ? null : (FolderListsFragment) f.getChildFragmentManager().findFragmentByTag(f.getTabHost().getCurrentTabTag());
    }

    private List<String> ids() {
        List<String> out = new ArrayList<>();
        // Keeps only documents with an id the store knows, and maps each to the store article's
        // docId.
        for (Document d : list().getDocumentList().getDocuments()) if (d.getDocId() != null && article(d.getDocId()) != null) out.add(article(d.getDocId()).docId);
        return out;
    }

    private static int tabCount(int tab) {
        View indicator = FolderFragment.instance.getTabHost().getTabWidget().getChildTabViewAt(tab);
        // Parses the count shown on the tab indicator; a non-numeric text throws.
        return Integer.parseInt(((TextView) indicator.findViewById(R.id.count)).getText().toString());
    }

    private static int toneIcon(String tone) {
        // Tone "30" is the negative icon, "20" the neutral one, and any other tone is 0, meaning
        // no icon.
        return tone.equals("30") ? R.drawable.detail_negative : tone.equals("20") ? R.drawable.detail_neutral : 0;
    }

    /** The drawable an icon shows, or 0 when it is hidden. */
    private static int shown(ImageView icon) {
        // The shadow drawable reports the resource id it was created from.
        return icon.getVisibility() != View.VISIBLE || icon.getDrawable() == null ? 0 : shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    private boolean loaded(String docId) {
        return ids().contains(docId);
    }

    private int position(String docId) {
        List<Document> docs = list().getDocumentList().getDocuments();
        // Header views come before the documents, so their count is added to get the adapter
        // position.
        for (int i = 0; i < docs.size(); i++) if (docId.equals(docs.get(i).getDocId())) return i + list().getListView().getHeaderViewsCount();
        throw new AssertionError("not listed: " + docId);
    }

    private View row(String docId) {
        ListView lv = list().getListView();
        // Builds a fresh row from the adapter, so rows that are not on screen can be read.
        return lv.getAdapter().getView(position(docId), null, lv);
    }

    private void tapArticle(String docId) {
        ListView lv = list().getListView();
        int pos = position(docId);
        // The click uses a freshly built row view and the adapter's id for that position.
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, lv.getAdapter().getItemId(pos));
        host.settle(100);
    }

    private void titleMenu(int item) {
        FolderFragment.instance.getTitle().performClick();
        host.settle(200);
        // The title opens a pop fragment tagged folder_title_pop; the item is clicked inside it.
        act().getSupportFragmentManager().findFragmentByTag("folder_title_pop").getView().findViewById(item).performClick();
        host.settle(300);
    }

    private void startEdit(String... docIds) {
        titleMenu(R.id.edit);
        for (String id : docIds) tapArticle(id);
    }

    private void barButton(int id) {
        FolderEditPopFragment.instance.getView().findViewById(id).performClick();
        host.settle(300);
    }

    private void pick(String option) {
        // Picks from the most recently shown popup window.
        PopupWindow pw = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        tapRow((ListView) pw.getContentView().findViewById(R.id.listview), option);
    }

    private void confirm(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's message must match exactly before the positive button is pressed.
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle(100);
    }

    private Fragment screen(String tag) {
        assertTrue(waitFor(() -> act().getSupportFragmentManager().findFragmentByTag(tag) != null));
        Fragment f = act().getSupportFragmentManager().findFragmentByTag(tag);
        // The screen is only returned once its folder tree has rows.
        assertTrue(waitFor(() -> tree(f, R.id.folder).getAdapter().getCount() > 0));
        return f;
    }

    private boolean screenGone(String tag) {
        return act().getSupportFragmentManager().findFragmentByTag(tag) == null;
    }

    private static ListView tree(Fragment f, int id) {
        return (ListView) f.getView().findViewById(id);
    }

    private void openArticle(String docId) {
        tapArticle(docId);
        assertTrue(waitFor(() -> FolderDetailFragment.instance != null && page() != null && page().getFabMenu() != null
                && page().getFabMenu().getVisibility() == View.VISIBLE));
    }

    private DocumentDetailFragment page() {
        FolderDetailFragment f = FolderDetailFragment.instance;
        // The page is the pager adapter's fragment at the pager's current item.
        return (DocumentDetailFragment) f.getFragmentPagerAdapter().getmFragments().get(f.getViewPager().getCurrentItem());
    }

    private void fab(int id) {
        assertTrue(waitFor(() -> page().getView() != null && page().getFabMenu().getVisibility() == View.VISIBLE));
        // The menu is opened before its item is clicked.
        page().getFabMenu().open(false);
        page().getView().findViewById(id).performClick();
        host.settle(400);
    }

    /** Reorders on the reorder screen: drags the second row to the top, brings rows 5 and 6 up, saves; the saved order. */
    private List<String> reorder(boolean drag) {
        titleMenu(R.id.reorder);
        Fragment f = act().getSupportFragmentManager().findFragmentByTag("folder_reorder");
        ListView lv = (ListView) f.getView().findViewById(R.id.listview);
        // At least seven rows are needed, because rows 5 and 6 are selected below, and at least
        // two must be laid out for the drag.
        assertTrue(waitFor(() -> lv.getAdapter().getCount() > 6 && lv.getChildCount() > 1));
        List<String> order = reorderIds(lv);
        if (drag) {
            View handle = lv.getChildAt(1).findViewById(R.id.handler);
            int[] at = new int[2], list = new int[2];
            handle.getLocationInWindow(at);
            lv.getLocationInWindow(list);
            // Centre of row 1's handle, converted from window to ListView coordinates.
            float x = at[0] - list[0] + handle.getWidth() / 2f, y = at[1] - list[1] + handle.getHeight() / 2f;
            touch(lv, MotionEvent.ACTION_DOWN, x, y);
            // The finger moves up one row height and then to y = 5, near the top, before release;
            // the expected order swaps the first two ids.
            touch(lv, MotionEvent.ACTION_MOVE, x, y - lv.getChildAt(0).getHeight());
            touch(lv, MotionEvent.ACTION_MOVE, x, 5);
            touch(lv, MotionEvent.ACTION_UP, x, 5);
            order.add(0, order.remove(1));
            assertEquals(order, reorderIds(lv));
        }
        // Rows 5 and 6 are selected by item clicks, with the position used as the id.
        for (int i : new int[]{5, 6}) lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
        f.getView().findViewById(R.id.bring_to_top).performClick();
        host.settle(200);
        // remove(5) twice takes the old rows 5 and 6, since the second row shifts into index 5;
        // for example, a,b,c,d,e,f,g becomes f,g,a,b,c,d,e.
        order.addAll(0, Arrays.asList(order.remove(5), order.remove(5)));
        assertEquals(order, reorderIds(lv));
        f.getView().findViewById(R.id.bar_right).performClick();
        // Saving asks for confirmation; the positive button confirms.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> screenGone("folder_reorder")));
        return order;
    }

    private static List<String> reorderIds(ListView lv) {
        List<String> out = new ArrayList<>();
        // Reads every adapter item, not only laid-out rows, as store docIds.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) out.add(article(((Document) lv.getAdapter().getItem(i)).getDocId()).docId);
        return out;
    }

    private void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are both now; the event is recycled after dispatch.
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
        host.settle(50);
    }

    private void tapRow(ListView list, String text) {
        ListAdapter a = list.getAdapter();
        // Walks the adapter rather than the laid-out children, so the index is the adapter
        // position, header rows included.
        for (int i = 0; i < a.getCount(); i++) {
            View row = a.getView(i, null, list);
            if (texts(row).contains(text)) {
                list.performItemClick(row, i, a.getItemId(i));
                host.settle(300);
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        // Unlike the visibility check used for dashboard rows, every TextView is collected here,
        // hidden ones too.
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    private static <T extends View> T find(View v, Class<T> type) {
        // Depth-first search that returns the first view of the type, or null if there is none.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }
}
