/*
 * Listener for both receiver and transmitter. Errors use codes 1–4, receiver statuses 21–26 and
 * transmitter statuses 31–33. onSonicEnd reports the final outcome: the receiver passes the
 * decoded bytes, while the transmitter passes null and uses success to say whether an
 * acknowledgement was heard.
 */
package com.brironex.soniccom2.helper;

public interface SonicCallback {
    public static final int ERROR_ALREADY_RUNNING = 4;
    public static final int ERROR_INPUT = 1;
    public static final int ERROR_PLAYING = 3;
    public static final int ERROR_RECORDING = 2;
    public static final int STATUS_RCV_HEADERDECODEERROR = 24;
    public static final int STATUS_RCV_MESSAGEDECODEERROR = 25;
    public static final int STATUS_RCV_PREAMBULA = 22;
    public static final int STATUS_RCV_RECSTART = 21;
    public static final int STATUS_RCV_RECSTOP = 23;
    public static final int STATUS_RCV_WRONGAPP = 26;
    public static final int STATUS_TRN_GENERATING = 31;
    public static final int STATUS_TRN_HSCONFIRM = 33;
    public static final int STATUS_TRN_PLAYING = 32;

    void onSonicEnd(boolean success, byte[] data);

    void onSonicError(int error);

    void onSonicStatus(int status);
}
