/*
 * Robolectric tests for receipt-printer support, using Robolectric's Bluetooth shadows. They cover
 * the PrinterService watch, which looks for a paired printer and opens PrinterAlertActivity when
 * the printer's state changes, plus cash receipts printed after a sale and push messages printed
 * by PushConfirmService. pair() sets the bonded devices and turns the adapter on, and printed()
 * reads what the app wrote from the shadow socket's output pipe. runWatch() takes the service
 * start the app requested and runs it by hand, and nextAlert() waits for the next alert activity
 * the watch starts. The @After hook destroys the service and clears PrinterService's static
 * printer.
 */
package ru.lorrorex.swterminal;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.PipedInputStream;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import ru.fendafen.btprinter.PrinterHelper;
import ru.lorrorex.schoolwalletapi.api.ContextKeeper;
import ru.lorrorex.stubserver.PaymentServer;
import ru.lorrorex.swterminal.activity.MainActivity;
import ru.lorrorex.swterminal.activity.PaymentActivity;
import ru.lorrorex.swterminal.activity.PrinterAlertActivity;
import ru.lorrorex.swterminal.activity.SettingsActivity;
import ru.lorrorex.swterminal.utils.PrinterService;
import ru.lorrorex.swterminal.utils.PushConfirmService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 16, 11 and 17 ("print"): Robolectric's Bluetooth shadows stand in for a paired receipt printer. */
public class PrinterJobTest extends AppTestBase {
    private ServiceController<PrinterService> watch;
    private BluetoothDevice printer;

    @After
    public void stopWatch() {
        // watch stays null in a test that never calls runWatch.
        if (watch != null) watch.destroy();
        // PrinterService keeps its PrinterHelper, and the device it found, in a static field the next test would see
        ReflectionHelpers.setStaticField(PrinterService.class, "printer", null);
    }

    /** Bluetooth on, with these devices paired; the one named "…Printer…" is kept as the printer. */
    private void pair(String... names) {
        Set<BluetoothDevice> devices = new HashSet<>();
        for (int i = 0; i < names.length; i++) {
            // Each device gets a distinct address ending in its index.
            BluetoothDevice d = ShadowBluetoothDevice.newInstance("00:11:22:33:44:5" + i);
            shadowOf(d).setName(names[i]);
            // String.valueOf turns a null name into "null" instead of throwing, so unnamed devices
            // can be paired; a later printer name replaces an earlier one.
            if (String.valueOf(names[i]).contains("Printer")) printer = d;
            devices.add(d);
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(devices);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** The socket the printer's device hands out (one per test in the shadows). */
    private BluetoothSocket socket() throws Exception {
        // printed() reads from this socket, the same one the app writes to.
        return printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    /** What was written to the printer since the last look, read in its code page (the shadow's pipe holds 1 KB unread). */
    private String printed() throws Exception {
        PipedInputStream sink = shadowOf(socket()).getOutputStreamSink();
        // Only the bytes available now are read, so the call never blocks, returns "" when nothing
        // was written and consumes what it returns.
        byte[] bytes = new byte[sink.available()];
        sink.read(bytes);
        // Receipt text is decoded as CP866, so the Cyrillic expectations match only if the app
        // wrote in that code page.
        return new String(bytes, "CP866");
    }

    private static void assertInOrder(String text, String... parts) {
        // Each search starts at the previous match, so the parts must occur in the given order; a
        // part may start where the previous one did.
        int at = 0;
        for (String part : parts) {
            at = text.indexOf(part, at);
            assertTrue("«" + part + "» in order in:\n" + text, at >= 0);
        }
    }

    /** Runs the PrinterService start the app asked for, as the system does. */
    private void runWatch() {
        // Other services the app started are skipped; the loop throws if no PrinterService start
        // was requested.
        Intent start = shadowOf(app).getNextStartedService();
        while (!start.getComponent().getClassName().equals(PrinterService.class.getName())) {
            start = shadowOf(app).getNextStartedService();
        }
        // create and startCommand with flags 0 and start id 1 run the service as the system would.
        watch = Robolectric.buildService(PrinterService.class, start).create().startCommand(0, 1);
    }

    /** The next PrinterAlertActivity the watch opens (waiting for its connect thread), shown. */
    private PrinterAlertActivity nextAlert(boolean success) throws Exception {
        // The alert is started from a connect thread, so the test polls until an activity start
        // appears.
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(PrinterAlertActivity.class.getName(), i.getComponent().getClassName());
        // The default is the opposite of the expected value, so a missing "success" extra fails.
        assertEquals(success, i.getBooleanExtra("success", !success));
        PrinterAlertActivity alert = start(PrinterAlertActivity.class, i).get();
        assertEquals(success ? "Принтер подключён" : "Принтер не подключён",
                ((TextView) alert.findViewById(R.id.printerAlertText)).getText().toString());
        return alert;
    }

    private static long logged(String message) {
        // Counts exact log messages under the "PrinterHelper" tag since the log was last reset.
        return ShadowLog.getLogsForTag("PrinterHelper").stream().filter(l -> l.msg.equals(message)).count();
    }

    private void usePrinter() {
        // commit writes synchronously, so the service sees the setting at once.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.settings_sp_use_printer), true).commit();
    }

    @Test
    public void printerSwitchStartsWatchThatAlertsRetriesAndClosesAlertOnConnect() throws Exception {
        // Bluetooth starts off, so the first try cannot connect.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // Opens the general settings fragment directly, without the header list.
        Intent open = new Intent(app, SettingsActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsActivity.GeneralPreferenceFragment.class.getName())
                .putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        SettingsActivity settings = start(SettingsActivity.class, open).get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView prefs = (ListView) settings.getFragmentManager().getFragments().get(0).getView().findViewById(android.R.id.list);
        // The first preference row is the printer switch; turning it on requests the
        // PrinterService start that runWatch picks up.
        prefs.performItemClick(prefs.getChildAt(0), 0, 0);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app)
                .getBoolean(app.getString(R.string.settings_sp_use_printer), false));

        // Bluetooth off: not connected
        runWatch();
        PrinterAlertActivity notConnected = nextAlert(false);
        assertEquals(1, logged("BT disabled"));

        // 5 s on, a new try: Bluetooth on, but no printer among the paired devices (one has no name); the alert is not opened again
        pair("Headset", null);
        // Advancing the main looper by 5 s runs the watch's scheduled retry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitUntil(() -> logged("No printer") == 1);
        // No new alert opens because the printer is still not connected.
        assertNull(shadowOf(app).peekNextStartedActivity());
        assertFalse(notConnected.isFinishing());

        // a printer paired: the next try connects, says so and closes the not-connected alert
        pair("Headset", "POS Printer 58");
        nextAlert(true);
        assertTrue(PrinterService.isPrinterConnected());
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, the connected alert has finished the earlier not-connected one.
        assertTrue(notConnected.isFinishing());

        // while connected it checks every 10 s: a lost connection brings the alert back
        socket().close();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        nextAlert(false);
    }

    @Test
    public void cashPaymentReceiptIsPrintedInThePrintersCodePage() throws Exception {
        pair("POS Printer 58");
        usePrinter();
        MainActivity main = loginToMain();
        runWatch();
        nextAlert(true);

        main.onConfirmPaymentPressed(55.5f, "7,7,3,");
        PaymentActivity pay = start(PaymentActivity.class, shadowOf(main).getNextStartedActivity()).get();
        pay.findViewById(R.id.buttonPaymentCash).performClick();
        ((EditText) latestAlert().findViewById(R.id.cash_input)).setText("100");
        // The print button appears only after the cash sale completes.
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        View print = pay.findViewById(R.id.buttonPrintReceipt);
        waitUntil(() -> print.getVisibility() == View.VISIBLE);
        print.performClick();

        PaymentServer.Sale sale = server.state.sales.get(1001);
        // The date comes from the stored sale, and each item line gives a name, then count and
        // subtotal: 2 × 15 = 30.00, 1 × 25.50.
        assertInOrder(printed(), "Чек № 1001", "Дата: " + sale.date + "\n", "Продавец: Иванова Мария\n",
                "ИНН/ОГРН: 7701234567/1027700132195\n",
                "Чай ", " 2 шт. =30.00",
                "Булочка с маком ", " 1 шт. =25.50",
                "ИТОГО: 55.50 руб.", "SonicPay");
    }

    private static void push(String cmd, String title, String text) {
        // Push extras use the "gcm.notification." prefix; cmd picks the action, and "print" sends
        // the title and text to the printer.
        Intent gcm = new Intent().putExtra("gcm.notification.cmd", cmd).putExtra("gcm.notification.title", title)
                .putExtra("gcm.notification.text", text).putExtra("gcm.notification.pnsid", "7");
        // handleIntent runs the service's work synchronously on the test thread.
        Robolectric.buildIntentService(PushConfirmService.class, gcm).create().handleIntent();
    }

    @Test
    public void printPushIsPrintedOnlyOnAConnectedPrinter() throws Exception {
        ContextKeeper.setNotifications(MainActivity.class, R.drawable.ic_notification); // as PushReceiver does
        push("print", "Собрание", "В 15:00 в актовом зале"); // no printer: only logged
        // With no printer, a fresh PrinterHelper's cutPaper returns -2, and the push only logs
        // that the printer is not connected.
        assertEquals(-2, new PrinterHelper(app).cutPaper("\n"));
        assertEquals(1, ShadowLog.getLogsForTag("PushConfirm").stream()
                .filter(l -> l.msg.equals("showNotification: printer is not connected")).count());

        pair("POS Printer 58");
        usePrinter();
        // The app's own start request is what runWatch then finds and runs.
        app.startService(new Intent(app, PrinterService.class));
        runWatch();
        nextAlert(true);
        push("print", "Собрание", "В 15:00 в актовом зале");
        // The title and text are printed on separate lines, followed by the footer text.
        assertInOrder(printed(), "Собрание\nВ 15:00 в актовом зале", "CashDesk");

        push(null, "Меню", "Новое меню");
        // A push without a cmd prints nothing, so the pipe has no new bytes.
        assertEquals("", printed());
    }
}
