/*
 * Checks when the app sends its push token to the local update-token server. A send can be started
 * by MainActivity setup, or by the messaging service on create and on onNewToken, and it depends
 * on the user_id stored in the app's preferences. Every test calls Host.ready() first. The tests
 * read the preferences through Host.prefs() and poll with Host.waitFor instead of checking once.
 * Each server is opened in try-with-resources, so it is stopped before the next test starts one.
 */
package com.welvarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import backend.UpdateTokenServer;

import com.welvarel.app.push.MyFirebaseMessagingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The push token reaches the backend (its stand-in in stubs/). */
@RunWith(RobolectricTestRunner.class)
public class TokenUploadTest {

    /**
     * This is the PKCS12 file handed to UpdateTokenServer.start, so it must exist before any test
     * that starts the server.
     */
    private static final String KEY_STORE = "target/stub-keystore.p12";
    private static final String TOKEN = "fcm-token-0123456789abcdef";

    @Before
    public void setUp() throws Exception {
        Host.ready();
    }

    private static MyFirebaseMessagingService createService() {
        return Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    @Test
    public void appSendsUserIdAndTokenOnceForThePair() throws Exception {
        Host.fcmToken(TOKEN);
        Host.prefs().edit().putString("user_id", "RK00007").commit();
        try (UpdateTokenServer server = UpdateTokenServer.start(KEY_STORE)) {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            assertTrue(Host.waitFor(() -> TOKEN.equals(server.tokenOf("RK00007")), 10000));
            // The stored signature is the user id and the token joined by '|', here
            // "RK00007|fcm-token-0123456789abcdef". It is awaited only after the server already
            // holds the token.
            assertTrue(Host.waitFor(() -> ("RK00007|" + TOKEN).equals(Host.prefs().getString("last_fcm_token_sig", "")), 5000));

            // The condition is never true, so this call only pauses. Any late upload can land
            // before saves() is taken as the baseline.
            Host.waitFor(() -> false, 1000);
            int saves = server.saves();

            // A pause and resume with the same user and token pair must not cause another save, so
            // the count must still equal the baseline.
            controller.pause().resume();
            Host.waitFor(() -> false, 1000);
            assertEquals(saves, server.saves());
        }
    }

    @Test
    public void newTokenWithAUserIdIsUploaded() throws Exception {
        Host.prefs().edit().putString("user_id", "RK00007").commit();
        try (UpdateTokenServer server = UpdateTokenServer.start(KEY_STORE)) {
            createService().onNewToken(TOKEN);
            assertTrue(Host.waitFor(() -> TOKEN.equals(server.tokenOf("RK00007")), 10000));
            assertTrue(Host.waitFor(() -> ("RK00007|" + TOKEN).equals(Host.prefs().getString("last_fcm_token_sig", "")), 5000));
            // The default of true makes this wait fail if token_pending_upload is absent, not only
            // if it is still true.
            assertTrue(Host.waitFor(() -> !Host.prefs().getBoolean("token_pending_upload", true), 5000));

            // The user_id changes but no new token arrives. Creating the service again must still
            // send the same token under RK00008.
            Host.prefs().edit().putString("user_id", "RK00008").commit();
            createService();
            assertTrue(Host.waitFor(() -> TOKEN.equals(server.tokenOf("RK00008")), 10000));
        }
    }

    @Test
    public void newTokenWithoutAUserIdIsPendingUntilTheNextCreate() throws Exception {
        // There is no user_id and no server yet, so the token is only kept under fcm_token and
        // flagged pending.
        createService().onNewToken(TOKEN);
        assertEquals(TOKEN, Host.prefs().getString("fcm_token", ""));
        assertTrue(Host.prefs().getBoolean("token_pending_upload", false));

        // Once a user_id exists, a later create of the service sends the pending token.
        Host.prefs().edit().putString("user_id", "RK00009").commit();
        try (UpdateTokenServer server = UpdateTokenServer.start(KEY_STORE)) {
            createService();
            assertTrue(Host.waitFor(() -> TOKEN.equals(server.tokenOf("RK00009")), 10000));
            assertTrue(Host.waitFor(() -> !Host.prefs().getBoolean("token_pending_upload", true), 5000));
        }
    }

    @Test
    public void uploadRetriesUntilTheServerAnswers() throws Exception {
        Host.prefs().edit().putString("user_id", "RK00007").commit();
        createService().onNewToken(TOKEN);
        // The first attempts fall in this pause, before the server is listening. Success then
        // depends on a later retry reaching the server once it starts.
        Thread.sleep(300);
        try (UpdateTokenServer server = UpdateTokenServer.start(KEY_STORE)) {
            assertTrue(Host.waitFor(() -> TOKEN.equals(server.tokenOf("RK00007")), 10000));
        }
    }

    @Test
    public void uploadThatFailsEveryAttemptIsMarkedPending() throws Exception {
        Host.prefs().edit().putString("user_id", "RK00007").commit();
        createService().onNewToken(TOKEN);
        // No server is ever started, so every attempt fails. The pending flag must turn true, and
        // no signature may be written for an upload that never succeeded.
        assertTrue(Host.waitFor(() -> Host.prefs().getBoolean("token_pending_upload", false), 20000));
        assertEquals("", Host.prefs().getString("last_fcm_token_sig", ""));
    }
}
