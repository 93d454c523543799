package ru.lorrorex.schoolwalletapi.api.helpers;

/**
 * Delivers one request outcome: onSuccess with the typed result or onError with a message text.
 */
public interface RequestCallback<T> {
    void onSuccess(T result);

    void onError(String error);
}
