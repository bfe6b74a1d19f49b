/*
 * Robolectric tests that sign in to the app and drive its social-listening campaign screens: the
 * campaign list, per-media tabs, the post listing and detail pager, sharing, charts, the date
 * filter and the subscription request. Expected values come from the same stub-server store the
 * app reads, through the posts, count and day helpers, so the assertions do not hard-code post
 * data. Each test first sets host by signing in, usually through open; every UI helper reads
 * host.activity or FolderFragment.instance and must run after that. The helpers find fragments by
 * tag or container id, click views, settle the looper and read text back out of view trees.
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
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.caldelia.wisenewsapp.async.callback.GetAnnouncementCallback;
import com.caldelia.wisenewsapp.async.callback.GetMaintenanceCallback;
import com.caldelia.wisenewsapp.async.response.GetAnnouncementResponse;
import com.caldelia.wisenewsapp.async.response.GetMaintenanceResponse;
import com.caldelia.wisenewsapp.async.task.GetAnnouncementAsyncTask;
import com.caldelia.wisenewsapp.async.task.GetMaintenanceAsyncTask;
import com.caldelia.wisenewsapp.fragments.FolderFragment;
import com.caldelia.wisenewsapp.fragments.SNSLiteDashboardFragment;
import com.caldelia.wisenewsapp.fragments.SNSLitePostListingFragment;
import com.caldelia.wisenewsapp.stubserver.Store;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Tests are grouped as jobs a user does, rules about what must not happen, and helpers shared by
 * both.
 */
@RunWith(RobolectricTestRunner.class)
public class SnsLiteJobsTest {

    @BeforeClass public static void startServer() throws Exception { AppHost.startServer(); }
    @After public void freshServer() throws Exception { AppHost.restartServer(); }
    @AfterClass public static void stopServer() { AppHost.stopServer(); }

    /**
     * MEDIA and LABELS are parallel lists, and a media code's label is
     * LABELS.get(MEDIA.indexOf(code)): "SINA_WEIBO" at index 2 gives "Weibo". A code missing from
     * MEDIA gives index -1, and get then throws.
     */
    private static final List<String> MEDIA = Arrays.asList("ALL", "FACEBOOK", "SINA_WEIBO", "WECHAT", "FORUM", "BLOG", "INSTAGRAM");
    private static final List<String> LABELS = Arrays.asList("All", "Facebook", "Weibo", "WeChat", "Forum", "Blog", "Instagram");

    /**
     * Set by signIn in each test; act, social, listing and the other helpers dereference it.
     */
    private AppHost host;

    // ---- jobs

    @Test
    @Config(qualifiers = "zh-rTW")
    public void socialSectionListsTheGroupsCampaignsInTheChosenLanguage() {
        host = new AppHost().signIn("demo", "alice", "alice123");
        // The demo group has two campaigns, so two rows mean the list has loaded.
        assertTrue(host.waitFor(() -> social().getChildCount() == 2, 3000));
        assertTrue(host.activity.findViewById(R.id.social_header).isShown());
        // texts walks every row and collects the visible TextView strings, so the check holds
        // whatever the row layout order. It expects the localized name of the first campaign and
        // the plain name of the one without localized names.
        List<String> names = texts(social(), new ArrayList<>());
        assertTrue(names.toString(), names.containsAll(Arrays.asList("品牌監察", "Product Launch")));
    }

    @Test
    public void aCampaignHasATabPerMediaWithCountsAndItsPostsPageToTheEnd() throws Exception {
        open("Brand Watch");
        List<String> tabs = new ArrayList<>();
        // Only these five media are expected as tabs. Each label is the media label plus its post
        // count over days 0 to 6: with 3 Facebook posts in that window, "Facebook 3".
        for (String m : Arrays.asList("ALL", "FACEBOOK", "SINA_WEIBO", "FORUM", "BLOG")) {
            tabs.add(LABELS.get(MEDIA.indexOf(m)) + " " + posts("101", m, 0, 6).size());
        }
        assertEquals(tabs, tabs());
        assertEquals("Brand Watch", FolderFragment.instance.getTitle().getText().toString());

        List<JSONObject> all = posts("101", "ALL", 0, 6);
        // The first load puts 8 posts in the adapter. The scroll loop below depends on the store
        // holding more than that.
        assertEquals(8, listing().getAdapter().getCount());
        JSONObject p = all.get(0);
        // The first post sits at child 1, not 0, because child 0 of the list is not a post row.
        View row = list().getChildAt(1);
        assertEquals(p.getString("author"), text(row, R.id.tv_author));
        assertEquals(day(p.getInt("day")), text(row, R.id.tv_date));
        assertEquals(LABELS.get(MEDIA.indexOf(p.getString("media"))), text(row, R.id.tv_media));
        assertEquals(p.getString("score"), text(row, R.id.tv_sentiment));
        assertEquals(p.getInt("commentCount") + " comments", text(row, R.id.tv_commentCount));
        TextView content = row.findViewById(R.id.tv_content);
        // Bold tags in the stored content are stripped from the shown text, and the bold part
        // becomes a BackgroundColorSpan. The first span must cover exactly "Harbourline".
        String plain = p.getString("content").replaceAll("</?b>", "");
        assertEquals(plain, content.getText().toString());
        Spanned marked = (Spanned) content.getText();
        BackgroundColorSpan span = marked.getSpans(0, marked.length(), BackgroundColorSpan.class)[0];
        assertEquals("Harbourline", plain.substring(marked.getSpanStart(span), marked.getSpanEnd(span)));

        // Scrolls 150 px at a time, settling 60 ms, until the adapter holds every post. The bound
        // of 40 rounds stops the loop, and the assertion after it then reports a short list.
        for (int i = 0; i < 40 && listing().getAdapter().getCount() < all.size(); i++) {
            list().scrollListBy(150);
            host.settle(60);
        }
        assertEquals(all.size(), listing().getAdapter().getCount());
        assertEquals(all.get(all.size() - 1).getString("id"), listing().getAdapter().getItem(all.size() - 1).getId());

        // a campaign without localized names is titled with its name
        host.activity.findViewById(R.id.bar_left).performClick();
        host.settle(1000);
        tapRow(social(), "Product Launch");
        loaded();
        assertEquals("Product Launch", FolderFragment.instance.getTitle().getText().toString());
    }

    @Test
    public void tappingAPostOpensItsPageAndSwipingMovesToTheNext() throws Exception {
        open("Brand Watch");
        List<JSONObject> all = posts("101", "ALL", 0, 6);
        // List position 2 is the second post, all.get(1), because of the leading non-post row. The
        // pager shows it at page index 1.
        list().performItemClick(list().getChildAt(2), 2, list().getItemIdAtPosition(2));
        host.settle(300);
        Fragment detail = fragment("folder_detail");
        assertTrue(detail.isVisible());
        assertEquals("Brand Watch", text(detail.getView(), R.id.title));
        JSONObject p = all.get(1);
        View page = page(detail, 1);
        // The counter is one-based: page index 1 of 8 posts reads "2/8".
        assertEquals("2/" + all.size(), text(page, R.id.refresh));
        assertEquals(day(p.getInt("day")), text(page, R.id.web_date));
        assertEquals(LABELS.get(MEDIA.indexOf(p.getString("media"))) + "  " + p.getString("author"), text(page, R.id.tv_media));
        assertEquals("Harbourline", text(page, R.id.tv_label));
        // The WebView loads the stub server's /post/<id> page on the port the server is bound to.
        assertEquals("http://127.0.0.1:" + AppHost.server.port() + "/post/" + p.getString("id"),
                shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());

        ((ViewPager) detail.getView().findViewById(R.id.folder_detail_viewpager)).setCurrentItem(2);
        host.settle(300);
        page = page(detail, 2);
        assertEquals("3/" + all.size(), text(page, R.id.refresh));
        assertTrue(text(page, R.id.tv_media).endsWith(all.get(2).getString("author")));
    }

    @Test
    public void anOpenPostClosesBackToTheListingWhenTheScreenIsRecreated() throws Exception {
        open("Brand Watch");
        list().performItemClick(list().getChildAt(2), 2, list().getItemIdAtPosition(2));
        host.settle(300);
        assertTrue(fragment("folder_detail").isVisible());
        // recreate builds a new activity, so the next step takes the new one from
        // FolderFragment.instance; the old reference would point at the destroyed activity.
        host.activity.recreate();
        host.settle(300);
        host.activity = FolderFragment.instance.getActivity();
        loaded();
        assertNull(fragment("folder_detail"));
        assertEquals("Brand Watch", FolderFragment.instance.getTitle().getText().toString());
        assertTrue(list().isShown());
    }

    @Test
    public void shareSelectsPostsBySentimentAndARowSharesItsOwnPost() throws Exception {
        AppHost.installMailApp();
        open("Brand Watch");
        List<JSONObject> negative = new ArrayList<>();
        // Only the first 8 posts, the ones loaded into the adapter, can be selected, so only their
        // negative posts are expected in the share.
        for (JSONObject p : posts("101", "ALL", 0, 6).subList(0, 8)) if (p.getString("sentiment").equals("NEGATIVE")) negative.add(p);

        titleMenu(R.id.share);
        View bar = sharePop().getView();
        assertEquals("Select to share", text(bar, R.id.title));
        bar.findViewById(R.id.select).performClick();
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The popup's content is never laid out by itself under Robolectric. Measuring it at
        // 320x470 and laying it out gives its ListView children, without which tapRow finds no
        // rows.
        menu.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        menu.layout(0, 0, 320, 470);
        tapRow(menu.findViewById(R.id.listview), "Negative");
        // The bar title counts the selection: 3 negative posts give "3 selected".
        assertEquals(negative.size() + " selected", text(bar, R.id.title));
        bar.findViewById(R.id.share).performClick();
        String text = sharedText();
        for (JSONObject p : negative) assertTrue(text, text.contains(p.getString("content").replaceAll("</?b>", "")));

        // Back closes the selection bar. The row's own share icon then shares only the first post,
        // with its author and its post link in the text.
        bar.findViewById(R.id.back).performClick();
        host.settle(200);
        JSONObject first = posts("101", "ALL", 0, 6).get(0);
        list().getChildAt(1).findViewById(R.id.img_share).performClick();
        text = sharedText();
        assertTrue(text, text.contains("Author: " + first.getString("author")));
        assertTrue(text, text.contains("/post/" + first.getString("id")));
    }

    @Test
    public void chartsShowTheServersNumbersADetailListAndTheChosenTrendSeries() throws Exception {
        open("Brand Watch");
        openCharts();
        List<JSONObject> all = posts("101", "ALL", 0, 6);
        // count returns TreeMaps, so keys are sorted: sentiment keys such as NEGATIVE, NEUTRAL and
        // POSITIVE come in the same order the sentiment chart lists its x values in lower case.
        Map<String, Integer> bySentiment = count(all, "sentiment"), byAuthor = count(all, "author");
        int negatives = bySentiment.get("NEGATIVE");
        // Dashboard position 0 is the date header, and positions 1 to 6 are charts. Every chart
        // except position 3 sums to all posts, and position 3 sums only the negative ones.
        assertEquals(Arrays.asList(all.size(), all.size(), negatives, all.size(), all.size(), all.size()),
                Arrays.asList(total(1), total(2), total(3), total(4), total(5), total(6)));
        // Seven x values, one per day of the default seven-day range.
        assertEquals(7, chart(1).getData().getXValues().size());
        assertEquals(new ArrayList<>(bySentiment.keySet()).toString().toLowerCase(), chart(2).getData().getXValues().toString());
        // The author chart's first bar must equal that author's post count in the store.
        assertEquals(byAuthor.get(chart(6).getData().getXValues().get(0)), (Integer) Math.round(values(6).get(0)));

        // Clicking the media chart row opens its detail list, with one line per media that has
        // posts.
        row(5).performClick();
        host.settle(300);
        List<List<String>> rows = rows(row(5));
        assertEquals(count(all, "media").size(), rows.size());
        // The percentage is rounded: 3 Facebook posts of 8 give 37.5, Math.round gives 38, and the
        // line reads "3(38%)".
        assertEquals(Arrays.asList("Facebook", count(all, "media").get("FACEBOOK") + "(" + Math.round(count(all, "media").get("FACEBOOK") * 100.0 / all.size()) + "%)"),
                rows.get(0));

        Spinner spinner = row(1).findViewById(R.id.spinner);
        // The touch event first makes the trend row's spinner respond. The row is looked up again
        // because the settle may rebind it, and item 2 then selects the series that should sum to
        // the negative count.
        spinner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        host.settle(300);
        spinner = row(1).findViewById(R.id.spinner);
        spinner.setSelection(2);
        host.settle(300);
        rows = rows(row(1));
        assertEquals(7, rows.size());
        int negativeSum = 0;
        // Strips everything from the first parenthesis, so "2(25%)" parses as 2.
        for (List<String> r : rows) negativeSum += Integer.parseInt(r.get(1).replaceAll("\\(.*", ""));
        assertEquals(negatives, negativeSum);

        // Tapping a media line in the detail list asks for a subscription instead of drilling in.
        tapRow(row(5).findViewById(R.id.listview), "Facebook");
        assertEquals("This date range needs a subscription. Send a request to be contacted?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void filterPeriodAndCustomRangeMoveTheListingAndTheCharts() throws Exception {
        open("Brand Watch");
        FolderFragment.instance.getFilter().performClick();
        host.settle(300);
        tapRow(filterView().findViewById(R.id.date_listview), "Last 30 days");
        filterView().findViewById(R.id.bar_right).performClick();
        // "Last 30 days" covers days 0 to 29 in the posts helper.
        List<JSONObject> month = posts("101", "ALL", 0, 29);
        assertTrue(host.waitFor(() -> tabs().get(0).equals("All " + month.size()), 5000));
        loaded();
        assertEquals(month.get(0).getString("id"), listing().getAdapter().getItem(0).getId());

        openCharts();
        assertEquals("Last 30 days", text(row(0), R.id.date));
        assertEquals(month.size(), total(5));

        // The dashboard's right bar button reopens the filter from the charts screen.
        dash().getView().findViewById(R.id.bar_right).performClick();
        host.settle(300);
        tapRow(filterView().findViewById(R.id.date_listview), "Custom range");
        // To is 2 days ago and from is 5 days ago, so the expected posts are those with day
        // between 2 and 5, and the header reads "day(5) - day(2)".
        pickDate(R.id.to, 2);
        pickDate(R.id.from, 5);
        filterView().findViewById(R.id.bar_right).performClick();
        host.settle(300);
        int inRange = posts("101", "ALL", 2, 5).size();
        // The null check comes first so total(5), which reads the chart data, only runs once the
        // dashboard has its data set.
        assertTrue(host.waitFor(() -> dash().getAdapter().getSourceDistributionDataSet() != null && total(5) == inRange, 5000));
        assertEquals(day(5) + " - " + day(2), text(row(0), R.id.date));
        assertTrue(host.waitFor(() -> tabs().get(0).equals("All " + inRange), 5000));
        assertEquals(inRange, listing().getAdapter().getCount());
    }

    @Test
    public void subscribeFromTheFilterSendsTheRequestAndConfirms() {
        open("Brand Watch");
        FolderFragment.instance.getFilter().performClick();
        host.settle(300);
        tapRow(filterView().findViewById(R.id.date_listview), "More date ranges (subscribe)");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the subscribe dialog sends the request; the server records the user as
        // group/user, "demo/alice", and the app sets a preference flag.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle(200);
        assertEquals("Your request has been sent. We will contact you soon.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(host.waitFor(() -> AppHost.server.store().snsSubscriptions.size() == 1, 3000));
        assertEquals("demo/alice", AppHost.server.store().snsSubscriptions.get(0).optString("user"));
        SharedPreferences settings = host.activity.getSharedPreferences("CaldeliaXML", Context.MODE_PRIVATE);
        assertTrue(host.waitFor(() -> settings.getBoolean("SNSAdvancedHelper.subscribe.sent", false), 3000));

        // A request that never reaches the server clears the record of the sent one.
        AppHost.stopServer();
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        tapRow(filterView().findViewById(R.id.date_listview), "More date ranges (subscribe)");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.waitFor(() -> !settings.contains("SNSAdvancedHelper.subscribe.sent"), 3000));
    }

    @Test
    public void maintenanceAndAnnouncementCallsReturnTheServersMessages() throws Exception {
        host = new AppHost().signIn("demo", "alice", "alice123");
        // The maintenance message is put into the store here. The announcement is read from the
        // store's "announcement" entry under key "en-zh".
        AppHost.server.store().data.put("maintenance", new JSONObject().put("message", "Down for upgrade at 02:00."));
        assertEquals(Arrays.asList("Down for upgrade at 02:00.", AppHost.server.store().data.getJSONObject("announcement").getString("en-zh")),
                Arrays.asList(information()));
    }

    // ---- rules

    @Test
    public void aGroupWithoutSnsLiteHasNoSocialSection() {
        // The "plain" group has SNS Lite off. The enablement check is made, but the campaign list
        // is never requested and the social section stays hidden.
        host = new AppHost().signIn("plain", "erin", "erin123");
        assertTrue(AppHost.server.requests.contains("isSocialLiteEnabled"));
        assertFalse(host.activity.findViewById(R.id.social_header).isShown());
        assertFalse(social().isShown());
        assertFalse(AppHost.server.requests.contains("getSNSLiteCampaignList"));
    }

    @Test
    public void withoutMessagesBothCallsReportNotEnabled() {
        host = new AppHost().signIn("demo", "alice", "alice123");
        // After the restart the store holds no maintenance message, and removing the announcement
        // leaves both calls with nothing to return.
        AppHost.server.store().data.remove("announcement");
        assertEquals(Arrays.asList("not enabled", "not enabled"), Arrays.asList(information()));
    }

    @Test
    public void shareStaysOffUntilAPostIsSelectedAndNoSendsNoSubscription() {
        open("Product Launch");
        titleMenu(R.id.share);
        // With no post selected, share must start no activity.
        sharePop().getView().findViewById(R.id.share).performClick();
        host.settle(200);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        sharePop().getView().findViewById(R.id.back).performClick();
        host.settle(200);

        FolderFragment.instance.getFilter().performClick();
        host.settle(300);
        tapRow(filterView().findViewById(R.id.date_listview), "More date ranges (subscribe)");
        // Declining the subscribe dialog must send no email request and store no subscription.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.settle(300);
        assertFalse(AppHost.server.requests.contains("sendSNSLiteEmail"));
        assertTrue(AppHost.server.store().snsSubscriptions.isEmpty());
    }

    @Test
    public void aRangeWithoutPostsShowsNoArticlesAndChartsWithoutData() throws Exception {
        open("Product Launch");
        FolderFragment.instance.getFilter().performClick();
        host.settle(300);
        tapRow(filterView().findViewById(R.id.date_listview), "Custom range");
        int empty = 0;
        while (!posts("102", "ALL", empty, empty).isEmpty()) empty++;
        pickDate(R.id.to, empty);
        pickDate(R.id.from, empty);
        filterView().findViewById(R.id.bar_right).performClick();
        assertTrue(host.waitFor(() -> tabs().get(0).equals("All 0"), 5000));
        loaded();
        assertEquals(0, listing().getAdapter().getCount());
        assertTrue(host.shows(host.activity.getString(R.string.no_articles)));
        openCharts();
        // Every chart row, positions 1 to 6, shows its no-data layout instead of a chart.
        for (int i = 1; i <= 6; i++) assertTrue(row(i).findViewById(R.id.noDataLayout).isShown());
    }

    // ---- helpers

    private FragmentActivity act() {
        return (FragmentActivity) host.activity;
    }

    private Fragment fragment(String tag) {
        // Returns null when no fragment carries the tag, which the recreate test asserts.
        return act().getSupportFragmentManager().findFragmentByTag(tag);
    }

    private ListView social() {
        return host.activity.findViewById(R.id.social);
    }

    private void open(String campaign) {
        // Every job test starts from the demo group's list and waits for the tapped campaign's
        // listing to finish loading.
        host = new AppHost().signIn("demo", "alice", "alice123");
        assertTrue(host.waitFor(() -> social().getChildCount() == 2, 3000));
        tapRow(social(), campaign);
        loaded();
    }

    private void loaded() {
        // A listing counts as loaded once its fragment exists, its view is created and its
        // progress bar is GONE. The 200 ms settle then lets rows bind.
        assertTrue(host.waitFor(() -> listing() != null && listing().getView() != null
                && listing().getView().findViewById(R.id.progress_bar).getVisibility() == View.GONE, 5000));
        host.settle(200);
    }

    private SNSLitePostListingFragment listing() {
        // Returns null rather than throwing before any campaign is open, so waitFor conditions can
        // poll it. The listing fragment is the child fragment tagged with the current tab's tag.
        if (FolderFragment.instance == null) return null;
        String tag = FolderFragment.instance.getTabHost().getCurrentTabTag();
        return (SNSLitePostListingFragment) FolderFragment.instance.getChildFragmentManager().findFragmentByTag(tag);
    }

    private ListView list() {
        return listing().getView().findViewById(R.id.folder_detail_listview);
    }

    private List<String> tabs() {
        List<String> out = new ArrayList<>();
        TabWidget w = FolderFragment.instance.getTabHost().getTabWidget();
        // Each tab reads as name, a space and count, e.g. "All 12", matching the strings built in
        // the tests.
        for (int i = 0; i < w.getTabCount(); i++) out.add(text(w.getChildTabViewAt(i), R.id.name) + " " + text(w.getChildTabViewAt(i), R.id.count));
        return out;
    }

    private void titleMenu(int item) {
        // Clicking the title opens the "folder_title_pop" fragment, whose item views pick share or
        // dashboard.
        FolderFragment.instance.getTitle().performClick();
        host.settle(200);
        fragment("folder_title_pop").getView().findViewById(item).performClick();
        host.settle(300);
    }

    private Fragment sharePop() {
        // The share bar and the dashboard both use edit_pop_fragment_container, so the fragment
        // found depends on the last menu item chosen.
        return act().getSupportFragmentManager().findFragmentById(R.id.edit_pop_fragment_container);
    }

    private String sharedText() {
        // getNextStartedActivity consumes the intent, so each share is read once. The text comes
        // from the intent wrapped inside the chooser.
        assertTrue(host.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 2000));
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
    }

    private View filterView() {
        // Matched by simple class name and visibility, since filter screens from earlier steps may
        // still be in the manager.
        for (Fragment f : act().getSupportFragmentManager().getFragments()) {
            if (f.getClass().getSimpleName().equals("SNSLiteFilterFragment") && f.isVisible()) return f.getView();
        }
        throw new AssertionError("no filter screen");
    }

    private void pickDate(int viewId, int daysAgo) {
        // Clicking a date field opens a DatePickerDialog. The date is set relative to now and
        // confirmed, matching the day helper's arithmetic.
        filterView().findViewById(viewId).performClick();
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -daysAgo);
        d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle(150);
    }

    private SNSLiteDashboardFragment dash() {
        return (SNSLiteDashboardFragment) act().getSupportFragmentManager().findFragmentById(R.id.edit_pop_fragment_container);
    }

    private void openCharts() {
        titleMenu(R.id.dashboard);
        assertTrue(host.waitFor(() -> {
            for (int i = 1; i <= 6; i++) if (row(i).findViewById(R.id.progressBarLayout).isShown()) return false;
            return true;
        }, 5000));
    }

    private View row(int position) {
        // Scrolling first makes the RecyclerView bind the holder. findViewHolderForAdapterPosition
        // returns null for an unbound position, and itemView would then throw.
        RecyclerView rv = dash().getView().findViewById(R.id.recyclerView_fragment_sns_lite_dashboard);
        rv.scrollToPosition(position);
        host.settle(50);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private Chart<?> chart(int position) {
        return row(position).findViewById(R.id.chart);
    }

    private List<Float> values(int position) {
        List<Float> out = new ArrayList<>();
        // Flattens the entries of every data set of the chart in order.
        for (DataSet<?> set : chart(position).getData().getDataSets()) for (Entry e : set.getEntries()) out.add(e.getValue());
        return out;
    }

    private int total(int position) {
        float sum = 0;
        for (float v : values(position)) sum += v;
        // Sums the floats and rounds: 2.0 + 3.0 + 1.0 gives 6.
        return Math.round(sum);
    }

    private List<List<String>> rows(View chartRow) {
        ListView list = chartRow.findViewById(R.id.listview);
        List<List<String>> rows = new ArrayList<>();
        // One list of visible texts per laid-out child of the row's ListView.
        for (int i = 0; i < list.getChildCount(); i++) rows.add(texts(list.getChildAt(i), new ArrayList<>()));
        return rows;
    }

    /** The campaign's posts on the server of the media ("ALL" = any), daysAgo in [from, to], newest first. */
    private static List<JSONObject> posts(String campaign, String media, int from, int to) throws Exception {
        // The filter keeps one campaign and either one media or, for "ALL", every media. Day is
        // days ago, so 0 is today and both bounds are inclusive.
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject p : Store.list(AppHost.server.store().data.getJSONObject("snsLite").getJSONArray("posts"))) {
            if (p.getString("campaignId").equals(campaign) && (media.equals("ALL") || p.getString("media").equals(media))
                    && p.getInt("day") >= from && p.getInt("day") <= to) out.add(p);
        }
        // Smaller day means newer, so days sort ascending. Within a day the time strings sort
        // descending, which orders by time only if they compare lexically.
        out.sort((a, b) -> a.optInt("day") != b.optInt("day") ? a.optInt("day") - b.optInt("day") : b.optString("time").compareTo(a.optString("time")));
        return out;
    }

    private static Map<String, Integer> count(List<JSONObject> posts, String key) {
        Map<String, Integer> out = new TreeMap<>();
        // optString gives "" for a missing key, so such posts are counted under "".
        for (JSONObject p : posts) out.merge(p.optString(key), 1, Integer::sum);
        return out;
    }

    private static String day(int daysAgo) {
        // Uses the local calendar minus daysAgo, formatted yyyy-MM-dd with Locale.US so digits
        // stay ASCII: 0 gives today's date.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -daysAgo);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static List<String> texts(View v, List<String> out) {
        // Only VISIBLE TextViews count; GONE or INVISIBLE ones are skipped. Children are visited
        // depth-first, so the order follows the layout.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    private void tapRow(ListView list, String text) {
        // Only laid-out children are searched. The adapter position is the first visible position
        // plus the child index, and a miss throws with every visible text for diagnosis.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i), new ArrayList<>()).contains(text)) {
                int p = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), p, list.getItemIdAtPosition(p));
                host.settle(200);
                return;
            }
        }
        throw new AssertionError(text + " not in " + texts(list, new ArrayList<>()));
    }

    /** Runs the two information calls as a caller of the app would: each gives its message, or "not enabled". */
    private String[] information() {
        // The array is the slot both callbacks fill. Both tasks run together, and the wait ends
        // once each has written its message or "not enabled".
        String[] got = new String[2];
        Caldelia app = (Caldelia) host.activity.getApplication();
        new GetMaintenanceAsyncTask(app, new GetMaintenanceCallback() {
            @Override
            public void onSuccess(int code, GetMaintenanceResponse r) {
                got[0] = r.isNotEnabled() ? "not enabled" : r.getMsg();
            }
        }).execute();
        new GetAnnouncementAsyncTask(app, new GetAnnouncementCallback() {
            @Override
            public void onSuccess(int code, GetAnnouncementResponse r) {
                got[1] = r.isNotEnabled() ? "not enabled" : r.getMsg();
            }
        }).execute();
        assertTrue(host.waitFor(() -> got[0] != null && got[1] != null, 3000));
        return got;
    }

    private View page(Fragment detail, int position) {
        // Pager pages are found by FragmentPagerAdapter's "android:switcher:<viewId>:<position>"
        // tag, which exists only for pages already created.
        Fragment f = detail.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.folder_detail_viewpager + ":" + position);
        assertNotNull(f);
        return f.getView();
    }
}
