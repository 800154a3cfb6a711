/*
 * Runs the app in Robolectric for manual use and prints what a user would see. It fills the two
 * fields from system properties and clicks the connect button. It then builds NotifyService from
 * the intent the click recorded, since Robolectric only records started services. After that it
 * loops without end. Each pass prints a changed status, rows not yet printed and notifications not
 * yet printed, then lets real and simulated time pass.
 */
package ru.garverio.notify;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test: starts the app in Robolectric, its host here, as a user would (README), and prints what
 * it shows until stopped: `mvn test -Dtest=Launch -Dserver_url=... -Dnotify_token=...`.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void run() throws Exception {
        MainActivity screen = Robolectric.setupActivity(MainActivity.class);
        // The content view's first child is MainActivity's LinearLayout; its children are taken by
        // index: URL, token, button, status, list.
        ViewGroup layout = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) layout.getChildAt(0)).setText(System.getProperty("server_url", ""));
        ((EditText) layout.getChildAt(1)).setText(System.getProperty("notify_token", ""));
        // The click saves the settings and records a service start intent, which
        // getNextStartedService returns below.
        layout.getChildAt(2).performClick();
        // startCommand(0, 1) passes flags 0 and start id 1.
        Robolectric.buildService(NotifyService.class,
                shadowOf(screen.getApplication()).getNextStartedService()).create().startCommand(0, 1);

        TextView status = (TextView) layout.getChildAt(3);
        ListAdapter rows = ((ListView) layout.getChildAt(4)).getAdapter();
        NotificationManager nm = screen.getSystemService(NotificationManager.class);
        String shownStatus = "";
        // Number of rows already printed, counted from the oldest.
        int shownRows = 0;
        // Holds the Notification objects already printed; only objects not yet in the set are
        // printed.
        Set<Notification> shown = new HashSet<>();
        while (true) {
            if (!status.getText().toString().equals(shownStatus)) {
                shownStatus = status.getText().toString();
                System.out.println("status: " + shownStatus);
            }
            // The newest row comes first, so the oldest not yet shown is the last.
            for (; shownRows < rows.getCount(); shownRows++) {
                // Example: 3 rows with 1 printed prints item 1, then item 0.
                System.out.println("row: " + rows.getItem(rows.getCount() - 1 - shownRows));
            }
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                if (shown.add(n)) {
                    System.out.println("notification [" + n.getChannelId() + "] "
                            + n.extras.getString(Notification.EXTRA_TITLE) + ": "
                            + n.extras.getCharSequence(Notification.EXTRA_TEXT));
                }
            }
            // The real sleep gives network threads time to act. idleFor then runs main-thread
            // tasks due within 100 ms of simulated time, including MainActivity's posted updates.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
