/*
 * Stand-in for the GoogleCloudMessaging client of Google Play services (play-services-gcm),
 * which no registry serves. It holds only what the app calls (PushCreator, PushConfirmService):
 * the token is made locally from the app's package, the sender id and a random id kept for the
 * process; nothing goes over the network.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private static GoogleCloudMessaging instance;

    private final String packageName;
    private final String instanceId = UUID.randomUUID().toString();

    private GoogleCloudMessaging(Context context) {
        packageName = context.getPackageName();
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging(context);
        }
        return instance;
    }

    public String register(String... senderIds) {
        StringBuilder token = new StringBuilder(packageName);
        for (String senderId : senderIds) {
            token.append('-').append(senderId);
        }
        return token.append('-').append(instanceId).toString();
    }

    // Only push messages reach the app's receiver here, so every intent is a message.
    public String getMessageType(Intent intent) {
        return MESSAGE_TYPE_MESSAGE;
    }
}
