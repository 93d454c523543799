/*
 * Handles GCM messages handed on by the push receiver. For each data message with extras it reads
 * command, title, text and pnsid, shows a notification, and reports the pnsid back through
 * NetworkHelper.confirmPush. If the command is the print command, it first prints the title and
 * text on the printer held by PrinterService and cuts the paper. The latest title, text and
 * receipt time are saved in ContextKeeper settings. Tapping the notification opens the activity
 * ContextKeeper names for notifications, with the pnsid as an extra.
 */
package ru.lorrorex.swterminal.utils;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.text.SimpleDateFormat;
import java.util.Date;

import ru.lorrorex.schoolwalletapi.api.ContextKeeper;
import ru.lorrorex.schoolwalletapi.api.data.RequestStatus;
import ru.lorrorex.schoolwalletapi.api.helpers.NetworkHelper;
import ru.lorrorex.schoolwalletapi.api.helpers.RequestCallback;
import ru.lorrorex.swterminal.Constants;
import ru.lorrorex.swterminal.R;
import ru.fendafen.btprinter.PrinterHelper;

public class PushConfirmService extends IntentService {
    public PushConfirmService() {
        super("PushConfirmService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);
        // Intents without extras, or of any GCM type other than a message, are ignored and nothing
        // is confirmed.
        if (extras != null && !extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                String cmd = extras.getString("gcm.notification.cmd");
                String title = extras.getString("gcm.notification.title");
                String message = extras.getString("gcm.notification.text");
                String pnsid = extras.getString("gcm.notification.pnsid");

                showNotification(pnsid, title, message, cmd);
                // Confirmation comes after the notification and its result is only logged, so a
                // failed confirm does not change what the user sees.
                NetworkHelper.confirmPush(pnsid, new RequestCallback<RequestStatus>() {
                        @Override
                        public void onSuccess(RequestStatus response) {
                            Log.d("PushConfirmService", "confirmed");
                        }

                        @Override
                        public void onError(String error) {
                            Log.e("PushConfirmService", "Confirm error: " + error);
                        }
                });
            }
        }
    }

    private void showNotification(String notificationId, String title, String message, String cmd) {

        // Printing is an extra step; the notification below is shown for print commands too.
        if (cmd != null && cmd.equals(Constants.PUSH_PRINT_COMMAND)) {
            Log.d("PushConfirmService", "showNotification: " + cmd + " " + message);

            if (PrinterService.isPrinterConnected()) {
                // getPrinter checks the connection again and returns null if the link dropped
                // after the check above.
                PrinterHelper printer = PrinterService.getPrinter();
                if (printer != null) {
                    printer.printString(title + '\n' + message);
                    // Text passed to cutPaper along with the cut: four blank lines and a centred
                    // footer line.
                    String cuts = "                                                \n                                                \n                                                \n                                                \n                    CashDesk                    \n";
                    printer.cutPaper(cuts);
                } else {
                    Log.e("PushConfirm", "showNotification: printer == null");
                }
            } else {
                Log.e("PushConfirm", "showNotification: printer is not connected");
            }
        }

        NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // The saved time is the device's local time when the message is handled, as day.month.year
        // with seconds.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        Date date = new Date();
        ContextKeeper.getSettings()
                .setLastTitle(title)
                .setLastMessage(message)
                .setLastTime(dateFormat.format(date));

        Intent mainIntent = new Intent(this, ContextKeeper.getNotificationActivity());
        mainIntent.putExtra("NotificationID", notificationId);
        // CLEAR_TASK together with NEW_TASK starts the activity as the only one in a fresh task.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The pnsid is parsed as the notification id (0 when it is missing or not a number); a
        // message with the same id replaces the earlier one, and each id has its own tap intent.
        int id = 0;
        try {
            id = Integer.valueOf(notificationId);
        } catch (NumberFormatException e) {
            Log.e("PushConfirm", "showNotification: pnsid " + notificationId);
        }
        PendingIntent pi = PendingIntent.getActivity(this, id, mainIntent, 0);
        // The shown title is always the app name; the push title goes only to the printout and to
        // the saved settings.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(ContextKeeper.getNotificationIcon())
                .setContentTitle(ContextKeeper.getContext().getString(R.string.app_name))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setLights(Color.YELLOW, 3000, 3000)
                .setAutoCancel(true)
                .setContentText(message);
        builder.setContentIntent(pi);
        Notification notification = builder.build();
        // setAutoCancel above removes the notification when it is tapped.
        mgr.notify(id, notification);
    }
}
