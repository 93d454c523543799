/*
 * Shows whether the printer is connected, using the boolean "success" extra, and stays open until
 * OK is tapped or the "killPrinterError" broadcast arrives. The receiver is registered in onCreate
 * and removed in onDestroy, so it listens exactly while the activity lives.
 */
package ru.lorrorex.swterminal.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import ru.lorrorex.swterminal.R;

/**
 * Says whether PrinterService got the printer; PrinterService closes it with the "killPrinterError" broadcast.
 */
public class PrinterAlertActivity extends AppCompatActivity {

    private static final String TAG = "PrinterAlertActivity";

    /**
     * Any "killPrinterError" broadcast closes the screen, whichever text it shows.
     */
    private BroadcastReceiver killReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "killPrinterError received");
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_printer_alert);

        // A missing extra counts as false, so the screen then says the printer is not connected.
        boolean success = getIntent().getBooleanExtra("success", false);
        ((TextView) findViewById(R.id.printerAlertText)).setText(success ? R.string.printer_alert_connected : R.string.printer_alert_not_connected);

        registerReceiver(killReceiver, new IntentFilter("killPrinterError"));
    }

    @Override
    protected void onDestroy() {
        // Must match the registration in onCreate; unregistering a receiver that is not registered
        // throws.
        unregisterReceiver(killReceiver);
        super.onDestroy();
    }

    public void onOkClicked(View view) {
        finish();
    }
}
