/*
 * Error codes and two callbacks through which PrinterHelper reports a failed or successful printer
 * connection.
 */
package ru.fendafen.btprinter;

public interface PrinterCallback {

    static int ERROR_BT_DISABLED = 1;
    static int ERROR_BT_NO_PRINTER = 2;
    static int ERROR_BT_FAILED_TO_CONNECT = 3;
    static int ERROR_ENCODING_NOT_SUPPORTED = 4;

    void onPrinterError(int code);

    void onPrinterConnected();

}
