package ru.lorrorex.schoolwalletapi.api.data;

/**
 * Holds the fields of a login response through getters only. success is text, not a boolean, so
 * callers compare its value; ids, tax numbers and the key are read-only strings.
 */
public class AuthResponse {
    private String success;
    private int usertype;
    private String subscriberid;
    private String name;
    private String key;
    private String inn;
    private String ogrn;
    private int canteenid;

    public String getSuccess() {
        return success;
    }

    public int getUsertype() {
        return usertype;
    }

    public String getSubscriberid() {
        return subscriberid;
    }

    public String getName() {
        return name;
    }

    public String getKey() {
        return key;
    }

    public String getInn() {
        return inn;
    }

    public String getOgrn() {
        return ogrn;
    }

    public int getCanteenid() {
        return canteenid;
    }
}
