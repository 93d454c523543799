/*
 * Drives a paired Bluetooth printer over an RFCOMM socket and sends it text encoded as CP866.
 * connect(PrinterCallback) checks the charset on the caller's thread, then starts a worker thread.
 * That thread finds the first bonded device with "Printer" in its name, opens the socket and
 * reports the outcome through an AnswerSender wrapping the callback. The socket and output stream
 * are shared fields: a successful connect sets them and disconnect nulls them. isConnected,
 * printString and cutPaper write only while they are set. Print methods return 0 on success and a
 * negative code otherwise.
 */
package ru.fendafen.btprinter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Set;
import java.util.UUID;

import ru.fendafen.btprinter.utility.AnswerSender;

public class PrinterHelper {

    private final static String tag = "PrinterHelper";

    /**
     * Service UUID passed to createRfcommSocketToServiceRecord when opening the printer socket.
     */
    private final static UUID BT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Charset name checked by Charset.isSupported before connecting and used by printString to
     * turn text into bytes.
     */
    private final static String ENCODING = "CP866";

    private static final String SONIC_PAY =
            "                                                \n" +
            "                                                \n" +
            "                                                \n" +
            "                                                \n" +
            "                    SonicPay                    \n";

    private static final String SONIC_PAY_ASCII =
            "    _____            _       _____\n" +
            "   |   __| ___  ___ |_| ___ |  _  | ___  _ _\n" +
            "   |__   || . ||   || ||  _||   __|| .'|| | |\n" +
            "   |_____||___||_|_||_||___||__|   |__,||_  |\n" +
            "               http://shop.example      |___|\n" +
            "\n";

    BluetoothAdapter btAdapter;
    BluetoothDevice btDevice;
    /**
     * Shared connection state: btSocket and btOutputStream are non-null only between a successful
     * connect and disconnect, and isConnected tests both before any write.
     */
    BluetoothSocket btSocket;
    OutputStream btOutputStream;
    Context context;

    public PrinterHelper(Context context) {
        this.context = context;
        this.btAdapter = BluetoothAdapter.getDefaultAdapter();
        Log.d(tag, "Bluetooth init");
    }

    /**
     * Runs on the worker thread and blocks in btSocket.connect(). A disabled adapter, no matching
     * device and an IOException each end with an error code; success ends with onPrinterConnected.
     */
    private void connect(AnswerSender callback) {

        try {
            if (!btAdapter.isEnabled()) {
                callback.onPrinterError(PrinterCallback.ERROR_BT_DISABLED);
                Log.d(tag, "BT disabled");
                return;
            }

            Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();
            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    // Takes the first bonded device whose name contains "Printer"; names can be
                    // null, hence the check. btDevice is a field and is not cleared here, so a
                    // device found by an earlier call still counts.
                    if (device.getName() != null && device.getName().contains("Printer")) {
                        btDevice = device;
                        Log.d(tag, "Found printer");
                        break;
                    }
                }

                if (btDevice == null) {
                    callback.onPrinterError(PrinterCallback.ERROR_BT_NO_PRINTER);
                    Log.d(tag, "No printer");
                    return;
                }

                btSocket = btDevice.createRfcommSocketToServiceRecord(BT_UUID);
                // Discovery is cancelled before connecting because an active scan slows the
                // blocking connect.
                btAdapter.cancelDiscovery();

                Log.d(tag, "Got socket");

                btSocket.connect();

                Log.d(tag, "Connected");

                btOutputStream = btSocket.getOutputStream();

                // A zero-length write through the new stream; its result is ignored.
                printCommand(new byte[]{});

                callback.onPrinterConnected();

            } else {
                callback.onPrinterError(PrinterCallback.ERROR_BT_NO_PRINTER);
                Log.d(tag, "No printer");
            }
        } catch (IOException e) {
            // Closes whatever was opened before the failure, so isConnected reports false
            // afterwards.
            disconnect();
            callback.onPrinterError(PrinterCallback.ERROR_BT_FAILED_TO_CONNECT);
            Log.d(tag, "BT error");
        }
    }

    /**
     * Returns at once, and the result arrives later through the callback. An unsupported charset
     * is reported synchronously on the calling thread, and no thread is started.
     */
    public void connect(PrinterCallback callback) {

        if(!Charset.isSupported(PrinterHelper.ENCODING)) {
            callback.onPrinterError(PrinterCallback.ERROR_ENCODING_NOT_SUPPORTED);
            Log.d(tag, "Encoding not supported");
        } else {
            final AnswerSender answerSender = new AnswerSender(callback);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    connect(answerSender);
                }
            }).start();
        }

    }

    public boolean isConnected() {
        // The null checks run first, so printCommand never touches a null stream. The final
        // zero-length write returns -1 if the stream throws, so a dropped link reads as not
        // connected even while the socket still reports connected.
        return (btOutputStream!=null && btSocket!=null && btSocket.isConnected() && printCommand(new byte[]{})==0);
    }

    /**
     * Closing errors are ignored and both fields are nulled, so a second call does nothing and
     * isConnected returns false.
     */
    public void disconnect() {
        if (btOutputStream != null) {
            try {
                btOutputStream.flush();
                btOutputStream.close();
            } catch (Exception e) {
            }
            btOutputStream = null;
        }
        if(btSocket!=null) {
            try {
                btSocket.close();
            } catch (Exception e) {
            }
            btSocket = null;
        }
    }

    /**
     * Writes the whole array and returns 0, or logs an IOException and returns -1. btOutputStream
     * must already be set; callers check it first.
     */
    private int printCommand(byte[] cmd) {
        try {
            btOutputStream.write(cmd, 0, cmd.length);
            Log.d(tag, "Command printed");
            return 0;
        } catch (IOException e) {
            Log.e(tag, "IOException:" + e.getMessage());
            return -1;
        }
    }

    /**
     * Returns -2 when isConnected fails, -1 if the charset is missing or the write fails, and 0
     * otherwise. isConnected itself writes an empty array before the text goes out.
     */
    public int printString(String msg) {

        try {

            if(isConnected()) {
                return printCommand(msg.getBytes(ENCODING));
            } else {
                Log.e(tag, "Bluetooth printer is not connected");
                return -2;
            }

        } catch (UnsupportedEncodingException e) {
            Log.e(tag, "UnsupportedEncodingException: " + e.getMessage());
            return -1;
        }
    }

    public int cutPaper(String msg) {

        // Sends an empty array when a stream exists, then prints msg and returns the printString
        // code.
        if (btOutputStream != null)
            printCommand(new byte[]{});
        return printString(msg);

    }

}
