/*
 * Drives NotifyService in Robolectric against a MockWebServer that plays the server side of a
 * Socket.IO link over WebSocket. Each accepted link sends the Engine.IO open packet. It keeps the
 * socket in `peer` so tests can push events, and queues every frame the service sends in
 * `received`. Tests start the service through a ServiceController with intents built by
 * settings(), then check the result. They look at the frames, at notifications by id (1 carries
 * the connection status, events start at 100), at MainActivity's views, and at reconnect delays on
 * the main looper's simulated clock. waitFor idles the main looper while polling, because the
 * service's updates are posted there.
 */
package ru.garverio.notify;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class NotifyServiceTest {

    private final MockWebServer server = new MockWebServer();
    /**
     * Frames from the service in arrival order, plus "close" when it closes a link; read with 5 s
     * poll timeouts.
     */
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    /**
     * Written on the mock server's socket thread and read on the test thread.
     */
    private volatile WebSocket peer;
    private ServiceController<NotifyService> service;
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);

    @After
    public void tearDown() throws Exception {
        // Null when a test has already destroyed the service itself.
        if (service != null) service.destroy();
        server.shutdown();
    }

    /** The server's side of one Socket.IO link: sends the Engine.IO open packet, records what comes. */
    private void acceptSocketIo() {
        // One enqueued upgrade answers one connection, so each extra connection a test expects
        // needs another call.
        server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override public void onOpen(WebSocket ws, Response response) {
                peer = ws;
                // Engine.IO packet type 0 with a session id and ping settings; the tests expect
                // the Socket.IO connect "40" after it.
                ws.send("0{\"sid\":\"s1\",\"pingInterval\":25000,\"pingTimeout\":20000}");
            }
            @Override public void onMessage(WebSocket ws, String text) { received.add(text); }
            @Override public void onClosing(WebSocket ws, int code, String reason) {
                received.add("close");
                // Answers the close so the closing handshake completes; the "close" marker is
                // queued first.
                ws.close(code, null);
            }
        }));
    }

    private String url() { return "http://" + server.getHostName() + ":" + server.getPort(); }

    private void start(Intent intent) {
        // startCommand(0, 1) passes flags 0 and start id 1; a later startCommand on the same
        // controller can simulate a second start.
        service = Robolectric.buildService(NotifyService.class, intent).create().startCommand(0, 1);
    }

    private Intent settings(String url, String token) {
        return new Intent(app, NotifyService.class).putExtra("server_url", url).putExtra("notify_token", token);
    }

    /** Starts the service without a token and waits until it has joined the staff room. */
    private void connect() throws Exception {
        acceptSocketIo();
        start(settings(url(), ""));
        // "40" is the Socket.IO connect; "42" is an event. With an empty token the join payload is
        // an empty object.
        assertEquals("40", received.poll(5, TimeUnit.SECONDS));
        assertEquals("42[\"join:staff\",{}]", received.poll(5, TimeUnit.SECONDS));
        waitFor(() -> "Подключено".equals(text(1)));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of 10 ms give about 5 s. Each round first idles the main looper so posted
        // updates are applied.
        for (int i = 0; i < 500; i++) {
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        // Checks once more so a late success still passes; otherwise fails with the message.
        assertTrue("condition not met in 5 s", condition.getAsBoolean());
    }

    private String text(int id) {
        Notification n = shadowOf(nm).getNotification(id);
        // Null when no notification has this id, for example after the service is destroyed.
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /**
     * Unlike text(), fails if no notification has this id.
     */
    private String title(int id) { return shadowOf(nm).getNotification(id).extras.getString(Notification.EXTRA_TITLE); }

    private static ViewGroup layout(MainActivity screen) {
        return (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static String firstRow(MainActivity screen) {
        // Item 0 is the newest row.
        return (String) ((ListView) layout(screen).getChildAt(4)).getAdapter().getItem(0);
    }

    private long nextReconnectDelay() throws InterruptedException {
        // Waits until some main-looper task is due after the current simulated time, then returns
        // how far ahead it is in ms; for example 3000 after a first failure.
        waitFor(() -> shadowOf(getMainLooper()).getNextScheduledTaskTime().toMillis() > SystemClock.uptimeMillis());
        return shadowOf(getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
    }

    // Job 1 and 2: the screen saves the settings and starts the service, which joins the staff room.
    @Test
    public void connectButtonStartsServiceThatJoinsStaffRoomAndAnswersPings() throws Exception {
        acceptSocketIo();
        MainActivity screen = Robolectric.setupActivity(MainActivity.class);
        ((EditText) layout(screen).getChildAt(0)).setText(url());
        ((EditText) layout(screen).getChildAt(1)).setText("secret");
        layout(screen).getChildAt(2).performClick();

        assertEquals(url(), app.getSharedPreferences("notify", 0).getString("server_url", null));
        assertEquals("secret", app.getSharedPreferences("notify", 0).getString("notify_token", null));
        Intent started = shadowOf(app).getNextStartedService();
        start(started);
        Notification fg = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Подключение...", fg.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("service", fg.getChannelId());

        // The service is expected to connect over WebSocket with Engine.IO version 4.
        assertEquals("/socket.io/?EIO=4&transport=websocket", server.takeRequest().getPath());
        assertEquals("40", received.poll(5, TimeUnit.SECONDS));
        assertEquals("42[\"join:staff\",{\"token\":\"secret\"}]", received.poll(5, TimeUnit.SECONDS));
        // Engine.IO ping "2" must be answered with pong "3".
        peer.send("2");
        assertEquals("3", received.poll(5, TimeUnit.SECONDS));
        waitFor(() -> "Подключено".equals(((TextView) layout(screen).getChildAt(3)).getText().toString()));
        assertEquals("Подключено", text(1));
    }

    // Job 3: a guest call becomes a notification on "calls" and a row on the screen.
    @Test
    public void guestCallBecomesNotificationAndRow() throws Exception {
        connect();
        peer.send("42[\"guest:call\",{\"label\":\"Официант\",\"guestName\":\"Анна\",\"tableId\":5,\"type\":\"waiter\"}]");
        waitFor(() -> shadowOf(nm).getNotification(100) != null);
        assertEquals("calls", shadowOf(nm).getNotification(100).getChannelId());
        // Title form: counter, time HH:MM, emoji, label; the first event gets counter #1 and id
        // 100.
        assertTrue(title(100), title(100).matches("#1 \\d\\d:\\d\\d 🔔 Официант"));
        assertEquals("Стол 5 — Анна", text(100));
        MainActivity screen = Robolectric.setupActivity(MainActivity.class);
        assertEquals(title(100) + "\nСтол 5 — Анна", firstRow(screen));
    }

    // Job 4: an order becomes a notification on "orders" with grouped lines and the total.
    @Test
    public void newOrderBecomesNotificationAndRow() throws Exception {
        connect();
        // Items "Чай" 2×150 and 1×150 (no quantity counts as 1) group to ×3 — 450. "Суп" 320.5
        // shows as 320, and the total 770.5 shows as 770.
        peer.send("42[\"order:new\",{\"id\":12,\"table_name\":\"Веранда\",\"items\":["
                + "{\"name\":\"Чай\",\"quantity\":2,\"price\":150},{\"name\":\"Суп\",\"price\":320.5},"
                + "{\"name\":\"Чай\",\"price\":150}]}]");
        waitFor(() -> shadowOf(nm).getNotification(100) != null);
        assertEquals("orders", shadowOf(nm).getNotification(100).getChannelId());
        assertTrue(title(100), title(100).matches("#1 \\d\\d:\\d\\d 🧾 Заказ #12 — Веранда — 770 ₽"));
        assertEquals("Чай ×3 — 450 ₽\n  Суп ×1 — 320 ₽\n💰 770 ₽", text(100));
        MainActivity screen = Robolectric.setupActivity(MainActivity.class);
        assertEquals(title(100) + "\n" + text(100), firstRow(screen));
    }

    // Rules: bill and items forms, the table fallback, one counter, malformed events ignored.
    @Test
    public void eventFormsShareOneCounterAndMalformedEventsAreIgnored() throws Exception {
        connect();
        // A non-object payload makes no notification and uses no counter step: the next three get
        // ids 100–102 and #1–#3.
        peer.send("42[\"guest:call\",\"not an object\"]");
        peer.send("42[\"guest:call\",{\"label\":\"Счёт\",\"tableId\":3,\"type\":\"bill\"}]");
        peer.send("42[\"guest:call\",{\"label\":\"Десерт\",\"tableId\":4,\"type\":\"bill\","
                + "\"items\":[{\"name\":\"Кофе\"},{\"name\":\"Торт\"}]}]");
        // Without table_name the table shows as "#7" from table_id; without items the total is 0.
        peer.send("42[\"order:new\",{\"id\":9,\"table_id\":7}]");
        waitFor(() -> shadowOf(nm).getNotification(102) != null);
        assertTrue(title(100), title(100).matches("#1 \\S+ 💳 Счёт"));
        assertEquals("Стол 3", text(100));
        assertTrue(title(101), title(101).matches("#2 \\S+ ⚡ Десерт"));
        assertEquals("Стол 4\n  Кофе\n  Торт", text(101));
        assertTrue(title(102), title(102).matches("#3 \\S+ 🧾 Заказ #9 — #7 — 0 ₽"));
        assertEquals("💰 0 ₽", text(102));
    }

    // Job 5: failures back off 3, 6, 12, 24, 48 s and show "Нет связи" from the fourth in a row.
    @Test
    public void failuresBackOffAndShowNoConnectionFromTheFourth() throws Exception {
        // Every connection attempt gets a 503, so the upgrade fails each time.
        for (int i = 0; i < 7; i++) server.enqueue(new MockResponse().setResponseCode(503));
        start(settings(url(), ""));
        // Each delay doubles from 3 s and stops growing at 48 s.
        long[] delays = {3, 6, 12, 24, 48, 48};
        for (int i = 0; i < delays.length; i++) {
            assertEquals(delays[i] * 1000, nextReconnectDelay());
            // The first three failures keep "Подключение..."; "Нет связи" is expected from the
            // fourth on.
            assertEquals(i < 3 ? "Подключение..." : "Нет связи", text(1));
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(delays[i]));
            // The first request plus one reconnect per elapsed delay: after delay i there are i +
            // 2 requests.
            int attempts = i + 2;
            waitFor(() -> server.getRequestCount() == attempts);
        }
    }

    // Job 5: a server close reconnects in 3 s; "Переподключение..." only after a link of over 10 s.
    @Test
    public void serverCloseReconnectsAndShowsReconnectingAfterLongLink() throws Exception {
        connect();
        // Queues the answer for the reconnect that follows the close.
        acceptSocketIo();
        peer.close(1000, "restart");
        assertEquals(3000, nextReconnectDelay());
        // A link closed after under 10 s leaves the status unchanged.
        assertEquals("Подключено", text(1));
        assertEquals("close", received.poll(5, TimeUnit.SECONDS));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("40", received.poll(5, TimeUnit.SECONDS));
        // Real sleep so the second link is over 10 s old when it closes.
        Thread.sleep(10_100);
        peer.close(1000, "restart");
        waitFor(() -> "Переподключение...".equals(text(1)));
    }

    // Job 6: a sticky restart with a null intent connects to the saved server, or nowhere.
    @Test
    public void stickyRestartUsesSavedSettings() throws Exception {
        // No intent and no saved settings: nothing is requested and the status stays
        // "Подключение...".
        start(null);
        assertEquals("Подключение...", text(1));
        assertEquals(0, server.getRequestCount());

        service.destroy();
        app.getSharedPreferences("notify", 0).edit()
                .putString("server_url", url()).putString("notify_token", "t1").commit();
        acceptSocketIo();
        start(null);
        assertEquals("40", received.poll(5, TimeUnit.SECONDS));
        assertEquals("42[\"join:staff\",{\"token\":\"t1\"}]", received.poll(5, TimeUnit.SECONDS));
    }

    // Job 7: a notification's tap opens MainActivity; destroy closes the link and stops reconnecting.
    @Test
    public void tapOpensScreenAndDestroyStopsReconnecting() throws Exception {
        connect();
        peer.send("42[\"guest:call\",{\"tableId\":1}]");
        waitFor(() -> shadowOf(nm).getNotification(100) != null);
        for (int id : new int[] {100, 1}) {
            // The saved intent inside each notification's PendingIntent must target MainActivity,
            // for the event (100) and the status (1) notification.
            Intent tap = shadowOf(shadowOf(nm).getNotification(id).contentIntent).getSavedIntent();
            assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        }

        // Makes the link older than 10 s before destroy, as in the close test above.
        Thread.sleep(10_100);
        service.destroy();
        service = null;
        assertEquals("close", received.poll(5, TimeUnit.SECONDS));
        // Gives the close time to arrive. Two minutes of simulated time then run any scheduled
        // reconnect, so a request count of 1 shows none happened.
        Thread.sleep(200);
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals(1, server.getRequestCount());
        // Destroy removes the status notification.
        assertNull(text(1));
    }

    // A second start replaces the link once; the replaced link's close starts no reconnects.
    @Test
    public void secondStartReplacesLinkWithoutReconnectLoop() throws Exception {
        connect();
        acceptSocketIo();
        // Start id 2 on the same controller. The expected outcome is one close and one new link,
        // and still only two requests after a minute of simulated time.
        service.startCommand(0, 2);
        waitFor(() -> received.contains("close") && received.contains("40"));
        Thread.sleep(200);
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(1));
        Thread.sleep(200);
        assertEquals(2, server.getRequestCount());
    }
}
