package com.caldelia.wisenewsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * One server serves every test in the class; it starts before the first test and stops after
     * the last.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        AppHost.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppHost.stopServer();
    }

    @Test
    public void firstStartShowsTheTermsOverTheLoginFormAndAgreeLeavesTheForm() {
        AppHost host = new AppHost().launch();
        host.settle(300);
        assertTrue(host.activity instanceof LoginActivity);
        FragmentActivity login = (FragmentActivity) host.activity;
        assertNotNull(login.getSupportFragmentManager().findFragmentByTag("terms_and_conditions"));
        assertTrue(host.activity.findViewById(R.id.agree).isShown());

        host.agreeTerms();

        assertNull(login.getSupportFragmentManager().findFragmentByTag("terms_and_conditions"));
        for (int id : new int[]{R.id.group, R.id.username, R.id.password, R.id.login}) {
            assertTrue(host.activity.findViewById(id).isShown());
        }
        // Agreeing only takes the terms away; the login activity itself must stay open.
        assertFalse(host.activity.isFinishing());
        // The login label is expected as the last entry of the screen's texts.
        assertEquals(host.activity.getString(R.string.login), host.texts().get(host.texts().size() - 1));
    }
}
