/*
 * Wraps the list of trade groups, each holding its menu articles.
 */
package ru.lorrorex.schoolwalletapi.api.data;

import java.util.List;

public class ArticleList {
    private List<Tradegroup> list;

    public List<Tradegroup> getList() {
        return list;
    }
}
