/*
 * Exercises MainActivity's start-up in three device states built with Host: online with
 * notifications granted, online without the grant across two successive launches, and offline. The
 * online test checks the loaded start page, the three notification channels, the win channel's
 * custom sound, JavaScript, the all-users topic subscription and how the window insets size the
 * bar backgrounds. The dialog tests read Robolectric's latest AlertDialog, so each checks only the
 * last dialog shown.
 */
package com.welvarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The launch. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void onlineLaunchMakesTheChannelsAndLoadsTheStartPage() throws Exception {
        Host.ready();
        // setup() drives create, start, resume and visible, so everything the activity does on
        // launch has run before the assertions.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        WebView webView = activity.findViewById(R.id.webView);
        assertEquals("https://app-portal.example/home.php", shadowOf(webView).getLastLoadedUrl());

        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel win = nm.getNotificationChannel(MainActivity.CHANNEL_WIN);
        assertNotNull(nm.getNotificationChannel(MainActivity.CHANNEL_MARKET));
        assertNotNull(nm.getNotificationChannel(MainActivity.CHANNEL_CHAT));
        // The sound must be an android.resource URI made of the package name followed by the
        // integer id of the raw done resource.
        assertEquals("android.resource://com.welvarel.app/" + R.raw.done, win.getSound().toString());

        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // The subscription goes through Firebase asynchronously, so the test waits up to 5 s for
        // the queued operation and uses the queue text as the failure message.
        assertTrue(Host.topicQueue(), Host.waitFor(() -> Host.topicQueue().contains("S!all_BABA24"), 5000));

        // Dispatches insets of 24 px at the top and 48 px at the bottom to the decor view; the
        // activity is expected to size its status and navigation bar backgrounds to exactly those
        // heights.
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 24, 0, 0))
                .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, 48))
                .build();
        ViewCompat.dispatchApplyWindowInsets(activity.getWindow().getDecorView(), insets);
        assertEquals(24, activity.findViewById(R.id.statusBarBackground).getLayoutParams().height);
        assertEquals(48, activity.findViewById(R.id.navigationBarBackground).getLayoutParams().height);
    }

    @Test
    public void notificationPermissionIsRequestedOnceThenSettingsAreOffered() throws Exception {
        // Unlike Host.ready(), this test does not grant POST_NOTIFICATIONS, so the first launch
        // requests it.
        Host.network(true);
        Host.startFirebase();
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(first).getLastRequestedPermission().requestedPermissions[0]);

        // The second launch finds the permission still not granted and offers a settings dialog
        // instead of asking again. The test relies on the first request being remembered across
        // activity instances.
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Notifications ON karein", shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void offlineLaunchShowsTheErrorDialogWhoseOkFinishes() throws Exception {
        Host.network(false);
        Host.startFirebase();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Internet Connection Error", shadowOf(dialog).getTitle().toString());
        // Clicking the positive button and then idling the looper lets the dialog's listener run,
        // and that listener must finish the activity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
