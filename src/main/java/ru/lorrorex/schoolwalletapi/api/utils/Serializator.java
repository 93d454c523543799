package ru.lorrorex.schoolwalletapi.api.utils;

import com.google.gson.Gson;

public class Serializator {

    // Gson's JsonSyntaxException / IllegalStateException pass through: NetworkHelper.getErrorMessage relies on them
    public static <T> T deserializeObject(String json, Class<T> cls) {
        return new Gson().fromJson(json, cls);
    }
}
