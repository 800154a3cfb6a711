/*
 * Builds a screen in code with a server URL field, a token field, a connect button, a status line
 * and a list of notification rows. The button saves both values and starts NotifyService as a
 * foreground service with the same values as extras. The status text and the rows live in static
 * fields, so they outlast any one screen. Other threads feed them through the two static methods,
 * which post to the main thread. Those posts change the shared state and then refresh the screen
 * in `current`, if one is open.
 */
package ru.garverio.notify;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {

    // Kept while no screen is open and shown when one opens. Touched on the main thread only.
    private static final List<String> rows = new ArrayList<>();
    /**
     * Last status text passed to updateConnectionStatus; copied into the status view when a screen
     * is created.
     */
    private static String status = "";
    /**
     * The one screen that receives live updates; null while no screen exists, so the static
     * methods only change state then.
     */
    private static MainActivity current;

    private TextView statusView;
    private ArrayAdapter<String> rowsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The file name "notify" and the keys "server_url" and "notify_token" are the ones the
        // tests read and write for the saved settings.
        SharedPreferences prefs = getSharedPreferences("notify", MODE_PRIVATE);

        EditText urlField = new EditText(this);
        urlField.setHint("Адрес сервера");
        urlField.setText(prefs.getString("server_url", ""));
        EditText tokenField = new EditText(this);
        tokenField.setHint("Токен");
        tokenField.setText(prefs.getString("notify_token", ""));

        Button connect = new Button(this);
        connect.setText("Подключить");
        connect.setOnClickListener(v -> {
            String url = urlField.getText().toString().trim();
            String token = tokenField.getText().toString().trim();
            prefs.edit().putString("server_url", url).putString("notify_token", token).apply();
            // The child order below (URL 0, token 1, button 2, status 3, list 4) is relied on by
            // index in Launch and the tests.
            startForegroundService(new Intent(this, NotifyService.class)
                    .putExtra("server_url", url).putExtra("notify_token", token));
        });

        statusView = new TextView(this);
        statusView.setText(status);
        // The adapter wraps the static rows list itself rather than a copy, so rows added later
        // appear once notifyDataSetChanged runs.
        rowsAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows);
        ListView list = new ListView(this);
        list.setAdapter(rowsAdapter);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(urlField);
        layout.addView(tokenField);
        layout.addView(connect);
        layout.addView(statusView);
        // Height 0 with weight 1 gives the list all the height the other views leave.
        layout.addView(list, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);
        // Set only after statusView and rowsAdapter exist, so a posted update never finds them
        // null.
        current = this;
    }

    @Override
    protected void onDestroy() {
        // If another screen has become current since this one was created, it keeps receiving
        // updates.
        if (current == this) current = null;
        super.onDestroy();
    }

    /** Called from any thread, also while no screen is open. */
    public static void updateConnectionStatus(String text) {
        // Posting keeps every read and write of status, rows and current on the main thread,
        // whichever thread calls.
        new Handler(Looper.getMainLooper()).post(() -> {
            status = text;
            if (current != null) current.statusView.setText(text);
        });
    }

    /** Called from any thread, also while no screen is open. The newest row comes first. */
    public static void addNotification(String title, String body) {
        new Handler(Looper.getMainLooper()).post(() -> {
            // Inserting at index 0 keeps the newest row first; a row is the title and body on two
            // lines.
            rows.add(0, title + "\n" + body);
            if (current != null) current.rowsAdapter.notifyDataSetChanged();
        });
    }
}
