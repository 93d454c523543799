/*
 * Builds the body of a menu update: each ArticleUpdate names an article id and a map of field
 * changes, all kept as strings. Callers fill an update through addUpdate, can check getUpdateSize,
 * then add it to the list.
 */
package ru.lorrorex.schoolwalletapi.api.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * Request body of updateMenu, as JSON (every update value is sent as a string):
 * {"list":[{"id":7,"updates":{"price":"55.0","enabled":"N"}}]}
 */
public class ArticleUpdateList {
    private List<ArticleUpdate> list = new ArrayList<>();

    public void addArticleUpdate(ArticleUpdate update) {
        list.add(update);
    }

    public class ArticleUpdate {
        private int id;
        private Map<String, String> updates = new HashMap<>();

        public void setId(int id) {
            this.id = id;
        }

        public void addUpdate(String key, Object value) {
            // String.valueOf turns 55.0f into "55.0", true into "true" and null into "null"; a
            // repeated key replaces the earlier value.
            updates.put(key, String.valueOf(value));
        }

        /**
         * Counts distinct keys, so zero means the update holds no changes.
         */
        public int getUpdateSize() {
            return updates.size();
        }
    }
}
