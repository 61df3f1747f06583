/*
 * Feeds RemoteMessages built from key-value bundles straight into
 * MyFirebaseMessagingService.onMessageReceived and inspects what it posts through Robolectric's
 * NotificationManager shadow. Each notification is judged by its channel, by the visible texts of
 * its custom RemoteViews layout once applied, and by the saved tap intent, which must open
 * MainActivity with a type extra. The tests cover the wallet, chat, notice, result and win
 * layouts, several wins in one message, the notification-only payload, the classification of
 * loosely typed messages, and the parsing of amounts and result numbers.
 */
package com.welvarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.welvarel.app.push.MyFirebaseMessagingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Push messages shown as custom notifications. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    private MyFirebaseMessagingService service;
    private NotificationManager nm;

    @Before
    public void setUp() throws Exception {
        Host.ready();
        // Each test builds a fresh service, but its NOTIF_ID counter is static, so its value
        // carries over to later services unless it is reset.
        service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** A message as FCM hands it over: data pairs, and "gcm.n.*" keys for a notification payload. */
    private static RemoteMessage message(String... keyValues) {
        Bundle b = new Bundle();
        // Keys and values alternate; an odd count throws on the last key.
        for (int i = 0; i < keyValues.length; i += 2) b.putString(keyValues[i], keyValues[i + 1]);
        return new RemoteMessage(b);
    }

    private List<Notification> receive(RemoteMessage m) {
        service.onMessageReceived(m);
        // Returns every notification currently posted, not just this message's, so repeated calls
        // see a growing list unless the test cancels in between.
        return shadowOf(nm).getAllNotifications();
    }

    /** The visible texts of the notification's custom layout, as the shade draws it. */
    private static String shown(Notification n) {
        // Applies the RemoteViews into a throwaway parent to get real views, as the shade renders
        // them.
        View v = n.contentView.apply(Host.app(), new FrameLayout(Host.app()));
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString().trim();
    }

    private static void collect(View v, StringBuilder sb) {
        // A hidden or gone view is skipped together with its whole subtree, so the string lists
        // only what is seen.
        if (v.getVisibility() != View.VISIBLE) return;
        // Each text is followed by " | ", and shown() trims only the final space, which is why
        // expected strings end in "|".
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append(" | ");
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    private static Intent tap(Notification n) {
        // The intent saved inside the content PendingIntent, which is what a tap starts.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    /** Receives the message and checks the one notification that it posts. */
    private Notification expect(String channel, String shown, String type, String... keyValues) {
        List<Notification> posted = receive(message(keyValues));
        // Exactly one notification must be posted, so callers start from an empty shade.
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        assertEquals(channel, n.getChannelId());
        assertEquals(shown, shown(n));
        assertEquals(MainActivity.class.getName(), tap(n).getComponent().getClassName());
        assertEquals(type, tap(n).getStringExtra("type"));
        return n;
    }

    /** The service as a new process creates it, with its static id counter back at its start. */
    private void createInANewProcess() throws Exception {
        // Resets the private static counter to 2000 and then builds a new service.
        Field counter = MyFirebaseMessagingService.class.getDeclaredField("NOTIF_ID");
        counter.setAccessible(true);
        ((AtomicInteger) counter.get(null)).set(2000);
        service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    @Test
    public void depositIsShownOnTheWalletChannelAndOpensTheWallet() throws Exception {
        createInANewProcess();
        // ₹1,500 is shown as + ₹1500: the comma is dropped and a plus marks the credit.
        expect(MainActivity.CHANNEL_WIN, "Wallet Credited | Deposit Approved | Amount: + ₹1500 |", "deposit",
                "type", "deposit", "title", "Wallet Credited", "message", "Deposit Approved", "amount", "₹1,500");

        // After a second reset the counter starts over, yet the new deposit must not replace the
        // first; two notifications are expected.
        createInANewProcess();
        assertEquals(2, receive(message("type", "deposit", "amount", "200")).size());
    }

    @Test
    public void withdrawalShowsTheAmountAsADebit() {
        // A withdrawal shows its amount with a minus, and a bare 500 gains the rupee sign.
        expect(MainActivity.CHANNEL_WIN, "Wallet Debited | Withdrawal Approved | Amount: - ₹500 |", "withdrawal",
                "type", "withdrawal", "title", "Wallet Debited", "message", "Withdrawal Approved", "amount", "500");
    }

    @Test
    public void chatIsShownOnTheChatChannelAndAChatWithTheSameUniqReplacesIt() {
        // The second chat with the same uniq, CHAT:12, must replace the first, leaving one
        // notification that shows the second message. The title defaults to Support when none is
        // sent.
        receive(message("type", "chat", "message", "First", "uniq", "CHAT:12"));
        expect(MainActivity.CHANNEL_CHAT, "Support | Hello from support |", "chat",
                "type", "chat", "message", "Hello from support", "uniq", "CHAT:12");
    }

    @Test
    public void noticeShowsItsImageAndLink() throws Exception {
        byte[] png;
        try (InputStream in = Host.app().getResources().openRawResource(R.drawable.logo)) {
            png = in.readAllBytes();
        }
        // A local HTTP server on a free port serves the app's logo as the notice image, so the
        // service's image download runs without leaving the machine.
        HttpServer images = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        images.createContext("/notice.png", ex -> {
            ex.sendResponseHeaders(200, png.length);
            ex.getResponseBody().write(png);
            ex.close();
        });
        images.start();
        try {
            // A notice with a link shows an Open label and a visible image view, and it carries
            // link_url on the tap intent.
            Notification n = expect(MainActivity.CHANNEL_MARKET, "Holiday | Closed today | Open |", "notice",
                    "type", "notice", "title", "Holiday", "message", "Closed today",
                    "image", "http://localhost:" + images.getAddress().getPort() + "/notice.png",
                    "link_url", "https://app-portal.example/notice_board.php");
            View v = n.contentView.apply(Host.app(), new FrameLayout(Host.app()));
            assertEquals(View.VISIBLE, v.findViewById(R.id.admin_image).getVisibility());
            assertEquals("https://app-portal.example/notice_board.php", tap(n).getStringExtra("link_url"));
        } finally {
            // The server is stopped in finally so that a failed assertion does not leave it bound.
            images.stop(0);
        }
    }

    @Test
    public void resultShowsTheMarketAndItsNumbers() {
        // Only the number after the market label is shown: Gali Result: 45 displays 45.
        expect(MainActivity.CHANNEL_MARKET, "Gali | 45 |", "result",
                "type", "result", "market", "Gali", "result", "Gali Result: 45");
    }

    @Test
    public void winShowsTheAmountFoundInItsMessage() {
        // The win amount is parsed from the message, so ₹1,250.50 becomes ₹1250.50, and type win
        // is tapped as win_alert.
        expect(MainActivity.CHANNEL_WIN, "Kalyan | You win ₹1,250.50 | Win Amount: ₹1250.50 |", "win_alert",
                "type", "win", "market", "Kalyan", "message", "You win ₹1,250.50");
    }

    @Test
    public void severalWinsInOneMessageAreShownEach() {
        // wins is a JSON array, and each entry gets its own notification. An entry without a
        // message gets a Congratulations line built from bet_type in upper case and win_amount.
        // The other entry's amount is read from the Rs. 250 in its message.
        List<Notification> posted = receive(message("type", "win", "wins",
                "[{\"market\":\"Kalyan\",\"bet_type\":\"single\",\"win_amount\":\"100\"},"
                        + "{\"market\":\"Milan\",\"message\":\"Jodi win Rs. 250\"}]"));
        assertEquals(2, posted.size());
        List<String> texts = new ArrayList<>();
        for (Notification n : posted) texts.add(shown(n));
        assertTrue(texts.toString(), texts.contains("Kalyan | Congratulations! SINGLE | WIN ₹100 | Win Amount: ₹100 |"));
        assertTrue(texts.toString(), texts.contains("Milan | Jodi win Rs. 250 | Win Amount: ₹250 |"));
    }

    @Test
    public void notificationOnlyPayloadIsShownAsANoticeOrAParsedResult() {
        // These gcm.n keys form a notification-only payload without a data type. A result-shaped
        // body is shown as a parsed result and any other body as a notice, and both taps carry
        // type notice.
        receive(message("gcm.n.e", "1", "gcm.n.title", "Notice", "gcm.n.body", "Market closes early"));
        receive(message("gcm.n.e", "1", "gcm.n.title", "Desawar", "gcm.n.body", "Desawar Result: 27"));
        List<String> texts = new ArrayList<>();
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            assertEquals("notice", tap(n).getStringExtra("type"));
            texts.add(shown(n));
        }
        assertTrue(texts.toString(), texts.contains("Notice | Market closes early |"));
        assertTrue(texts.toString(), texts.contains("Desawar | 27 |"));
    }

    private String kindOf(String... keyValues) {
        Notification n = receive(message(keyValues)).get(0);
        // Cancelling after each message keeps get(0) pointing at the next message's notification.
        nm.cancelAll();
        return n.getChannelId() + " " + tap(n).getStringExtra("type");
    }

    @Test
    public void messagesAreClassifiedByTypeAndText() {
        // Channel and tap type per case: wallet text with debited is a withdrawal and with added a
        // deposit, and a wallet with an amount is a deposit even when its text says won. A market
        // and an amount without a type make a win, and a new-message text makes a chat. Type news
        // stays a notice despite the word Won, and type result stays a result.
        assertEquals("win_v4 withdrawal", kindOf("type", "wallet", "message", "Amount debited"));
        assertEquals("win_v4 deposit", kindOf("type", "wallet", "message", "Amount added"));
        assertEquals("win_v4 deposit", kindOf("type", "wallet", "message", "You won", "amount", "50"));
        assertEquals("win_v4 win_alert", kindOf("uniq", "W1", "market", "Kalyan", "amount", "300"));
        assertEquals("chat_v4 chat", kindOf("title", "Support", "message", "You have a new message"));
        assertEquals("market_v4 notice", kindOf("type", "news", "message", "Won a prize? Read this"));
        assertEquals("market_v4 result", kindOf("type", "result", "uniq", "R1", "result", "12"));
    }

    private String shownFor(String... keyValues) {
        Notification n = receive(message(keyValues)).get(0);
        nm.cancelAll();
        return shown(n);
    }

    @Test
    public void amountsAndResultNumbersAreParsed() {
        // A zero amount leaves out the amount line entirely instead of showing ₹0.
        assertEquals("Wallet Credited | Deposit Approved |", shownFor("type", "deposit", "amount", "0"));
        // Rs. 1,200 in free text parses to ₹1200.
        assertEquals("Kalyan | You win Rs. 1,200 today | Win Amount: ₹1200 |",
                shownFor("type", "win", "market", "Kalyan", "message", "You win Rs. 1,200 today"));
        // From ***-45-*** only the middle 45 is kept, while a full 123-45-678 after the market
        // name is kept whole.
        assertEquals("Milan | 45 |", shownFor("type", "result", "market", "Milan", "result", "***-45-***"));
        assertEquals("Milan | 123-45-678 |", shownFor("type", "result", "market", "Milan", "result", "Milan: 123-45-678"));
    }
}
