package ru.lorrorex.schoolwalletapi.api.data;

import java.util.List;

/**
 * Describes one sale as read back: status and message text, total sum, date, student id and the
 * sold articles, all through getters only.
 */
public class SaleInfo {
    private String status;
    private String message;
    private float sum;
    private String date;
    private String studentid;
    /**
     * Reuses Article, so each line carries its own price, quantity and sum.
     */
    private List<Article> list;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public float getSum() {
        return sum;
    }

    public String getDate() {
        return date;
    }

    public String getStudentid() {
        return studentid;
    }

    public List<Article> getList() {
        return list;
    }
}
