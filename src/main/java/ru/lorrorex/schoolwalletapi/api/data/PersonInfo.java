/*
 * Holds a single canteen id, exposed read-only.
 */
package ru.lorrorex.schoolwalletapi.api.data;

public class PersonInfo {
    private int canteenid;

    public int getCanteenid() {
        return canteenid;
    }
}
