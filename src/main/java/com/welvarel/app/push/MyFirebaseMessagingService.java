/*
 * Turns Firebase Cloud Messaging traffic into app notifications and keeps the device token
 * registered with a backend. onNewToken stores the token in shared preferences and uploads it on a
 * background thread with up to four attempts. If no user id is stored, or every attempt fails, the
 * upload is marked pending, and each onCreate retries it. onMessageReceived merges any
 * notification fields into a copy of the data map and sets keyword flags for deposit, withdrawal,
 * chat, notice, result and win. From those flags it picks a channel, a RemoteViews layout and a
 * tap intent, then posts through notifyNow. One static counter supplies both notification ids and
 * PendingIntent request codes, and it is saved to preferences after each post.
 */
package com.welvarel.app.push;

import android.Manifest;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.welvarel.app.MainActivity;
import com.welvarel.app.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FCM_DEBUG";
    /**
     * All keys below live in one private preferences file. K_USER is only read in this class, so
     * token uploads depend on some other code writing the user id under that key.
     */
    private static final String PREFS = "baba24_prefs";
    private static final String K_TOKEN = "fcm_token";
    private static final String K_USER = "user_id";

    /**
     * K_LAST_OK_TOKEN is written after a successful upload and is not read here. K_LAST_SIG holds
     * "userId|token" from the last 2xx upload, and tryUploadSavedTokenIfPossible compares against
     * it. K_PENDING_UP is true while an upload is still owed.
     */
    private static final String K_LAST_OK_TOKEN = "last_fcm_token";
    private static final String K_LAST_SIG = "last_fcm_token_sig";
    private static final String K_PENDING_UP = "token_pending_upload";
    /**
     * Holds the last value of NOTIF_ID, written after every posted notification, so numbering
     * continues across process restarts.
     */
    private static final String K_NOTIF_ID = "last_notif_id";

    private static final String SAVE_TOKEN_URL = "https://backend.example/update_token.php";

    /**
     * ensureChannel deletes the older v2 and v3 ids and creates these channels only when they are
     * absent. On API 26+ a channel's sound is set at creation, so changing a sound means using a
     * new id here.
     */
    private static final String CHANNEL_MARKET = "market_v4";
    private static final String CHANNEL_CHAT = "chat_v4";
    private static final String CHANNEL_WIN = "win_v4";

    /**
     * Shared by notification ids and PendingIntent request codes. It starts at 2000; onCreate of a
     * new process carries on from the last value saved after a notification was posted.
     */
    private static final AtomicInteger NOTIF_ID = new AtomicInteger(2000);

    @Override
    public void onCreate() {
        super.onCreate();
        // compareAndSet restores the saved value only while the counter still holds its initial
        // 2000, which is the first creation in a process. A later onCreate in the same process
        // keeps the live in-memory value. Example: saved 2057 gives 2057, so the next notification
        // id is 2058.
        NOTIF_ID.compareAndSet(2000, prefs().getInt(K_NOTIF_ID, 2000));
        // Picks up a token saved earlier without a user id, or one whose last upload failed.
        tryUploadSavedTokenIfPossible();
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d(TAG, "✅ NEW TOKEN received");

        // The token is stored before the user check so that a later onCreate can upload it once a
        // user id exists.
        saveLocalToken(token);

        String userId = getLocalUserId();
        // getLocalUserId returns "" when the key is missing, so a fresh install with no stored
        // user always takes this pending branch.
        if (userId == null || userId.trim().isEmpty()) {
            markPendingUpload(true);
            Log.w(TAG, "⚠️ user_id missing. Token saved; will upload after login.");
            return;
        }

        // The upload runs on its own thread, so this callback returns at once.
        uploadTokenWithRetry(userId.trim(), token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> raw = message.getData();
        // A mutable copy is needed because the notification fallbacks below put values into it.
        Map<String, String> data = (raw == null) ? new HashMap<>() : new HashMap<>(raw);

        // ✅ If notification payload exists, also fill data as fallback
        RemoteMessage.Notification n = message.getNotification();
        if (n != null) {
            // Each field is filled only when the data value is blank, so data always wins over the
            // notification part. The body fills both "message" and "body".
            if (firstNonEmpty(data.get("title")).isEmpty() && n.getTitle() != null)
                data.put("title", n.getTitle());
            if (firstNonEmpty(data.get("message")).isEmpty() && n.getBody() != null)
                data.put("message", n.getBody());
            if (firstNonEmpty(data.get("body")).isEmpty() && n.getBody() != null)
                data.put("body", n.getBody());
        }

        // ✅ If only NOTIFICATION payload and app is in background -> system tray will
        // show.
        if (n != null && !isAppInForeground()) {
            // Reached when the message carries a notification part and the app is not foreground.
            // Nothing is posted, even when data fields are present, to avoid a second copy beside
            // the tray entry.
            Log.d(TAG, "System tray will show chat/notice. Skip custom duplicate.");
            return;
        }

        // A message without data is a notification-only payload.
        if (raw == null || raw.isEmpty()) {
            // A notification-only message can only get here while the app is in the foreground,
            // because the background case returned above.
            if (n != null) {
                Context ctx = getApplicationContext();
                // Each null part falls back to the default brand title or "New update".
                String t = (n.getTitle() != null) ? n.getTitle() : "LUCKY ARENA";
                String b = (n.getBody() != null) ? n.getBody() : "New update";

                if (t.toUpperCase(Locale.ROOT).contains("LUCKY ARENA"))
                    t = t.replace("LUCKY ARENA", "LUCKY ARENA").replace("LUCKY ARENA", "LUCKY ARENA");
                if (b.toUpperCase(Locale.ROOT).contains("LUCKY ARENA"))
                    b = b.replace("LUCKY ARENA", "LUCKY ARENA").replace("LUCKY ARENA", "LUCKY ARENA");

                Log.d(TAG, "⚠️ Notification payload only: " + t + " / " + b);

                ensureChannel(ctx, CHANNEL_MARKET);
                PendingIntent pi = buildMainPendingIntent(ctx, "notice", null, null);

                RemoteViews views = null;

                // A body with "result:" in any case is treated as a market result. The split is
                // case-insensitive and limited to two parts at the first match. Example: "Alpha
                // Result: 12-34" gives market "Alpha" and result "12-34".
                if (b.toLowerCase(Locale.ROOT).contains("result:")) {
                    try {
                        String[] parts = b.split("(?i)Result:", 2);
                        if (parts.length == 2) {
                            String marketPart = parts[0].trim();
                            String resultPart = parts[1].trim();

                            // The title replaces the market part only when the title mentions
                            // neither the fixed market phrase nor "result", and the part before
                            // "Result:" is empty or only the brand. Example: title "Evening", body
                            // "Result: 45" makes the market "Evening".
                            if (!(t.toLowerCase(Locale.ROOT).contains("desawar matka 777") ||
                                    t.toLowerCase(Locale.ROOT).contains("result"))) {
                                if (marketPart.isEmpty() || marketPart.equalsIgnoreCase("LUCKY ARENA")
                                        || marketPart.equalsIgnoreCase("LUCKY ARENA Result"))
                                    marketPart = t;
                            }

                            // A still-empty market falls back to "MARKET".
                            if (marketPart.isEmpty())
                                marketPart = "MARKET";

                            Map<String, String> dataMap = new HashMap<>();
                            dataMap.put("market", marketPart);
                            dataMap.put("result", resultPart);

                            // On success the collapsed text also becomes market and numbers, so
                            // title and body match the custom view.
                            views = buildResultRemoteViews(ctx, dataMap, marketPart);
                            b = resultPart;
                            t = marketPart;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Parse result error: " + e.getMessage());
                    }
                }

                // The notice layout is used without an image and with an empty link label, so its
                // link button is hidden.
                if (views == null) {
                    if (t.equalsIgnoreCase("LUCKY ARENA Result"))
                        t = "LUCKY ARENA";
                    views = buildNoticeView(ctx, t, b, null, "", pi);
                }

                // The same intent is attached to the ids of every layout this class builds, so one
                // call covers whichever layout views holds.
                attachClickIntents(views, pi);

                NotificationCompat.Builder nb = baseBuilder(ctx, CHANNEL_MARKET, pi, NotificationCompat.PRIORITY_HIGH)
                        .setContentTitle(t)
                        .setContentText(b)
                        .setCustomContentView(views)
                        .setCustomBigContentView(views);

                // Below API 26 sound is set per notification. From 26 the channel's sound applies
                // instead.
                if (Build.VERSION.SDK_INT < 26)
                    safeSetSound(ctx, nb, false);
                // The "NP:" key never contains "CHAT:", so notifyNow takes a fresh counter id.
                notifyNow(ctx, nb, "NP:" + System.currentTimeMillis());
                return;
            }
            return;
        }

        Log.d(TAG, "🔥 DATA: " + data);

        // ===== normalize types/status =====
        String rawType = firstNonEmpty(data.get("type"), data.get("category"), data.get("event"));
        String rawStatus = firstNonEmpty(data.get("status"), data.get("result_status"));

        String typeLower = (rawType == null) ? "" : rawType.trim().toLowerCase(Locale.ROOT);
        String statusLower = (rawStatus == null) ? "" : rawStatus.trim().toLowerCase(Locale.ROOT);

        String titleOrig = firstNonEmpty(data.get("title"), data.get("market"));
        if (titleOrig != null && titleOrig.toUpperCase(Locale.ROOT).contains("LUCKY ARENA")) {
            titleOrig = titleOrig.replace("LUCKY ARENA", "LUCKY ARENA").replace("LUCKY ARENA", "LUCKY ARENA");
        }

        String msgOrig = firstNonEmpty(data.get("message"), data.get("body"));
        if (msgOrig != null && msgOrig.toUpperCase(Locale.ROOT).contains("LUCKY ARENA")) {
            msgOrig = msgOrig.replace("LUCKY ARENA", "LUCKY ARENA").replace("LUCKY ARENA", "LUCKY ARENA");
        }

        // combo is the lowercased title and message joined by a space. The substring checks below
        // read it.
        String combo = ((titleOrig == null ? "" : titleOrig) + " " + (msgOrig == null ? "" : msgOrig))
                .trim().toLowerCase(Locale.ROOT);

        String txnTypeRaw = firstNonEmpty(data.get("txn_type"), data.get("transaction_type"), data.get("tx_type"),
                data.get("txn"));
        String txnType = (txnTypeRaw == null) ? "" : txnTypeRaw.trim().toLowerCase(Locale.ROOT);

        String uniq = firstNonEmpty(data.get("uniq"), data.get("win_id"), data.get("id"));
        String betKey = firstNonEmpty(data.get("bet_key"));
        // This is the raw string of the first positive amount found, not a number. It is "0" when
        // nothing is found.
        String winAmount = getWinAmountSmart(data);

        // Any non-blank value here, or in wins_json or multi_wins, both counts toward isWin and
        // enables the multi-win path.
        String winsJson = firstNonEmpty(data.get("wins"), data.get("wins_json"), data.get("multi_wins"));

        // DETECT FLAGS
        boolean isDeposit = equalsAnyIgnoreCase(typeLower,
                "deposit", "deposit_approved", "deposit_done", "deposit_success",
                "deposit_rejected", "wallet_credit", "wallet_add", "credit", "add_money",
                "deposit_withdrawal", "transaction", "wallet")
                || combo.contains("deposit") || combo.contains("credited") || combo.contains("credit")
                || combo.contains("recharge") || equalsAnyIgnoreCase(txnType, "deposit", "credit", "add", "added");

        // Both flags use plain substring tests, so "credit" also matches "credited" and "debit"
        // matches "debited". The types "deposit_withdrawal", "transaction" and "wallet" set both
        // flags; the block below settles that case.
        boolean isWithdraw = equalsAnyIgnoreCase(typeLower,
                "withdraw", "withdrawal", "withdrawal_approved", "withdraw_done",
                "withdraw_success", "withdrawal_rejected", "wallet_debit", "wallet_withdraw",
                "debit", "payout", "withdraw_request_approved",
                "deposit_withdrawal", "transaction", "wallet")
                || combo.contains("withdraw") || combo.contains("withdrawal") || combo.contains("debited")
                || combo.contains("debit") || combo.contains("payout")
                || equalsAnyIgnoreCase(txnType, "withdraw", "withdrawal", "debit", "payout");

        // When both flags are set, any withdrawal word or withdrawal txn_type decides for
        // withdrawal, and otherwise deposit wins. Example: type "wallet" with message "Amount
        // debited" becomes withdrawal. "Balance updated" becomes deposit.
        if (isDeposit && isWithdraw) {
            boolean hasWithdrawWords = combo.contains("withdraw") || combo.contains("withdrawal")
                    || combo.contains("debited") || combo.contains("debit") || combo.contains("payout")
                    || equalsAnyIgnoreCase(txnType, "withdraw", "withdrawal", "debit", "payout");
            if (hasWithdrawWords) {
                isDeposit = false;
                isWithdraw = true;
            } else {
                isDeposit = true;
                isWithdraw = false;
            }
        }

        // "new message" in title or body is enough, even without a chat type.
        boolean isChat = equalsAnyIgnoreCase(typeLower, "chat", "live_chat", "support", "support_chat", "message")
                || combo.contains("new message");

        boolean isNotice = equalsAnyIgnoreCase(typeLower, "notice", "admin_notice", "news", "alert", "announcement")
                || combo.contains("broadcast") || combo.contains("announcement");

        // A status of "declared", or "result:" anywhere in title or message, also marks a result.
        boolean isResult = equalsAnyIgnoreCase(typeLower, "market_result", "result", "gali_result", "result_update")
                || equalsAnyIgnoreCase(statusLower, "result", "declared")
                || combo.contains("result:");

        // Strips everything but digits and dots from the amount, so "₹1,500" gives 1500.0 and
        // missing amounts give 0.
        double winNum = parseAmountToDouble(winAmount);

        // The win test is broad. Any non-blank uniq, win_id or id that does not start with "CHAT:"
        // counts, and so does any positive amount.
        boolean isWin = equalsAnyIgnoreCase(typeLower, "win", "wining", "winner", "win_alert", "win_result")
                || equalsAnyIgnoreCase(statusLower, "win", "winner", "won", "success")
                || combo.contains("you won") || combo.contains("congrat") || combo.contains("won")
                || combo.contains("wining")
                || (!uniq.isEmpty() && !uniq.toUpperCase(Locale.ROOT).startsWith("CHAT:"))
                || !winsJson.isEmpty()
                || winNum > 0;

        // Any other flag cancels a win. Example: "Alpha Result: 12" with amount 100 stays a
        // result.
        isWin = isWin && !isResult && !isChat && !isNotice && !isDeposit && !isWithdraw;

        boolean isLose = equalsAnyIgnoreCase(typeLower, "lose", "loss", "better_luck", "failed", "lose_result")
                || equalsAnyIgnoreCase(statusLower, "lose", "lost", "failed")
                || combo.contains("better luck");

        Log.d(TAG, "DETECT => dep=" + isDeposit + " wd=" + isWithdraw + " chat=" + isChat + " win=" + isWin +
                " notice=" + isNotice + " result=" + isResult + " type=" + typeLower + " status=" + statusLower +
                " combo=" + combo + " amt=" + winAmount);

        Context context = getApplicationContext();

        // Chat is checked first, so a message flagged both chat and deposit goes to the chat
        // channel. Anything not chat, win or wallet, including results and notices, uses the
        // market channel.
        String channelId = CHANNEL_MARKET;
        if (isChat)
            channelId = CHANNEL_CHAT;
        else if (isWin || isDeposit || isWithdraw)
            channelId = CHANNEL_WIN;

        ensureChannel(context, channelId);

        String linkUrl = firstNonEmpty(data.get("link_url"), data.get("url"), data.get("link"));
        // The tap type is chosen in the order chat, notice, deposit, withdrawal, win. Results and
        // unflagged messages keep the lowercased raw type, which may be "".
        String mainType = typeLower;
        if (isChat)
            mainType = "chat";
        else if (isNotice)
            mainType = "notice";
        else if (isDeposit)
            mainType = "deposit";
        else if (isWithdraw)
            mainType = "withdrawal";
        else if (isWin)
            mainType = "win_alert";

        // One tap intent is built up front and shared by the custom view, the fallback posts and
        // the builder. Building it uses one counter value as the request code.
        PendingIntent pi = buildMainPendingIntent(context, mainType, linkUrl, data);

        // ✅ MULTI WIN holders
        if (isWin && !winsJson.isEmpty()) {
            // Posts one notification per wins entry and returns. A parse failure, an unknown JSON
            // shape or an empty array returns false, and the message falls through to the
            // single-notification path.
            boolean handled = renderMultiWinNotifications(context, channelId, data, winsJson);
            if (handled)
                return;
        }

        RemoteViews custom = null;

        // Layout checks run deposit, withdrawal, chat, notice, result, win, so a message flagged
        // both chat and deposit gets the chat channel and tap type but the transaction layout.
        if (isDeposit) {
            // Title and message come straight from data, not from titleOrig, with fixed wallet
            // texts as defaults.
            custom = buildTransactionView(context,
                    firstNonEmpty(data.get("title"), "Wallet Credited"),
                    firstNonEmpty(data.get("message"), "Deposit Approved"),
                    winAmount);
        } else if (isWithdraw) {
            custom = buildTransactionView(context,
                    firstNonEmpty(data.get("title"), "Wallet Debited"),
                    firstNonEmpty(data.get("message"), "Withdrawal Approved"),
                    winAmount);
        } else if (isChat) {
            custom = buildChatView(context,
                    firstNonEmpty(data.get("message"), "You have a new message."));
        } else if (isNotice) {
            String img = firstNonEmpty(data.get("image"), data.get("image_url"));
            String lu = firstNonEmpty(data.get("link_url"), data.get("url"), data.get("link"));
            String ll = "";
            String nt = firstNonEmpty(data.get("title"), "Admin Notice");
            String nm = firstNonEmpty(data.get("message"), data.get("body"), "");

            // The link button text appears only when some link key is set. Its tap uses pi, which
            // already carries link_url.
            if (!lu.isEmpty())
                ll = firstNonEmpty(data.get("link_label"), "Open");

            custom = buildNoticeView(context, nt, nm, img, ll, pi);
        } else if (isResult) {
            String market = firstNonEmpty(data.get("market"), "MARKET");
            custom = buildResultRemoteViews(context, data, market);
        } else if (isWin) {
            String market = firstNonEmpty(data.get("market"), data.get("game_name"), "WIN");
            custom = buildWinRemoteViews(context, data, market);
        } else {
            // Unflagged messages also get the result layout, which shows "***-**-***" when no
            // numbers are present.
            String market = firstNonEmpty(data.get("market"), "MARKET");
            custom = buildResultRemoteViews(context, data, market);
        }

        // Guards a missing layout with a plain text post. The "FALLBACK:" key takes a counter id.
        if (custom == null) {
            Log.w(TAG, "⚠️ Custom View build failed. Using standard notification as fallback.");
            String fTitle = firstNonEmpty(data.get("title"), "LUCKY ARENA");
            String fBody = firstNonEmpty(data.get("message"), data.get("body"), "");
            notifyNow(context,
                    baseBuilder(context, channelId, pi, NotificationCompat.PRIORITY_HIGH)
                            .setContentTitle(fTitle)
                            .setContentText(fBody),
                    "FALLBACK:" + System.currentTimeMillis());
            return;
        }

        Log.d(TAG, "✅ Custom View Built Successfully. Sending notification...");

        // Click targets are set again here even though buildNoticeView already set its own, so
        // every layout gets the same intent.
        attachClickIntents(custom, pi);

        String finalTitle = firstNonEmpty(titleOrig, "LUCKY ARENA");
        String finalMsg = firstNonEmpty(msgOrig, "New Update");

        if (isResult) {
            // A result title prefers the market key, then the title without brand and "Result".
            // Example: title "Alpha Result" with no market gives "Alpha".
            finalTitle = firstNonEmpty(data.get("market"), cleanMarketName(finalTitle), "MARKET");
            String fn = firstNonEmpty(data.get("result_data"), data.get("numbers"), data.get("result"));
            if (fn.isEmpty())
                fn = stripResultPrefix(finalMsg);
            // The text becomes the numbers without any leading "…Result:". Example: message "Alpha
            // Result: 12-34-56" with no number keys gives "12-34-56".
            finalMsg = stripResultPrefix(firstNonEmpty(fn, finalMsg));
        } else if (isChat) {
            finalMsg = firstNonEmpty(data.get("message"), data.get("body"), finalMsg);
            // Chat always shows "Support" as its title, and its text prefers message, then body.
            finalTitle = "Support";
        }

        NotificationCompat.Builder nb = baseBuilder(context, channelId, pi, NotificationCompat.PRIORITY_HIGH)
                .setContentTitle(finalTitle)
                .setContentText(finalMsg)
                .setCustomContentView(custom)
                .setCustomBigContentView(custom);

        // ✅ WIN / DEPOSIT / WITHDRAW = DONE SOUND
        if (Build.VERSION.SDK_INT < 26)
            safeSetSound(context, nb, isWin || isDeposit || isWithdraw);

        // Chat keys carry no timestamp, so a chat message with the same uniq hashes to the same id
        // and replaces the earlier one. With a blank uniq, all chat messages share "CHAT:". Other
        // keys include the time and get counter ids.
        String uniqKey = makeUniqKey(mainType, uniq, betKey, winAmount);

        try {
            notifyNow(context, nb, uniqKey);
        } catch (Throwable e) {
            Log.e(TAG, "Custom notify failed, fallback. " + e.getMessage());
            notifyNow(context,
                    baseBuilder(context, channelId, pi, NotificationCompat.PRIORITY_HIGH)
                            .setContentTitle(finalTitle)
                            .setContentText(finalMsg),
                    "FALLBACK:" + uniqKey);
        }
    }

    // ---------------- TOKEN UPLOAD (Retry + Logs) ----------------

    private SharedPreferences prefs() {
        // Private mode keeps the file readable only by this app's uid.
        return getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    /**
     * Like the other helpers below, this swallows every Throwable. apply writes to disk
     * asynchronously, so callers never wait on it.
     */
    private void saveLocalToken(String token) {
        try {
            prefs().edit().putString(K_TOKEN, token).apply();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns "" when the key is absent, and callers treat "" the same as a missing token.
     */
    private String getLocalToken() {
        try {
            return prefs().getString(K_TOKEN, "");
        } catch (Throwable ignored) {
            return "";
        }
    }

    private String getLocalUserId() {
        try {
            return prefs().getString(K_USER, "");
        } catch (Throwable ignored) {
            return "";
        }
    }

    private void saveLastOkToken(String token) {
        try {
            prefs().edit().putString(K_LAST_OK_TOKEN, token).apply();
        } catch (Throwable ignored) {
        }
    }

    private void saveLastSig(String sig) {
        try {
            prefs().edit().putString(K_LAST_SIG, sig).apply();
        } catch (Throwable ignored) {
        }
    }

    private String getLastSig() {
        try {
            return prefs().getString(K_LAST_SIG, "");
        } catch (Throwable ignored) {
            return "";
        }
    }

    private void markPendingUpload(boolean v) {
        try {
            prefs().edit().putBoolean(K_PENDING_UP, v).apply();
        } catch (Throwable ignored) {
        }
    }

    private boolean isPendingUpload() {
        try {
            return prefs().getBoolean(K_PENDING_UP, false);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Uploads only when a user id exists and the trimmed token is at least 20 characters long. A
     * shorter token is treated as absent.
     */
    private void tryUploadSavedTokenIfPossible() {
        try {
            String userId = getLocalUserId();
            String token = getLocalToken();

            if (userId == null || userId.trim().isEmpty())
                return;
            if (token == null || token.trim().length() < 20)
                return;

            // The signature ties the token to the user, so a login change with the same token
            // still counts as new and is uploaded.
            String sig = userId.trim() + "|" + token.trim();
            String lastSig = getLastSig();

            // When an upload is pending, the skip check is bypassed and it is always retried.
            if (!isPendingUpload() && lastSig != null && lastSig.equals(sig))
                return;

            // Runs when an upload is pending or the user/token pair differs from the last
            // successful one.
            uploadTokenWithRetry(userId.trim(), token.trim());
        } catch (Throwable ignored) {
        }
    }

    /**
     * Up to four attempts run on a new plain thread. After each failed attempt it sleeps 1.2 s
     * times the attempt number, that is 1.2, 2.4, 3.6 and 4.8 s, including after the last. Each
     * attempt may also wait 15 s to connect and 15 s to read.
     */
    private void uploadTokenWithRetry(String userId, String token) {
        new Thread(() -> {
            for (int attempt = 1; attempt <= 4; attempt++) {
                HttpURLConnection conn = null;
                try {
                    // The form body is URL-encoded UTF-8 with the device model sent as device_id.
                    // The encoded text is pure ASCII, so the default-charset getBytes below yields
                    // the same bytes.
                    String data = "user_id=" + URLEncoder.encode(userId, "UTF-8")
                            + "&fcm_token=" + URLEncoder.encode(token, "UTF-8")
                            + "&device_id=" + URLEncoder.encode(Build.MODEL, "UTF-8")
                            + "&platform=" + URLEncoder.encode("android", "UTF-8");

                    URL url = new URL(SAVE_TOKEN_URL);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(15000);
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                    OutputStream os = conn.getOutputStream();
                    os.write(data.getBytes());
                    os.flush();
                    os.close();

                    // A non-2xx code is not an exception. It is logged with its body and falls
                    // through to the sleep and the next attempt.
                    int code = conn.getResponseCode();
                    String body = readBody(conn);

                    Log.d(TAG, "✅ token upload attempt " + attempt + " => HTTP " + code + " body=" + body);

                    // Only a 2xx reply records the signature and clears the pending flag.
                    // tryUploadSavedTokenIfPossible then skips this exact pair until something
                    // changes.
                    if (code >= 200 && code < 300) {
                        saveLastOkToken(token);
                        saveLastSig(userId + "|" + token);
                        markPendingUpload(false);
                        return;
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "❌ token upload attempt " + attempt + " failed: " + t.getMessage());
                } finally {
                    if (conn != null)
                        conn.disconnect();
                }

                try {
                    Thread.sleep(1200L * attempt);
                } catch (Throwable ignored) {
                }
            }

            // Reached only when all four attempts failed, so the next onCreate tries again.
            markPendingUpload(true);
        }).start();
    }

    /**
     * Reads the error stream for codes below 200 and from 400 up. Lines are joined without
     * separators, and any failure gives "".
     */
    private String readBody(HttpURLConnection conn) {
        try {
            InputStream is = (conn.getResponseCode() >= 200 && conn.getResponseCode() < 400)
                    ? conn.getInputStream()
                    : conn.getErrorStream();
            if (is == null)
                return "";
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null)
                sb.append(line);
            br.close();
            return sb.toString();
        } catch (Throwable ignored) {
            return "";
        }
    }

    // ------------------ MULTI-WIN (separate holders) ------------------

    private boolean renderMultiWinNotifications(Context ctx, String channelId, Map<String, String> data, String json) {
        // Accepts an object holding a "wins" or "data" array, or a bare array. Other text returns
        // false. Once the array is non-empty it returns true even if every element is skipped as a
        // non-object, in which case the caller posts nothing.
        try {
            String trimmed = json.trim();
            JSONArray arr;

            if (trimmed.startsWith("{")) {
                JSONObject root = new JSONObject(trimmed);
                arr = root.optJSONArray("wins");
                if (arr == null)
                    arr = root.optJSONArray("data");
                if (arr == null)
                    return false;
            } else if (trimmed.startsWith("[")) {
                arr = new JSONArray(trimmed);
            } else {
                return false;
            }

            if (arr.length() <= 0)
                return false;

            ensureChannel(ctx, channelId);

            for (int i = 0; i < arr.length(); i++) {
                JSONObject w = arr.optJSONObject(i);
                if (w == null)
                    continue;

                // optString returns "" for a missing key, so each entry falls back to the
                // top-level market or bet_type, and then to "WIN".
                String market = safeText(w.optString("market"), firstNonEmpty(data.get("market"), "WIN"));
                String betType = safeText(w.optString("bet_type"), firstNonEmpty(data.get("bet_type"), "WIN"));

                String amount = firstNonEmpty(
                        w.optString("win_amount"),
                        w.optString("wining_balance"),
                        w.optString("amount"),
                        w.optString("payout"));

                // When the entry's amount fields are zero or blank, the amount is looked for in
                // its own message or body text. Example: "Congrats, win ₹500" gives "500".
                if (parseAmountToDouble(amount) <= 0) {
                    amount = firstNonEmpty(
                            extractAmountFromText(w.optString("message")),
                            extractAmountFromText(w.optString("body")),
                            amount);
                }

                // The last fallback is the top-level payload's amount, so entries without their
                // own amount show the shared amount.
                if (parseAmountToDouble(amount) <= 0) {
                    amount = getWinAmountSmart(data);
                }

                String msg = w.optString("message");
                if (msg == null || msg.trim().isEmpty()) {
                    // Builds a message when the entry has none. Example: bet_type "single_digit"
                    // with amount "1,200" gives "Congratulations! SINGLE DIGIT | WIN ₹1200".
                    String bt = betType.replace("_", " ").toUpperCase(Locale.ROOT);
                    msg = "Congratulations! " + bt
                            + (parseAmountToDouble(amount) > 0 ? (" | WIN ₹" + cleanMoney(amount)) : "");
                }

                // Each entry gets its own PendingIntent with only the type set and no payload
                // extras. Each call also uses one counter value.
                PendingIntent pi = buildMainPendingIntent(ctx, "win_alert", null, null);

                RemoteViews v = buildWinRemoteViews(ctx, toMapForWin(market, msg, amount), market);
                attachClickIntents(v, pi);

                NotificationCompat.Builder nb = baseBuilder(ctx, channelId, pi, NotificationCompat.PRIORITY_HIGH)
                        .setContentTitle(market)
                        .setContentText(msg)
                        .setCustomContentView(v)
                        .setCustomBigContentView(v);

                if (Build.VERSION.SDK_INT < 26)
                    safeSetSound(ctx, nb, true);

                // The key includes the index and time and normally lacks "CHAT:", so each entry
                // gets a new counter id and none replace each other.
                notifyNow(ctx, nb, "MULTIWIN:" + market + ":" + i + ":" + System.currentTimeMillis());
            }
            return true;
        } catch (Throwable t) {
            Log.e(TAG, "multi-win parse error: " + t.getMessage());
            return false;
        }
    }

    private Map<String, String> toMapForWin(String market, String msg, String amount) {
        // An anonymous HashMap subclass filled in an instance initializer. Putting the amount
        // under three keys lets getWinAmountSmart find it at the first key it checks.
        return new HashMap<String, String>() {
            {
                put("market", market);
                put("message", msg);
                put("amount", amount);
                put("win_amount", amount);
                put("wining_balance", amount);
            }
        };
    }

    // ---------------- Builder ----------------

    private NotificationCompat.Builder baseBuilder(Context ctx, String channelId, PendingIntent pi, int priority) {
        // Every notification here shares this icon, accent color and auto-cancel. The content
        // intent opens MainActivity.
        return new NotificationCompat.Builder(ctx, channelId)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setAutoCancel(true)
                .setContentIntent(pi)
                .setColor(ContextCompat.getColor(ctx, R.color.gold))
                .setPriority(priority);
    }

    private Bitmap getAppLargeIcon(Context ctx) {
        try {
            // The icon is a square of 96 density-independent pixels. At density 3.0 that is 288 ×
            // 288 pixels.
            int size = (int) (96 * ctx.getResources().getDisplayMetrics().density);
            Drawable d = ContextCompat.getDrawable(ctx, R.mipmap.ic_launcher);
            // Falls back to the logo drawable, and returns null when neither resolves or drawing
            // fails.
            if (d == null)
                d = ContextCompat.getDrawable(ctx, R.drawable.logo);
            if (d == null)
                return null;

            Bitmap bm = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bm);
            d.setBounds(0, 0, size, size);
            d.draw(canvas);
            return bm;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Builds an android.resource URI from the raw resource id. The finish sound is used for win
     * and wallet messages, the general sound otherwise. Callers use this only below API 26.
     */
    private void safeSetSound(Context ctx, NotificationCompat.Builder nb, boolean doneSound) {
        try {
            int soundRes = doneSound ? R.raw.done : R.raw.notification;
            Uri uri = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + soundRes);
            nb.setSound(uri);
        } catch (Exception ignored) {
        }
    }

    private void notifyNow(Context ctx, NotificationCompat.Builder nb, String uniqKey) {
        // On API 33+, without POST_NOTIFICATIONS, every post is dropped quietly with only a log
        // line.
        if (Build.VERSION.SDK_INT >= 33) {
            int perm = ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS);
            if (perm != PackageManager.PERMISSION_GRANTED) {
                Log.w(TAG, "❌ POST_NOTIFICATIONS not granted (Android 13+).");
                return;
            }
        }

        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null)
            return;

        int id;
        // A "CHAT:" key maps to a stable hashed id so repeats replace each other. Every other key
        // takes the next counter value.
        if (uniqKey != null && uniqKey.toUpperCase(Locale.ROOT).contains("CHAT:")) {
            id = safeHashToId(uniqKey);
        } else {
            id = NOTIF_ID.incrementAndGet();
        }

        try {
            // The sort key embeds the id and time. The post time is set but hidden from display.
            nb.setSortKey("k" + id + ":" + System.currentTimeMillis());
            nb.setWhen(System.currentTimeMillis());
            nb.setShowWhen(false);
        } catch (Throwable ignored) {
        }

        nm.notify(id, nb.build());
        // The counter is saved after each post, also after chat posts that did not advance it.
        prefs().edit().putInt(K_NOTIF_ID, NOTIF_ID.get()).apply();
    }

    private int safeHashToId(String s) {
        int h = (s == null) ? 0 : s.hashCode();
        // Math.abs(Integer.MIN_VALUE) stays negative, so that one hash is swapped for a fixed
        // positive value before taking abs. A zero hash takes a counter id.
        h = Math.abs(h == Integer.MIN_VALUE ? 1234567 : h);
        if (h == 0)
            h = NOTIF_ID.incrementAndGet();
        return h;
    }

    /**
     * True only when this app's main process is listed at foreground importance. A missing
     * service, a null list or any error counts as background.
     */
    private boolean isAppInForeground() {
        try {
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            if (am == null)
                return false;

            List<ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();
            if (procs == null)
                return false;

            String pkg = getPackageName();
            for (ActivityManager.RunningAppProcessInfo p : procs) {
                if (pkg.equals(p.processName)
                        && p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Chat types give "CHAT:" plus uniq, which notifyNow hashes into a stable id. Other types add
     * bet key, amount and the current time, so each post is distinct.
     */
    private String makeUniqKey(String type, String uniq, String betKey, String amount) {
        if ("chat".equalsIgnoreCase(safe(type)) || "live_chat".equalsIgnoreCase(safe(type))
                || "message".equalsIgnoreCase(safe(type)))
            return "CHAT:" + safe(uniq);
        return "U:" + safe(type) + ":" + safe(uniq) + ":" + safe(betKey) + ":" + safe(amount) + ":"
                + System.currentTimeMillis();
    }

    private String safe(String s) {
        return s == null ? "" : s.trim();
    }

    private PendingIntent buildMainPendingIntent(Context ctx, String type, String linkUrl, Map<String, String> data) {
        Intent i = new Intent(ctx, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP delivers the intent to an existing MainActivity on top instead
        // of starting a second one.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.putExtra("type", type);

        if (linkUrl != null && !linkUrl.trim().isEmpty())
            i.putExtra("link_url", linkUrl.trim());

        if (data != null) {
            // The uniq extra prefers id over win_id, which is the reverse of the order
            // onMessageReceived uses.
            String uniq = firstNonEmpty(data.get("uniq"), data.get("id"), data.get("win_id"));
            if (!uniq.isEmpty())
                i.putExtra("uniq", uniq);

            String txnType = firstNonEmpty(data.get("txn_type"), data.get("transaction_type"), data.get("tx_type"));
            if (!txnType.isEmpty())
                i.putExtra("txn_type", txnType);

            // With a non-null map getWinAmountSmart never returns "", so an amount extra is always
            // added, as "0" when nothing was found.
            String amt = getWinAmountSmart(data);
            if (!amt.isEmpty())
                i.putExtra("amount", amt);

            String session = firstNonEmpty(data.get("session_type"), data.get("session"), data.get("sess"));
            if (!session.isEmpty())
                i.putExtra("session_type", session);
        }

        // A fresh request code per call keeps each notification's PendingIntent separate. Without
        // it, FLAG_UPDATE_CURRENT would overwrite the extras of earlier notifications.
        // FLAG_IMMUTABLE is added from API 23.
        return PendingIntent.getActivity(
                ctx,
                NOTIF_ID.incrementAndGet(),
                i,
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
    }

    /**
     * The safeSet helpers swallow any error so that one bad view id cannot stop a layout from
     * being built.
     */
    private void safeSetText(RemoteViews rv, int viewId, String text) {
        try {
            rv.setTextViewText(viewId, text);
        } catch (Throwable ignored) {
        }
    }

    /**
     * The icon view is made visible even when no bitmap was made, so it then shows whatever the
     * layout itself sets.
     */
    private void safeSetIcon(RemoteViews rv, Context ctx) {
        try {
            Bitmap bmp = getAppLargeIcon(ctx);
            if (bmp != null) {
                rv.setImageViewBitmap(R.id.notif_icon, bmp);
            }
            rv.setViewVisibility(R.id.notif_icon, android.view.View.VISIBLE);
        } catch (Throwable ignored) {
        }
    }

    private void safeSetVisibility(RemoteViews rv, int viewId, int visibility) {
        try {
            rv.setViewVisibility(viewId, visibility);
        } catch (Throwable ignored) {
        }
    }

    // ---------------- Views ----------------

    private RemoteViews buildNoticeView(Context ctx, String title, String message, String imageUrl, String linkLabel,
            PendingIntent pi) {
        RemoteViews rv = new RemoteViews(ctx.getPackageName(), R.layout.admin_notification);
        safeSetIcon(rv, ctx);

        safeSetText(rv, R.id.admin_title, safeText(title, "LUCKY ARENA"));

        safeSetText(rv, R.id.admin_message, safeText(message, ""));

        if (imageUrl != null && !imageUrl.isEmpty()) {
            // The image is downloaded on the calling thread, which may block for up to the 6 s
            // connect and 6 s read timeouts before posting. A failed download hides the image
            // view.
            Bitmap bmp = getBitmapFromURL(imageUrl);
            if (bmp != null) {
                try {
                    rv.setImageViewBitmap(R.id.admin_image, bmp);
                } catch (Throwable ignored) {
                }
                safeSetVisibility(rv, R.id.admin_image, android.view.View.VISIBLE);
            } else {
                safeSetVisibility(rv, R.id.admin_image, android.view.View.GONE);
            }
        } else {
            safeSetVisibility(rv, R.id.admin_image, android.view.View.GONE);
        }

        // The link button uses the same intent as the body. That intent carries link_url when one
        // was sent.
        if (linkLabel != null && !linkLabel.isEmpty()) {
            safeSetText(rv, R.id.admin_link_btn, linkLabel);
            safeSetVisibility(rv, R.id.admin_link_btn, android.view.View.VISIBLE);
            try {
                rv.setOnClickPendingIntent(R.id.admin_link_btn, pi);
            } catch (Throwable ignored) {
            }
        } else {
            safeSetVisibility(rv, R.id.admin_link_btn, android.view.View.GONE);
        }

        try {
            rv.setOnClickPendingIntent(R.id.admin_title, pi);
        } catch (Throwable ignored) {
        }
        try {
            rv.setOnClickPendingIntent(R.id.admin_message, pi);
        } catch (Throwable ignored) {
        }

        return rv;
    }

    private RemoteViews buildTransactionView(Context ctx, String title, String message, String amount) {
        RemoteViews rv = new RemoteViews(ctx.getPackageName(), R.layout.deposit_withdrawal);
        safeSetIcon(rv, ctx);

        String t = safeText(title, "LUCKY ARENA");
        String m = safeText(message, "Wallet Updated");
        // Title and message are joined and lowercased for the debit test below.
        String tm = (t + " " + m).toLowerCase(Locale.ROOT);

        boolean looksDebit = tm.contains("withdraw") || tm.contains("withdrawal") || tm.contains("debit")
                || tm.contains("payout") || tm.contains("minus");
        boolean looksCredit = tm.contains("deposit") || tm.contains("credit") || tm.contains("add")
                || tm.contains("plus");
        safeSetText(rv, R.id.trans_title, t);
        safeSetText(rv, R.id.trans_message, m);

        try {
            // header text: near black
            rv.setTextColor(R.id.trans_title, 0xFF111111);
        } catch (Throwable ignored) {
        }

        try {
            // amount text: green
            rv.setTextColor(R.id.trans_amount, 0xFF2E7D32);
        } catch (Throwable ignored) {
        }

        // The amount row appears only for a positive amount. A debit-looking text gets "- ",
        // otherwise "+ ". Example: "Wallet Debited" with "₹1,500" shows "Amount: - ₹1500".
        if (amount != null && !amount.trim().isEmpty() && parseAmountToDouble(amount) > 0) {
            String amt = "₹" + cleanMoney(amount);
            String prefix = looksDebit ? "- " : "+ ";
            safeSetText(rv, R.id.trans_amount, "Amount: " + prefix + amt);
            safeSetVisibility(rv, R.id.trans_amount, android.view.View.VISIBLE);
        } else {
            safeSetVisibility(rv, R.id.trans_amount, android.view.View.GONE);
        }

        return rv;
    }

    /**
     * Removes two fixed brand phrases and every "Result" with an optional colon,
     * case-insensitively. Example: "Alpha Result:" becomes "Alpha". On a regex failure the input
     * comes back unchanged.
     */
    private String cleanMarketName(String title) {
        if (title == null)
            return "";
        try {
            title = title.replaceAll("(?i)BABA\\s*24\\s*Result", "")
                    .replaceAll("(?i)BABA\\s*24", "")
                    .replaceAll("(?i)Desawar\\s*Matka\\s*777", "")
                    .replaceAll("(?i)\\s*Result\\s*:?", "")
                    .trim();
        } catch (Throwable ignored) {
        }
        return title;
    }

    private String stripResultPrefix(String s) {
        if (s == null)
            return "";
        try {
            // The lazy match deletes everything up to and including the first "Result", its
            // optional colon and the spaces after. Example: "Alpha Result : 1-2" gives "1-2". Text
            // without "result" is only trimmed.
            s = s.replaceAll("(?i).*?Result\\s*:?\\s*", "");
            return s.trim();
        } catch (Throwable ignored) {
        }
        return s;
    }

    private RemoteViews buildResultRemoteViews(Context ctx, Map<String, String> data, String marketOriginal) {
        String market = cleanMarketName(marketOriginal);
        // Numbers come from result_data, numbers or result, so the input is never empty and the
        // block below always runs.
        String input = firstNonEmpty(data.get("result_data"), data.get("numbers"), data.get("result"), "***-**-***");

        if (input != null && !input.isEmpty()) {
            String lower = input.toLowerCase(Locale.ROOT);
            if (lower.contains("result")) {
                input = input.replaceAll("(?i).*?Result\\s*:?\\s*", "").trim();
            }

            // The market name, both cleaned and raw, is removed from the numbers. Example: market
            // "Alpha" with result "Alpha 12-34" leaves "12-34".
            if (!market.isEmpty() && input.toLowerCase(Locale.ROOT).contains(market.toLowerCase(Locale.ROOT))) {
                input = input.replaceAll("(?i)" + Pattern.quote(market), "").trim();
            }
            if (marketOriginal != null && !marketOriginal.equals(market)
                    && input.toLowerCase(Locale.ROOT).contains(marketOriginal.toLowerCase(Locale.ROOT))) {
                input = input.replaceAll("(?i)" + Pattern.quote(marketOriginal), "").trim();
            }

            // Strips leading colons, dashes and spaces one by one. Example: ": - 45" becomes "45".
            // If nothing is left, "***" is shown.
            while (input.startsWith(":") || input.startsWith("-") || input.startsWith(" ")) {
                input = input.substring(1).trim();
            }

            if (input.isEmpty())
                input = "***";
        }

        String numberToShow = input;

        String mtype = data.get("market_type");

        boolean isGali = false;

        // Gali mode comes from market_type "gali". When market_type is absent, a two-character
        // value of digits or '*' also counts, as does a "***-NN-***" mask, whose middle part is
        // shown. Example: "***-45-***" shows "45". Any other market_type shows the full input.
        if ("gali".equalsIgnoreCase(mtype)) {
            isGali = true;
        } else if (mtype == null) {
            boolean twoDigits = (input.length() == 2 && input.matches("[0-9*]{2}"));
            boolean maskedThree = (input.startsWith("***-") && input.endsWith("-***"));

            if (twoDigits) {
                isGali = true;
            } else if (maskedThree) {
                Matcher m = Pattern.compile("^\\*{3}-([0-9*]{2})-\\*{3}$").matcher(input);
                if (m.matches()) {
                    isGali = true;
                    numberToShow = m.group(1);
                }
            }
        }

        RemoteViews rv = new RemoteViews(ctx.getPackageName(), R.layout.gali_result_notification);
        safeSetIcon(rv, ctx);
        safeSetText(rv, R.id.market, safeText(market, "MARKET"));

        String finalTxt = isGali ? numberToShow : input;
        safeSetText(rv, R.id.jodi, safeText(finalTxt, "***-**-***"));
        return rv;
    }

    private RemoteViews buildChatView(Context ctx, String message) {
        RemoteViews rv = new RemoteViews(ctx.getPackageName(), R.layout.live_chat_item);
        safeSetIcon(rv, ctx);

        // Only the admin bubble is shown, with its time hidden. The user bubble and its time are
        // hidden.
        safeSetVisibility(rv, R.id.layout_admin, android.view.View.VISIBLE);
        safeSetText(rv, R.id.text_support_title, "Support");
        safeSetText(rv, R.id.text_msg_admin, firstNonEmpty(message, "You have a new message."));
        safeSetVisibility(rv, R.id.text_time_admin, android.view.View.GONE);

        safeSetVisibility(rv, R.id.text_msg_user, android.view.View.GONE);
        safeSetVisibility(rv, R.id.text_time_user, android.view.View.GONE);

        return rv;
    }

    private RemoteViews buildWinRemoteViews(Context ctx, Map<String, String> data, String market) {
        RemoteViews rv = new RemoteViews(ctx.getPackageName(), R.layout.wining_notification);
        safeSetIcon(rv, ctx);

        String msg = firstNonEmpty(data.get("message"), data.get("body"));
        if (msg.isEmpty())
            msg = "Congratulations! You Won";

        // The amount is taken from data keys first, then from "win" text in the message or body.
        String amountRaw = getWinAmountSmart(data);
        if (parseAmountToDouble(amountRaw) <= 0) {
            amountRaw = firstNonEmpty(
                    extractAmountFromText(msg),
                    extractAmountFromText(firstNonEmpty(data.get("body"), "")),
                    amountRaw);
        }

        // cleanMoney drops ₹ and commas. Example: "₹1,250.50" shows as "Win Amount: ₹1250.50". A
        // zero or missing amount hides the row.
        String amount = cleanMoney(amountRaw);

        safeSetText(rv, R.id.win_notif_market, safeText(market, "WIN"));
        safeSetText(rv, R.id.win_notif_message, msg);

        if (parseAmountToDouble(amount) > 0) {
            safeSetText(rv, R.id.win_notif_amount, "Win Amount: ₹" + amount);
            safeSetVisibility(rv, R.id.win_notif_amount, android.view.View.VISIBLE);
        } else {
            safeSetVisibility(rv, R.id.win_notif_amount, android.view.View.GONE);
        }

        safeSetVisibility(rv, R.id.btn_close, android.view.View.GONE);

        return rv;
    }

    /**
     * One intent is wired to the view ids of every layout this class inflates, whichever layout rv
     * holds. Calls for ids that rv's layout lacks are wrapped by safeSetClick.
     */
    private void attachClickIntents(RemoteViews rv, PendingIntent pi) {
        if (rv == null || pi == null)
            return;

        safeSetClick(rv, R.id.admin_title, pi);
        safeSetClick(rv, R.id.admin_message, pi);
        safeSetClick(rv, R.id.admin_image, pi);
        safeSetClick(rv, R.id.admin_link_btn, pi);

        safeSetClick(rv, R.id.trans_title, pi);
        safeSetClick(rv, R.id.trans_message, pi);
        safeSetClick(rv, R.id.trans_amount, pi);

        safeSetClick(rv, R.id.market, pi);
        safeSetClick(rv, R.id.jodi, pi);

        safeSetClick(rv, R.id.win_notif_market, pi);
        safeSetClick(rv, R.id.win_notif_message, pi);
        safeSetClick(rv, R.id.win_notif_amount, pi);

        safeSetClick(rv, R.id.layout_admin, pi);
        safeSetClick(rv, R.id.text_support_title, pi);
        safeSetClick(rv, R.id.text_msg_admin, pi);

        safeSetClick(rv, R.id.notif_icon, pi);
    }

    private void safeSetClick(RemoteViews rv, int viewId, PendingIntent pi) {
        try {
            rv.setOnClickPendingIntent(viewId, pi);
        } catch (Throwable ignored) {
        }
    }

    private void ensureChannel(Context ctx, String channelId) {
        if (Build.VERSION.SDK_INT < 26)
            return;

        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null)
            return;

        // The older channel ids are deleted on every call, before the lookup, so they disappear on
        // the first message after an upgrade.
        nm.deleteNotificationChannel("market_v2");
        nm.deleteNotificationChannel("chat_v2");
        nm.deleteNotificationChannel("win_v2");
        nm.deleteNotificationChannel("market_v3");
        nm.deleteNotificationChannel("chat_v3");
        nm.deleteNotificationChannel("win_v3");

        // An existing channel is returned as is, so the name, importance and sound below apply
        // only at first creation.
        NotificationChannel ch = nm.getNotificationChannel(channelId);
        if (ch != null)
            return;

        String name = "Updates";
        boolean isWinDepositWithdraw = CHANNEL_WIN.equals(channelId);
        boolean isChatChannel = CHANNEL_CHAT.equals(channelId);

        if (isWinDepositWithdraw)
            name = "Wallet & Wins";
        else if (isChatChannel)
            name = "Live Chat";
        else if (CHANNEL_MARKET.equals(channelId))
            name = "Market Updates";

        // High importance lets these channels show heads-up notifications. The wallet channel uses
        // the finish sound, chat the message sound, and all others the general sound.
        NotificationChannel nch = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_HIGH);

        try {
            int soundRes;
            if (isWinDepositWithdraw)
                soundRes = R.raw.done;
            else if (isChatChannel)
                soundRes = R.raw.message;
            else
                soundRes = R.raw.notification;

            Uri sound = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + soundRes);

            AudioAttributes aa = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();

            nch.setSound(sound, aa);
        } catch (Throwable ignored) {
        }

        nm.createNotificationChannel(nch);
    }

    /**
     * Returns null for any failure, including a bad URL, a network error or data that does not
     * decode as an image. The connection is closed in every case.
     */
    private Bitmap getBitmapFromURL(String src) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(src);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setConnectTimeout(6000);
            connection.setReadTimeout(6000);
            connection.connect();
            try (InputStream input = connection.getInputStream()) {
                return BitmapFactory.decodeStream(input);
            }
        } catch (Throwable t) {
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Returns the trimmed value, or def when it is null or blank.
     */
    private String safeText(String s, String def) {
        if (s == null)
            return def;

        String v = s.trim();

        if (v.isEmpty())
            return def;

        return v;
    }

    /**
     * Returns the first non-blank argument, trimmed, and "" if none exists. That is why callers
     * pass a literal default as the last argument.
     */
    private static String firstNonEmpty(String... vals) {
        if (vals == null) {
            return "";
        }

        for (String v : vals) {
            if (v == null) {
                continue;
            }

            String t = v.trim();

            if (!t.isEmpty()) {
                return t;
            }
        }

        return "";
    }

    /**
     * Case-insensitive equality against each option. A null value never matches and null options
     * are skipped.
     */
    private static boolean equalsAnyIgnoreCase(String v, String... opts) {
        if (v == null) {
            return false;
        }

        for (String o : opts) {
            if (o == null) {
                continue;
            }

            if (v.equalsIgnoreCase(o)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Keeps only digits and dots, then removes every dot after the first. Example: "₹1,234.50"
     * gives 1234.5. A minus sign is dropped, so the result is never negative. A lone "." fails to
     * parse and gives 0.
     */
    private static double parseAmountToDouble(String s) {
        if (s == null) {
            return 0;
        }

        try {
            String x = s.trim();

            if (x.isEmpty()) {
                return 0;
            }

            x = x.replace("₹", "").replace(",", "");
            x = x.replaceAll("[^0-9.]", "").trim();

            if (x.isEmpty()) {
                return 0;
            }

            int firstDot = x.indexOf('.');

            if (firstDot >= 0) {
                x = x.substring(0, firstDot + 1) + x.substring(firstDot + 1).replace(".", "");
            }

            return Double.parseDouble(x);
        } catch (Throwable ignored) {
            return 0;
        }
    }

    private static String cleanMoney(String s) {
        if (s == null) {
            return "";
        }

        s = s.replace("₹", "").trim();
        return s.replace(",", "").trim();
    }

    /**
     * Finds the word "win", then up to ten non-digits, an optional ₹ or "rs", and a number with
     * commas and up to two decimals. Example: "You win Rs. 2,500.75" gives "2,500.75". "winner"
     * and "won" do not match.
     */
    private static String extractAmountFromText(String msg) {
        if (msg == null) {
            return "";
        }

        try {
            Pattern p = Pattern.compile(
                    "(?i)\\bwin\\b[^0-9]{0,10}(?:₹|rs\\.?\\s*)?\\s*([0-9][0-9,]*(?:\\.[0-9]{1,2})?)");

            Matcher mt = p.matcher(msg);

            if (mt.find()) {
                return mt.group(1);
            }
        } catch (Throwable ignored) {
        }

        return "";
    }

    /**
     * Checks keys in fixed order and returns the first raw value whose parsed amount is positive.
     * Example: amount "0" and win "150" give "150". It then tries "win" text in the message or
     * body, then the title. It ends with the first non-blank of three keys even if zero, or "0".
     */
    private static String getWinAmountSmart(Map<String, String> data) {
        if (data == null) {
            return "0";
        }

        String[] keys = new String[] {
                "win_amount", "wining_balance", "amount", "payout", "win", "amt", "txn_amount"
        };

        for (String k : keys) {
            String v = data.get(k);

            if (v == null || v.trim().isEmpty()) {
                continue;
            }

            if (parseAmountToDouble(v) > 0) {
                return v;
            }
        }

        String msg = firstNonEmpty(data.get("message"), data.get("body"));
        String ex = extractAmountFromText(msg);

        if (parseAmountToDouble(ex) > 0) {
            return ex;
        }

        String title = firstNonEmpty(data.get("title"), "");
        String ex2 = extractAmountFromText(title);

        if (parseAmountToDouble(ex2) > 0) {
            return ex2;
        }

        return firstNonEmpty(data.get("win_amount"), data.get("wining_balance"), data.get("amount"), "0");
    }
}
