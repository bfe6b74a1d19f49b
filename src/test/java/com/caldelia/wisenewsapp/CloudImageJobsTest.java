/*
 * Robolectric tests for images that users attach to articles in the cloud: uploading pictures with
 * captions, viewing them, editing, cropping and removing them, and a menu without upload. Each
 * test signs in, opens an Industry article, and keeps that activity in `main` and the article's
 * pager fragment in `page`. `picture` writes solid PNGs into the public pictures folder and counts
 * them, and the picker must list exactly that many. Activity changes are driven by hand: `open`
 * waits for the started activity and returns its intent, and `returnTo` hands the finished
 * activity's result back to its caller. Checks read each article's cloud list and the stored file
 * bytes in the stub server's store.
 */
package com.caldelia.wisenewsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.caldelia.wisenewsapp.classes.CustomImage;
import com.caldelia.wisenewsapp.fragments.DocumentDetailFragment;
import com.caldelia.wisenewsapp.fragments.FolderDetailFragment;
import com.github.clans.fab.FloatingActionButton;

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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import me.iwf.photopicker.PhotoPickerActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CloudImageJobsTest {

    @BeforeClass public static void startServer() throws Exception { AppHost.startServer(); }
    @After public void freshServer() throws Exception { AppHost.restartServer(); }
    @AfterClass public static void stopServer() { AppHost.stopServer(); }

    /**
     * D1013, which starts with no cloud images.
     */
    private static final String NO_IMAGES = "Rival B and Harbourline in talks on shared depots";
    /** D1008, shown as a web page. */
    private static final String WEB_ARTICLE = "Warehouse rents climb on e-commerce demand";
    /**
     * D1021, which starts with two cloud images, the second captioned Launch event.
     */
    private static final String WITH_IMAGES = "Start-up raises funds for freight-booking app";

    private AppHost host;
    /**
     * The article's activity; the picker and editor results are handed back to it.
     */
    private Activity main;
    private DocumentDetailFragment page;

    private static boolean has(View v, String text) {
        if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()))) return true;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (has(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    /** Waits for the list's row that shows the text, scrolling down to it, and clicks it. */
    private void clickRow(Supplier<ListView> lookup, String text) {
        // Held in an array so the polling lambda can record which child matched.
        int[] at = {-1};
        until(() -> {
            ListView list = lookup.get();
            for (int i = 0; list != null && i < list.getChildCount(); i++) if (has(list.getChildAt(i), text)) at[0] = i;
            // Not yet among the laid-out rows, so each poll scrolls down 100 px and looks again.
            if (at[0] < 0 && list != null) list.scrollListBy(100);
            return at[0] >= 0;
        }, 5000);
        ListView list = lookup.get();
        // Thrown when the row is never found within 5 s.
        if (at[0] < 0) throw new AssertionError("no row " + text + " in " + host.texts());
        int p = list.getFirstVisiblePosition() + at[0];
        list.performItemClick(list.getChildAt(at[0]), p, list.getItemIdAtPosition(p));
    }

    /**
     * Pictures written by this test; JUnit makes a new instance per test, so each test starts from
     * 0.
     */
    private int pictures;

    /** A picture on the device: a solid PNG in the pictures folder. */
    private void picture(String name, int w, int h, int colour) throws Exception {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // A solid colour lets a single pixel later show which picture a stored file came from.
        b.eraseColor(colour);
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        pictures++;
    }

    /** Like host.waitFor, but also moves the clock on, so delayed work (Picasso's batches, taps) runs. */
    private boolean until(BooleanSupplier condition, long millis) {
        return host.waitFor(() -> {
            // Steps of 50 ms, so work delayed by time does run while polling.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        }, millis);
    }

    private void run(long millis) {
        // The condition never holds, so this simply moves the clock on for the whole time.
        until(() -> false, millis);
    }

    /** Signs in and opens the Industry folder's article with this headline. */
    private void openArticle(String group, String user, String password, String headline) {
        host = new AppHost().signIn(group, user, password);
        main = host.activity;
        clickRow(() -> main.findViewById(R.id.folder), "Industry");
        clickRow(() -> main.findViewById(R.id.folder_detail_listview), headline);
        // Lets the article page open and load before it is read.
        run(1500);
        FolderDetailFragment folder = FolderDetailFragment.instance;
        // The fragment at the folder pager's current item is the tapped article.
        page = (DocumentDetailFragment) folder.getFragmentPagerAdapter().getmFragments().get(folder.getViewPager().getCurrentItem());
    }

    private void openArticle(String headline) {
        openArticle("demo", "alice", "alice123", headline);
    }

    /** Opens the page's floating menu by its main button (the one without an id). */
    private ViewGroup openFabMenu() {
        ViewGroup menu = page.getView().findViewById(R.id.fab_menu);
        for (int i = 0; i < menu.getChildCount(); i++) {
            View child = menu.getChildAt(i);
            // Only the main button has no id; the items such as `fab_upload` and `fab_label` have
            // ids and are not clicked.
            if (child instanceof FloatingActionButton && child.getId() == View.NO_ID) child.performClick();
        }
        host.settle(300);
        return menu;
    }

    /** The activity the app started next, opened; returns the intent it was started with. */
    private Intent open(Class<? extends Activity> type) {
        // Peeked before `host.open`, so the intent is caught while it is the next one started.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertTrue(type.getSimpleName() + " did not open", host.open(type, 3000));
        run(500);
        return next;
    }

    /** The current activity has finished: its result goes to the caller, as the system does. */
    private void returnTo(Activity caller, Intent started) {
        Activity done = host.activity;
        // The finished activity must have called `finish`, or there is no result to hand back.
        assertTrue(done.isFinishing());
        // The finished activity's result code and intent go to the caller's result handling, as
        // the system would deliver them.
        shadowOf(caller).receiveResult(started, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        host.activity = caller;
    }

    /** Upload in the floating menu, then in the picker tick these pictures and tap Done; ends in the editor. */
    private Intent uploadPictures(String... names) {
        openFabMenu();
        page.getView().findViewById(R.id.fab_upload).performClick();
        Intent picker = open(PhotoPickerActivity.class);
        // The picker's layout: child 0 is the picture list and child 1 is Done.
        ViewGroup layout = (ViewGroup) ((ViewGroup) host.activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(pictures, ((ListView) layout.getChildAt(0)).getCount());
        for (String name : names) clickRow(() -> (ListView) layout.getChildAt(0), name);
        layout.getChildAt(1).performClick();
        // Handing the picker's result to the article activity makes it start the editor, which
        // `open` then waits for.
        returnTo(main, picker);
        return open(EditCloudImageActivity.class);
    }

    private ListView rows() {
        return host.activity.findViewById(R.id.listview);
    }

    private TextView caption(int row) {
        return rows().getChildAt(row).findViewById(R.id.edittext);
    }

    /** The picture Picasso put in the image view, null while none. */
    private static Bitmap shown(View imageView) {
        Drawable d = ((ImageView) imageView).getDrawable();
        // Matched by simple class name, so a placeholder or any other drawable reads as null until
        // the loaded picture is in place.
        return d != null && d.getClass().getSimpleName().equals("PicassoDrawable") ? ((BitmapDrawable) d).getBitmap() : null;
    }

    private static int width(View imageView) {
        // 0 while no loaded picture shows; the widths of the test pictures identify which one is
        // in a view.
        return shown(imageView) == null ? 0 : shown(imageView).getWidth();
    }

    private static List<JSONObject> cloud(String docId) {
        return AppHost.server.store().article(docId).cloud;
    }

    private static Bitmap held(JSONObject image) throws Exception {
        byte[] bytes = AppHost.server.store().cloudFiles.get(image.getString("customImageId"));
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    @Test
    public void uploadTwoPicturesWithACaption() throws Exception {
        picture("a_red.png", 64, 48, Color.RED);
        picture("b_green.png", 40, 56, Color.GREEN);
        picture("c_blue.png", 40, 40, Color.BLUE);
        openArticle(WEB_ARTICLE);
        // The web-page article still offers upload from its menu.
        assertTrue(page.getView().findViewById(R.id.web_layout).isShown());
        Intent editor = uploadPictures("a_red.png", "b_green.png");

        // Two editor rows, in the order the pictures were ticked: red (64 wide) then green (40
        // wide).
        assertEquals(2, rows().getChildCount());
        assertTrue(until(() -> width(rows().getChildAt(0).findViewById(R.id.imageview)) == 64
                && width(rows().getChildAt(1).findViewById(R.id.imageview)) == 40, 3000));
        caption(0).setText("Depot plan");
        host.activity.findViewById(R.id.save).performClick();
        returnTo(main, editor);

        GridView grid = page.getView().findViewById(R.id.cloud_gridview);
        assertEquals(2, grid.getAdapter().getCount());
        // Right after returning, the new grid items are not yet uploaded; the upload finishes
        // later.
        assertFalse(((CustomImage) grid.getAdapter().getItem(0)).getIsUploaded());
        assertTrue(host.shows(main.getString(R.string.my_uploaded_file) + " (2)"));
        // The grid then shows the pictures in order, each at its original width.
        assertTrue(until(() -> width(grid.getChildAt(0)) == 64 && width(grid.getChildAt(1)) == 40, 4000));
        List<JSONObject> held = cloud("D1008");
        assertEquals(2, held.size());
        assertEquals("Depot plan", held.get(0).getString("caption"));
        // A row left without a caption is stored with an empty caption.
        assertEquals("", held.get(1).getString("caption"));
        // The green pixel shows the second stored file is the second picked picture.
        assertEquals(Color.GREEN, held(held.get(1)).getPixel(0, 0));
    }

    @Test
    public void tapACloudImageToViewItWithItsCaption() throws Exception {
        openArticle(WITH_IMAGES);
        GridView grid = page.getView().findViewById(R.id.cloud_gridview);
        assertTrue(until(() -> width(grid.getChildAt(1)) == 320, 3000));
        // Position 1 is the second cloud image, so the viewer opens on 2 of 2.
        grid.performItemClick(grid.getChildAt(1), 1, 0);
        open(ViewCloudImageActivity.class);
        AppCompatActivity viewer = (AppCompatActivity) host.activity;
        TextView caption = viewer.findViewById(R.id.caption);
        assertEquals("Launch event", caption.getText().toString());
        assertEquals("2 / 2", viewer.getSupportActionBar().getTitle().toString());
        ViewGroup pager = viewer.findViewById(R.id.photo_viewpager);
        assertTrue(until(() -> width(pager.getChildAt(0).findViewById(R.id.photo)) == 320, 3000));

        // A tap hides the action bar and the caption; a second tap shows both again.
        tap(viewer);
        assertFalse(viewer.getSupportActionBar().isShowing());
        assertFalse(caption.isShown());
        tap(viewer);
        assertTrue(viewer.getSupportActionBar().isShowing());
        assertTrue(caption.isShown());
    }

    @Test
    public void cropAWaitingImageRemoveOneAndRecaptionAnother() throws Exception {
        picture("a_red.png", 64, 48, Color.RED);
        openArticle(WITH_IMAGES);
        // Ids taken before editing, to tell the removed and kept images apart afterwards.
        String removed = cloud("D1021").get(0).getString("customImageId");
        String kept = cloud("D1021").get(1).getString("customImageId");
        Intent editor = uploadPictures("a_red.png");
        Activity edit = host.activity;
        assertEquals(3, rows().getChildCount());
        // Row 0, an image already in the cloud, has its crop button invisible; row 2, the new
        // picture, is cropped.
        assertEquals(View.INVISIBLE, rows().getChildAt(0).findViewById(R.id.crop).getVisibility());

        rows().getChildAt(2).findViewById(R.id.crop).performClick();
        Intent crop = open(CropImageActivity.class);
        // Saving the crop as it opened still gives a picture 48 wide, held later as 48 by 36,
        // three quarters of the 64 by 48 original.
        host.activity.findViewById(R.id.save).performClick();
        returnTo(edit, crop);
        assertTrue(until(() -> width(rows().getChildAt(2).findViewById(R.id.imageview)) == 48, 3000));

        // Confirming removes the first existing image from the editor; the former row 1, Launch
        // event, becomes row 0.
        removeRow(0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle(200);
        assertEquals(2, rows().getChildCount());
        assertEquals("Launch event", caption(0).getText().toString());
        caption(0).setText("Launch day");
        host.activity.findViewById(R.id.save).performClick();
        returnTo(main, editor);

        GridView grid = page.getView().findViewById(R.id.cloud_gridview);
        assertTrue(until(() -> cloud("D1021").size() == 2 && width(grid.getChildAt(1)) == 48, 4000));
        List<JSONObject> held = cloud("D1021");
        assertEquals(held(held.get(0)).getPixel(0, 0), shown(grid.getChildAt(0)).getPixel(0, 0));
        // The kept image stays first under its old id with the new caption.
        assertEquals(kept, held.get(0).getString("customImageId"));
        assertEquals("Launch day", held.get(0).getString("caption"));
        // The second slot is filled by the new upload, not by the removed image.
        assertNotEquals(removed, held.get(1).getString("customImageId"));
        assertEquals(48, held(held.get(1)).getWidth());
        assertEquals(36, held(held.get(1)).getHeight());
    }

    @Test
    public void captionOverTheLimitIsRefused() throws Exception {
        picture("a_red.png", 64, 48, Color.RED);
        openArticle(NO_IMAGES);
        Intent editor = uploadPictures("a_red.png");
        // 120 copies of a Chinese character; one more is refused with a toast and the field is
        // emptied, while exactly 120 is accepted and stored.
        String chars120 = new String(new char[120]).replace('\0', '港');
        caption(0).setText(chars120 + "港");
        assertEquals(main.getString(R.string.caption_too_much), ShadowToast.getTextOfLatestToast());
        assertEquals("", caption(0).getText().toString());
        caption(0).setText(chars120);
        host.activity.findViewById(R.id.save).performClick();
        returnTo(main, editor);
        assertTrue(until(() -> cloud("D1013").size() == 1, 3000));
        assertEquals(chars120, cloud("D1013").get(0).getString("caption"));
    }

    @Test
    public void cancelInTheEditorChangesNothing() throws Exception {
        picture("a_red.png", 64, 48, Color.RED);
        openArticle(WITH_IMAGES);
        Intent editor = uploadPictures("a_red.png");
        removeRow(0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        caption(0).setText("Launch day");
        host.activity.findViewById(R.id.cancel).performClick();
        returnTo(main, editor);
        // Lets any work the cancel might have started run before the store is checked.
        run(1000);
        assertEquals(2, cloud("D1021").size());
        assertEquals("Launch event", cloud("D1021").get(1).getString("caption"));
        assertEquals(2, ((GridView) page.getView().findViewById(R.id.cloud_gridview)).getAdapter().getCount());
        // Cancel sent no upload request and left both the removal and the new caption undone.
        assertFalse(AppHost.server.requests.contains("uploadCloudFile"));
    }

    @Test
    public void withoutTheCloudFeatureTheMenuHasNoUpload() {
        // The plain group lacks the cloud feature: its menu still has the label item but no upload
        // item.
        openArticle("plain", "erin", "erin123", NO_IMAGES);
        ViewGroup menu = openFabMenu();
        assertNotNull(menu.findViewById(R.id.fab_label));
        assertNull(menu.findViewById(R.id.fab_upload));
    }

    /** Taps a row's delete; the confirm dialog shows. */
    private AlertDialog removeRow(int row) {
        rows().getChildAt(row).findViewById(R.id.delete).performClick();
        // Delete opens a confirm dialog with the remove-image message; the caller decides which
        // button to press.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(main.getString(R.string.confirm_remove_image), shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    /** A single tap in the middle of the window. */
    private void tap(Activity activity) {
        View root = activity.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, root.getWidth() / 2f, root.getHeight() / 2f, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, root.getWidth() / 2f, root.getHeight() / 2f, 0));
        // 600 ms lets the viewer act on the single tap before the test checks the bars.
        run(600);
    }
}
