/*
 * Hosts the site's pages in a WebView and connects them to device features: notification channels
 * and push topics, file and camera picking, downloads, external app links and UPI payments.
 * onCreate sets up the system bars, the channels and the WebView, then either routes a
 * notification intent to a page or loads the start page. Each finished page load reads a user id
 * from the page, stores it in preferences, and uploads the messaging token once per user and token
 * pair. UPI links leave through launchUpiIntent; upiLauncher classifies the reply with
 * decideUpiOutcome, loads a callback URL, and onPageFinished then redirects to the wallet. Fields
 * carry state between these asynchronous steps (pending order, camera Uri, file callback, redirect
 * flag), and one SharedPreferences file is shared with the JavaScript bridge.
 */
package com.welvarel.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";

    /**
     * Android fixes a channel's importance and sound once the channel exists, so new settings need
     * new ids; createOrUpdateNotificationChannels deletes the _v2 and _v3 ids and creates these.
     */
    public static final String CHANNEL_CHAT   = "chat_v4";  // Live Chat
    public static final String CHANNEL_MARKET = "market_v4";// Market Updates
    public static final String CHANNEL_WIN    = "win_v4";   // Wallet / Win

    /**
     * One preferences file holds the user id, the last uploaded token signature, the
     * notification-asked flag and the saved login; the static bridge opens it by the same name.
     */
    private static final String PREFS = "baba24_prefs";

    // ✅ Start page
    private static final String START_URL = "https://app-portal.example/home.php";
    /**
     * Matched as a substring by isLiveChatUrl, so a same-host URL with this text anywhere, query
     * included, counts as the live chat page.
     */
    private static final String LIVE_CHAT_PATH = "/live_chat.php";
    /**
     * Computed once when the class loads; isOwnSiteUrl compares every host against it, so changing
     * START_URL also changes which pages count as the site's own.
     */
    private static final String SITE_HOST = Uri.parse(START_URL).getHost();

    // ✅ Backend API key
    private static final String API_SECRET_KEY = "YOUR_API_SECRET_KEY";

    private static final String WALLET_URL = "https://app-portal.example/user_wallet.php";
    /**
     * upiLauncher sends payment results to this address as a query string, and onPageFinished
     * watches for this prefix to run the delayed wallet redirect.
     */
    private static final String WALLET_RETURN_URL = "https://app-portal.example/api_update_balance.php";

    private WebView webView;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * Set by onShowFileChooser and answered exactly once by pickFileLauncher, with null when
     * nothing was picked, then cleared.
     */
    private ValueCallback<Uri[]> filePathCallback;

    /**
     * Both are written by launchUpiIntent before the payment app opens and read by upiLauncher
     * when it returns, which then resets them to empty.
     */
    private String pendingOrderId = "";
    private String pendingUpiUrl  = "";

    /**
     * Armed only when a UPI result arrives, and cleared by the delayed check in onPageFinished
     * whatever it finds, so the wallet redirect runs at most once per payment.
     */
    private boolean pendingWalletRedirect = false;
    /**
     * Holds a UpiOutcome name such as SUCCESS; it becomes the upi query value of the wallet
     * redirect.
     */
    private String  lastUpiStatus = "PENDING";

    /**
     * Set by buildCameraIntent and used as the picked file when the camera returns OK with no Uri
     * in its result; cleared after every chooser result.
     */
    private Uri pendingCameraUri = null;

    // The main frame's page, as the WebView last started it; the bridge reads it from its own thread.
    private volatile String pageUrl = "";

    /**
     * Launchers must be registered before the activity reaches STARTED, which field initializers
     * guarantee because they run during construction.
     */
    private final ActivityResultLauncher<Intent> pickFileLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                // A result with no waiting page callback has nowhere to go and is dropped.
                if (filePathCallback == null) return;

                Uri[] results = null;
                if (result.getResultCode() == RESULT_OK) {
                    Intent data = result.getData();

                    // ClipData is checked first so a multi-select result returns every Uri instead
                    // of only the one in getData.
                    if (data != null && data.getClipData() != null) {
                        int count = data.getClipData().getItemCount();
                        results = new Uri[count];
                        for (int i = 0; i < count; i++) {
                            results[i] = data.getClipData().getItemAt(i).getUri();
                        }
                    } else if (data != null && data.getData() != null) {
                        results = new Uri[]{ data.getData() };
                    } else if (pendingCameraUri != null) {
                        results = new Uri[]{ pendingCameraUri };
                    }
                }

                // Cleared before answering so a later chooser cannot report an old photo; any
                // non-OK result leaves results null, which tells the page the pick was cancelled.
                pendingCameraUri = null;
                filePathCallback.onReceiveValue(results);
                filePathCallback = null;
            });

    /**
     * The grant is not acted on here; onPermissionRequest checks the held permissions again each
     * time the page asks for the mic or camera.
     */
    private final ActivityResultLauncher<String[]> liveChatPermLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                    result -> { });

    /**
     * A refusal leads to the dialog that sends the user to the app's notification settings.
     */
    private final ActivityResultLauncher<String> postNotifPerm =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                    granted -> { if (!granted) showNotificationSettingsDialog(); });

    private final ActivityResultLauncher<String> storagePermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> { });

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ADJUST_RESIZE shrinks the window when the keyboard opens, keeping focused page fields
        // visible; STATE_HIDDEN keeps the keyboard closed when the activity starts.
        getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        setContentView(R.layout.activity_main);

        // ✅ Draw behind system bars
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        // ✅ System bar paddings
        setupSystemBarPaddings();

        // ✅ Transparent status/nav bar
        updateSystemBars();

        // When offline, the dialog's OK closes the activity and the early return skips all WebView
        // setup, leaving webView null; methods that touch webView check for null.
        if (!CheckNetwork.isInternetAvailable(this)) {
            new AlertDialog.Builder(this)
                    .setTitle("Internet Connection Error")
                    .setMessage("Please check your Mobile Data or Wi-Fi.")
                    .setPositiveButton("OK", (dialog, which) -> finish())
                    .show();
            return;
        }

        // On Android O and later a notification can only post to an existing channel, so channels
        // are created before topics are subscribed.
        createOrUpdateNotificationChannels();
        ensureNotificationPermission();

        // ✅ Topic subscribe (all)
        FirebaseMessaging.getInstance().subscribeToTopic("all_BABA24");

        swipeRefresh = findViewById(R.id.swipeContainer);
        webView = findViewById(R.id.webView);

        initWebView();
        attachSwipeToRefresh();

        // Uses the id stored by an earlier run; on a first launch nothing is stored yet, so this
        // returns at once and the page scan later supplies the id.
        trySaveTokenIfPossible();

        // A notification intent may already have loaded its own page; START_URL loads only when no
        // extra or type matched.
        if (!handleNotificationIntent(getIntent())) {
            webView.loadUrl(START_URL);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Bar colours and appearance are reapplied on every resume and on every focus gain below.
        updateSystemBars();

        // ✅ Refresh topics and token for the saved user
        String userId = prefs().getString(KEY_USER_ID, "");
        // Repeats the subscriptions that setUserId makes, so a stored id keeps its topics even
        // before any page finishes loading.
        if (userId != null && !userId.trim().isEmpty()) {
            String uid = userId.trim();
            FirebaseMessaging.getInstance().subscribeToTopic(uid);

            // Auto topic alias
            if (uid.startsWith("RK") && uid.length() > 2) {
                String dm = "LL" + uid.substring(2);
                FirebaseMessaging.getInstance().subscribeToTopic(dm);
            }

            trySaveTokenIfPossible();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) updateSystemBars();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see this notification; the boolean result is
        // ignored here, so when nothing matches the current page stays.
        setIntent(intent);
        handleNotificationIntent(intent);
    }

    /**
     * Returns true only when it loaded a page. URL extras win over type extras. With link_url set
     * to blanks and url set to a site page, firstNonEmpty picks the url value trimmed, and that
     * page loads.
     */
    private boolean handleNotificationIntent(Intent intent) {
        if (intent == null) return false;

        String openUrl =
                firstNonEmpty(
                        intent.getStringExtra("link_url"),
                        intent.getStringExtra("url"),
                        intent.getStringExtra("target_url"),
                        intent.getStringExtra("click_action")
                );

        String type = firstNonEmpty(
                intent.getStringExtra("type"),
                intent.getStringExtra("notif_type"),
                intent.getStringExtra("push_type")
        );

        // ✅ If an http(s) link_url on the site is present → open directly
        if (isOwnSiteUrl(openUrl)) {
            if (webView != null) webView.loadUrl(openUrl);
            return true;
        }

        if (type != null) {
            // Locale.ROOT keeps lowercasing independent of the device language, so the type names
            // below match on every locale.
            String t = type.trim().toLowerCase(Locale.ROOT);

            // ================= LIVE CHAT / CHAT OPEN =================
            if (t.equals("chat") || t.equals("live_chat") || t.equals("message") || t.equals("livechat")) {
                String chatUrl = "https://app-portal.example/live_chat.php";
                if (webView != null) webView.loadUrl(chatUrl);
                return true;
            }

            // ================= NOTICE / ANNOUNCEMENT OPEN =================
            if (t.equals("notice") || t.equals("admin_notice") || t.equals("announcement")) {
                String noticeUrl = "https://app-portal.example/notice_board.php";
                if (webView != null) webView.loadUrl(noticeUrl);
                return true;
            }

            // ✅ ================= WALLET OPEN =================
            if (equalsAnyIgnoreCase(t,
                    "deposit", "deposit_approved", "deposit_done", "deposit_success", "deposit_rejected",
                    "wallet_credit", "wallet_add", "credit", "add_money",
                    "deposit_withdrawal", "transaction", "wallet")
                    || equalsAnyIgnoreCase(t,
                    "withdraw", "withdrawal", "withdrawal_approved", "withdraw_done", "withdraw_success", "withdrawal_rejected",
                    "wallet_debit", "wallet_withdraw", "debit", "payout", "withdraw_request_approved",
                    "deposit_withdrawal", "transaction", "wallet")) {

                if (webView != null) webView.loadUrl(WALLET_URL);
                return true;
            }

            // ================= WIN / LOSE / RESULT => HOME =================
            if (t.equals("win") || t.equals("win_alert") || t.equals("lose") || t.equals("result") || t.equals("market_result")) {
                String resultUrl = "https://app-portal.example/home.php";
                if (webView != null) webView.loadUrl(resultUrl);
                return true;
            }
        }

        // Unknown types and intents without extras return false: onCreate then loads START_URL,
        // while onNewIntent leaves the page as it is.
        return false;
    }

    /**
     * Returns the first value that is not null or blank, trimmed, or null when none qualify; e.g.
     * ("", " ab ", "c") gives "ab".
     */
    private String firstNonEmpty(String... vals) {
        if (vals == null) return null;
        for (String v : vals) {
            if (v != null && !v.trim().isEmpty()) return v.trim();
        }
        return null;
    }

    /**
     * A null actual never matches, and null entries in the list are skipped rather than compared.
     */
    private boolean equalsAnyIgnoreCase(String actual, String... expected) {
        if (actual == null) return false;
        for (String e : expected) {
            if (e != null && actual.equalsIgnoreCase(e)) return true;
        }
        return false;
    }

    // ✅ Channels: Market Updates (incl. Notice), Live Chat, Wallet / Win
    private void createOrUpdateNotificationChannels() {
        // Channels only exist from Android O; below it the method does nothing and notifications
        // use no channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm == null) return;

            // ✅ Delete old channels
            nm.deleteNotificationChannel("market_v2");
            nm.deleteNotificationChannel("chat_v2");
            nm.deleteNotificationChannel("win_v2");
            nm.deleteNotificationChannel("market_v3");
            nm.deleteNotificationChannel("chat_v3");
            nm.deleteNotificationChannel("win_v3");

            // ✅ Current channel IDs (v4)
            Uri marketSound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notification);
            Uri chatSound   = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.message);
            Uri winSound    = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.done);

            AudioAttributes audioAttrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();

            NotificationChannel market = new NotificationChannel(
                    CHANNEL_MARKET, "Market Updates", NotificationManager.IMPORTANCE_HIGH
            );
            market.setDescription("Market / Notice notifications");
            market.enableVibration(true);
            market.setSound(marketSound, audioAttrs);

            NotificationChannel chat = new NotificationChannel(
                    CHANNEL_CHAT, "Live Chat", NotificationManager.IMPORTANCE_HIGH
            );
            chat.setDescription("Live chat message notifications");
            chat.enableVibration(true);
            chat.setSound(chatSound, audioAttrs);

            NotificationChannel win = new NotificationChannel(
                    CHANNEL_WIN, "Wallet / Win", NotificationManager.IMPORTANCE_HIGH
            );
            win.setDescription("Wallet + Win/Lose notifications");
            win.enableVibration(true);
            win.setSound(winSound, audioAttrs);

            // Creating an id that already exists only updates its name and description;
            // importance, vibration and sound keep their first values.
            nm.createNotificationChannel(market);
            nm.createNotificationChannel(chat);
            nm.createNotificationChannel(win);

            Log.d(TAG, "✅ Notification Channels created/updated with IMPORTANCE_HIGH");
        }
    }

    /**
     * Records that the system prompt has been shown once; after that, only the settings dialog is
     * offered.
     */
    private static final String KEY_NOTIF_ASKED = "notif_perm_asked";

    private void ensureNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; older versions have just
        // the app-wide switch checked below.
        if (Build.VERSION.SDK_INT >= 33) {
            boolean ok = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED;

            if (!ok) {
                boolean asked = getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean(KEY_NOTIF_ASKED, false);

                // Every later call while permission is missing shows the settings dialog, and
                // onPageFinished calls this on each live chat page load.
                if (asked) {
                    showNotificationSettingsDialog();
                    return;
                }

                // The flag is saved before launching, so even if the activity is destroyed during
                // the prompt, later calls show the dialog rather than prompting again.
                getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean(KEY_NOTIF_ASKED, true).apply();
                postNotifPerm.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        } else {
            // Before API 33 the user can only switch notifications off in settings, which
            // areNotificationsEnabled reports.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (nm != null && !nm.areNotificationsEnabled()) {
                    showNotificationSettingsDialog();
                }
            }
        }
    }

    private void showNotificationSettingsDialog() {
        // Skipped while the activity is finishing, since a dialog cannot attach to a closing
        // window.
        if (isFinishing()) return;

        new AlertDialog.Builder(this)
                .setTitle("Notifications ON karein")
                .setMessage("Live chat aur update notifications paane ke liye notification permission ON karein.")
                .setPositiveButton("Settings", (d,w) -> openAppNotificationSettings())
                .setNegativeButton("Later", null)
                .show();
    }

    /**
     * O and later open the app's own notification page; older versions open the app details
     * screen. If no activity handles the intent, the exception is swallowed and nothing opens.
     */
    private void openAppNotificationSettings() {
        try {
            Intent i = new Intent();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                i.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                i.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
            } else {
                i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                i.setData(Uri.parse("package:" + getPackageName()));
            }
            startActivity(i);
        } catch (Exception ignored) {}
    }

    private boolean isLiveChatUrl(String url) {
        return isOwnSiteUrl(url) && url.contains(LIVE_CHAT_PATH);
    }

    private static boolean isOwnSiteUrl(String url) {
        Uri u = (url == null) ? null : Uri.parse(url);
        String scheme = (u == null) ? null : u.getScheme();
        return ("http".equals(scheme) || "https".equals(scheme)) && SITE_HOST.equalsIgnoreCase(u.getHost());
    }

    /**
     * Checks the WebView's current URL at call time, not the URL just finished, and requests only
     * the permissions not yet held; with both held nothing is launched.
     */
    private void requestLiveChatPermissionsIfNeeded() {
        String url = (webView != null) ? webView.getUrl() : null;
        if (!isLiveChatUrl(url)) return;

        java.util.ArrayList<String> perms = new java.util.ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            perms.add(Manifest.permission.RECORD_AUDIO);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            perms.add(Manifest.permission.CAMERA);
        }

        if (!perms.isEmpty()) {
            liveChatPermLauncher.launch(perms.toArray(new String[0]));
        }
    }

    /**
     * Creates a unique file name under cacheDir/camera and shares it through the FileProvider
     * whose authority is package + ".fileprovider", which must match the provider the manifest
     * declares. Returns null on any failure or when no camera app resolves.
     */
    private Intent buildCameraIntent() {
        try {
            File dir = new File(getCacheDir(), "camera");
            if (!dir.exists()) dir.mkdirs();

            File photo = new File(dir, "chat_" + System.currentTimeMillis() + ".jpg");

            pendingCameraUri = FileProvider.getUriForFile(
                    this,
                    getPackageName() + ".fileprovider",
                    photo
            );

            Intent cam = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cam.putExtra(MediaStore.EXTRA_OUTPUT, pendingCameraUri);
            // The grant flags let the camera app write the photo into this content Uri.
            cam.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

            ComponentName cameraApp = cam.resolveActivity(getPackageManager());
            return (cameraApp != null) ? cam : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * onPageFinished disables the gesture on live chat, but the listener checks again because a
     * swipe can begin before the page state is updated.
     */
    private void attachSwipeToRefresh() {
        swipeRefresh.setOnRefreshListener(() -> {
            String url = webView.getUrl();
            if (isLiveChatUrl(url)) {
                swipeRefresh.setRefreshing(false);
                return;
            }
            webView.reload();
        });
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        WebSettings s = webView.getSettings();

        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);

        s.setAllowFileAccess(true);
        s.setAllowContentAccess(true);

        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setSupportZoom(true);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);

        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        s.setJavaScriptCanOpenWindowsAutomatically(true);
        s.setMediaPlaybackRequiresUserGesture(false);

        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        // Third-party cookies are off by default in WebView and must be enabled per view.
        cm.setAcceptThirdPartyCookies(webView, true);

        webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);

        // Exposed as window.AndroidNotify to every page this WebView loads; the bridge's login
        // getters check onOwnSite before answering.
        webView.addJavascriptInterface(new AndroidNotifyBridge(this), "AndroidNotify");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                return handleUrl(view, uri == null ? "" : uri.toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Recorded for the bridge's onOwnSite check.
                pageUrl = url;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Flushes cookies to storage so the site session survives if the process is
                // killed.
                try { CookieManager.getInstance().flush(); } catch (Exception ignored) {}

                // Swipe-to-refresh is off only on the live chat page, and any finished load stops
                // the refresh spinner.
                swipeRefresh.setEnabled(!isLiveChatUrl(url));
                swipeRefresh.setRefreshing(false);

                // Entering live chat prompts for the mic, camera and notification permissions so
                // the page's later requests can be granted.
                if (isLiveChatUrl(url)) {
                    requestLiveChatPermissionsIfNeeded();
                    ensureNotificationPermission();
                }

                // Every page load tries to read a user id and resend the token; both run
                // asynchronously and do nothing when no id is known.
                attemptAutoSetUserIdFromPage();
                trySaveTokenIfPossible();

                // Runs only when the UPI callback page finishes and a result is pending. After
                // 1200 ms the WebView is checked again: if it is still on the return page, e.g.
                // with outcome FAILED it loads WALLET_URL?upi=FAILED. Every branch clears the
                // flag.
                if (url != null && url.startsWith(WALLET_RETURN_URL) && pendingWalletRedirect) {
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        try {
                            String cur = (webView != null) ? webView.getUrl() : "";
                            if (cur != null && cur.startsWith(WALLET_RETURN_URL)) {
                                pendingWalletRedirect = false;
                                if (webView != null) {
                                    // A blank status is sent as PENDING so the redirect always
                                    // carries a value.
                                    String enc = Uri.encode(lastUpiStatus == null || lastUpiStatus.trim().isEmpty() ? "PENDING" : lastUpiStatus.trim());
                                    webView.loadUrl(WALLET_URL + "?upi=" + enc);
                                }
                            } else {
                                pendingWalletRedirect = false;
                            }
                        } catch (Exception ignored) {
                            pendingWalletRedirect = false;
                        }
                    }, 1200);
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // The grant or deny runs on the UI thread; if this callback is already there,
                // runOnUiThread runs the code at once.
                runOnUiThread(() -> {
                    String url = (webView != null) ? webView.getUrl() : null;
                    // Media requests are answered only on the live chat page, and only audio and
                    // video capture can be granted, each when its Android permission is held.
                    if (!isLiveChatUrl(url)) { request.deny(); return; }

                    java.util.ArrayList<String> allowed = new java.util.ArrayList<>();
                    for (String r : request.getResources()) {
                        if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r)) {
                            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
                                allowed.add(r);
                        } else if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r)) {
                            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                                allowed.add(r);
                        }
                    }

                    // Grants the allowed subset: a page asking for audio and video with only
                    // RECORD_AUDIO held gets audio alone; none allowed means a denial.
                    if (allowed.isEmpty()) request.deny();
                    else request.grant(allowed.toArray(new String[0]));
                });
            }

            @Override
            public boolean onShowFileChooser(
                    WebView webView,
                    ValueCallback<Uri[]> callback,
                    FileChooserParams fileChooserParams
            ) {
                // Stored until pickFileLauncher answers it; returning true below leaves that
                // answer to the launcher.
                filePathCallback = callback;

                boolean wantsImage = false;
                String[] accept = (fileChooserParams != null) ? fileChooserParams.getAcceptTypes() : null;
                if (accept != null) {
                    for (String a : accept) {
                        if (a == null) continue;
                        String t = a.toLowerCase(Locale.ROOT);
                        if (t.contains("image")) { wantsImage = true; break; }
                    }
                }

                Intent camIntent = null;
                String curUrl = (webView != null) ? webView.getUrl() : null;

                // The camera is offered only on live chat, for image inputs, with CAMERA already
                // granted; it is not requested here.
                if (isLiveChatUrl(curUrl) && wantsImage) {
                    if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA)
                            == PackageManager.PERMISSION_GRANTED) {
                        camIntent = buildCameraIntent();
                    }
                }

                // With a camera intent, the chooser shows the image gallery with the camera as an
                // extra entry; either result comes back to pickFileLauncher.
                if (camIntent != null) {
                    Intent galleryI = new Intent(Intent.ACTION_GET_CONTENT);
                    galleryI.addCategory(Intent.CATEGORY_OPENABLE);
                    galleryI.setType("image/*");

                    Intent chooser = Intent.createChooser(galleryI, "Select image");
                    chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{ camIntent });
                    pickFileLauncher.launch(chooser);
                } else {
                    // Otherwise a generic picker opens, limited by EXTRA_MIME_TYPES to images and
                    // PDFs whatever the page's accept list says.
                    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.setType("*/*");
                    i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{ "image/*", "application/pdf" });

                    pickFileLauncher.launch(Intent.createChooser(i, "Select File"));
                }

                return true;
            }
        });

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

                // Up to Android P, saving into the public Downloads folder needs
                // WRITE_EXTERNAL_STORAGE. Without it the download is dropped after the request,
                // and the user has to start it again once the permission is granted.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {

                        writeStoragePermLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        Toast.makeText(MainActivity.this, "Download: allow storage permission", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                try {
                    // The name comes from the URL, Content-Disposition and MIME type; if empty, a
                    // MIME type of application/pdf gives download.pdf and an unknown type gives
                    // plain download.
                    String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
                    if (fileName == null || fileName.trim().isEmpty()) {
                        String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimetype);
                        fileName = "download" + (ext != null ? "." + ext : "");
                    }

                    DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));

                    // DownloadManager fetches with its own HTTP client, so the WebView's cookies
                    // and user agent are copied to carry the site session.
                    String cookie = CookieManager.getInstance().getCookie(url);
                    if (cookie != null) req.addRequestHeader("Cookie", cookie);
                    if (userAgent != null) req.addRequestHeader("User-Agent", userAgent);
                    if (mimetype != null) req.setMimeType(mimetype);

                    req.setTitle(fileName);
                    req.setDescription("Downloading…");
                    req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                    req.allowScanningByMediaScanner();

                    DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    if (dm != null) dm.enqueue(req);

                    Toast.makeText(MainActivity.this, "Downloading: " + fileName, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Toast.makeText(MainActivity.this, "Download failed", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Although declared after initWebView, it is a field initializer and is registered during
     * construction like the launchers above.
     */
    private final ActivityResultLauncher<String> writeStoragePermLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> { });

    // ✅ URL HANDLER (UPI, tel/mail, WhatsApp/Telegram, other schemes)
    private boolean handleUrl(WebView view, String url) {
        // A null URL is swallowed: returning true cancels the navigation.
        if (url == null) return true;

        // The lowercased copy is used only for matching; the original string is launched so case
        // in paths and queries is kept.
        String low = url.toLowerCase(Locale.ROOT);

        if (low.startsWith("upi://pay") || low.startsWith("intent://")) {
            launchUpiIntent(url);
            return true;
        }

        if (low.startsWith("tel:") || low.startsWith("mailto:") || low.startsWith("whatsapp:")) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception e) {
                Toast.makeText(this, "App not found", Toast.LENGTH_SHORT).show();
            }
            return true;
        }

        String host = Uri.parse(low).getHost();
        if ("wa.me".equals(host) || "api.whatsapp.com".equals(host) || "t.me".equals(host)) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception e) {
                Toast.makeText(this, "App not found", Toast.LENGTH_SHORT).show();
            }
            return true;
        }

        Uri u = null;
        // Any other scheme is handed to the system and never loaded in the WebView; a failure to
        // open it is silently ignored.
        try { u = Uri.parse(url); } catch (Exception ignored) {}
        String scheme = (u != null && u.getScheme() != null) ? u.getScheme() : "";

        if (!scheme.equals("http") && !scheme.equals("https")) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, u));
            } catch (Exception ignored) {}
            return true;
        }

        // Plain http(s) links load in the WebView, whatever their host.
        return false;
    }

    private final ActivityResultLauncher<Intent> upiLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> {

                        // Prefers the id set when launching; if it is empty, the order id is
                        // parsed again from the stored UPI link.
                        String orderId = (pendingOrderId == null || pendingOrderId.trim().isEmpty())
                                ? extractOrderIdFromUpiUrl(pendingUpiUrl)
                                : pendingOrderId.trim();

                        Intent data = result.getData();
                        int resultCode = result.getResultCode();

                        // The raw reply is parsed into lowercase keys, turned into one outcome,
                        // and that outcome maps to the server words Done, Failed or Pending.
                        String raw = collectUpiRawResponse(data);
                        Map<String, String> kv = parseUpiKeyValues(raw);

                        UpiOutcome outcome = decideUpiOutcome(raw, kv, resultCode);

                        String statusForServer;
                        if (outcome == UpiOutcome.SUCCESS) statusForServer = "Done";
                        else if (outcome == UpiOutcome.FAILED) statusForServer = "Failed";
                        else statusForServer = "Pending";

                        // Saved as SUCCESS, FAILED or PENDING for the delayed wallet redirect,
                        // which the flag arms in onPageFinished.
                        lastUpiStatus = outcome.name();
                        pendingWalletRedirect = true;

                        Toast.makeText(this, "Transaction: " + statusForServer, Toast.LENGTH_SHORT).show();

                        // Each field tries several key spellings; lookups are lowercase, so a
                        // reply such as "txnId=AB12" is found under txnid and gives AB12.
                        String txnId = firstNonEmpty(
                                valueOrEmpty(kv, "txnid"),
                                valueOrEmpty(kv, "txn_id"),
                                valueOrEmpty(kv, "transactionid"),
                                valueOrEmpty(kv, "transaction_id")
                        );
                        String txnRef = firstNonEmpty(
                                valueOrEmpty(kv, "txnref"),
                                valueOrEmpty(kv, "txn_ref"),
                                valueOrEmpty(kv, "ref"),
                                valueOrEmpty(kv, "refid")
                        );
                        String appr = firstNonEmpty(
                                valueOrEmpty(kv, "approvalrefno"),
                                valueOrEmpty(kv, "approval_ref_no"),
                                valueOrEmpty(kv, "approvalref"),
                                valueOrEmpty(kv, "rrn")
                        );
                        String respCode = firstNonEmpty(
                                valueOrEmpty(kv, "responsecode"),
                                valueOrEmpty(kv, "respcode"),
                                valueOrEmpty(kv, "response_code")
                        );

                        // Caps the raw reply at 500 characters before encoding; the encoded form
                        // can still be longer because each escaped byte takes three characters.
                        String rawTrim = (raw == null) ? "" : raw;
                        if (rawTrim.length() > 500) rawTrim = rawTrim.substring(0, 500);

                        // Loaded in the WebView, so the server receives the result as a page
                        // request that carries the WebView's cookies; next names the wallet page.
                        String cb =
                                WALLET_RETURN_URL
                                        + "?key=" + Uri.encode(API_SECRET_KEY)
                                        + "&status=" + Uri.encode(statusForServer)
                                        + "&order_id=" + Uri.encode(orderId)
                                        + "&method=UPI_INTENT"
                                        + "&client_rc=" + Uri.encode(String.valueOf(resultCode))
                                        + "&resp_code=" + Uri.encode(respCode == null ? "" : respCode)
                                        + "&txn_id=" + Uri.encode(txnId == null ? "" : txnId)
                                        + "&txn_ref=" + Uri.encode(txnRef == null ? "" : txnRef)
                                        + "&appr=" + Uri.encode(appr == null ? "" : appr)
                                        + "&raw=" + Uri.encode(rawTrim)
                                        + "&next=" + Uri.encode(WALLET_URL);

                        // Finishing this load triggers the wallet redirect in onPageFinished,
                        // since pendingWalletRedirect was set above.
                        if (webView != null) webView.loadUrl(cb);

                        // Cleared so the next payment cannot reuse this order.
                        pendingOrderId = "";
                        pendingUpiUrl = "";
                    }
            );

    /**
     * Records the link first, works out the order id, resets the outcome state, then opens a
     * payment app whose reply arrives in upiLauncher.
     */
    private void launchUpiIntent(String upi) {
        try {
            pendingUpiUrl = upi;

            Intent intent;
            if (upi != null && upi.toLowerCase(Locale.ROOT).startsWith("intent://")) {
                intent = Intent.parseUri(upi, Intent.URI_INTENT_SCHEME);
                // Removing the component and selector leaves only the action and data, so the
                // system chooses among installed handlers instead of one named in the link.
                intent.setComponent(null);
                intent.setSelector(null);

                String extracted = (intent.getDataString() != null) ? intent.getDataString() : "";
                if (extracted.toLowerCase(Locale.ROOT).startsWith("upi://pay")) {
                    pendingOrderId = extractOrderIdFromUpiUrl(extracted);
                    pendingUpiUrl = extracted;
                } else {
                    pendingOrderId = extractOrderIdFromUpiUrl(upi);
                }
            } else {
                pendingOrderId = extractOrderIdFromUpiUrl(upi);
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(upi));
            }

            // Reset before launch so an earlier payment's status and redirect cannot carry over.
            lastUpiStatus = "PENDING";
            pendingWalletRedirect = false;

            upiLauncher.launch(intent);

        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "UPI app not found", Toast.LENGTH_SHORT).show();

            new AlertDialog.Builder(this)
                    .setTitle("UPI Not Found")
                    .setMessage("No UPI apps like PhonePe, Paytm, or GPay found. Please install one to pay.")
                    .setPositiveButton("OK", null)
                    .show();

        } catch (Exception e) {
            Toast.makeText(this, "UPI open failed", Toast.LENGTH_SHORT).show();
        }
    }

    private String extractOrderIdFromUpiUrl(String upiUrl) {
        if (upiUrl == null) return "";
        try {
            Uri u = Uri.parse(upiUrl);
            String tr       = safeParam(u, "tr");
            String tid      = safeParam(u, "tid");
            String txnref   = safeParam(u, "txnref");
            String order_id = safeParam(u, "order_id");

            String order = !tr.isEmpty() ? tr :
                    !tid.isEmpty() ? tid :
                            !txnref.isEmpty() ? txnref :
                                    order_id;

            return order == null ? "" : order.trim();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Never returns null: missing keys and lookup errors both give an empty string, and values are
     * trimmed.
     */
    private String safeParam(Uri u, String key) {
        try {
            String v = (u != null) ? u.getQueryParameter(key) : null;
            return (v == null) ? "" : v.trim();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Joins every non-blank extra as key=value& (except response), then the response extra unless
     * its text is already present, then the data Uri and data string. Extras {Status=SUCCESS,
     * response="txnId=1"} give "Status=SUCCESS&txnId=1". The whole text is URL-decoded, and any
     * failure returns an empty string.
     */
    private String collectUpiRawResponse(Intent data) {
        try {
            StringBuilder sb = new StringBuilder();

            if (data != null) {
                Bundle ex = data.getExtras();
                if (ex != null) {
                    for (String k : ex.keySet()) {
                        Object v = ex.get(k);
                        if (v == null || "response".equals(k)) continue;
                        String s = v.toString().trim();
                        if (s.isEmpty()) continue;
                        sb.append(k).append("=").append(s).append("&");
                    }
                }

                String responseExtra = data.getStringExtra("response");
                if (responseExtra != null && !responseExtra.trim().isEmpty()) {
                    // The contains test looks at the whole text built so far, so a response
                    // identical to an extra already written is not added twice.
                    if (!sb.toString().contains(responseExtra.trim())) {
                        sb.append(responseExtra.trim()).append("&");
                    }
                }

                if (data.getData() != null) {
                    String du = data.getData().toString();
                    if (du != null && !du.trim().isEmpty()) sb.append(du.trim()).append("&");
                }
                if (data.getDataString() != null) {
                    String ds = data.getDataString();
                    if (ds != null && !ds.trim().isEmpty()) sb.append(ds.trim()).append("&");
                }
            }

            String out = sb.toString().trim();
            if (out.endsWith("&")) out = out.substring(0, out.length() - 1);

            // Decoding runs after joining, so an encoded & or = inside a value becomes a separator
            // when parseUpiKeyValues splits the text.
            out = safeDecode(out);
            Log.d(TAG, "UPI raw=" + out);
            return out;

        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Decodes %xx escapes and turns + into a space; malformed input such as a stray % throws, and
     * the text is then returned unchanged.
     */
    private String safeDecode(String s) {
        if (s == null) return "";
        try { return URLDecoder.decode(s, "UTF-8"); }
        catch (Exception e) { return s; }
    }

    private Map<String, String> parseUpiKeyValues(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;

        raw = raw.trim();
        if (raw.isEmpty()) return map;

        int idx = raw.indexOf('?');
        if (idx >= 0 && idx + 1 < raw.length()) raw = raw.substring(idx + 1);

        String[] parts = raw.split("&");
        for (String p : parts) {
            if (p == null) continue;
            p = p.trim();
            if (p.isEmpty()) continue;

            int eq = p.indexOf('=');
            // Pieces with no = or with an empty key are skipped; a repeated key keeps its last
            // value.
            if (eq <= 0) continue;

            String k = p.substring(0, eq).trim().toLowerCase(Locale.ROOT);
            String v = p.substring(eq + 1).trim();

            // Braces and double quotes are stripped from values so JSON-like fragments still give
            // bare values.
            v = v.replace("}", "").replace("{", "").replace("\"", "");
            if (!k.isEmpty()) map.put(k, v);
        }

        return map;
    }

    /**
     * Lowercases the key to match parseUpiKeyValues; null inputs and missing keys both give an
     * empty string.
     */
    private String valueOrEmpty(Map<String, String> map, String key) {
        if (map == null || key == null) return "";
        String v = map.get(key.toLowerCase(Locale.ROOT));
        return v == null ? "" : v.trim();
    }

    enum UpiOutcome { SUCCESS, FAILED, PENDING }

    /**
     * Checks run in a fixed order and the first hit wins: cancel, response code, status words, raw
     * success text, status failure words, RESULT_OK, raw failure text, then PENDING. e.g.
     * RESULT_OK with "Status=FAILURE" fails at the status check; RESULT_OK with an empty reply is
     * SUCCESS.
     */
    private UpiOutcome decideUpiOutcome(String raw, Map<String, String> kv, int resultCode) {
        String rawLow = (raw == null) ? "" : raw.trim().toLowerCase(Locale.ROOT);

        if (resultCode == RESULT_CANCELED) return UpiOutcome.FAILED;

        // This lookup also reads code and rc, keys that upiLauncher does not send to the server as
        // resp_code.
        String respCode = firstNonEmpty(
                valueOrEmpty(kv, "responsecode"),
                valueOrEmpty(kv, "respcode"),
                valueOrEmpty(kv, "response_code"),
                valueOrEmpty(kv, "code"),
                valueOrEmpty(kv, "rc")
        );

        String status = firstNonEmpty(
                valueOrEmpty(kv, "status"),
                valueOrEmpty(kv, "txnstatus"),
                valueOrEmpty(kv, "transactionstatus"),
                valueOrEmpty(kv, "result"),
                valueOrEmpty(kv, "state")
        );

        if (status != null) status = status.toLowerCase(Locale.ROOT);
        if (respCode != null) respCode = respCode.toLowerCase(Locale.ROOT);

        if (respCode != null) {
            if (respCode.equals("0") || respCode.equals("00") || respCode.contains("success")) return UpiOutcome.SUCCESS;
        }

        if (status != null) {
            if (status.contains("success") ||
                    status.equals("00") ||
                    status.equals("s") ||
                    status.equals("submitted") ||
                    status.contains("approved") ||
                    status.contains("completed") ||
                    status.contains("successful")) {
                return UpiOutcome.SUCCESS;
            }
        }

        // Matches against the whole lowercased reply text, so these pairs count even when parsing
        // split them differently.
        if (rawLow.contains("status=success") ||
                rawLow.contains("status=00") ||
                rawLow.contains("result=success") ||
                rawLow.contains("status=submitted") ||
                rawLow.contains("status=captured") ||
                rawLow.contains("status=done") ||
                rawLow.contains("status=approved") ||
                rawLow.contains("status=completed") ||
                rawLow.contains("status=successful")) {
            return UpiOutcome.SUCCESS;
        }

        if (status != null) {
            if (status.contains("fail") || status.contains("decline") || status.contains("cancel")) {
                return UpiOutcome.FAILED;
            }
        }

        // Under RESULT_OK only a reply that is exactly status=failed or status=failure fails; the
        // failure substrings below are therefore reached only for other result codes.
        if (resultCode == RESULT_OK) {
            if (rawLow.equals("status=failed") || rawLow.equals("status=failure")) return UpiOutcome.FAILED;
            return UpiOutcome.SUCCESS;
        }

        if (rawLow.contains("status=fail") ||
                rawLow.contains("result=fail") ||
                rawLow.contains("status=cancel")) {

            return UpiOutcome.FAILED;
        }

        return UpiOutcome.PENDING;
    }

    @Override
    public void onBackPressed() {
        // The WebView's history is walked back first; only at its start does the exit dialog
        // appear.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            new AlertDialog.Builder(this)
                    .setTitle("EXIT")
                    .setMessage("Are you sure you want to close this app?")
                    .setPositiveButton("Yes", (d, w) -> finish())
                    .setNegativeButton("No", null)
                    .show();
        }
    }

    private void attemptAutoSetUserIdFromPage() {
        if (webView == null) return;

        try {
            // The script tries data attributes on body, then localStorage keys, then window
            // globals, and returns a trimmed string; any script error returns an empty string.
            String js =
                    "(function(){"
                            + "try{"
                            + "  var d = (document.body && document.body.dataset) ? document.body.dataset : {};"
                            + "  var v = (d.rkUserId || d.userId || d.rkUser || d.user_id || d.ll || d.LL || d.dmUserId || d.dsUserId || '');"
                            + "  if(!v){"
                            + "    try{ v = localStorage.getItem('rk_user_id') || localStorage.getItem('user_id') || localStorage.getItem('dm_user_id') || localStorage.getItem('ll') || ''; }catch(e){}"
                            + "  }"
                            + "  if(!v){"
                            + "    v = window.__RK_USER_ID || window.__RK_USER || window.__DM_USER_ID || '';"
                            + "  }"
                            + "  return String(v || '').trim();"
                            + "}catch(e){ return ''; }"
                            + "})();";

            // evaluateJavascript delivers the result as JSON text on the UI thread, e.g.
            // "\"RK12\"", so it is unquoted and normalized; an empty id never overwrites the
            // stored one.
            webView.evaluateJavascript(js, value -> {
                String id = cleanJsString(value);
                id = normalizeUserId(id);
                if (id.isEmpty()) return;
                setUserId(id);
            });
        } catch (Exception ignored) {}
    }

    /**
     * Returns ids in the form RK plus at least five digits where it can: "bb24-7" gives RK00007,
     * "42" gives RK00042 and "ab123" gives RK00123. Other shapes, or numbers too large for an int,
     * return the uppercased input.
     */
    private String normalizeUserId(String raw) {
        if (raw == null) return "";
        String id = raw.trim().toUpperCase(Locale.ROOT);
        if (id.isEmpty()) return "";

        try {
            if (id.startsWith("BB24-")) {
                // Non-digits are stripped after the prefix, so BB24-00A9 keeps 009 and gives
                // RK00009.
                String num = id.replace("BB24-", "").replaceAll("[^0-9]", "");
                if (!num.isEmpty()) {
                    return "RK" + String.format(Locale.ROOT, "%05d", Integer.parseInt(num));
                }
            }

            if (id.matches("^\\d+$")) {
                return "RK" + String.format(Locale.ROOT, "%05d", Integer.parseInt(id));
            }

            // Any letter prefix is replaced by RK, so an already normalized RK00012 maps back to
            // itself and normalizing twice is harmless.
            if (id.matches("^[A-Z]+[0-9]+$")) {
                String num = id.replaceAll("[^0-9]", "");
                if (!num.isEmpty()) {
                    return "RK" + String.format(Locale.ROOT, "%05d", Integer.parseInt(num));
                }
            }

        } catch (Exception ignored) { }

        return id;
    }

    /**
     * Turns the JSON text from evaluateJavascript back into a plain string: null and undefined
     * become empty, one pair of outer quotes is removed, and the escapes \", \n, \t and \\ are
     * replaced in that order.
     */
    private String cleanJsString(String value) {
        if (value == null) return "";
        value = value.trim();

        if (value.equals("null") || value.equals("undefined")) return "";

        // The length test stops a lone quote character, which both starts and ends with a quote,
        // from being treated as a quoted pair.
        if (value.startsWith("\"") && value.endsWith("\"") && value.length() >= 2) {
            value = value.substring(1, value.length() - 1);
        }

        value = value.replace("\\\"", "\"")
                .replace("\\n", "\n")
                .replace("\\t", "\t")
                .replace("\\\\", "\\");

        value = value.trim();
        return value;
    }

    private static final String KEY_USER_ID      = "user_id";
    /**
     * Stores "userId|token" from the last upload that got a 2xx reply.
     */
    private static final String KEY_LAST_TOKEN   = "last_fcm_token_sig";

    private static final String SAVE_TOKEN_URL = "https://app-portal.example/update_token.php";

    /**
     * getSharedPreferences returns one cached instance per name, so these calls and the bridge's
     * calls share the same in-memory data.
     */
    private SharedPreferences prefs() {
        return getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    /**
     * Reached from the page scan and from the bridge, the latter on the bridge's thread.
     * Normalizes the id, writes it only when it changed, subscribes both topics on every call and
     * resends the token; "12" gives RK00012 and LL00012.
     */
    private void setUserId(String userId) {
        String fixed = normalizeUserId(userId);
        if (fixed.isEmpty()) return;

        String old = prefs().getString(KEY_USER_ID, "");
        if (old == null || !old.equals(fixed)) {
            prefs().edit().putString(KEY_USER_ID, fixed).apply();
        }

        // Subscribe main + DM topic alias
        FirebaseMessaging.getInstance().subscribeToTopic(fixed);

        // Auto topic alias
        if (fixed.startsWith("RK") && fixed.length() > 2) {
            String dm = "LL" + fixed.substring(2);
            FirebaseMessaging.getInstance().subscribeToTopic(dm);
        }

        trySaveTokenIfPossible();
        Log.d(TAG, "UserId set: " + fixed);
    }

    /**
     * The user id is read when called and paired with the token once it arrives. Tokens shorter
     * than 20 characters are skipped. Because the signature is stored only after a 2xx reply, each
     * call until then may post again.
     */
    private void trySaveTokenIfPossible() {
        String uid = prefs().getString(KEY_USER_ID, "");
        if (uid == null || uid.trim().isEmpty()) return;

        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) return;
            String token = task.getResult();
            if (token == null || token.trim().length() < 20) return;

            String sig = uid + "|" + token;
            String last = prefs().getString(KEY_LAST_TOKEN, "");
            if (sig.equals(last)) return;

            sendTokenToServer(uid, token, sig);
        });
    }

    /**
     * Runs on a new thread since network calls on the main thread throw. Sends a form POST with
     * 15-second connect and read timeouts; reading the response code completes the request, and
     * only a 2xx stores the signature.
     */
    private void sendTokenToServer(String uid, String token, String sig) {
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                String post =
                        "user_id=" + URLEncoder.encode(uid, "UTF-8") +
                        "&fcm_token=" + URLEncoder.encode(token, "UTF-8") +
                        "&device_id=" + URLEncoder.encode(Build.MODEL, "UTF-8") +
                        "&platform=" + URLEncoder.encode("android", "UTF-8");

                URL url = new URL(SAVE_TOKEN_URL);

                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

                OutputStream os = conn.getOutputStream();
                os.write(post.getBytes("UTF-8"));
                os.flush();
                os.close();

                int rc = conn.getResponseCode();
                if (rc >= 200 && rc < 300) {
                    prefs().edit().putString(KEY_LAST_TOKEN, sig).apply();
                    Log.d(TAG, "Token saved OK: " + uid);
                } else {
                    Log.e(TAG, "Failed token save. HTTP: " + rc + " userId=" + uid);
                }

            } catch (Exception e) {
                Log.e(TAG, "Error saving token: " + e.getMessage());
            } finally {
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    public static class AndroidNotifyBridge {
        private final Context context;
        private final Handler handler = new Handler(Looper.getMainLooper());

        AndroidNotifyBridge(Context ctx) {
            this.context = ctx;
        }

        // The saved login goes only to the site's own pages.
        private boolean onOwnSite() {
            // Reads the volatile pageUrl written in onPageStarted; a context other than
            // MainActivity always gives false.
            return context instanceof MainActivity && isOwnSiteUrl(((MainActivity) context).pageUrl);
        }

        @JavascriptInterface
        public void showToast(String msg) {
            if (msg == null) return;
            // A Toast must be shown from a thread with a Looper, so it is posted to the main
            // thread.
            handler.post(() -> Toast.makeText(context, msg, Toast.LENGTH_SHORT).show());
        }

        @JavascriptInterface
        public void setUserId(String userId) {
            if (!(context instanceof MainActivity)) return;
            ((MainActivity) context).setUserId(userId);
        }

        /**
         * Subscribes the raw id as given, case included, and then the normalized forms through
         * setUserId; "rk7" subscribes rk7, RK00007 and LL00007.
         */
        @JavascriptInterface
        public void subscribeUserTopic(String uid) {
            if (uid == null) return;
            String raw = uid.trim();
            if (raw.isEmpty()) return;

            String u = raw.toUpperCase(Locale.ROOT).trim();

            // Subscribe exact topic
            FirebaseMessaging.getInstance().subscribeToTopic(raw);

            if (context instanceof MainActivity) {
                ((MainActivity) context).setUserId(raw);
            } else {
                // Auto topic alias
                if (u.matches("^[A-Z]+[0-9]+$")) {
                    String num = u.replaceAll("[^0-9]", "");
                    if (!num.isEmpty()) {
                        try {
                            String rk = "RK" + String.format(Locale.ROOT, "%05d", Integer.parseInt(num));
                            FirebaseMessaging.getInstance().subscribeToTopic(rk);
                        } catch (Exception ignored) {}
                    }
                }
            }
        }

        @JavascriptInterface
        public void openNotificationSettings() {
            try {
                Intent i = new Intent();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    i.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    i.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
                } else {
                    i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    i.setData(Uri.parse("package:" + context.getPackageName()));
                }
                // NEW_TASK lets the intent start from any Context, not only from an activity.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            } catch (Exception ignored) {}
        }

        // ✅ Save Mobile + Password (Remember Me)
        @JavascriptInterface
        public void saveLoginPref(String mobile, String password) {
            if (context == null) return;
            SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("saved_mobile", mobile == null ? "" : mobile);
            editor.putString("saved_password", password == null ? "" : password);
            editor.apply();
        }

        // ✅ Get Mobile + Password (Auto Fill)
        @JavascriptInterface
        public String getSavedMobile() {
            // Off the site it returns the same empty string as when nothing is saved, so the page
            // cannot tell the two cases apart.
            if (!onOwnSite()) return "";
            SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
            String m = prefs.getString("saved_mobile", "");
            return m == null ? "" : m;
        }

        @JavascriptInterface
        public String getSavedPass() {
            if (!onOwnSite()) return "";
            SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
            String p = prefs.getString("saved_password", "");
            return p == null ? "" : p;
        }

        // ✅ JS helper: "mobile:::password" or empty
        @JavascriptInterface
        public String getLoginPref() {
            if (!onOwnSite()) return "";
            SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
            String m = prefs.getString("saved_mobile", "");
            String p = prefs.getString("saved_password", "");
            if (m == null) m = "";
            if (p == null) p = "";
            if (m.isEmpty() || p.isEmpty()) return "";
            return m + ":::" + p;
        }

        // ✅ Clear saved login
        @JavascriptInterface
        public void clearLoginPref() {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
            prefs.edit().remove("saved_mobile").remove("saved_password").apply();
        }
    }

    private void setupSystemBarPaddings() {
        final View statusBg = findViewById(R.id.statusBarBackground);
        final View navBg = findViewById(R.id.navigationBarBackground);

        // Called on every inset change; the two background views take the status bar and
        // navigation bar heights, and returning the insets unconsumed lets child views still
        // receive them.
        ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(), (v, insets) -> {
            int statusH = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
            int navH    = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;

            if (statusBg != null) {
                ViewGroup.LayoutParams lp = statusBg.getLayoutParams();
                lp.height = statusH;
                statusBg.setLayoutParams(lp);
            }

            if (navBg != null) {
                ViewGroup.LayoutParams lp = navBg.getLayoutParams();
                lp.height = navH;
                navBg.setLayoutParams(lp);
            }

            return insets;
        });
    }

    private void updateSystemBars() {
        Window window = getWindow();
        if (window == null) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Q the system may draw a contrast scrim behind the bars, which would hide the
            // transparent colour set below.
            window.setStatusBarContrastEnforced(false);
            window.setNavigationBarContrastEnforced(false);
        }

        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);

        // Before R the legacy flags let content lay out behind the bars; from R the controller is
        // used instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            int flags =
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            window.getDecorView().setSystemUiVisibility(flags);
        } else {
            WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                // Passing 0 with the mask clears only that appearance bit, giving light bar icons,
                // and show keeps both bars visible.
                controller.setSystemBarsAppearance(
                        0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                );
                controller.setSystemBarsAppearance(
                        0, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
                );
                controller.show(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
            }
        }
    }
}
