/*
 * Keeps the app's settings in one private SharedPreferences file. Typed setters each write a
 * single key through an editor committed with apply() and return this so calls can chain. Getters
 * read the same key with a fixed default when it is absent. Constructing an instance runs a
 * version check that wipes every stored key when the saved version is older than CRITICAL_VERSION,
 * then records CURRENT_VERSION. getCriticalUpdate reports whether that wipe happened, and
 * getImeiHash computes and caches a device hash the first time it is asked.
 */
package ru.lorrorex.schoolwalletapi.api.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import ru.lorrorex.schoolwalletapi.api.ContextKeeper;

public class SettingsHelper {

    /**
     * Names the preferences file that holds every key below, so changing it starts from an empty
     * store.
     */
    private static final String PREF_NAME = "schoolwallet_notify";
    /**
     * Key of the stored schema version that the constructor compares with CRITICAL_VERSION.
     */
    private static final String VERSION = "version";
    /**
     * Written only by getImeiHash, which treats its presence as the cache.
     */
    private static final String STRING_IMEIHASH = "imei_hash";
    /**
     * These three int slots read back as -1 until first set.
     */
    private static final String INT_PRNG = "sales_prng";
    private static final String INT_PRNG_A = "sales_prng_a";
    private static final String INT_PRNG_C = "sales_prng_c";
    private static final String BOOL_AUTORUN = "use_autorun";
    private static final String BOOL_AUTOCONTROL = "use_autocontrol";
    private static final String BOOL_PRINTER = "use_printer";
    private static final String BOOL_CHINESE= "use_chinese";

    /**
     * Changing any key string orphans the value already stored under the old key.
     */
    private static final String STRING_KEY = "private_key";
    private static final String STRING_STUDENTID = "student_id";
    private static final String STRING_SUBSCRIBER_ID = "subscriber_id";
    private static final String STRING_SUBSCRIBER_NAME = "subscriber_name";
    private static final String STRING_STUDENTNAME = "student_name";
    private static final String STRING_TOKEN = "push_token";
    private static final String STRING_PASSWORD = "password";
    private static final String STRING_EMAIL = "email";

    private static final String LAST_TITLE = "last_title";
    private static final String LAST_MESSAGE = "last_message";
    private static final String LAST_TIME = "last_time";

    private static final String STRING_INN = "inn";
    private static final String STRING_OGRN = "ogrn";
    private static final String INT_CANTEEN_ID = "canteen_id";
    private static final String ENDPOINT_URL = "endpoint_url";

    private static final String STRING_STUDENT_MENU_LIST = "student_menu_list";

    /**
     * Read back as -1f when unset, so an unset balance is distinguishable from a stored zero.
     */
    private static final String FLOAT_STUDENT_BALANCE = "student_balance";

    /**
     * CURRENT_VERSION is written on every construction. Raising CRITICAL_VERSION above the value
     * stored on a device clears all of that device's settings on the next start, including the
     * cached hash, the ids and the key.
     */
    private static final int CURRENT_VERSION = 106;
    private static final int CRITICAL_VERSION = 106;

    /**
     * Set once in the constructor and never changed afterwards.
     */
    private boolean criticalUpdate;
    private SharedPreferences prefs;

    /**
     * On a fresh install getVersionCode returns the default 0, and 0 < 106, so the already empty
     * store is cleared and criticalUpdate becomes true. The 106 written afterwards makes later
     * instances read 106, skip the wipe and report false.
     */
    public SettingsHelper(Context context) {
        super();
        prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        final int version = getVersionCode();
        if (version < CRITICAL_VERSION) {
            // apply() updates the in-memory map at once and writes to disk in the background.
            // Later reads in this process already see the cleared store, and the version written
            // next survives the wipe.
            prefs.edit().clear().apply();
            criticalUpdate = true;
        } else
            criticalUpdate = false;
        setVersionCode(CURRENT_VERSION);
    }

    /**
     * Each setter opens its own editor, so a chain of setters produces one apply per key rather
     * than a single batched write.
     */
    private SettingsHelper setStringPreference(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
        return this;
    }

    private SettingsHelper setBoolPreference(String key, boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
        return this;
    }

    private SettingsHelper setFloatPreference(String key, float value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(key, value);
        editor.apply();
        return this;
    }

    private SettingsHelper setIntPreference(String key, int value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.apply();
        return this;
    }

    public SettingsHelper setPrivateKey(String key) {
        return setStringPreference(STRING_KEY, key);
    }

    public SettingsHelper setPRNG(int prng) {
        return setIntPreference(INT_PRNG, prng);
    }

    public SettingsHelper setPRNG_a(int prng) {
        return setIntPreference(INT_PRNG_A, prng);
    }

    public SettingsHelper setPRNG_c(int prng) {
        return setIntPreference(INT_PRNG_C, prng);
    }

    public SettingsHelper setStudentId(String key) {
        return setStringPreference(STRING_STUDENTID, key);
    }

    public SettingsHelper setSubscriberID(String key) {
        return setStringPreference(STRING_SUBSCRIBER_ID, key);
    }

    public SettingsHelper setSubscriberName(String name) {
        return setStringPreference(STRING_SUBSCRIBER_NAME, name);
    }

    public SettingsHelper setStudentName(String name) {
        return setStringPreference(STRING_STUDENTNAME, name);
    }

    public SettingsHelper setStudentBalance(float balance) {
        return setFloatPreference(FLOAT_STUDENT_BALANCE, balance);
    }

    public SettingsHelper setStudentMenu(String menu) {
        return setStringPreference(STRING_STUDENT_MENU_LIST, menu);
    }

    public SettingsHelper setPushToken(String token) {
        return setStringPreference(STRING_TOKEN, token);
    }

    public SettingsHelper setLastTitle(String title) {
        return setStringPreference(LAST_TITLE, title);
    }

    public SettingsHelper setLastMessage(String message) {
        return setStringPreference(LAST_MESSAGE, message);
    }

    public SettingsHelper setLastTime(String time) {
        return setStringPreference(LAST_TIME, time);
    }

    public SettingsHelper setEmail(String email){
        return setStringPreference(STRING_EMAIL, email);
    }

    public SettingsHelper setPass(String pass){
        return setStringPreference(STRING_PASSWORD, pass);
    }

    public SettingsHelper setINN(String inn){
        return setStringPreference(STRING_INN, inn);
    }

    public SettingsHelper setOGRN(String ogrn){
        return setStringPreference(STRING_OGRN, ogrn);
    }

    public SettingsHelper setCanteenId(int id) { return setIntPreference(INT_CANTEEN_ID, id); }

    public SettingsHelper setEndpointURL(String url) { return setStringPreference(ENDPOINT_URL, url); }

    /**
     * Returns the cached hash when present. Otherwise it takes the telephony device id, or
     * ANDROID_ID when that is missing or empty, hashes it with ContextKeeper.md5 and caches the
     * result. On any other failure it logs and returns null without caching, so the next call
     * tries again.
     */
    public String getImeiHash() {
        String res = prefs.getString(STRING_IMEIHASH, null);
        if (res == null)
            try {
                // Uses ContextKeeper's context, not the one given to the constructor.
                TelephonyManager mTelephony = ((TelephonyManager)
                        ContextKeeper.getContext().getSystemService(Context.TELEPHONY_SERVICE));
                String deviceId = null;
                // A SecurityException from getDeviceId is caught here so the ANDROID_ID fallback
                // still runs. Other exceptions reach the outer catch.
                try {
                    deviceId = mTelephony.getDeviceId();
                } catch (SecurityException ex) {
                    Log.e("imei", ex.toString());
                }
                // fall back to the Android ID when no device id is available
                if (deviceId == null || deviceId.length() == 0) {
                    deviceId= Settings.Secure.getString(ContextKeeper.getContext().getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                }
                res = ContextKeeper.md5(deviceId);
                // Stored only after hashing succeeds, so later calls return this value without
                // touching telephony again.
                setStringPreference(STRING_IMEIHASH, res);
            } catch (Exception ex) {
                Log.e("imei", ex.toString());
                return null;
            }
        return res;
    }

    public int getPRNG() {
        return prefs.getInt(INT_PRNG, -1);
    }

    public int getPRNG_a() {
        return prefs.getInt(INT_PRNG_A, -1);
    }

    public int getPRNG_c() {
        return prefs.getInt(INT_PRNG_C, -1);
    }

    public String getPrivateKey() {
        return prefs.getString(STRING_KEY, null);
    }

    public String getStudentId() {
        return prefs.getString(STRING_STUDENTID, null);
    }

    public String getSubscriberID() {
        return prefs.getString(STRING_SUBSCRIBER_ID, null);
    }

    public String getSubscriberName() {
        return prefs.getString(STRING_SUBSCRIBER_NAME, null);
    }

    public String getStudentName() {
        return prefs.getString(STRING_STUDENTNAME, null);
    }

    public float getStudentBalance() {
        return prefs.getFloat(FLOAT_STUDENT_BALANCE, -1f);
    }

    public String getStudentMenu() {
        return prefs.getString(STRING_STUDENT_MENU_LIST, null);
    }

    public String getPushToken() {
        return prefs.getString(STRING_TOKEN, null);
    }

    public String getLastTitle() {
        return prefs.getString(LAST_TITLE, null);
    }

    public String getLastMessage() {
        return prefs.getString(LAST_MESSAGE, null);
    }

    public String getLastTime() {
        return prefs.getString(LAST_TIME, null);
    }

    /**
     * Unlike the other string getters, email, password, INN and OGRN return an empty string rather
     * than null when unset.
     */
    public String getEmail() { return prefs.getString(STRING_EMAIL, ""); }

    public String getPass() { return prefs.getString(STRING_PASSWORD, ""); }

    public String getINN() { return prefs.getString(STRING_INN, ""); }

    public String getOGRN() { return prefs.getString(STRING_OGRN, ""); }

    /**
     * Returns 0 when no canteen id has been stored.
     */
    public int getCanteenId() { return prefs.getInt(INT_CANTEEN_ID, 0); }

    /**
     * True only when a URL was stored. getEndpointURL falls back to a built-in default otherwise,
     * so this is how to tell the two cases apart.
     */
    public boolean hasEndpointURL() { return prefs.contains(ENDPOINT_URL); }

    public String getEndpointURL() { return prefs.getString(ENDPOINT_URL, "https://online.schoolpay.ru"); }

    public SettingsHelper setUseAutorun(boolean use) {
        return setBoolPreference(BOOL_AUTORUN, use);
    }

    public SettingsHelper setUseAutocontrol(boolean use) {
        return setBoolPreference(BOOL_AUTOCONTROL, use);
    }

    public SettingsHelper setUsePrinter(boolean use) {
        return setBoolPreference(BOOL_PRINTER, use);
    }

    public SettingsHelper setUseChinese(boolean use) { return setBoolPreference(BOOL_CHINESE, use); }

    /**
     * The four flags all default to false when never set.
     */
    public boolean getUseAutorun() {
        return prefs.getBoolean(BOOL_AUTORUN, false);
    }

    public boolean getUseAutocontrol() {
        return prefs.getBoolean(BOOL_AUTOCONTROL, false);
    }

    public boolean getUsePrinter() {
        return prefs.getBoolean(BOOL_PRINTER, false);
    }

    public boolean getUseChinese() { return prefs.getBoolean(BOOL_CHINESE, false); }

    /**
     * Package-private. The constructor calls it after its check, so another write here changes
     * what the next construction compares against CRITICAL_VERSION.
     */
    SettingsHelper setVersionCode(int versionCode) {
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putInt(VERSION, versionCode);
        prefEditor.apply();
        return this;
    }

    public int getVersionCode() {
        return prefs.getInt(VERSION, 0);
    }

    /**
     * Reflects only the check made when this instance was built.
     */
    public boolean getCriticalUpdate() {
        return criticalUpdate;
    }

}
