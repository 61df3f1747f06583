/*
 * Launches MainActivity from the launcher intent under Robolectric while the local update-token
 * server runs, then prints the URL its WebView last loaded, as read through the Robolectric
 * shadow. The Host calls run first, so they are in effect before the server and the activity
 * start.
 */
package com.welvarel.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import backend.UpdateTokenServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, as the README says: Robolectric launches MainActivity from the
 * launcher, as Android would, with the backend stand-in of stubs/ running, and prints the page that
 * it loaded. Not part of the test suite (its name matches no test pattern).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.network(true);
        Host.startFirebase();
        try (UpdateTokenServer ignored = UpdateTokenServer.start("target/stub-keystore.p12")) {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            // setup() drives the activity through create, start, postCreate, resume and visible,
            // so any load made in those callbacks is recorded before the URL is read. If nothing
            // was loaded, the shadow gives null.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
            WebView webView = activity.findViewById(R.id.webView);
            System.out.println("MainActivity loaded " + shadowOf(webView).getLastLoadedUrl());
        }
    }
}
