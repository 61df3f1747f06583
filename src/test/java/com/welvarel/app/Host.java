package com.welvarel.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;


import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Method;

/** What the phone does around the app in tests: its network, Firebase's start and the user's grants. */
final class Host {
    private Host() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Gives the active network the internet capability, or takes every network away. */
    static void network(boolean internet) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!internet) {
            shadowOf(cm).clearAllNetworks();
            return;
        }
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Starts the manifest's FirebaseInitProvider, as Android does before the app runs. */
    static void startFirebase() throws Exception {
        FirebaseApp.clearInstancesForTest();
        Method clearStore = Class.forName("com.google.firebase.messaging.FirebaseMessaging")
                .getDeclaredMethod("clearStoreForTest");
        clearStore.setAccessible(true);
        clearStore.invoke(null);
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.welvarel.app.firebaseinitprovider");
    }

    static void grantNotifications() {
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /** A phone that is online, with Firebase started and notifications allowed. */
    static void ready() throws Exception {
        network(true);
        startFirebase();
        grantNotifications();
    }
}
