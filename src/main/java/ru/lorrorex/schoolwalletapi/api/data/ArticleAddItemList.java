/*
 * Builds the body of a request that adds menu items: a list that starts empty and only grows
 * through addItem, holding items whose fields carry the JSON key names and are filled through
 * setters. The class has no getters, so its content leaves only as the serialized body.
 */
package ru.lorrorex.schoolwalletapi.api.data;

import java.util.ArrayList;
import java.util.List;

/*
 * Request body of addMenuItem, as JSON:
 * {"list":[{"rowid":0,"name":"Bun","description":"Fresh","tradegroupid":3,"period":"day",
 *           "paytype":"acceptance","price":25.5,"enabled":"Y","showinapp":"N"}]}
 */
public class ArticleAddItemList {
    /**
     * Starts empty, so addItem works at once and an unfilled list becomes "list":[].
     */
    private List<ArticleAddItem> list = new ArrayList<>();

    public void addItem(ArticleAddItem item) {
        list.add(item);
    }

    /**
     * Not static, so each item is made from a list object, e.g. itemList.new ArticleAddItem(), and
     * is not added until addItem is called.
     */
    public class ArticleAddItem {
        private int rowid;
        private String name;
        private String description;
        private int tradegroupid;
        private String period;
        private String paytype;
        private float price;
        /**
         * Takes the same "Y"/"N" text that Article.setAvailable writes.
         */
        private String enabled;
        private String showinapp;

        public void setRowid(int rowid) {
            this.rowid = rowid;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setTradegroupid(int tradegroupid) {
            this.tradegroupid = tradegroupid;
        }

        public void setPeriod(String period) {
            this.period = period;
        }

        public void setPaytype(String paytype) {
            this.paytype = paytype;
        }

        public void setPrice(float price) {
            this.price = price;
        }

        public void setEnabled(String enabled) {
            this.enabled = enabled;
        }

        public void setShowinapp(String showinapp) {
            this.showinapp = showinapp;
        }
    }
}
