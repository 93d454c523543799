/*
 * Drives the push job end to end: logs in, opens PushActivity from MainActivity's menu, checks its
 * two refusals, then sends to two checked addressees and reads what the server recorded in
 * server.state.pushes. The first recorded push is replayed as a GCM RECEIVE broadcast into a
 * PushReceiver registered by hand, and the PushConfirmService it starts is run directly. The test
 * then checks the notification, the last-message settings the service saved and the delivered flag
 * on the server. The second test skips the receiver and feeds the service an intent that carries
 * no push id.
 */
package ru.lorrorex.swterminal;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

import ru.lorrorex.schoolwalletapi.api.ContextKeeper;
import ru.lorrorex.schoolwalletapi.api.helpers.SettingsHelper;
import ru.lorrorex.stubserver.PaymentServer;
import ru.lorrorex.swterminal.activity.MainActivity;
import ru.lorrorex.swterminal.activity.PushActivity;
import ru.lorrorex.swterminal.utils.PushConfirmService;
import ru.lorrorex.swterminal.utils.PushReceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 18 and 17: a message sent from the message screen, then delivered to this device as a push. */
public class PushJobTest extends AppTestBase {

    @Test
    public void messageIsSentToCheckedAddresseesThenDeliveredAsPush() throws Exception {
        // loginToMain comes from AppTestBase; the action_push menu item must then start
        // PushActivity.
        MainActivity main = loginToMain();
        shadowOf(main).clickMenuItem(R.id.action_push);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PushActivity.class.getName(), next.getComponent().getClassName());
        // The captured intent is passed to start, so PushActivity gets the same extras it would
        // get in the app.
        PushActivity push = start(PushActivity.class, next).get();
        final RecyclerView list = (RecyclerView) push.findViewById(R.id.addresseeList);
        // The addressee list fills asynchronously; waiting for a view holder at position 1 makes
        // sure the first two rows are laid out before their checkboxes are clicked below.
        waitUntil(() -> list.getAdapter() != null && list.findViewHolderForAdapterPosition(1) != null);
        assertEquals(3, list.getAdapter().getItemCount());

        // no text, then no addressee: refused
        push.findViewById(R.id.pushSendButton).performClick();
        // With both fields empty the text check refuses first; the no-addressee refusal is only
        // reached once title and text are filled.
        assertEquals(push.getString(R.string.push_text_empty), latestDialogText());
        ((EditText) push.findViewById(R.id.pushTitle)).setText("Обед");
        ((EditText) push.findViewById(R.id.pushText)).setText("Обед в 12:00");
        push.findViewById(R.id.pushSendButton).performClick();
        assertEquals(push.getString(R.string.push_no_addressees), latestDialogText());
        // Neither refusal may send anything to the server.
        assertTrue(server.state.pushes.isEmpty());

        // Rows are reached through their view holders, which exist only for laid-out rows, hence
        // the wait above.
        CheckBox first = (CheckBox) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.addresseeCheckBox);
        assertEquals("Иванова Мария", first.getText().toString());
        first.performClick();
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.addresseeCheckBox).performClick();
        // pushPrint sets the command sent along with the message, which the server records as cmd
        // "print".
        push.findViewById(R.id.pushPrint).performClick();
        push.findViewById(R.id.pushSendButton).performClick();
        // Sending is asynchronous, so the success dialog is awaited before the server state is
        // read.
        waitUntil(() -> push.getString(R.string.push_sent).equals(latestDialogText()));
        // One push per checked addressee, in list order: ids "1" and "2".
        assertEquals(2, server.state.pushes.size());
        PaymentServer.Push toMe = server.state.pushes.get(0);
        assertEquals("1", toMe.to);
        assertEquals("2", server.state.pushes.get(1).to);
        assertEquals("Обед", toMe.title);
        assertEquals("Обед в 12:00", toMe.message);
        assertEquals("print", toMe.cmd);

        // the push service delivers the message to this device
        shadowOf(app).clearStartedServices();
        // The extras use the gcm.notification.* keys the receiver reads; pnsid carries the
        // server's push id as text.
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("gcm.notification.cmd", toMe.cmd).putExtra("gcm.notification.title", toMe.title)
                .putExtra("gcm.notification.text", toMe.message).putExtra("gcm.notification.pnsid", String.valueOf(toMe.id));
        // as the manifest registers it (Robolectric here has no merged manifest); GCM sends an ordered broadcast
        app.registerReceiver(new PushReceiver(), new IntentFilter(gcm.getAction()));
        app.sendOrderedBroadcast(gcm, null);
        // Idling the main looper runs the receiver's onReceive, which starts PushConfirmService.
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(PushConfirmService.class.getName(), service.getComponent().getClassName());
        // Robolectric does not run started services itself, so the intent service is built from
        // the captured intent and handled synchronously here.
        Robolectric.buildIntentService(PushConfirmService.class, service).create().handleIntent();

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up under the server push id, which shows that pnsid becomes
        // the notification id.
        Notification shown = shadowOf(nm).getNotification(toMe.id);
        assertEquals("Обед в 12:00", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        SettingsHelper settings = ContextKeeper.getSettings();
        assertEquals("Обед", settings.getLastTitle());
        assertEquals("Обед в 12:00", settings.getLastMessage());
        // Only the shape is checked, because the value depends on the clock: two digits, two
        // digits and four digits separated by dots, then a two-digit hours:minutes:seconds time.
        assertTrue(settings.getLastTime().matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d"));
        // Delivery is confirmed to the server asynchronously; only the push handled on this device
        // is marked, so the second addressee's stays undelivered.
        waitUntil(() -> toMe.delivered);
        assertFalse(server.state.pushes.get(1).delivered);
    }

    @Test
    public void pushWithNoIdIsStillShownAndConfirmed() throws Exception {
        loginToMain();
        // Without the receiver, the notification settings it would set must be set here before the
        // service runs.
        ContextKeeper.setNotifications(MainActivity.class, R.drawable.ic_notification); // as PushReceiver does
        // No pnsid and no action are set; the service must still post a notification.
        Intent gcm = new Intent().putExtra("gcm.notification.title", "Меню").putExtra("gcm.notification.text", "Новое меню");
        Robolectric.buildIntentService(PushConfirmService.class, gcm).create().handleIntent();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).size());
    }
}
