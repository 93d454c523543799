package ru.lorrorex.schoolwalletapi.api.data;

import java.util.List;

/**
 * Groups menu articles under one trade group id and name; ArticleList holds a list of these.
 */
public class Tradegroup {
    private String id;
    private String name;
    private List<Article> items;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<Article> getItems() {
        return items;
    }
}
