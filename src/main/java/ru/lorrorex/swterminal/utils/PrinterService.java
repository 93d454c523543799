/*
 * Keeps a Bluetooth printer connected while the printer setting is on, and tells the user through
 * PrinterAlertActivity when the link is lost or made. A start command connects only if Bluetooth
 * exists and the preference is set; otherwise the service stops. After that, checkPrinter loops on
 * the handler: while connected it rechecks every 10 seconds and closes the alert, and while not
 * connected it opens the alert once and retries in 5 seconds. The printer helper is static so
 * other components, such as the push service, can reach it through getPrinter.
 */
package ru.lorrorex.swterminal.utils;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import ru.lorrorex.swterminal.R;
import ru.lorrorex.swterminal.activity.PrinterAlertActivity;
import ru.fendafen.btprinter.PrinterCallback;
import ru.fendafen.btprinter.PrinterHelper;

public class PrinterService extends Service {

    private Handler handler;
    private Runnable checkPrinterRunnable;
    private Runnable connectPrinterRunnable;
    /**
     * Whether an alert activity is taken to be open; it keeps openActivity and closeActivity from
     * acting twice in a row.
     */
    private boolean isActivityOpened;
    /**
     * Static, so it keeps the id of the last start across service instances; it starts at 0.
     */
    private static int prevStartId;

    private static PrinterHelper printer;
    private static final String TAG = "PrinterService";

    public PrinterService() {
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "Service created");
        // Created once and kept across service instances, so an existing printer helper is reused.
        if (printer == null) {
            printer = new PrinterHelper(getApplicationContext());
        }
        // The handler binds to the thread running onCreate, the main thread, so both runnables run
        // there.
        handler = new Handler();
        checkPrinterRunnable = new Runnable() {
            @Override
            public void run() {
                checkPrinter();
            }
        };
        connectPrinterRunnable = new Runnable() {
            @Override
            public void run() {
                connectPrinter();
            }
        };
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Returns null unless connected, so callers get a printer only when the link is up.
     */
    public static PrinterHelper getPrinter() {
        if (isPrinterConnected()) {
            return printer;
        }
        return null;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Pending checks and reconnects are removed so none of them fires after the service is
        // gone.
        handler.removeCallbacks(checkPrinterRunnable);
        handler.removeCallbacks(connectPrinterRunnable);
        if ((printer != null) && printer.isConnected()) {
            printer.disconnect();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "Service start " + startId);
        stopSelf(prevStartId);
        prevStartId = startId;

        // Reset on every start, so a failure after this start opens a fresh alert.
        isActivityOpened = false;
        if (BluetoothAdapter.getDefaultAdapter() != null) {
            // The setting defaults to false, so no connection is tried until it has been stored as
            // true.
            boolean usePrinter = PreferenceManager.getDefaultSharedPreferences(PrinterService.this).getBoolean(getString(R.string.settings_sp_use_printer), false);
            if (usePrinter) {
                connectPrinter();
                return START_NOT_STICKY;
            }
        }
        stopSelf();
        return START_NOT_STICKY;
    }

    private void connectPrinter() {
        // Clearing both runnables before connecting keeps at most one check-or-retry step pending;
        // the callback below starts the next round.
        handler.removeCallbacks(checkPrinterRunnable);
        handler.removeCallbacks(connectPrinterRunnable);
        printer.connect(new PrinterCallback() {

            @Override
            public void onPrinterConnected() {
                Log.i(TAG, "OK: Connected to printer");
                // The alert opens in success mode and is marked open; the checkPrinter call that
                // follows sees a connected printer and sends the close broadcast.
                final Intent i = new Intent(PrinterService.this, PrinterAlertActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("success", true);
                startActivity(i);
                isActivityOpened = true;
                checkPrinter();
            }

            @Override
            public void onPrinterError(int errno) {
                // Every error goes through checkPrinter, which opens the failure alert and
                // schedules the next attempt in 5 seconds; the switch only logs.
                checkPrinter();
                switch (errno) {
                    case PrinterCallback.ERROR_BT_DISABLED:
                        Log.e(TAG, "Bluetooth Printer error: BT DISABLED");
                        break;
                    case PrinterCallback.ERROR_BT_NO_PRINTER:
                        Log.e(TAG, "Bluetooth Printer error: DID NOT FOUND PRINTER");
                        break;
                    case PrinterCallback.ERROR_BT_FAILED_TO_CONNECT:
                        Log.e(TAG, "Bluetooth Printer error: FAILED TO CONNECT");
                        break;
                    case PrinterCallback.ERROR_ENCODING_NOT_SUPPORTED:
                        Log.e(TAG, "Bluetooth Printer error: ENCODING NOT SUPPORTED");
                        break;
                    default:
                        Log.e(TAG, "Bluetooth Printer error: UNKNOWN ERROR");
                        break;
                }

            }
        });
    }

    public static boolean isPrinterConnected() {
        return printer != null && printer.isConnected();
    }

    private void checkPrinter() {
        if (isPrinterConnected()) {
            handler.removeCallbacks(connectPrinterRunnable);
            // The runnable calls back into checkPrinter, which posts itself again, giving a
            // repeating 10-second poll.
            handler.postDelayed(checkPrinterRunnable, 10000);
            Log.d(TAG, "Printer is connected, this is fine");
            closeActivity();
        } else {
            Log.d(TAG, "Printer is not connected. ALERT");
            openActivity();
            handler.removeCallbacks(checkPrinterRunnable);
            handler.postDelayed(connectPrinterRunnable, 5000);
        }
    }

    private void openActivity() {
        if (!isActivityOpened) {
            Intent i = new Intent(this, PrinterAlertActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("success", false);
            startActivity(i);
            isActivityOpened = true;
        }
    }

    private void closeActivity() {
        if (isActivityOpened) {
            // The alert is closed by broadcasting the "killPrinterError" action, not by a direct
            // call; the flag is cleared right after sending.
            sendBroadcast(new Intent("killPrinterError"));
            isActivityOpened = false;
        }
    }


}
