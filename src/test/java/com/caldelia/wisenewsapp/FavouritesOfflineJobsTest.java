package com.caldelia.wisenewsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FavouritesOfflineJobsTest {

    @BeforeClass public static void startServer() throws Exception { AppHost.startServer(); }
    @After public void freshServer() throws Exception { AppHost.restartServer(); }
    @AfterClass public static void stopServer() { AppHost.stopServer(); }

    private AppHost host;

    @Test
    public void explore() throws Exception {
        long t0 = System.currentTimeMillis();
        host = new AppHost().signIn("demo", "alice", "alice123");
        System.out.println("TIME signin " + (System.currentTimeMillis() - t0));
        System.out.println("REQ " + AppHost.server.requests);
        System.out.println("TEXTS " + host.texts());
        android.content.SharedPreferences p = host.activity.getSharedPreferences(((Caldelia) host.activity.getApplication()).getXML(), 0);
        System.out.println("PREFS " + p.getAll().keySet() + " ids " + p.getStringSet("my_favourites_ids", null));
        File dir = host.activity.getDir("caldelia", Context.MODE_PRIVATE);
        System.out.println("DIR " + java.util.Arrays.toString(dir.list()));
        host.savePng(new File("/tmp/job13/a1.png"));
        tapRow(host.activity.findViewById(R.id.more), "My favourites");
        host.settle(2000);
        System.out.println("TEXTS2 " + host.texts());
        System.out.println("REQ " + AppHost.server.requests);
        host.savePng(new File("/tmp/job13/a2.png"));
        System.out.println("TIME all " + (System.currentTimeMillis() - t0));
    }

    @Test
    public void explore3() throws Exception {
        host = new AppHost().signIn("demo", "bob", "bob123");
        System.out.println("TEXTS " + host.texts());
        tapRow(host.activity.findViewById(R.id.more), "Deleted articles");
        host.settle(2000);
        System.out.println("TEXTS3 " + host.texts());
        host.savePng(new File("/tmp/job13/c1.png"));
    }

    @Test
    public void explore4() throws Exception {
        host = new AppHost().signIn("demo", "alice", "alice123");
        host.settle(1000);
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) host.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        org.robolectric.Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        int before = AppHost.server.requests.size();
        host.activity.sendBroadcast(new android.content.Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        host.settle(500);
        android.content.Intent next = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        System.out.println("NEXT " + next + " " + (next == null ? null : next.getExtras()));
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        System.out.println("DIALOG " + d);
        host.savePng(new File("/tmp/job13/d1.png"));
        System.out.println("REQ " + AppHost.server.requests.subList(before, AppHost.server.requests.size()));
    }

    @Test
    public void explore1() throws Exception {
        host = new AppHost().signIn("demo", "alice", "alice123");
        tapRow(host.activity.findViewById(R.id.folder), "Competitors");
        tapRow(host.activity.findViewById(R.id.folder), "Rival A");
        ListView list = host.activity.findViewById(R.id.folder_detail_listview);
        System.out.println("W " + host.waitFor(() -> has(list, "Rival A wins major terminal contract"), 5000));
        for (String h : new String[]{"Rival A wins major terminal contract", "Rival A shares slide on weak guidance"}) {
            for (int i = 0; i < list.getChildCount(); i++) if (has(list.getChildAt(i), h)) list.getChildAt(i).findViewById(R.id.star).performClick();
            host.settle(500);
        }
        System.out.println("FAV " + AppHost.server.store().favourites);
        ((FragmentActivity) host.activity).getSupportFragmentManager().findFragmentByTag("folder_lists").getView().findViewById(R.id.bar_left).performClick();
        host.settle(3000);
        System.out.println("TEXTS " + host.texts());
        System.out.println("REQ " + AppHost.server.requests);
        File prefs = new File(host.activity.getApplicationInfo().dataDir, "shared_prefs");
        System.out.println("PREFSDIR " + prefs + " " + java.util.Arrays.toString(prefs.list()));
        for (File f : prefs.listFiles()) System.out.println("FILE " + f + " " + new String(java.nio.file.Files.readAllBytes(f.toPath())).replaceAll("&quot;content.*?</string>", "...").substring(0, 300));
        tapRow(host.activity.findViewById(R.id.more), "My favourites");
        host.settle(2000);
        System.out.println("TEXTS2 " + host.texts());
        File dir = host.activity.getDir("caldelia", Context.MODE_PRIVATE);
        for (File f : dir.listFiles()) System.out.println("DIR " + f.getName() + " " + java.util.Arrays.toString(f.list()));
        host.savePng(new File("/tmp/job13/b1.png"));
    }

    @Test
    public void explore2() throws Exception {
        host = new AppHost().signIn("demo", "alice", "alice123");
        tapRow(host.activity.findViewById(R.id.more), "My favourites");
        host.settle(1000);
        androidx.fragment.app.Fragment mff = ((FragmentActivity) host.activity).getSupportFragmentManager().findFragmentByTag("my_favourites");
        mff.getView().findViewById(R.id.bar_right).performClick();
        host.settle(500);
        ListView list = mff.getView().findViewById(R.id.my_favourites_listview);
        tapRow(list, "Harbourline reports record first-half profit");
        host.savePng(new File("/tmp/job13/e1.png"));
        com.caldelia.wisenewsapp.fragments.FolderEditPopFragment.instance.getView().findViewById(R.id.delete).performClick();
        host.settle(300);
        android.widget.PopupWindow pw = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView opts = pw.getContentView().findViewById(R.id.listview);
        System.out.println("OPTS " + opts.getAdapter().getCount());
        host.savePng(new File("/tmp/job13/e2.png"));
        tapRow(opts, "Delete from this folder");
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("MSG " + org.robolectric.Shadows.shadowOf(dialog).getMessage());
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle(1500);
        System.out.println("TEXTS " + host.texts());
        System.out.println("FAV " + AppHost.server.store().favourites);
        host.savePng(new File("/tmp/job13/e3.png"));
        mff.getView().findViewById(R.id.bar_left).performClick();
        host.settle(2000);
        System.out.println("TEXTS " + host.texts());
        File prefs = new File(host.activity.getApplicationInfo().dataDir, "shared_prefs");
        for (File f : prefs.listFiles()) System.out.println("FILE " + f + " " + new String(java.nio.file.Files.readAllBytes(f.toPath())).replaceAll("&quot;content.*?</string>", "..."));
        File dir = host.activity.getDir("caldelia", Context.MODE_PRIVATE);
        System.out.println("DIR " + java.util.Arrays.toString(dir.list()));
    }

    @Test
    public void explore5() throws Exception {
        host = new AppHost().signIn("demo", "alice", "alice123");
        tapRow(host.activity.findViewById(R.id.more), "My favourites");
        host.settle(3000);
        for (int k = 0; k < 5; k++) { org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300)); host.settle(200); }
        androidx.fragment.app.Fragment mff = ((FragmentActivity) host.activity).getSupportFragmentManager().findFragmentByTag("my_favourites");
        ListView list = mff.getView().findViewById(R.id.my_favourites_listview);
        for (int i = 0; i < list.getChildCount(); i++) {
            android.widget.ImageView iv = list.getChildAt(i).findViewById(R.id.image);
            System.out.println("ROW " + i + " " + (iv == null ? null : iv.getVisibility() + " " + iv.getDrawable() + " " + iv.getWidth() + "x" + iv.getHeight()));
        }
        for (com.caldelia.wisenewsapp.classes.Document d : ((com.caldelia.wisenewsapp.fragments.MyFavouritesFragment) mff).getDocumentList().getDocuments()) System.out.println("DOC " + d.getDocId() + " " + d.getImageCount() + " " + d.getImageUrl());
        System.out.println("REQ " + AppHost.server.requests);
    }

    void tapRow(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (has(row, text)) {
                int pos = list.getFirstVisiblePosition() + i;
                list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
                host.settle(300);
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + host.texts());
    }

    static boolean has(View v, String text) {
        if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()))) return true;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (has(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }
}
