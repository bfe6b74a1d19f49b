/*
 * Robolectric tests of a folder's filter screen and saved highlights. Each signs in, opens the
 * Industry folder, sets filter fields, applies them, and compares the headlines in the folder's
 * current tab with what the stub Store finds for an equivalent Store.Filter, so the expected side
 * comes from server data rather than fixed lists. Requests are tracked by index: mark() takes the
 * size of the server's request log, and awaitRequest waits for an endpoint name to appear after
 * that index. Saved-highlight tests also check the server's highlights map and the rows of the
 * folder_filter_pop pop-over.
 */
package com.caldelia.wisenewsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.caldelia.wisenewsapp.classes.Document;
import com.caldelia.wisenewsapp.fragments.FolderFiltersFragment;
import com.caldelia.wisenewsapp.fragments.FolderFragment;
import com.caldelia.wisenewsapp.stubserver.Store;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class FilterJobsTest {

    /**
     * The server starts once for the class, is restarted after every test so changes such as saved
     * highlights do not carry over, and is stopped at the end.
     */
    @BeforeClass public static void startServer() throws Exception { AppHost.startServer(); }
    @After public void freshServer() throws Exception { AppHost.restartServer(); }
    @AfterClass public static void stopServer() { AppHost.stopServer(); }

    private AppHost host;

    private FragmentActivity act() { return (FragmentActivity) host.activity; }

    /**
     * FolderFiltersFragment.instance is only usable while the filters screen has a view.
     */
    private View filtersView(int id) { return FolderFiltersFragment.instance.getView().findViewById(id); }

    /**
     * Asserting isShown first makes a hidden control fail the test instead of being clicked
     * silently.
     */
    private void tap(View v) { assertTrue(v.isShown()); v.performClick(); host.settle(150); }

    /** Clicks the row of the list that shows the text. */
    private void clickRow(ListView list, String text) {
        View r = row(list, text);
        int p = list.getPositionForView(r);
        list.performItemClick(r, p, list.getItemIdAtPosition(p));
        host.settle(150);
    }

    private static boolean has(View v, String text) {
        if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()))) return true;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (has(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    /** Waits for the app to ask the server for the endpoint (after the requests made so far) and settles. */
    private void awaitRequest(int from, String name) {
        // Only requests after from count, so an earlier request with the same name does not
        // satisfy the wait. The name doubles as the failure message.
        assertTrue(name, host.waitFor(() -> AppHost.server.requests.subList(from, AppHost.server.requests.size()).contains(name), 8000));
        // The extra settle lets the response reach the list before the test reads it.
        host.settle(600);
    }

    private int mark() { return AppHost.server.requests.size(); }

    private void signIn(String user) {
        // Passwords follow the user name plus "123", so bob signs in with bob123.
        host = new AppHost().signIn("demo", user, user + "123");
    }

    private void openFolder(String name) {
        int m = mark();
        clickRow(host.activity.findViewById(R.id.folder), name);
        awaitRequest(m, "getAllDocuments");
    }

    private void openFilters() {
        // bar_right on the folder opens the filters screen.
        tap(FolderFragment.instance.getView().findViewById(R.id.bar_right));
        host.settle(300);
    }

    private void apply() {
        int m = mark();
        // bar_right on the filters screen applies them; the folder reloads through
        // getAllDocuments.
        tap(filtersView(R.id.bar_right));
        awaitRequest(m, "getAllDocuments");
    }

    private String count() { return FolderFragment.instance.getCount().getText().toString(); }

    /** Headlines of the articles the current folder list holds. */
    private Set<String> shown() {
        // The list lives in a child fragment tagged with the current tab's tag. Reading the
        // adapter counts every article, including those off screen, and skips non-Document items
        // and null headlines.
        Fragment lists = FolderFragment.instance.getChildFragmentManager().findFragmentByTag(FolderFragment.instance.getTabHost().getCurrentTabTag());
        ListAdapter adapter = ((ListView) lists.getView().findViewById(R.id.folder_detail_listview)).getAdapter();
        Set<String> out = new HashSet<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Document && ((Document) adapter.getItem(i)).getHeadline() != null) out.add(((Document) adapter.getItem(i)).getHeadline());
        }
        return out;
    }

    /** Headlines of the server's articles matching the filter. */
    private static Set<String> matching(Store.Filter f) throws Exception {
        Set<String> out = new HashSet<>();
        // The store's own search, passed the same filter values the UI was given; the second
        // argument is always null here.
        for (Store.Article a : AppHost.server.store().find(f, null)) out.add(a.s("headline"));
        return out;
    }

    /**
     * Only the scalar fields are set here; callers add regions, pubTypes or pubIds to the filter's
     * sets.
     */
    private static Store.Filter filter(String folder, String period, String keyword, String author) {
        Store.Filter f = new Store.Filter();
        f.folderId = folder;
        f.period = period;
        f.keyword = keyword;
        f.author = author;
        return f;
    }

    /**
     * Calendar.add with DATE crosses month and year boundaries; for example, n = 6 on the 3rd
     * gives a date near the end of the previous month. The UI label uses yyyy-MM-dd and the filter
     * sent uses yyyyMMdd, hence the pattern argument.
     */
    private static String daysAgo(int n, String pattern) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -n);
        return new SimpleDateFormat(pattern, Locale.US).format(c.getTime());
    }

    private void pickDate(int viewId, int daysAgo) {
        tap(filtersView(viewId));
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -daysAgo);
        // Calendar.MONTH is zero-based, which is what DatePickerDialog.updateDate expects, so it
        // is passed unchanged.
        d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle(150);
    }

    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle(150);
    }

    private static EditText editIn(View v) {
        // Depth-first search returning the first EditText found, or null if there is none.
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = editIn(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    /**
     * Throws once the pop-over has closed, because the tag then finds no fragment.
     */
    private View pop(int id) { return act().getSupportFragmentManager().findFragmentByTag("folder_filter_pop").getView().findViewById(id); }

    /** The row of the list that shows the text. */
    private static View row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) if (has(list.getChildAt(i), text)) return list.getChildAt(i);
        // The failure message carries only the list's id.
        throw new AssertionError("no row " + text + " in " + list.getId());
    }

    private static String text(View row, int id) { return ((TextView) row.findViewById(id)).getText().toString(); }

    /** Swipes the row that shows the text from right to left. */
    private void swipe(ListView list, String text) {
        View r = row(list, text);
        // The swipe starts 20 px inside the right edge at the row's vertical middle and moves 60
        // px, then 150 px, left. The events are 20 ms apart and are dispatched straight to the
        // list.
        float y = r.getTop() + r.getHeight() / 2f, x = list.getWidth() - 20;
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        float[] xs = {x, x - 60, x - 150, x - 150};
        for (int i = 0; i < actions.length; i++) {
            MotionEvent ev = MotionEvent.obtain(t, t += 20, actions[i], xs[i], y, 0);
            list.dispatchTouchEvent(ev);
            ev.recycle();
        }
        host.settle(200);
    }

    private void openSavedList() {
        // Tapping saved_highlight opens the saved highlights list.
        tap(filtersView(R.id.saved_highlight));
        host.settle(200);
    }

    /** From the folder: the filter pop-up's Filters screen, its saved highlights opened. */
    private ListView savedHighlights() {
        openFilters();
        clickRow((ListView) pop(R.id.filters), "Filters");
        openSavedList();
        return (ListView) filtersView(R.id.saved_highlight_listview);
    }

    @Test
    public void keywordPeriodRegionMediaAndAuthorFilterTheListThenACustomRange() throws Exception {
        signIn("bob");
        openFolder("Industry");
        openFilters();
        ((EditText) filtersView(R.id.keyword)).setText("port");
        // Each list choice is made by clicking the row that shows the label.
        clickRow((ListView) filtersView(R.id.date_listview), "Last 7 days");
        tap(filtersView(R.id.region_radiobutton));
        // The region list is set to All and then Hong Kong; the expected filter holds only hk.
        clickRow((ListView) filtersView(R.id.region_listview), "All");
        clickRow((ListView) filtersView(R.id.region_listview), "Hong Kong");
        tap(filtersView(R.id.media_radiobutton));
        clickRow((ListView) filtersView(R.id.media_listview), "All media");
        clickRow((ListView) filtersView(R.id.media_listview), "Magazine");
        tap(filtersView(R.id.author_radiobutton));
        ((EditText) filtersView(R.id.author_edit)).setText("Grace");
        apply();

        // The filter sent to the server uses code values: last7days for "Last 7 days", hk, and
        // magazine.
        Store.Filter f = filter("f-industry", "last7days", "port", "Grace");
        f.regions.add("hk");
        f.pubTypes.add("magazine");
        assertEquals(matching(f), shown());
        assertEquals(String.valueOf(shown().size()), count());
        // Checking one known headline ensures the match is not trivially empty on both sides.
        assertTrue(shown().contains("Port volumes recover as exports pick up"));

        openFilters();
        ((EditText) filtersView(R.id.keyword)).setText("");
        clickRow((ListView) filtersView(R.id.date_listview), "Custom");
        pickDate(R.id.from, 6);
        pickDate(R.id.to, 2);
        assertEquals(daysAgo(6, "yyyy-MM-dd") + " - " + daysAgo(2, "yyyy-MM-dd"), ((TextView) filtersView(R.id.date)).getText().toString());
        // Switching to Last 7 days and back to Custom must keep the custom dates already picked.
        clickRow((ListView) filtersView(R.id.date_listview), "Last 7 days");
        clickRow((ListView) filtersView(R.id.date_listview), "Custom");
        assertEquals(daysAgo(6, "yyyy-MM-dd") + " - " + daysAgo(2, "yyyy-MM-dd"), ((TextView) filtersView(R.id.date)).getText().toString());
        tap(filtersView(R.id.author_radiobutton));
        ((EditText) filtersView(R.id.author_edit)).setText("");
        apply();
        // Region and media are not reset before this apply, so they stay in the expected filter.
        f = filter("f-industry", "custom", "", "");
        f.fromDate = daysAgo(6, "yyyyMMdd");
        f.toDate = daysAgo(2, "yyyyMMdd");
        f.regions.add("hk");
        f.pubTypes.add("magazine");
        assertEquals(matching(f), shown());
        assertEquals(String.valueOf(shown().size()), count());
    }

    @Test
    public void aSourceFoundByNameAndTickedLimitsTheListToIt() throws Exception {
        signIn("bob");
        openFolder("Industry");
        openFilters();
        tap(filtersView(R.id.media_radiobutton));
        int m = mark();
        ((SearchView) filtersView(R.id.media_search)).setQuery("weekly", true);
        awaitRequest(m, "getPubList");
        clickRow((ListView) filtersView(R.id.media_serach_listview), "Asia Weekly");
        assertEquals("Asia Weekly", ((TextView) filtersView(R.id.source)).getText().toString());
        apply();

        // The period was left untouched, so the default last30days applies; the ticked source is
        // expected as pub id P05.
        Store.Filter f = filter("f-industry", "last30days", "", "");
        f.pubIds.add("P05");
        assertEquals(matching(f), shown());
        assertEquals(String.valueOf(shown().size()), count());
    }

    @Test
    public void resetBringsBackTheDefaultsAndTheFullList() throws Exception {
        signIn("bob");
        openFolder("Industry");
        // all is the unfiltered count, compared after the reset.
        String all = count();
        openFilters();
        ((EditText) filtersView(R.id.keyword)).setText("port");
        clickRow((ListView) filtersView(R.id.date_listview), "Last 7 days");
        apply();
        assertFalse(all.equals(count()));

        openFilters();
        tap(filtersView(R.id.reset));
        int m = mark();
        confirm();
        awaitRequest(m, "getAllDocuments");
        assertEquals(all, count());
        openFilters();
        assertEquals("", ((EditText) filtersView(R.id.keyword)).getText().toString());
        // After the reset the labels show the defaults, in this order: date, region, media, source
        // and author.
        assertEquals(Arrays.asList("Last 30 days", "All regions", "All media", "All", "All"), Arrays.asList(
                ((TextView) filtersView(R.id.date)).getText().toString(), ((TextView) filtersView(R.id.region)).getText().toString(),
                ((TextView) filtersView(R.id.media)).getText().toString(), ((TextView) filtersView(R.id.source)).getText().toString(),
                ((TextView) filtersView(R.id.author)).getText().toString()));
        // With nothing left to reset, the reset control is hidden.
        assertFalse(filtersView(R.id.reset).isShown());
    }

    @Test
    public void theFilterSavedAsANamedHighlightIsOnTheServerMarksTheFolderAndShowsInThePopOver() throws Exception {
        signIn("bob");
        openFolder("Industry");
        openFilters();
        ((EditText) filtersView(R.id.keyword)).setText("port");
        tap(filtersView(R.id.save));
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        editIn(d.getWindow().getDecorView()).setText("Port watch");
        int m = mark();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Saving the highlight is followed by a getNewArrivalBySavedHighlight request, which this
        // waits for.
        awaitRequest(m, "getNewArrivalBySavedHighlight");

        List<JSONObject> saved = AppHost.server.store().highlights.get("demo/bob");
        assertEquals(1, saved.size());
        assertEquals(Arrays.asList("Port watch", "f-industry", "port"), Arrays.asList(saved.get(0).getString("savedHighlightName"),
                saved.get(0).getString("folderId"), saved.get(0).getString("keyword")));
        assertNotNull(FolderFragment.instance.getView());
        m = mark();
        tap(FolderFragment.instance.getView().findViewById(R.id.bar_left));
        // Leaving the folder reloads the folder list through getCategoryWithNum.
        awaitRequest(m, "getCategoryWithNum");
        ImageView mark = row(host.activity.findViewById(R.id.folder), "Industry").findViewById(R.id.highlight);
        // The Industry row now shows the highlight marker, identified by its drawable resource id.
        assertEquals(R.drawable.menu_hightlight_inactive, shadowOf(mark.getDrawable()).getCreatedFromResId());

        openFolder("Industry");
        openFilters();
        View r = row((ListView) pop(R.id.saved_highlight), "Port watch");
        // The highlight row's right-hand count equals the server's matches for the same folder,
        // period and keyword.
        assertEquals(String.valueOf(AppHost.server.store().find(filter("f-industry", "last30days", "port", ""), null).size()), text(r, R.id.right_text));
    }

    @Test
    public void aSavedHighlightPickedInThePopOverShowsItsNewArticlesAndFiltersTheList() throws Exception {
        signIn("alice");
        Store store = AppHost.server.store();
        // Adding article 1003 to the folder before it is opened gives alice's existing Port news
        // highlight one new article.
        store.addToFolder(store.article("1003"), "f-industry");
        openFolder("Industry");
        int m = mark();
        tap(FolderFragment.instance.getView().findViewById(R.id.bar_left));
        // Leaving the folder triggers getNewArrivalBySavedHighlight, which the pop-over's
        // new-article count depends on.
        awaitRequest(m, "getNewArrivalBySavedHighlight");
        openFolder("Industry");
        openFilters();
        View r = row((ListView) pop(R.id.saved_highlight), "Port news");
        Set<String> port = matching(filter("f-industry", "last30days", "port", ""));
        assertEquals("1", text(r, R.id.update_count));
        assertTrue(r.findViewById(R.id.update_count).isShown());
        assertEquals(String.valueOf(port.size()), text(r, R.id.right_text));

        m = mark();
        clickRow((ListView) pop(R.id.saved_highlight), "Port news");
        awaitRequest(m, "getAllDocuments");
        // The list after the pick may be smaller than the highlight's matches but never holds
        // anything outside them.
        assertTrue(port.containsAll(shown()));
        assertTrue(shown().contains("Harbourline reports record first-half profit"));
        assertEquals(String.valueOf(shown().size()), count());
        // Picking a highlight closes the pop-over, so its fragment is gone.
        assertNull(act().getSupportFragmentManager().findFragmentByTag("folder_filter_pop"));
    }

    @Test
    public void leavingTheFiltersWhileAPickedHighlightLoadsKeepsTheFolder() throws Exception {
        signIn("alice");
        openFolder("Industry");
        ListView saved = savedHighlights();
        View r = row(saved, "Port news");
        int p = saved.getPositionForView(r);
        int m = mark();
        saved.performItemClick(r, p, saved.getItemIdAtPosition(p));
        // The back stack is popped right after the pick, before its load ends. The folder view
        // must still be shown once the pick's getServerTime request is seen.
        act().getSupportFragmentManager().popBackStackImmediate();
        awaitRequest(m, "getServerTime");
        host.settle(1000);
        assertTrue(FolderFragment.instance.getView().isShown());
    }

    @Test
    public void aSavedHighlightIsEditedAndDeletedFromItsSwipedRow() throws Exception {
        signIn("alice");
        openFolder("Industry");
        ListView saved = savedHighlights();
        // Swiping a row reveals its edit and delete buttons.
        swipe(saved, "Port news");
        tap(row(saved, "Port news").findViewById(R.id.edit));
        assertEquals("Port news", ((EditText) filtersView(R.id.edit_title)).getText().toString());
        ((EditText) filtersView(R.id.keyword)).setText("rival");
        tap(filtersView(R.id.save));
        int m = mark();
        confirm();
        awaitRequest(m, "getAllDocuments");
        JSONObject h1 = AppHost.server.store().highlights.get("demo/alice").get(0);
        // The edit keeps the highlight's id (H1) and name and changes only its keyword, so it
        // updates the highlight rather than adding one.
        assertEquals(Arrays.asList("H1", "Port news", "rival"), Arrays.asList(h1.getString("savedHighlightId"), h1.getString("savedHighlightName"), h1.getString("keyword")));
        openFilters();
        assertEquals(String.valueOf(matching(filter("f-industry", "last30days", "rival", "")).size()), text(row((ListView) pop(R.id.saved_highlight), "Port news"), R.id.right_text));

        clickRow((ListView) pop(R.id.filters), "Filters");
        // The reset returns the folder to the defaults, so the saved list shown next comes from
        // the server and not from the edit in progress.
        tap(filtersView(R.id.reset));
        m = mark();
        confirm();
        awaitRequest(m, "getAllDocuments");
        saved = savedHighlights();
        assertEquals("rival", text(row(saved, "Port news"), R.id.saved_highlight_keyword));
        swipe(saved, "Port news");
        tap(row(saved, "Port news").findViewById(R.id.delete));
        m = mark();
        confirm();
        awaitRequest(m, "setSavedHighlight");
        assertTrue(AppHost.server.store().highlights.get("demo/alice").isEmpty());
        // With no highlights left, the saved-highlight entry on the filters screen is hidden.
        assertFalse(filtersView(R.id.saved_highlight).isShown());
    }

    @Test
    public void aHighlightNeedsANameBeforeItCanBeSaved() {
        signIn("bob");
        openFolder("Industry");
        openFilters();
        tap(filtersView(R.id.save));
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = editIn(d.getWindow().getDecorView());
        // The positive button stays disabled until the name field holds text, and is disabled
        // again when the text is cleared.
        assertFalse(d.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        name.setText("x");
        assertTrue(d.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        name.setText("");
        assertFalse(d.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        // No highlight was sent, since the dialog was never confirmed.
        assertFalse(AppHost.server.requests.contains("setSavedHighlight"));
    }

    @Test
    public void aFromDateAfterTheToDateMovesTheToDateThatIsSent() throws Exception {
        signIn("bob");
        openFolder("Industry");
        openFilters();
        clickRow((ListView) filtersView(R.id.date_listview), "Custom");
        pickDate(R.id.from, 6);
        pickDate(R.id.to, 5);
        // A from date (3 days ago) later than the to date (5 days ago) moves the to date to the
        // same day.
        pickDate(R.id.from, 3);
        assertEquals(daysAgo(3, "yyyy-MM-dd"), ((TextView) filtersView(R.id.to)).getText().toString());
        apply();
        Store.Filter f = filter("f-industry", "custom", "", "");
        // Both dates are that one day, and the assert below makes sure the server has articles for
        // it.
        f.fromDate = f.toDate = daysAgo(3, "yyyyMMdd");
        assertFalse(matching(f).isEmpty());
        assertEquals(matching(f), shown());
    }

    @Test
    public void theHighlightBeingEditedCannotBeSwiped() {
        signIn("alice");
        openFolder("Industry");
        ListView saved = savedHighlights();
        swipe(saved, "Port news");
        tap(row(saved, "Port news").findViewById(R.id.edit));
        openSavedList();
        // The highlight opened for editing does not reveal its edit button when swiped.
        swipe(saved, "Port news");
        assertFalse(row(saved, "Port news").findViewById(R.id.edit).isShown());
    }

    @Test
    public void pickingTheHighlightInUseAgainAsksNothing() {
        signIn("alice");
        openFolder("Industry");
        openFilters();
        int m = mark();
        clickRow((ListView) pop(R.id.saved_highlight), "Port news");
        awaitRequest(m, "getAllDocuments");
        openFilters();
        m = mark();
        clickRow((ListView) pop(R.id.saved_highlight), "Port news");
        host.settle(500);
        // Picking the highlight already in use sends no getServerTime request, and the pop-over
        // stays open.
        assertFalse(AppHost.server.requests.subList(m, AppHost.server.requests.size()).contains("getServerTime"));
        assertNotNull(act().getSupportFragmentManager().findFragmentByTag("folder_filter_pop"));
    }
}
