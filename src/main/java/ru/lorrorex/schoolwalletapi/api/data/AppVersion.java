package ru.lorrorex.schoolwalletapi.api.data;

/**
 * Holds one integer version number, read-only.
 */
public class AppVersion {
    private int version;

    public int getVersion() {
        return version;
    }
}
