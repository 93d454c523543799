/*
 * Sums up a group of sales for one date: item quantity, total sum and the articles involved. Shift
 * uses it for both its approved and its repaid totals.
 */
package ru.lorrorex.schoolwalletapi.api.data;

import java.util.List;

public class ReportList {
    private String date;
    private int quantity;
    private float sum;
    private List<Article> articles;

    public String getDate() {
        return date;
    }

    public int getQuantity() {
        return quantity;
    }

    public float getSum() {
        return sum;
    }

    public List<Article> getArticles() {
        return articles;
    }
}
