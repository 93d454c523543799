/*
 * Receives push broadcasts and first sets up ContextKeeper with the context, app type, server
 * address, and the activity and icon used for notifications. It then redirects the intent to
 * PushConfirmService and starts it with startWakefulService, which takes a wake lock while
 * starting the service.
 */
package ru.lorrorex.swterminal.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import ru.lorrorex.schoolwalletapi.api.ContextKeeper;
import ru.lorrorex.swterminal.R;
import ru.lorrorex.swterminal.activity.MainActivity;

public class PushReceiver extends WakefulBroadcastReceiver {
    public PushReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("PushReceiver", "Received pushik");
        ComponentName comp = new ComponentName(context.getPackageName(), PushConfirmService.class.getName());

        // Set on every push so ContextKeeper is ready even when the process was started just for
        // this broadcast.
        ContextKeeper.setContext(context, ContextKeeper.APP_TYPE, "https://online.service.example");
        ContextKeeper.setNotifications(MainActivity.class, R.drawable.ic_notification);

        // setComponent retargets the received intent in place, so the service gets the same extras
        // the broadcast carried.
        startWakefulService(context, (intent.setComponent(comp)));
        // RESULT_OK marks the broadcast as handled for any ordered delivery.
        setResultCode(Activity.RESULT_OK);
    }
}
