/*
 * Relays SonicCallback events through an Android Handler, so the wrapped callback runs on the
 * handler's thread. Each callback method packs its arguments into a Bundle tagged with a type code
 * (1 end, 2 error, 3 status) and posts it. handleMessage unpacks the Bundle and calls the matching
 * method of the wrapped callback. The static isBusy flag is shared by all instances.
 */
package com.brironex.soniccom2.utility;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.brironex.soniccom2.helper.SonicCallback;

/**
 * Used for adding a callback and sending messages from the worker thread to the UI thread
 */
public class AnswerSender implements Handler.Callback, SonicCallback {

    private SonicCallback callback;

    /**
     * Handler(Callback) binds to the Looper of the thread that builds this object, so that thread
     * runs handleMessage.
     */
    private Handler handler = new Handler(this);
    private static String DATA_NUMBER = "number";
    private static String DATA_BYTEMESSAGE = "bytemsg";
    private static String DATA_SUCCESS = "success";
    private static String DATA_TYPE = "type";

    public AnswerSender(SonicCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onSonicStatus(int status) {
        sendMessage(3, true, status, null);
    }

    @Override
    public void onSonicEnd(boolean gotMessage, byte[] receivedData) {
        sendMessage(1, gotMessage, 0, receivedData);
    }

    @Override
    public void onSonicError(int error) {
        sendMessage(2, false, error, null);
    }

    /**
     * Every message carries all four keys; the number slot holds the status or error code and is 0
     * for end events.
     */
    private void sendMessage(int type, boolean success, int number, byte[] message) {
        Message m = handler.obtainMessage();
        Bundle b = new Bundle();
        b.putInt(DATA_TYPE, type);
        b.putInt(DATA_NUMBER, number);
        b.putBoolean(DATA_SUCCESS, success);
        b.putByteArray(DATA_BYTEMESSAGE, message);
        m.setData(b);
        handler.sendMessage(m);
    }

    private static boolean isBusy = false;

    @Override
    public boolean handleMessage(Message msg) {
        Bundle data = msg.getData();
        // Unknown type codes make no call but are still reported as handled.
        switch (data.getInt(DATA_TYPE)) {
            case 3:
                callback.onSonicStatus(data.getInt(DATA_NUMBER));
                break;
            case 1:
                callback.onSonicEnd(
                        data.getBoolean(DATA_SUCCESS),
                        data.getByteArray(DATA_BYTEMESSAGE));
                break;
            case 2:
                callback.onSonicError(data.getInt(DATA_NUMBER));
                break;
        }
        return true;
    }

    /**
     * Acts as a claim: setBusy(true) returns false if the flag is already set, while
     * setBusy(false) always clears it and returns true.
     */
    public static boolean setBusy(boolean status) {
        if (status && isBusy) {
            return false;
        } else {
            isBusy = status;
            return true;
        }
    }
}
