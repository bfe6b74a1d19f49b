package com.caldelia.wisenewsapp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command (see README): launches the app in its host against the stand-in server,
 * follows the screens the app opens by itself, saves target/start.png and prints the screen's texts.
 * Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @BeforeClass
    public static void startServer() throws Exception {
        AppHost.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppHost.stopServer();
    }

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost().launch();
        do {
            host.settle(3000);
        } while (host.follow());
        host.savePng(new File("target/start.png"));
        System.out.println("Screen of " + host.activity.getClass().getSimpleName() + ":");
        for (String text : host.texts()) {
            System.out.println("  " + text);
        }
    }
}
