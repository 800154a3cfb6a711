/*
 * Keeps a Socket.IO connection over a raw OkHttp WebSocket running inside a foreground service,
 * and turns "guest:call" and "order:new" events into high-priority notifications and MainActivity
 * entries. onStartCommand resolves the server URL and token, posts the foreground notification and
 * calls connectWebSocket. Its listener passes text frames to handleSocketMessage, which answers
 * protocol packets and sends events on to handleCall or handleOrder; both format text and call
 * showNotification. Closes and failures go through scheduleReconnect, which posts a retry with
 * backoff on the main looper until onDestroy clears shouldReconnect.
 */
package ru.garverio.notify;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotifyService extends Service {

    private static final String CHANNEL_CALLS = "calls";
    private static final String CHANNEL_ORDERS = "orders";
    private static final String CHANNEL_SERVICE = "service";

    private WebSocket webSocket;
    private OkHttpClient client;
    private Handler reconnectHandler;
    /**
     * Starts at 100 so event notification ids never collide with id 1, the foreground
     * notification; each event takes the next id, so notifications stack instead of replacing each
     * other.
     */
    private int notifId = 100;
    /**
     * Running number shown as "#n" in every title, shared by calls and orders, and reset only when
     * a new service instance is created.
     */
    private int seqNum = 0;
    private String serverUrl;
    private String notifyToken;
    private boolean shouldReconnect = true;
    /**
     * Counts scheduled retries since the last successful open; it sets the backoff delay and
     * decides when onFailure shows "Нет связи".
     */
    private int reconnectAttempt = 0;
    private long lastConnectedTime = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        reconnectHandler = new Handler(Looper.getMainLooper());
        createNotificationChannels();
        // A read timeout of 0 lets a quiet socket stay open indefinitely, while the 30 s WebSocket
        // ping keeps it alive and lets OkHttp detect a dead peer.
        client = new OkHttpClient.Builder()
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .pingInterval(30, TimeUnit.SECONDS)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Extras only overwrite values that are present, so a later start without extras keeps the
        // values already held in the fields.
        if (intent != null && intent.hasExtra("server_url")) {
            serverUrl = intent.getStringExtra("server_url");
        }
        if (intent != null && intent.hasExtra("notify_token")) {
            notifyToken = intent.getStringExtra("notify_token");
        }

        // Читаем из настроек если не передано
        SharedPreferences prefs = getSharedPreferences("notify", MODE_PRIVATE);
        // With START_STICKY a restarted service receives a null intent, so the saved preferences
        // are the only source then; an empty string means no connection is attempted.
        if (serverUrl == null) serverUrl = prefs.getString("server_url", "");
        if (notifyToken == null) notifyToken = prefs.getString("notify_token", "");

        // Foreground notification
        Notification fg = buildServiceNotification("Подключение...");
        // Id 1 is reused by updateServiceNotification to change the status text in place.
        startForeground(1, fg);

        // Each start with a URL opens a fresh socket and replaces any current one; with an empty
        // URL nothing connects and no retry is scheduled.
        if (!serverUrl.isEmpty()) {
            connectWebSocket();
        }
        return START_STICKY;
    }

    private void connectWebSocket() {
        // The old socket is closed only once the new one is current, so its onClosed is ignored.
        WebSocket old = webSocket;

        String wsUrl = serverUrl.replace("https://", "wss://").replace("http://", "ws://");
        wsUrl += "/socket.io/?EIO=4&transport=websocket";

        Request request = new Request.Builder().url(wsUrl).build();
        webSocket = client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket ws, Response response) {
                reconnectAttempt = 0;
                lastConnectedTime = System.currentTimeMillis();
                updateServiceNotification("Подключено");
                MainActivity.updateConnectionStatus("Подключено");
                // "4" marks an Engine.IO message and "0" a Socket.IO CONNECT to the default
                // namespace.
                ws.send("40"); // Socket.IO namespace connect
            }

            @Override
            public void onMessage(WebSocket ws, String text) {
                handleSocketMessage(text);
            }

            @Override
            public void onClosing(WebSocket ws, int code, String reason) {
                // Answering the server's close lets OkHttp finish it and call onClosed.
                ws.close(1000, null);
            }

            @Override
            public void onClosed(WebSocket ws, int code, String reason) {
                // A socket replaced by connectWebSocket, or closed by onDestroy, changes nothing.
                if (ws != webSocket || !shouldReconnect) return;
                // The status changes to reconnecting only if the link had been up for more than 10
                // s; a close within 10 s of opening leaves "Подключено" shown.
                if (System.currentTimeMillis() - lastConnectedTime > 10000) {
                    updateServiceNotification("Переподключение...");
                    MainActivity.updateConnectionStatus("Переподключение...");
                }
                scheduleReconnect();
            }

            @Override
            public void onFailure(WebSocket ws, Throwable t, Response response) {
                // Trace of consecutive failures: the counter is seen as 0, 1 and 2 on the first
                // three, which stay silent, and as 3 on the fourth, which shows "Нет связи".
                if (reconnectAttempt <= 2) {
                    // Не показываем ошибку при первом подключении или кратких обрывах
                } else {
                    updateServiceNotification("Нет связи");
                    MainActivity.updateConnectionStatus("Нет связи");
                }
                scheduleReconnect();
            }
        });
        if (old != null) {
            old.close(1000, null);
        }
    }

    private void handleSocketMessage(String text) {
        // With EIO=4 the server sends ping "2" and expects pong "3"; unanswered pings make the
        // server drop the connection.
        if (text.equals("2")) {
            webSocket.send("3");
            return;
        }
        // "0" is the Engine.IO open packet; the staff join is sent with the token quoted as a JSON
        // string, or an empty object when there is no token.
        if (text.startsWith("0")) {
            String tokenJson = (notifyToken != null && !notifyToken.isEmpty())
                ? "{\"token\":" + JSONObject.quote(notifyToken) + "}" : "{}";
            webSocket.send("42[\"join:staff\"," + tokenJson + "]");
            return;
        }
        // Every other packet, including the "40" connect acknowledgement, is ignored.
        if (!text.startsWith("42")) return;

        try {
            // After the "42" prefix the payload is a JSON array [event, data]; a missing or
            // non-object data element throws JSONException and the event is dropped.
            String json = text.substring(2);
            JSONArray arr = new JSONArray(json);
            String event = arr.getString(0);

            if ("guest:call".equals(event)) {
                JSONObject call = arr.getJSONObject(1);
                handleCall(call);
            } else if ("order:new".equals(event)) {
                JSONObject order = arr.getJSONObject(1);
                handleOrder(order);
            }
        } catch (JSONException e) {
            // ignore parse errors
        }
    }

    private void handleCall(JSONObject call) throws JSONException {
        String label = call.optString("label", "Вызов");
        String guestName = call.optString("guestName", "");
        int tableId = call.optInt("tableId", 0);
        String type = call.optString("type", "");

        String title;
        // A non-empty items array below overrides either icon with "⚡", whatever the type.
        if ("bill".equals(type)) {
            title = "💳 " + label;
        } else {
            title = "🔔 " + label;
        }
        StringBuilder body = new StringBuilder();
        // A missing tableId shows as "Стол 0".
        body.append("Стол ").append(tableId);
        if (!guestName.isEmpty()) body.append(" — ").append(guestName);

        // Добавляем позиции меню если есть
        JSONArray items = call.optJSONArray("items");
        if (items != null && items.length() > 0) {
            title = "⚡ " + label;
            body.append("\n");
            // Each item adds "  name\n"; the trim at the end removes the final newline.
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                body.append("  ").append(item.optString("name","")).append("\n");
            }
        }

        seqNum++;
        String time = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
        // For example "#3 14:05 🔔 Официант".
        String finalTitle = "#" + seqNum + " " + time + " " + title;
        String finalBody = body.toString().trim();
        showNotification(CHANNEL_CALLS, finalTitle, finalBody, notifId++);
        MainActivity.addNotification(finalTitle, finalBody);
    }

    private void handleOrder(JSONObject order) throws JSONException {
        int orderId = order.optInt("id", 0);
        String tableName = order.optString("table_name", "");
        // Falls back to the numeric id, e.g. "#7", when table_name is missing or empty.
        if (tableName.isEmpty()) tableName = "#" + order.optInt("table_id", 0);

        JSONArray items = order.optJSONArray("items");
        StringBuilder body = new StringBuilder();
        double total = 0;

        if (items != null) {
            // Группируем позиции
            Map<String, int[]> grouped = new LinkedHashMap<>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                String name = item.optString("name", "?");
                int qty = item.optInt("quantity", 1);
                double price = item.optDouble("price", 0);
                // The grand total stays a double, while each line sum is cast to int per item; two
                // "Чай" at 99.5 give a line of 198 (99 + 99) but a total of 199.
                total += qty * price;
                if (grouped.containsKey(name)) {
                    int[] v = grouped.get(name);
                    v[0] += qty;
                    v[1] += (int)(qty * price);
                } else {
                    grouped.put(name, new int[]{qty, (int)(qty * price)});
                }
            }
            for (Map.Entry<String, int[]> e : grouped.entrySet()) {
                body.append("  ").append(e.getKey())
                    .append(" ×").append(e.getValue()[0])
                    .append(" — ").append(e.getValue()[1]).append(" ₽\n");
            }
        }
        // The total line is always added, so an order without items shows "💰 0 ₽".
        body.append("💰 ").append((int)total).append(" ₽");

        seqNum++;
        String time = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
        // For example "#4 14:06 🧾 Заказ #52 — Терраса — 1250 ₽".
        String title = "#" + seqNum + " " + time + " 🧾 Заказ #" + orderId + " — " + tableName + " — " + (int)total + " ₽";
        String finalBody = body.toString().trim();
        showNotification(CHANNEL_ORDERS, title, finalBody, notifId++);
        MainActivity.addNotification(title, finalBody);
    }

    /**
     * On Android 8+ sound, vibration and importance come from the channel; the builder's priority,
     * vibration and defaults apply on older versions.
     */
    private void showNotification(String channel, String title, String body, int id) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channel)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setAutoCancel(true)
                .setVibrate(new long[]{0, 200, 100, 200, 100, 200})
                .setDefaults(NotificationCompat.DEFAULT_SOUND);

        // Открыть MainActivity по клику
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Using the notification id as the request code gives each notification its own
        // PendingIntent; a shared code with FLAG_UPDATE_CURRENT would make them share one.
        PendingIntent pi = PendingIntent.getActivity(this, id, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pi);

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.notify(id, builder.build());
    }

    /**
     * Creating a channel whose id already exists leaves its importance unchanged, so these calls
     * are harmless on every onCreate.
     */
    private void createNotificationChannels() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        NotificationChannel calls = new NotificationChannel(CHANNEL_CALLS, "Вызовы",
                NotificationManager.IMPORTANCE_HIGH);
        calls.setDescription("Вызовы персонала от гостей");
        calls.enableVibration(true);
        calls.setVibrationPattern(new long[]{0, 200, 100, 200, 100, 200});
        calls.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(calls);

        NotificationChannel orders = new NotificationChannel(CHANNEL_ORDERS, "Заказы",
                NotificationManager.IMPORTANCE_HIGH);
        orders.setDescription("Новые заказы через меню");
        orders.enableVibration(true);
        orders.setVibrationPattern(new long[]{0, 200, 100, 200, 100, 200});
        orders.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(orders);

        NotificationChannel service = new NotificationChannel(CHANNEL_SERVICE, "Сервис",
                NotificationManager.IMPORTANCE_LOW);
        service.setDescription("Фоновое подключение к серверу");
        nm.createNotificationChannel(service);
    }

    private Notification buildServiceNotification(String text) {
        Intent intent = new Intent(this, MainActivity.class);
        // Request code 0 does not clash with event notifications, whose codes start at 100.
        PendingIntent pi = PendingIntent.getActivity(this, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL_SERVICE)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("HoReCa Notify")
                .setContentText(text)
                .setContentIntent(pi)
                .setOngoing(true)
                .build();
    }

    private void updateServiceNotification(String text) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Posting id 1 again updates the foreground notification in place.
        nm.notify(1, buildServiceNotification(text));
    }

    private void scheduleReconnect() {
        if (!shouldReconnect) return;
        reconnectAttempt++;
        // Trace: attempts 1 to 5 wait 3, 6, 12, 24 and 48 s; the shift is capped at 4, so every
        // later attempt waits 48 s as well.
        long delay = Math.min(3000L * (1L << Math.min(reconnectAttempt - 1, 4)), 60000L);
        reconnectHandler.postDelayed(() -> {
            // Checked again when the delay ends, because the service may have been stopped or the
            // URL cleared in the meantime.
            if (shouldReconnect && serverUrl != null && !serverUrl.isEmpty()) {
                connectWebSocket();
            }
        }, delay);
    }

    @Override
    public void onDestroy() {
        // Cleared first, so the onClosed caused by the close below returns early and schedules
        // nothing; pending retries are then removed.
        shouldReconnect = false;
        if (webSocket != null) webSocket.close(1000, null);
        reconnectHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
