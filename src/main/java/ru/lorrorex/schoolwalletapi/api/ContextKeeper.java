/*
 * Keeps process-wide static state for the API layer: the application context, a SettingsHelper, a
 * lazily built RestfulHelper, the app type, the currency symbol and notification settings.
 * setContext must run first, because getSettings, generateSignature and getNetwork's client depend
 * on what it stores. getNetwork builds its client on first use, and setContext drops it so the
 * next call builds a new one. Signatures are MD5 hex digests of a parameter string followed by the
 * stored private key.
 */
package ru.lorrorex.schoolwalletapi.api;

import android.content.Context;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import ru.lorrorex.schoolwalletapi.api.helpers.NetworkHelper;
import ru.lorrorex.schoolwalletapi.api.helpers.RestfulHelper;
import ru.lorrorex.schoolwalletapi.api.helpers.SettingsHelper;

public class ContextKeeper {
    /**
     * Public and mutable; setContext sets it, and PushCreator compares it with 4 and 5 to choose
     * student or subscriber token registration.
     */
    public static int APP_TYPE;

    private static Context context;
    private static SettingsHelper settings;
    private static RestfulHelper network;
    private static String currencySymbol;
    private static Class<?> notificationActivity;
    private static int notificationIcon;

    /**
     * Looked up by exact text, so a message that differs by even one character is shown
     * untranslated.
     */
    private static final Map<String, String> TEXTS = new HashMap<>();

    static {
        TEXTS.put("error.permissions", "У этого пользователя нет прав на работу с терминалом");
        TEXTS.put("error.success", "Авторизация не удалась: неверный логин или пароль");
        TEXTS.put(NetworkHelper.NO_MSG, "Неизвестная ошибка");
        TEXTS.put("Response error body is null", "Сервер не прислал описание ошибки");
        TEXTS.put("Request status object is null", "Сервер прислал пустой ответ");
        TEXTS.put("Error message is null", "Сервер не указал текст ошибки");
    }

    public static void setContext(Context ctx, int appType, String endpoint) {
        // Keeps the application context rather than the caller's, so this static field does not
        // hold an activity.
        context = ctx.getApplicationContext();
        // SettingsHelper clears outdated preferences when created, so it comes before the check
        settings = new SettingsHelper(context);
        // Cleared so that the next getNetwork call builds a new client through
        // NetworkHelper.initNetwork.
        network = null;
        APP_TYPE = appType;
        // A saved endpoint is kept; the passed value is stored only when none is saved yet.
        if (!settings.hasEndpointURL()) {
            settings.setEndpointURL(endpoint);
        }
    }

    public static Context getContext() {
        return context;
    }

    public static SettingsHelper getSettings() {
        return settings;
    }

    public static RestfulHelper getNetwork() {
        if (network == null) {
            network = NetworkHelper.initNetwork();
        }
        return network;
    }

    public static String generateSignature(String params) {
        // Hashes the parameter string followed by the private key, e.g. params "a=1" with key K
        // hashes "a=1K".
        return md5(params + getSettings().getPrivateKey());
    }

    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x writes a negative byte as its unsigned value (byte -1 gives "ff"), so the
                // 16-byte digest becomes 32 lowercase hex characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            // Java platforms must provide MD5 and UTF-8, so this only wraps the checked
            // exceptions.
            throw new RuntimeException(e);
        }
    }

    public static String localize(String text) {
        String localized = TEXTS.get(text);
        // Unknown texts are returned unchanged, so any message can be passed through.
        return localized == null ? text : localized;
    }

    public static void setCurrency(String currencyCode) {
        // receipts are printed in a Cyrillic code page, which has no rouble sign
        currencySymbol = "RUB".equals(currencyCode) ? "руб." : Currency.getInstance(currencyCode).getSymbol();
    }

    public static String currencyString(float amount) {
        // Locale.US fixes the dot separator: 12.5f gives "12.50", or "12.50 руб." after
        // setCurrency("RUB").
        String number = String.format(Locale.US, "%.2f", amount);
        return currencySymbol == null ? number : number + " " + currencySymbol;
    }

    public static void setNotifications(Class<?> activityClass, int icon) {
        notificationActivity = activityClass;
        notificationIcon = icon;
    }

    public static Class<?> getNotificationActivity() {
        return notificationActivity;
    }

    public static int getNotificationIcon() {
        return notificationIcon;
    }
}
