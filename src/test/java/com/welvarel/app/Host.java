/*
 * Shared helpers that set up the simulated phone the Robolectric tests run against: network state,
 * Firebase start-up, the notification grant and the preference files. Tests usually call ready()
 * in their setup before building an activity or service, because the launch tests check
 * network-dependent behaviour at creation. Firebase topic subscriptions finish asynchronously, so
 * waitFor drives the main looper while topicQueue reads the Firebase preference where those
 * operations are queued.
 */
package com.welvarel.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;


import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

/** What the phone does around the app in tests: its network, Firebase's start and the user's grants. */
final class Host {
    private Host() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Gives the active network the internet capability, or takes every network away. */
    static void network(boolean internet) {
        // Removing every network is the offline case; with no active network, CheckNetwork returns
        // false.
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!internet) {
            shadowOf(cm).clearAllNetworks();
            return;
        }
        // A fresh capabilities object starts empty, so the internet capability is added before it
        // is attached to the active network.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Starts the manifest's FirebaseInitProvider, as Android does before the app runs. */
    static void startFirebase() throws Exception {
        // Each test is a new process: Firebase's statics would otherwise outlive the test's application.
        FirebaseApp.clearInstancesForTest();
        // Firebase Messaging also keeps cached state in static fields. These private reset hooks
        // are looked up by name and called reflectively, so a renamed hook makes the test throw
        // instead of being silently skipped.
        for (String[] hook : new String[][] {{"FirebaseMessaging", "clearStoreForTest"}, {"TopicsStore", "clearCaches"}}) {
            Method clear = Class.forName("com.google.firebase.messaging." + hook[0]).getDeclaredMethod(hook[1]);
            clear.setAccessible(true);
            // The receiver is null because both hooks are static.
            clear.invoke(null);
        }
        // Registers the provider under this authority and runs its onCreate, which initialises the
        // default FirebaseApp.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.welvarel.app.firebaseinitprovider");
    }

    static SharedPreferences prefs() {
        // The app's own preference file; tests read the saved user_id and the login fields from
        // it.
        return app().getSharedPreferences("baba24_prefs", Context.MODE_PRIVATE);
    }

    /** A token that FCM issued earlier, in Firebase's own token store, which getToken returns offline. */
    static void fcmToken(String token) throws Exception {
        // An empty marker file in the no-backup directory accompanies the stored token;
        // createNewFile leaves an existing file untouched.
        new File(app().getNoBackupFilesDir(), "com.google.android.gms.appid-no-backup").createNewFile();
        // The timestamp is the current time. The token is spliced in unescaped, so it must not
        // contain a quote or a backslash.
        String json = "{\"token\":\"" + token + "\",\"appVersion\":\"1\",\"timestamp\":"
                + System.currentTimeMillis() + "}";
        // commit writes synchronously, so the entry is stored before the caller continues.
        firebasePrefs().edit().putString("|T|123456789012|*", json).commit();
    }

    /** The topic subscriptions that Firebase has queued for its servers. */
    static String topicQueue() {
        // Returns the empty string when nothing has been queued; callers search it with contains.
        return firebasePrefs().getString("topic_operation_queue", "");
    }

    /** Firebase Messaging's own store of tokens and topic operations. */
    private static SharedPreferences firebasePrefs() {
        return app().getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE);
    }

    /** Runs the main looper until the condition holds, for at most the given time. */
    static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        // Polls every 50 ms and idles the looper on each pass so that posted main-thread tasks
        // run. The deadline is checked only while the condition is still false, so a condition
        // that holds on the last pass still returns true. A timeout returns false rather than
        // throwing.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return true;
    }

    /** A phone that is online, with Firebase started and notifications allowed. */
    static void ready() throws Exception {
        // POST_NOTIFICATIONS is granted up front, so launches made after ready() skip the
        // permission-request path that LaunchTest checks separately.
        network(true);
        startFirebase();
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }
}
