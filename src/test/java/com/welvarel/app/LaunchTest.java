package com.welvarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 1: launch. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void onlineLaunchMakesTheChannelsAndLoadsTheStartPage() throws Exception {
        Host.ready();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        WebView webView = activity.findViewById(R.id.webView);
        assertEquals("https://app-portal.example/home.php", shadowOf(webView).getLastLoadedUrl());

        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel win = nm.getNotificationChannel(MainActivity.CHANNEL_WIN);
        assertNotNull(nm.getNotificationChannel(MainActivity.CHANNEL_MARKET));
        assertNotNull(nm.getNotificationChannel(MainActivity.CHANNEL_CHAT));
        assertEquals("android.resource://com.welvarel.app/" + R.raw.done, win.getSound().toString());
    }

    @Test
    public void offlineLaunchShowsTheErrorDialogWhoseOkFinishes() throws Exception {
        Host.network(false);
        Host.startFirebase();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Internet Connection Error", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
