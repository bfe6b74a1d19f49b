/*
 * Robolectric tests that drive the news app's article pages, photo viewer, favourites and front
 * pages through its real views against a stub server. `AppHost` starts that server once for the
 * class and restarts it after every test. Each test signs in through a new `AppHost`, taps rows
 * with `clickRow` and views with `swipe` or `tap`, then polls with `until`. `until` moves the main
 * looper's clock in 20 ms steps for up to 5 s, because image loads and animations only finish as
 * that clock advances. Checks read views found by fragment tag or through the pager adapter's
 * fragment list, plus the server store's click log, favourites and the files the app saved.
 */
package com.caldelia.wisenewsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.caldelia.wisenewsapp.fragments.FolderFragment;
import com.caldelia.wisenewsapp.fragments.FolderListsFragment;
import com.caldelia.wisenewsapp.fragments.FrontPageFragment;
import com.caldelia.wisenewsapp.fragments.PhotoFragment;
import com.caldelia.wisenewsapp.stubserver.Store;
import com.caldelia.wisenewsapp.widgets.MyFragmentPagerAdapter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

/** The article pager and page, photos, the front page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArticleJobsTest {

    @BeforeClass public static void startServer() throws Exception { AppHost.startServer(); }
    /**
     * Runs after every test, so the next test meets a restarted server rather than the one this
     * test changed.
     */
    @After public void freshServer() throws Exception { AppHost.restartServer(); }
    @AfterClass public static void stopServer() { AppHost.stopServer(); }

    /**
     * Set by each test's sign-in; every helper reads its activity, `settle` or `waitFor`, so no
     * helper may run before a test has assigned it.
     */
    private AppHost host;

    @Test
    public void tappingAnArticleOpensItsPageAndLogsTheView() throws Exception {
        openRivalA();
        openArticle("Rival A wins major terminal contract");
        // The page is the fragment at the pager's current item, which after `openArticle` is the
        // tapped article.
        View page = page();
        assertEquals("Rival A", text(frag("folder_detail").getView(), R.id.title));
        // 1/4 is the first of Rival A's four articles; D1010 is the newest, as listed in
        // `openRivalA`.
        assertEquals("1/4", text(page, R.id.page));
        // The shown time must equal the store's own formatting of D1010's time, so both sides
        // format the same instant.
        assertEquals(Store.time(AppHost.server.store().article("D1010").time), text(page, R.id.time));
        assertEquals("Business Times Company  Peter Wong A10", text(page, R.id.metadata));
        Spanned content = (Spanned) ((TextView) page.findViewById(R.id.content)).getText();
        assertTrue(content.toString().startsWith("Rival A will operate the new deep-water berth for the next 25 years.\n\nA company"));
        // Exactly one background-colour span is expected, covering the folder's name inside the
        // body text; a second highlighted match would make the length 2.
        BackgroundColorSpan[] marks = content.getSpans(0, content.length(), BackgroundColorSpan.class);
        assertEquals(1, marks.length);
        assertEquals("Rival A", content.subSequence(content.getSpanStart(marks[0]), content.getSpanEnd(marks[0])).toString());
        ViewPager strip = page.findViewById(R.id.photo_viewpager);
        assertEquals(1, strip.getAdapter().getCount());
        // The strip has one adapter item, and its image arrives later, so the test waits until the
        // single child has a drawable.
        assertTrue(until(() -> strip.getChildCount() == 1 && ((ImageView) strip.getChildAt(0)).getDrawable() != null));
        // Opening the page logs a click for D1010 on the server under the group and user joined as
        // `demo/bob`.
        JSONObject click = clickOf("D1010");
        assertEquals("demo/bob", click.getString("user"));
    }

    @Test
    public void swipingShowsTheNextArticleAndMovesTheListToIt() throws Exception {
        openRivalA();
        openArticle("Rival A wins major terminal contract");
        // A 200 px swipe to the left moves the article pager from item 0 to item 1.
        swipe(pager(), -200);
        assertEquals(1, pager().getCurrentItem());
        assertTrue(until(() -> "Rival A shares slide on weak guidance".equals(text(page(), R.id.headline))));
        assertEquals("2/4", text(page(), R.id.page));
        // Each page brought into view logs its own click, here for D1011.
        assertNotNull(clickOf("D1011"));
        // on to 3/4 and back: the pager builds the view of the page it let go, 1/4, again
        swipe(pager(), -200);
        assertEquals("3/4", text(page(), R.id.page));
        swipe(pager(), 200);
        assertTrue(until(() -> "Rival A shares slide on weak guidance".equals(text(page(), R.id.headline))));
        // Fragment 0's view showing the first headline again proves the pager rebuilt the page it
        // dropped while at 3/4.
        View first = ((MyFragmentPagerAdapter) pager().getAdapter()).getmFragments().get(0).getView();
        assertTrue(until(() -> "Rival A wins major terminal contract".equals(text(first, R.id.headline))));
        assertEquals("2/4", text(page(), R.id.page));
        // The left bar button leaves the pager for the list, and the 500 ms run lets that change
        // finish.
        frag("folder_detail").getView().findViewById(R.id.bar_left).performClick();
        runFor(500);
        assertTrue(list().isShown());
        // The list's first laid-out row is now the article last viewed, so the list scrolled to
        // 2/4 rather than staying at the top.
        assertTrue(has(list().getChildAt(0), "Rival A shares slide on weak guidance"));
    }

    @Test
    public void starringAnArticleMakesItAFavourite() {
        openRivalA();
        openArticle("Rival A wins major terminal contract");
        ImageView star = page().findViewById(R.id.star);
        assertTrue(star.isShown());
        // `getCreatedFromResId` gives the resource the star's drawable came from, so grey before
        // the click and yellow after it.
        assertEquals(R.drawable.star_full_grey, shadowOf(star.getDrawable()).getCreatedFromResId());
        star.performClick();
        assertEquals(R.drawable.star_full_yellow, shadowOf(star.getDrawable()).getCreatedFromResId());
        // The server keys favourites by user and stores the number without its D prefix: 1010 for
        // D1010.
        assertTrue(until(() -> favourites("demo/bob").contains("1010")));
    }

    @Test
    public void tappingTheImageStripShowsThePhotosAndDownloadsTheCurrentOne() throws Exception {
        openRivalA();
        openArticle("Rival A shares slide on weak guidance");
        // A short touch with almost no movement counts as a tap on the strip and opens the photo
        // viewer; a drag does not (see `draggingTheImageStrip…`).
        tap(page().findViewById(R.id.photo_viewpager));
        View view = photoFragment().getView();
        // The viewer replaces the article screen, so `folder_detail` is no longer visible.
        assertFalse(frag("folder_detail").isVisible());
        assertEquals("1 of 2", text(view, R.id.title));
        ViewPager photos = view.findViewById(R.id.photo_viewpager);
        swipe(photos, -200);
        assertEquals("2 of 2", text(view, R.id.title));
        ImageView current = null;
        // The pager lays its pages side by side by position, so after moving to item 1 the current
        // page is the child whose left edge equals the pager width; with a width of 320, page 2
        // starts at 320.
        for (int i = 0; i < photos.getChildCount(); i++) if (photos.getChildAt(i).getLeft() == photos.getWidth()) current = (ImageView) photos.getChildAt(i);
        // The pixel at (10, 10) of the shown image is compared later with the same pixel of the
        // saved file.
        int shown = ((BitmapDrawable) current.getDrawable()).getBitmap().getPixel(10, 10);
        // the gallery entries that the saves open, each counted when closed
        int[] closed = {0};
        // Each images entry 1 to 5 gets a stream whose close bumps the counter, so the test counts
        // finished writes: one for the current image, then two more for all images.
        for (int id = 1; id <= 5; id++) {
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/" + id),
                    new ByteArrayOutputStream() { @Override public void close() { closed[0]++; } });
        }

        view.findViewById(R.id.download).performClick();
        // Download opens a popup list; choosing the current-image row saves only the page on show.
        clickRow(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.listview), host.activity.getString(R.string.current_image));
        // The app also writes its saves into this folder, and `savedImage` decodes the first file
        // there.
        File dir = new File(Environment.getExternalStorageDirectory(), "CALDELIA");
        Bitmap[] saved = new Bitmap[1];
        // The save runs in the background, so the test polls until the file decodes.
        assertTrue(until(() -> (saved[0] = savedImage(dir)) != null));
        assertEquals(1, dir.list().length);
        assertEquals(320, saved[0].getWidth());
        assertEquals(200, saved[0].getHeight());
        int pixel = saved[0].getPixel(10, 10);
        // The summed channel difference under 12 allows for lossy re-encoding. For example, shown
        // (255, 0, 0) saved as (250, 3, 2) sums to 10 and passes.
        assertTrue(Math.abs(Color.red(pixel) - Color.red(shown)) + Math.abs(Color.green(pixel) - Color.green(shown)) + Math.abs(Color.blue(pixel) - Color.blue(shown)) < 12);
        assertTrue(until(() -> closed[0] == 1));

        // Leaving the viewer while all its images download still saves them.
        view.findViewById(R.id.download).performClick();
        // Holding the store's monitor while choosing all images and leaving the viewer keeps any
        // server work that locks the same store waiting until the viewer has been popped. The
        // downloads are then still under way when the fragment goes.
        synchronized (AppHost.server.store()) {
            clickRow(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.listview), host.activity.getString(R.string.all_images));
            act().getSupportFragmentManager().popBackStack();
            host.settle(300);
        }
        // The two images of the article bring the closed count from 1 to 3 and the folder to three
        // files.
        assertTrue(until(() -> closed[0] == 3 && dir.list().length == 3));
    }

    @Test
    public void frontPagesShowByCategoryAndDate() {
        // The device is far from Hong Kong, where the front pages are dated: a zone whose time of
        // day, kept by the picked date, falls on another day in Hong Kong.
        TimeZone device = TimeZone.getDefault();
        // Etc/GMT+12 is twelve hours behind UTC. Hong Kong is UTC+8, so from 04:00 there it is
        // already the next day in Hong Kong; at 10:00 Hong Kong reads 06:00 the next day. Before
        // 04:00, Etc/GMT-14 is used instead: it is then between 02:00 and 05:59 there, while Hong
        // Kong, six hours behind it, is still on the previous day.
        TimeZone.setDefault(TimeZone.getTimeZone(Calendar.getInstance(TimeZone.getTimeZone("Etc/GMT+12")).get(Calendar.HOUR_OF_DAY) >= 4 ? "Etc/GMT+12" : "Etc/GMT-14"));
        try {
            frontPagesByCategoryAndDate();
        } finally {
            // Restored even when the test fails, since the default zone is shared by every later
            // test in the JVM.
            TimeZone.setDefault(device);
        }
    }

    private void frontPagesByCategoryAndDate() {
        host = new AppHost().signIn("demo", "bob", "bob123");
        // The header opens the front-page folder list, whose rows are the categories.
        host.activity.findViewById(R.id.front_page_folder_header).performClick();
        host.settle(300);
        clickRow(host.activity.findViewById(R.id.front_page_folder), "Business Times");
        assertFrontPage("Business Times", true);
        swipe(frontPage(), -200);
        assertFrontPage("China Economic Daily", true);
        // Two swipes to the right go back past Business Times to Daily Herald, the category before
        // it.
        swipe(frontPage(), 200);
        swipe(frontPage(), 200);
        assertFrontPage("Daily Herald", true);
        // Three days back Daily Herald still has a page, but Business Times has none, so it shows
        // the failure message and no image.
        pickDate(3);
        assertFrontPage("Daily Herald", true);
        swipe(frontPage(), -200);
        assertFrontPage("Business Times", false);
        assertTrue(host.shows(host.activity.getString(R.string.failed_download)));
        // Swiping on the failure message itself still moves on to the next category.
        swipe(FrontPageFragment.instance.getView().findViewById(R.id.fail_message_container), -200);
        assertFrontPage("China Economic Daily", true);

        // The system re-creates the screen: the same front page shows, and its neighbours follow.
        host.activity.recreate();
        host.settle(500);
        // Re-creation makes a new activity; host.activity still points at the old one, so it is
        // taken from the new front-page fragment.
        host.activity = FrontPageFragment.instance.getActivity();
        assertFrontPage("China Economic Daily", true);
        swipe(frontPage(), 200);
        // Business Times failing again shows the picked date survived the re-creation, not just
        // the category.
        assertFrontPage("Business Times", false);
    }

    @Test
    public void inACustomOrderThePagesFollowTheTappedArticlePastTheLoadedOnes() {
        host = new AppHost().signIn("demo", "bob", "bob123");
        clickRow(host.activity.findViewById(R.id.folder), "Industry");
        // More than five rows must be loaded before the title menu can be used.
        assertTrue(until(() -> list() != null && list().getCount() > 5));
        FolderFragment.instance.getView().findViewById(R.id.title).performClick();
        host.settle(300);
        frag("folder_title_pop").getView().findViewById(R.id.sorting).performClick();
        clickRow(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.listview), "Custom order");
        String unsorted = host.activity.getString(R.string.all_unsorted);
        // Custom order groups rows under headers, and the all-unsorted header shows that the new
        // order has been applied.
        assertTrue(until(() -> has(list(), unsorted)));
        // The first child of the `folder_lists` fragment holds every doc id of the folder in
        // custom order, 25 in all, including ones with no loaded row.
        List<String> ids = ((FolderListsFragment) frag("folder_lists").getChildFragmentManager().getFragments().get(0)).getDocumentList().getDocIds();
        assertEquals(25, ids.size());
        // Jumping to the last row brings the 20th article into the laid-out rows or leaves
        // `clickRow` to find it through the adapter.
        list().setSelection(list().getCount() - 1);
        runFor(300);
        // The 20th id (index 19) gives 20/25, so the page numbering follows the custom order.
        openArticle(AppHost.server.store().article(ids.get(19)).s("headline"));
        assertEquals("20/25", text(page(), R.id.page));
        // The next page is index 20 of that order, one past the tapped article.
        swipe(pager(), -200);
        String next = AppHost.server.store().article(ids.get(20)).s("headline");
        assertTrue(until(() -> next.equals(text(page(), R.id.headline))));
        assertEquals("21/25", text(page(), R.id.page));
    }

    @Test
    public void aStarPastTheFavouritesLimitTurnsGreyAgainWithAMessage() throws Exception {
        // With a limit of 2, alice's existing favourites 1001 and 1003 already fill it, so
        // starring 1010 must be refused.
        AppHost.server.store().data.put("favouriteLimit", 2);
        host = new AppHost().signIn("demo", "alice", "alice123");
        clickRow(host.activity.findViewById(R.id.folder), "Competitors");
        clickRow(host.activity.findViewById(R.id.folder), "Rival A");
        openArticle("Rival A wins major terminal contract");
        ImageView star = page().findViewById(R.id.star);
        star.performClick();
        assertTrue(until(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertEquals(host.activity.getString(R.string.error_limit_favourites), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The star falls back to grey after the refusal, and the server's set stays as it was.
        assertEquals(R.drawable.star_full_grey, shadowOf(star.getDrawable()).getCreatedFromResId());
        assertEquals(new HashSet<>(java.util.Arrays.asList("1001", "1003")), favourites("demo/alice"));
    }

    @Test
    public void draggingTheImageStripTurnsItsImageAndOpensNoViewer() {
        openRivalA();
        openArticle("Rival A shares slide on weak guidance");
        ViewPager strip = page().findViewById(R.id.photo_viewpager);
        // Dragging turns the strip to its second image instead of opening the viewer or moving the
        // article pager, which stays on item 1.
        swipe(strip, -200);
        assertEquals(1, strip.getCurrentItem());
        assertNull(photoFragment());
        assertEquals(1, pager().getCurrentItem());
    }

    // ---- helpers

    private FragmentActivity act() { return (FragmentActivity) host.activity; }

    private Fragment frag(String tag) { return act().getSupportFragmentManager().findFragmentByTag(tag); }

    private Fragment photoFragment() {
        // The first `PhotoFragment` in the manager, or null when the viewer is not open.
        for (Fragment f : act().getSupportFragmentManager().getFragments()) if (f instanceof PhotoFragment) return f;
        return null;
    }

    /** Taps the list row showing the text: a laid-out row, or else the adapter's row. */
    private void clickRow(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (has(list.getChildAt(i), text)) {
                // A child's adapter position is the first visible position plus its index: with
                // the first visible row at 3, child 2 is position 5.
                int p = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), p, list.getItemIdAtPosition(p));
                host.settle(300);
                return;
            }
        }
        // Fallback: a row is built straight from the adapter without scrolling, and the click is
        // performed with that detached view.
        ListAdapter a = list.getAdapter();
        for (int p = 0; p < a.getCount(); p++) {
            View row = a.getView(p, null, list);
            if (has(row, text)) {
                list.performItemClick(row, p, a.getItemId(p));
                host.settle(300);
                return;
            }
        }
        // The message lists every text the host can see, to show what was on screen.
        throw new AssertionError("no row " + text + " in " + host.texts());
    }

    /**
     * Depth-first search for a `TextView` whose text equals the given text exactly.
     */
    private static boolean has(View v, String text) {
        if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()))) return true;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (has(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    /**
     * Expects the id to be a `TextView` somewhere under root; otherwise the cast or the null
     * lookup throws.
     */
    private static String text(View root, int id) { return String.valueOf(((TextView) root.findViewById(id)).getText()); }

    /** Signs in as bob and opens Competitors > Rival A (newest first: 1010, 1011, 1027, 1036). */
    private void openRivalA() {
        host = new AppHost().signIn("demo", "bob", "bob123");
        clickRow(host.activity.findViewById(R.id.folder), "Competitors");
        clickRow(host.activity.findViewById(R.id.folder), "Rival A");
        // Rows load from the server, so the test waits for the newest headline to appear.
        assertTrue(until(() -> has(list(), "Rival A wins major terminal contract")));
    }

    private ListView list() { return host.activity.findViewById(R.id.folder_detail_listview); }

    private ViewPager pager() { return frag("folder_detail").getView().findViewById(R.id.folder_detail_viewpager); }

    private View page() {
        ViewPager pager = pager();
        // The adapter's fragment at the current item; its view is null until that fragment has
        // been created.
        return ((MyFragmentPagerAdapter) pager.getAdapter()).getmFragments().get(pager.getCurrentItem()).getView();
    }

    /** Taps the article's row and waits until its page shows the server's copy. */
    private void openArticle(String headline) {
        clickRow(list(), headline);
        // A non-empty body is also required, because the headline can show before the content
        // arrives.
        assertTrue(until(() -> frag("folder_detail") != null && page() != null && headline.equals(text(page(), R.id.headline))
                && !text(page(), R.id.content).isEmpty()));
    }

    /** A quick horizontal finger swipe low across the view (negative dx: to the left). */
    private void swipe(View v, float dx) {
        long t = SystemClock.uptimeMillis();
        // The start is offset by half of dx, so the swipe is centred: with width 400 and dx −200
        // it runs from x 300 to 100. It is made at 90% of the height.
        float x = v.getWidth() / 2f - dx / 2, y = v.getHeight() * 0.9f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Five moves 10 ms apart and an up at 60 ms make a fast fling over the full dx.
        for (int i = 1; i <= 5; i++) v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + dx * i / 5, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x + dx, y, 0));
        runFor(400);
    }

    private void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 40, 0));
        // Only 2 px of movement, small enough to count as a tap rather than a drag.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 42, 40, 0));
        runFor(400);
    }

    /** Lets the looper's clock move on, so animations end. */
    private void runFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        // Idling the looper runs posted work; settle then gives the host another 100 ms.
        host.settle(100);
    }

    /** Waits while the looper's clock moves on, as a device's would (Picasso delivers its results by time). */
    private boolean until(BooleanSupplier condition) {
        // Each poll moves the clock 20 ms before checking; it returns false if the condition is
        // still unmet after 5000.
        return host.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return condition.getAsBoolean();
        }, 5000);
    }

    private static JSONObject clickOf(String docId) throws Exception {
        // The first logged click for the doc id, or null when none is logged.
        for (JSONObject c : AppHost.server.store().clickLog) if (c.getString("docId").equals(docId)) return c;
        return null;
    }

    private static java.util.Set<String> favourites(String user) {
        // An empty set for a user with no entry, and that set is not added to the map.
        return AppHost.server.store().favourites.getOrDefault(user, new HashSet<>());
    }

    private static Bitmap savedImage(File dir) {
        try {
            // An empty or missing folder throws here and yields null, as does a file that is still
            // being written, so `until` keeps polling.
            byte[] jpeg = Files.readAllBytes(new File(dir, dir.list()[0]).toPath());
            return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        } catch (Exception e) {
            return null;
        }
    }

    /** Picks the date daysAgo days back in the title menu's date picker. */
    private void pickDate(int daysAgo) {
        FrontPageFragment.instance.getView().findViewById(R.id.title).performClick();
        host.settle(300);
        frag("folder_title_pop").getView().findViewById(R.id.datepicker).performClick();
        host.settle(300);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The date is counted back on a Hong Kong calendar, the zone the front pages are dated in,
        // not on the device's zone.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Asia/Hong_Kong"));
        c.add(Calendar.DATE, -daysAgo);
        dialog.getDatePicker().updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        // The positive button applies the date, and the 300 ms settle lets the front page reload
        // for it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle(300);
    }

    private ImageView frontPage() {
        ViewGroup box = FrontPageFragment.instance.getView().findViewById(R.id.image_view);
        // The front-page container holds at most the image view it checks; null while it is empty.
        return box.getChildCount() > 0 ? (ImageView) box.getChildAt(0) : null;
    }

    /** Waits until the category's front page (shows) or the failure message shows. */
    private void assertFrontPage(String name, boolean shows) {
        View v = FrontPageFragment.instance.getView();
        // Waits for the image when one should show, or otherwise for the failure message.
        assertTrue(until(() -> shows ? frontPage() != null : v.findViewById(R.id.fail_message).isShown()));
        assertEquals(name, text(v, R.id.title));
        assertEquals(!shows, v.findViewById(R.id.fail_message).isShown());
        // A shown front page must be the served image at its full height of 420.
        if (shows) assertEquals(420, frontPage().getDrawable().getIntrinsicHeight());
        else assertNull(frontPage());
    }
}
