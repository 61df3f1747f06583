/*
 * Drives a launched MainActivity through the WebView hooks that Robolectric's shadow exposes: the
 * web view client, the chrome client, the download listener and the AndroidNotify JavaScript
 * interface. Each test starts from Host.ready(), launches with an intent and then calls those
 * hooks directly, as the page or the system would. It reads the results from the last loaded URL,
 * started activities, toasts, dialogs and the app's preferences. Together the tests cover
 * notification-tap routing, link and UPI payment handling, file choosing, downloads, media
 * permissions, refresh, back navigation and user id normalisation.
 */
package com.welvarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Pair;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.util.Arrays;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/** What MainActivity does once launched. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Every in-app URL the tests expect begins with this base: the start page, the UPI callback
     * and the wallet page.
     */
    private static final String SITE = "https://app-portal.example/";

    private MainActivity activity;
    private WebView webView;

    @Before
    public void setUp() throws Exception {
        Host.ready();
    }

    /**
     * Stores the activity and its web view in fields that the helpers below read, so every test
     * calls this first.
     */
    private void launch(Intent intent) {
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        webView = activity.findViewById(R.id.webView);
    }

    /**
     * Returns the most recent URL passed to loadUrl, as the shadow records it, so a check must
     * directly follow the call it tests.
     */
    private String loaded() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /**
     * Robolectric's WebView does not load pages, so tests fire the finished callback themselves to
     * trigger the activity's post-load work.
     */
    private void pageFinished() {
        shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getUrl());
    }

    /**
     * Builds an intent with one extra, shaped like the one a notification tap delivers.
     */
    private static Intent tap(String key, String value) {
        return new Intent(Intent.ACTION_MAIN).putExtra(key, value);
    }

    @Test
    public void notificationTapOpensItsLinkOrThePageOfItsType() {
        // Routing as asserted: type chat opens live chat. A link_url on the site is loaded as it
        // is, while an off-site link_url is ignored and the type decides instead.
        // withdrawal_approved opens the wallet, notif_type is read like type, and an unknown type
        // such as market_result falls back to home.
        launch(tap("type", "chat"));
        assertEquals(SITE + "live_chat.php", loaded());

        activity.onNewIntent(tap("link_url", SITE + "promo.php"));
        assertEquals(SITE + "promo.php", loaded());
        activity.onNewIntent(tap("link_url", "https://other.example/page.php").putExtra("type", "notice"));
        assertEquals(SITE + "notice_board.php", loaded());
        activity.onNewIntent(tap("type", "withdrawal_approved"));
        assertEquals(SITE + "user_wallet.php", loaded());
        activity.onNewIntent(tap("notif_type", "announcement"));
        assertEquals(SITE + "notice_board.php", loaded());
        activity.onNewIntent(tap("type", "market_result"));
        assertEquals(SITE + "home.php", loaded());
    }

    /**
     * Returns the client's decision: false lets the WebView load the URL itself, and true means
     * the activity handled it.
     */
    private boolean follow(String url) {
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    @Test
    public void linksToOtherAppsLeaveThePageAndHttpStays() {
        launch(new Intent());
        // Ordinary https pages on the site stay in the WebView.
        assertFalse(follow(SITE + "games.php"));

        // Non-http schemes are handed off as ACTION_VIEW intents that carry the URL unchanged.
        assertTrue(follow("tel:+911234567890"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:+911234567890", dial.getDataString());

        assertTrue(follow("https://t.me/support_channel"));
        assertEquals("https://t.me/support_channel", shadowOf(activity).getNextStartedActivity().getDataString());

        // An intent: URL is parsed and started for result, but the component the URL names is not
        // kept on the started intent.
        assertTrue(follow("intent://pay?pa=a@upi#Intent;scheme=upi;component=com.welvarel.app/.MainActivity;end"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult().intent.getComponent());

        // With activity checking on, Robolectric throws when no activity matches, so the mailto
        // link takes the app's not-found path and shows a toast.
        shadowOf(Host.app()).checkActivities(true);
        assertTrue(follow("mailto:help@example.com"));
        assertEquals("App not found", ShadowToast.getTextOfLatestToast());
    }

    /** The page's UPI link, the UPI app's answer and the callback page that the site then loads. */
    private String pay(String link, int resultCode, Intent answer) {
        // The steps must run in this order: the UPI intent is started for result, its answer is
        // routed back, and the callback URL is captured before pageFinished. After the callback
        // page finishes, the wallet page follows after a delay that idling for 1.3 s covers.
        assertTrue(follow(link));
        Intent upi = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(upi, resultCode, answer);
        String callback = loaded();
        pageFinished();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1300));
        return callback;
    }

    @Test
    public void upiPaymentReportsToTheSiteThenOpensTheWalletWithItsStatus() {
        launch(new Intent());
        // The answer carries the UPI app's response string; SUCCESS in it gives callback status
        // Done and wallet status SUCCESS.
        String callback = pay("upi://pay?pa=shop@upi&am=100&tr=ORD123", Activity.RESULT_OK,
                new Intent().putExtra("response", "txnId=T9&responseCode=00&Status=SUCCESS&txnRef=ORD123"));

        // The callback starts with the balance endpoint and a key, then carries the status, the
        // order id taken from the link's tr, the method and the response code. It also carries the
        // txnId as txn_id and the whole response string as raw.
        assertTrue(callback, callback.startsWith(SITE + "api_update_balance.php?key="));
        assertTrue(callback, callback.contains("&status=Done&order_id=ORD123&method=UPI_INTENT"));
        assertTrue(callback, callback.contains("&resp_code=00&"));
        assertEquals("T9", Uri.parse(callback).getQueryParameter("txn_id"));
        assertEquals("txnId=T9&responseCode=00&Status=SUCCESS&txnRef=ORD123", Uri.parse(callback).getQueryParameter("raw"));
        assertEquals(SITE + "user_wallet.php?upi=SUCCESS", loaded());
    }

    @Test
    public void upiWithoutAnAppShowsUpiNotFound() {
        launch(new Intent());
        // Once checking is on, no activity resolves the upi: intent, so the activity shows its UPI
        // Not Found dialog instead of a toast.
        shadowOf(Host.app()).checkActivities(true);
        assertTrue(follow("upi://pay?pa=shop@upi&am=100&tr=ORD123"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("UPI Not Found", shadowOf(dialog).getTitle().toString());
    }

    /** The page's file input, asking for the given types; the chosen files land in the array. */
    private Uri[][] chooseFiles(String... acceptTypes) {
        // A one-element array lets the lambda record the result; chosen[0] stays null until a
        // result arrives.
        Uri[][] chosen = new Uri[1][];
        // Only the mode and accept types carry values. createIntent returns null here, so the
        // chooser the test then finds is one the activity builds itself.
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, uris -> chosen[0] = uris,
                new WebChromeClient.FileChooserParams() {
                    @Override public int getMode() { return MODE_OPEN; }
                    @Override public String[] getAcceptTypes() { return acceptTypes; }
                    @Override public boolean isCaptureEnabled() { return false; }
                    @Override public CharSequence getTitle() { return null; }
                    @Override public String getFilenameHint() { return null; }
                    @Override public Intent createIntent() { return null; }
                });
        return chosen;
    }

    @Test
    public void chosenFilesGoBackToThePage() {
        launch(new Intent());
        Uri[][] chosen = chooseFiles("image/*");
        // The started intent is a chooser that wraps the actual pick intent in EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // PDF is added to the accepted types even though the page asked only for images.
        assertEquals("[image/*, application/pdf]", Arrays.toString(pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)));

        Uri photo = Uri.parse("content://media/external/images/1");
        // A single pick comes back as the result's data URI and reaches the page callback as a
        // one-element array.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(photo));
        assertEquals(photo, chosen[0][0]);
    }

    @Test
    public void liveChatOffersTheCameraThroughTheFileProvider() {
        // Grants the camera permission and registers an activity from another package for
        // ACTION_IMAGE_CAPTURE, so the activity's lookup finds a capture app to offer.
        shadowOf(Host.app()).grantPermissions(Manifest.permission.CAMERA);
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(Host.app().getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(Host.app().getPackageManager()).addIntentFilterForActivity(camera, capture);
        launch(tap("type", "live_chat"));

        Uri[][] chosen = chooseFiles("image/*");
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent cam = ((Intent[]) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS))[0];
        // The camera is told to write to a content URI from the app's FileProvider, under a camera
        // path whose file name starts with chat_.
        Uri output = cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.welvarel.app.fileprovider", output.getAuthority());
        assertTrue(output.getPath(), output.getPath().startsWith("/camera/chat_"));

        // A camera result carries no data, so with a null answer the page receives the output URI
        // that was created beforehand.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals(output, chosen[0][0]);
    }

    @Test
    public void downloadsGoToTheDownloadManagerWithCookieAndUserAgent() {
        launch(new Intent());
        String url = SITE + "files/statement.pdf";
        // The cookie set here for the download URL must reach the request as a Cookie header, next
        // to the page's user agent.
        CookieManager.getInstance().setCookie(url, "PHPSESSID=abc");
        // The file name comes from the content disposition: statement.pdf becomes both the request
        // title and part of the toast text.
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "TestAgent/1.0",
                "attachment; filename=statement.pdf", "application/pdf", 1024);

        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(dm).getRequest(0));
        assertEquals(url, request.getUri().toString());
        assertEquals("statement.pdf", request.getTitle().toString());
        assertTrue(request.getRequestHeaders().toString(), request.getRequestHeaders().contains(Pair.create("Cookie", "PHPSESSID=abc")));
        assertTrue(request.getRequestHeaders().contains(Pair.create("User-Agent", "TestAgent/1.0")));
        assertEquals("Downloading: statement.pdf", ShadowToast.getTextOfLatestToast());
    }

    /** A media request from the page, recording the answer. */
    private static final class MediaRequest extends PermissionRequest {
        String[] granted;
        boolean denied;

        @Override public Uri getOrigin() { return Uri.parse(SITE); }
        /**
         * Always asks for both audio and video capture.
         */
        @Override public String[] getResources() {
            return new String[]{RESOURCE_AUDIO_CAPTURE, RESOURCE_VIDEO_CAPTURE};
        }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    @Test
    public void liveChatAsksForMicAndCameraGrantsMediaOnlyThereAndStopsRefresh() {
        launch(tap("type", "live_chat"));
        // Finishing the live chat page triggers the runtime request for microphone and camera and
        // turns refresh off.
        pageFinished();
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeContainer);
        assertFalse(swipe.isEnabled());

        // Only RECORD_AUDIO is granted while the camera stays ungranted, so the grant is narrowed
        // to audio capture alone.
        shadowOf(Host.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MediaRequest chat = new MediaRequest();
        shadowOf(webView).getWebChromeClient().onPermissionRequest(chat);
        assertEquals("[" + PermissionRequest.RESOURCE_AUDIO_CAPTURE + "]", Arrays.toString(chat.granted));

        // Once the page leaves live chat, and on a live_chat.php page from another host, media
        // requests are denied outright even though audio is granted.
        webView.loadUrl(SITE + "home.php");
        MediaRequest home = new MediaRequest();
        shadowOf(webView).getWebChromeClient().onPermissionRequest(home);
        assertTrue(home.denied);

        webView.loadUrl("https://other.example/live_chat.php");
        MediaRequest other = new MediaRequest();
        shadowOf(webView).getWebChromeClient().onPermissionRequest(other);
        assertTrue(other.denied);
    }

    private void pullToRefresh() throws Exception {
        // SwipeRefreshLayout has no public way to fire its listener, so the private mListener
        // field is read reflectively and called the way a pull would call it.
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeContainer);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    @Test
    public void pullToRefreshReloadsExceptOnLiveChat() throws Exception {
        launch(new Intent());
        pullToRefresh();
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        webView.loadUrl(SITE + "live_chat.php");
        pullToRefresh();
        // The count stays at 1 because the listener does not reload the live chat page.
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void backGoesThroughHistoryThenAsksToExit() {
        launch(new Intent());
        // With history available, back navigates inside the WebView.
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        shadowOf(webView).setCanGoBack(false);
        // Without history, back opens an exit dialog whose positive button finishes the activity.
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("EXIT", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void userIdFromThePageIsNormalisedSavedAndSubscribed() throws Exception {
        launch(new Intent());
        pageFinished();
        // pageFinished makes the activity evaluate script that reads the page's user id. The
        // callback receives the JSON-quoted value, here "BB24-7".
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"BB24-7\"");

        // The quotes are stripped and the number after the prefix, 7, is padded to five digits
        // behind RK.
        assertEquals("RK00007", Host.prefs().getString("user_id", ""));
        // Topics for both the RK and the LL form of the id are queued asynchronously, so the test
        // waits up to 5 s for both.
        assertTrue(Host.topicQueue(), Host.waitFor(
                () -> Host.topicQueue().contains("S!RK00007") && Host.topicQueue().contains("S!LL00007"), 5000));
    }

    @Test
    public void bridgeServesThePage() {
        launch(new Intent());
        // This is the object registered under AndroidNotify, cast so the test can call its methods
        // as page script would.
        MainActivity.AndroidNotifyBridge bridge =
                (MainActivity.AndroidNotifyBridge) shadowOf(webView).getJavascriptInterface("AndroidNotify");

        // Idling the main looper before the check lets a toast posted by the bridge appear.
        bridge.showToast("Saved");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());

        bridge.openNotificationSettings();
        Intent settings = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("com.welvarel.app", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        // The saved credentials are joined as mobile:::password. They are returned after the
        // site's login page starts, and each getter returns the empty string after a page from
        // another host starts.
        bridge.saveLoginPref("9876543210", "secret");
        shadowOf(webView).getWebViewClient().onPageStarted(webView, SITE + "login.php", null);
        assertEquals("9876543210:::secret", bridge.getLoginPref());
        assertEquals("9876543210", bridge.getSavedMobile());
        assertEquals("secret", bridge.getSavedPass());
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "https://other.example/", null);
        assertEquals("", bridge.getLoginPref() + bridge.getSavedMobile() + bridge.getSavedPass());
        // Clearing removes the saved_password key outright rather than blanking it.
        bridge.clearLoginPref();
        assertFalse(Host.prefs().contains("saved_password"));

        // subscribeUserTopic also normalises and saves the id: LL15 becomes RK00015.
        bridge.subscribeUserTopic("LL15");
        assertEquals("RK00015", Host.prefs().getString("user_id", ""));
    }

    /**
     * Runs one payment with the given result and reads the upi status carried by the wallet URL.
     */
    private String walletStatusAfter(int resultCode, Intent answer) {
        pay("upi://pay?pa=shop@upi&am=10&tr=ORD1", resultCode, answer);
        return Uri.parse(loaded()).getQueryParameter("upi");
    }

    @Test
    public void upiAnswersAreDecided() {
        launch(new Intent());
        // Traced decisions: a cancelled result fails even with Status SUCCESS, and responseCode 0
        // succeeds despite a non-OK code. Status FAILURE or txnStatus Declined fails. With no
        // answer, RESULT_OK gives SUCCESS and any other code gives PENDING.
        assertEquals("FAILED", walletStatusAfter(Activity.RESULT_CANCELED, new Intent().putExtra("Status", "SUCCESS")));
        assertEquals("SUCCESS", walletStatusAfter(Activity.RESULT_FIRST_USER, new Intent().putExtra("responseCode", "0")));
        assertEquals("FAILED", walletStatusAfter(Activity.RESULT_OK, new Intent().putExtra("Status", "FAILURE")));
        assertEquals("FAILED", walletStatusAfter(Activity.RESULT_FIRST_USER, new Intent().putExtra("txnStatus", "Declined")));
        assertEquals("SUCCESS", walletStatusAfter(Activity.RESULT_OK, null));
        assertEquals("PENDING", walletStatusAfter(Activity.RESULT_FIRST_USER, null));
    }

    @Test
    public void orderIdComesFromTheUpiLink() {
        launch(new Intent());
        // Where the order id comes from, per case: tid is taken over txnref, order_id is read
        // directly, and an intent: link yields its tr parameter.
        assertEquals("T1", Uri.parse(pay("upi://pay?pa=a@upi&txnref=R1&tid=T1", Activity.RESULT_OK, null))
                .getQueryParameter("order_id"));
        assertEquals("O7", Uri.parse(pay("upi://pay?pa=a@upi&order_id=O7", Activity.RESULT_OK, null))
                .getQueryParameter("order_id"));
        assertEquals("ORD9", Uri.parse(pay("intent://pay?pa=a@upi&tr=ORD9#Intent;scheme=upi;end", Activity.RESULT_OK, null))
                .getQueryParameter("order_id"));
    }

    @Test
    public void userIdsAreNormalised() {
        launch(new Intent());
        MainActivity.AndroidNotifyBridge bridge =
                (MainActivity.AndroidNotifyBridge) shadowOf(webView).getJavascriptInterface("AndroidNotify");
        // Each pair is an input and its expected saved id. A bb24- or LL prefix and surrounding
        // spaces are dropped, and the digits are padded to five behind RK. guest and a blank id
        // both become GUEST.
        String[][] cases = {{"bb24-12", "RK00012"}, {" 7 ", "RK00007"}, {"LL123", "RK00123"}, {"guest", "GUEST"}, {"  ", "GUEST"}};
        for (String[] c : cases) {
            bridge.setUserId(c[0]);
            assertEquals(c[0], c[1], Host.prefs().getString("user_id", ""));
        }
    }
}
