/*
 * Copies article catalogs through a Gson JSON round trip.
 */
package ru.lorrorex.swterminal.utils;

import com.google.gson.Gson;

import ru.lorrorex.schoolwalletapi.api.data.ArticleList;

public class Serializator  {

    public static String serializeObject(ArticleList catalog) {

        Gson gson = new Gson();
        return gson.toJson(catalog);

    }

    /**
     * Parses into the runtime class of catalog, which must be non-null; its contents are not read.
     */
    public static ArticleList unserializeObject(String data, ArticleList catalog) {
        Gson gson = new Gson();
        return gson.fromJson(data, catalog.getClass());
    }

    /**
     * Returns an object tree rebuilt from JSON, so changes to the copy leave o untouched.
     */
    public static ArticleList cloneObject(ArticleList o) {
        return unserializeObject(serializeObject(o), o);
    }

}
