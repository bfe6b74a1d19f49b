/*
 * Inflates each layout file in the app's layout folder under the app theme and fails once, with
 * one line for each layout that could not be inflated.
 */
package com.caldelia.wisenewsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    @Test
    public void everyLayoutOfTheAppInflates() throws Exception {
        // The theme wrapper lets theme attributes that layouts refer to resolve as they would in a
        // themed activity.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        String[] files = new File("src/main/res/layout").list();
        // The list is null if the folder is not found from the working directory, so this fails
        // there; the count check also catches a folder that was found but is mostly empty.
        assertTrue(files.length > 70);
        List<String> failures = new ArrayList<>();
        for (String file : files) {
            // The resource field name is the file name without its extension, so "main.xml" looks
            // up R.layout.main.
            String name = file.replace(".xml", "");
            try {
                // A file with no matching field throws NoSuchFieldException, which is recorded
                // like any inflation error.
                int id = R.layout.class.getField(name).getInt(null);
                // The throwaway parent supplies layout params for the root view without the view
                // being attached to it.
                LayoutInflater.from(context).inflate(id, new FrameLayout(context), false);
            } catch (Exception e) {
                failures.add(name + ": " + e);
            }
        }
        // Comparing against an empty list makes the failure message print every collected error at
        // once.
        assertEquals(new ArrayList<String>(), failures);
    }
}
