package ru.lorrorex.schoolwalletapi.api.data;

import java.util.List;

/**
 * Carries a sale for writing: order id, total sum, date, buyer id, seller name and items. Callers
 * set each value; the sum is stored as given, and nothing here recomputes it from the items.
 */
public class SaleWrite {
    private String orderid;
    private float sum;
    private String date;
    private String buyerid;
    private String sellername;
    private List<Article> items;

    public String getOrderid() {
        return orderid;
    }

    public void setOrderid(String orderid) {
        this.orderid = orderid;
    }

    public float getSum() {
        return sum;
    }

    public void setSum(float sum) {
        this.sum = sum;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getBuyerid() {
        return buyerid;
    }

    public void setBuyerid(String buyerid) {
        this.buyerid = buyerid;
    }

    /**
     * Has no getter; the value leaves only with the object itself.
     */
    public void setSellername(String sellername) {
        this.sellername = sellername;
    }

    public List<Article> getItems() {
        return items;
    }

    public void setItems(List<Article> items) {
        // Keeps the caller's list by reference, so later changes to that list show up here.
        this.items = items;
    }
}
