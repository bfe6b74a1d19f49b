/*
 * Robolectric tests that drive a folder's dashboard through its UI and check the chart cards
 * against counts taken straight from the stub server's store. Each test signs in and opens a
 * folder with openFolder, reaches the dashboard through the folder title menu, and waits in
 * loaded() for the progress bar to be gone before it reads any view. Cards are found by position
 * in the dashboard's LinearLayout, where every card is directly followed by its detail view, so
 * cardNames, card and detail all depend on that alternating layout. The server starts once for the
 * class and is restarted after each test.
 */
package com.caldelia.wisenewsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.caldelia.wisenewsapp.classes.Document;
import com.caldelia.wisenewsapp.fragments.FolderFragment;
import com.caldelia.wisenewsapp.fragments.FolderListsFragment;
import com.caldelia.wisenewsapp.stubserver.Store;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DashboardJobsTest {

    @BeforeClass public static void startServer() throws Exception { AppHost.startServer(); }
    @After public void freshServer() throws Exception { AppHost.restartServer(); }
    @AfterClass public static void stopServer() { AppHost.stopServer(); }

    /**
     * Card names in the order the dashboard must lay them out; assertions compare the whole list
     * with cardNames, so a missing, extra, repeated or reordered card fails.
     */
    private static final List<String> CHARTS = Arrays.asList("Article trend", "Top sources", "Top authors", "Top regions",
            "Media trend", "Print and web articles");

    /**
     * Set by openFolder, which every test calls before any helper that reads it.
     */
    private AppHost host;

    // ---- jobs

    @Test
    public void dashboardShowsOneCardPerChartWithNameDateRangeAndTopRanking() {
        openFolder("Industry");
        openDashboard();

        assertEquals(CHARTS, cardNames());
        assertFalse(shown(R.id.reset));
        assertEquals("Last 30 days", text(dash(), R.id.date));
        // A card's range covers 30 calendar days including today, so it starts 29 days back; for
        // example, if today were the 30th of a month, the range would start on the 1st.
        String range = day("yyyy-MM-dd", 29) + " - " + day("yyyy-MM-dd", 0);
        assertEquals(range, text(card("Article trend"), R.id.date));
        assertEquals(range, text(card("Print and web articles"), R.id.date));
        assertEquals("Shanghai Evening News", text(card("Top sources"), R.id.top_ranking));
        Map<String, Integer> bySource = counts(industry(), a -> a.pub.getString("enPubName"));
        // Checks that the source shown as top really has the highest count among the Industry
        // articles, not only that its name matches.
        assertEquals(Collections.max(bySource.values()), bySource.get("Shanghai Evening News"));
        assertEquals(Arrays.asList("Print", "Web"), Arrays.asList(text(card("Print and web articles"), R.id.first_text),
                text(card("Print and web articles"), R.id.second_text)));
    }

    @Test
    public void tappingAChartListsItsRowsAndTheSpinnerPicksTheMediaSeries() throws Exception {
        openFolder("Industry");
        openDashboard();

        card("Top sources").findViewById(R.id.chart).performClick();
        host.settle(200);
        View detail = detail("Top sources");
        assertTrue(detail.isShown());
        Map<String, Integer> bySource = counts(industry(), a -> a.pub.getString("enPubName"));
        List<List<String>> rows = rows(detail);
        assertEquals(bySource.size(), rows.size());
        // Each detail row holds the source name, then its count with a leading space; every row
        // must match the count computed from the store, and the row count must match the number of
        // distinct sources.
        for (List<String> row : rows) assertEquals(" " + bySource.get(row.get(0)), row.get(1));

        Spinner spinner = card("Media trend").findViewById(R.id.spinner);
        assertEquals(Arrays.asList("Print", "Web"), Arrays.asList(spinner.getAdapter().getItem(0), spinner.getAdapter().getItem(1)));
        spinner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        spinner.setSelection(1);
        host.settle(300);
        // Articles that are not web all fall under the empty-string key, which never matches an
        // MM-dd row label, so the lookup below ignores them.
        Map<String, Integer> webByDay = counts(industry(), a -> a.media().equals("web") ? day(a.time) : "");
        rows = rows(detail("Media trend"));
        // One row per day of the 30-day range, oldest first, so the last row (index 29) must be
        // today.
        assertEquals(30, rows.size());
        for (List<String> row : rows) {
            assertEquals("web: " + webByDay.getOrDefault(row.get(0), 0), row.get(1));
        }
        assertEquals(day("MM-dd", 0), rows.get(29).get(0));

        // The detail's handler collapses the panel again.
        detail.findViewById(R.id.handler).performClick();
        assertFalse(detail.isShown());
    }

    @Test
    public void tappingARowListsTheArticlesItCountsAndBackToDashboardReturns() throws Exception {
        openFolder("Industry");
        openDashboard();
        card("Top sources").findViewById(R.id.chart).performClick();
        host.settle(200);

        tapRow(detail("Top sources").findViewById(R.id.listview), "Shanghai Evening News");
        // Tapping the row opens the folder list filtered to that source; the wait ends once the
        // folder count reads 5.
        assertTrue(host.waitFor(() -> FolderFragment.instance.getCount().getText().toString().equals("5"), 5000));
        host.settle(300);
        assertFalse(dash().isVisible());
        assertTrue(fragment("folder_lists").isVisible());
        List<String> expected = new ArrayList<>(), listed = listed();
        // The source is matched by pubId rather than by name; the set comparison ignores order,
        // and the size check below catches duplicates.
        for (Store.Article a : industry()) if (a.pub.getString("pubId").equals("P04")) expected.add(a.s("headline"));
        assertEquals(new HashSet<>(expected), new HashSet<>(listed));
        assertEquals(5, listed.size());
        assertTrue(host.texts().contains(listed.get(0)));
        View back = host.activity.findViewById(R.id.back_to_dashboard);
        assertTrue(back.isShown());

        // Going back must restore the unfiltered dashboard: all charts, source "All" and no reset
        // button.
        back.performClick();
        loaded();
        assertTrue(dash().isVisible());
        assertEquals(CHARTS, cardNames());
        assertEquals("All", text(dash(), R.id.source));
        assertFalse(shown(R.id.reset));

        // a row of a chart other than Top sources
        card("Top authors").findViewById(R.id.horizontal_chart).performClick();
        host.settle(200);
        tapRow(detail("Top authors").findViewById(R.id.listview), "Helen Yip");
        List<String> byAuthor = new ArrayList<>();
        for (Store.Article a : industry()) if (a.s("author").equals("Helen Yip")) byAuthor.add(a.s("headline"));
        // Waits until the folder count equals the number of store articles by Helen Yip, so the
        // same tap-a-row path is checked on a horizontal chart.
        assertTrue(host.waitFor(() -> FolderFragment.instance.getCount().getText().toString().equals(String.valueOf(byAuthor.size())), 5000));
        host.settle(300);
        assertEquals(new HashSet<>(byAuthor), new HashSet<>(listed()));
    }

    @Test
    public void resetAfterAFilterReloadsTheDefaultCharts() throws Exception {
        openFolder("Competitors", "Rival A");
        // bar_right opens the folder filter screen; its own bar_right applies the chosen date.
        host.activity.findViewById(R.id.bar_right).performClick();
        host.settle(300);
        tapRow(host.activity.findViewById(R.id.date_listview), "Today");
        fragment("folder_filter").getView().findViewById(R.id.bar_right).performClick();
        host.settle(1000);
        openDashboard();

        assertEquals("Today", text(dash(), R.id.date));
        // With the Today filter the dashboard shows the no-charts view, no cards and a reset
        // button.
        assertTrue(shown(R.id.no_charts));
        assertTrue(cardNames().isEmpty());
        assertTrue(shown(R.id.reset));

        dash().getView().findViewById(R.id.reset).performClick();
        loaded();
        assertEquals("Last 30 days", text(dash(), R.id.date));
        assertEquals(CHARTS, cardNames());
        assertFalse(shown(R.id.no_charts));
        assertFalse(shown(R.id.reset));
    }

    @Test
    public void resetWhileTheFilteredChartsLoadShowsEachChartOnce() {
        openFolder("Competitors", "Rival A");
        host.activity.findViewById(R.id.bar_right).performClick();
        host.settle(300);
        tapRow(host.activity.findViewById(R.id.date_listview), "Last 7 days");
        fragment("folder_filter").getView().findViewById(R.id.bar_right).performClick();
        host.settle(1000);
        FolderFragment.instance.getTitle().performClick();
        host.settle(200);
        // A slow server: the filtered charts are still on their way when the user resets.
        synchronized (AppHost.server.store()) {
            host.activity.findViewById(R.id.dashboard).performClick();
            host.settle(200);
            dash().getView().findViewById(R.id.reset).performClick();
        }
        loaded();
        assertEquals("Last 30 days", text(dash(), R.id.date));
        assertEquals(CHARTS, cardNames());
    }

    // ---- rules

    @Test
    public void aSavedHighlightWithDefaultCriteriaCountsItsKeywordAndOffersNoReset() {
        openFolder("Industry");
        host.activity.findViewById(R.id.bar_right).performClick();
        host.settle(300);
        // Picking a saved highlight applies its criteria, which changes the top source but must
        // not count as a filter that offers reset.
        tapRow(host.activity.findViewById(R.id.saved_highlight), "Port news");
        host.settle(1500);
        openDashboard();

        assertEquals("HK Tech Blog", text(card("Top sources"), R.id.top_ranking));
        assertFalse(shown(R.id.reset));
    }

    // ---- helpers

    private void openFolder(String... path) {
        host = new AppHost().signIn("demo", "alice", "alice123");
        for (String name : path) {
            // Each name is tapped in order in the folder list, so a path like Competitors then
            // Rival A reaches a subfolder.
            tapRow(host.activity.findViewById(R.id.folder), name);
            host.settle(200);
        }
        // openDashboard taps the title, so the test waits until the title has a click listener.
        assertTrue(host.waitFor(() -> FolderFragment.instance != null && FolderFragment.instance.getTitle().hasOnClickListeners(), 5000));
        host.settle(300);
    }

    private void openDashboard() {
        FolderFragment.instance.getTitle().performClick();
        host.settle(200);
        host.activity.findViewById(R.id.dashboard).performClick();
        host.settle(200);
        loaded();
    }

    private void loaded() {
        // dash() stays null until the fragment is added; a GONE progress bar is the sign that the
        // charts have loaded.
        assertTrue(host.waitFor(() -> dash() != null && dash().getView() != null
                && dash().getView().findViewById(R.id.progress_bar).getVisibility() == View.GONE, 5000));
        host.settle(300);
    }

    /** The headlines the folder's first tab lists. */
    private List<String> listed() {
        List<String> listed = new ArrayList<>();
        // The child fragment tagged "0" is the first tab.
        FolderListsFragment list = (FolderListsFragment) FolderFragment.instance.getChildFragmentManager().findFragmentByTag("0");
        for (Document d : list.getDocumentList().getDocuments()) listed.add(d.getHeadline());
        return listed;
    }

    private Fragment fragment(String tag) {
        return ((FragmentActivity) host.activity).getSupportFragmentManager().findFragmentByTag(tag);
    }

    private Fragment dash() {
        return fragment("dashboard");
    }

    private boolean shown(int id) {
        return dash().getView().findViewById(id).isShown();
    }

    private LinearLayout charts() {
        return dash().getView().findViewById(R.id.layout);
    }

    private List<String> cardNames() {
        List<String> names = new ArrayList<>();
        // Steps by two to skip each card's detail view.
        for (int i = 0; i < charts().getChildCount(); i += 2) names.add(text(charts().getChildAt(i), R.id.name));
        return names;
    }

    private View card(String name) {
        // An unknown name gives indexOf -1 and getChildAt(-2), which returns null, so the caller
        // fails on its first use.
        return charts().getChildAt(2 * cardNames().indexOf(name));
    }

    private View detail(String name) {
        return charts().getChildAt(2 * cardNames().indexOf(name) + 1);
    }

    private static String text(Object parent, int id) {
        // Accepts either a fragment or a view.
        View v = parent instanceof Fragment ? ((Fragment) parent).getView() : (View) parent;
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static List<String> texts(View v, List<String> out) {
        // Only VISIBLE TextViews are collected, depth first, so hidden labels do not affect rows
        // or tapRow.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    private List<List<String>> rows(View detail) {
        ListView list = detail.findViewById(R.id.listview);
        List<List<String>> rows = new ArrayList<>();
        // Reads only the rows the ListView has laid out as children, not the whole adapter.
        for (int i = 0; i < list.getChildCount(); i++) rows.add(texts(list.getChildAt(i), new ArrayList<>()));
        return rows;
    }

    private void tapRow(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i), new ArrayList<>()).contains(text)) {
                // Child indexes start at the first visible row, so that position is added to get
                // the adapter position.
                int p = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), p, list.getItemIdAtPosition(p));
                return;
            }
        }
        throw new AssertionError(text + " not in " + texts(list, new ArrayList<>()));
    }

    /** The Industry folder's articles of the last 30 days on the server. */
    private static List<Store.Article> industry() {
        List<Store.Article> out = new ArrayList<>();
        // The cut-off is 31 days of milliseconds before now; only articles strictly newer than it
        // are kept.
        long from = System.currentTimeMillis() - 31 * 86400000L;
        for (Store.Article a : AppHost.server.store().folderArticles("f-industry")) if (a.time > from) out.add(a);
        return out;
    }

    /**
     * Lets a key extractor throw checked exceptions, such as those from reading JSON fields.
     */
    interface Key {
        String of(Store.Article a) throws Exception;
    }

    private static Map<String, Integer> counts(List<Store.Article> articles, Key key) {
        Map<String, Integer> counts = new HashMap<>();
        try {
            // Counts articles per key; for example, three articles from one source give that
            // source 3.
            for (Store.Article a : articles) counts.merge(key.of(a), 1, Integer::sum);
        } catch (Exception e) {
            // Any extractor failure becomes an unchecked exception and fails the test.
            throw new IllegalStateException(e);
        }
        return counts;
    }

    private static String day(long millis) {
        // Formats in the default time zone with US digits, matching the MM-dd labels of the detail
        // rows.
        return new SimpleDateFormat("MM-dd", Locale.US).format(millis);
    }

    private static String day(String pattern, int daysAgo) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        // Steps the calendar back by whole days, so 0 is today and 29 is the first day of the
        // range.
        c.add(java.util.Calendar.DATE, -daysAgo);
        return new SimpleDateFormat(pattern, Locale.US).format(c.getTime());
    }
}
