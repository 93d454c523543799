/*
 * Tests the API library against AppTestBase's payment stub. It covers signed requests the app
 * never makes itself, how error texts are read from the two server error shapes and from a missing
 * body, and how the sign-in request and device hash are built. Result collects one callback, and
 * its await pumps the main looper through waitUntil until either field is set.
 */
package ru.lorrorex.schoolwalletapi.api;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Test;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import ru.lorrorex.schoolwalletapi.api.data.AuthResponse;
import ru.lorrorex.schoolwalletapi.api.data.PersonInfo;
import ru.lorrorex.schoolwalletapi.api.data.SaleInfo;
import ru.lorrorex.schoolwalletapi.api.helpers.NetworkHelper;
import ru.lorrorex.schoolwalletapi.api.helpers.RequestCallback;
import ru.lorrorex.stubserver.PaymentServer;
import ru.lorrorex.swterminal.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 20 (the API library on its own) and the error texts it hands to callers. */
public class NetworkHelperTest extends AppTestBase {

    /**
     * Collects exactly one outcome of a request; the success value or the error text stays null on
     * the other path.
     */
    static class Result<T> implements RequestCallback<T> {
        T value;
        String error;

        public void onSuccess(T response) { value = response; }

        public void onError(String message) { error = message; }

        T await() throws Exception {
            // Returns as soon as either callback has run; on error the value is null and the text
            // is in error.
            waitUntil(() -> value != null || error != null);
            return value;
        }
    }

    @Test
    public void callsTheAppNeverMakesAreSignedAndAnswered() throws Exception {
        Result<AuthResponse> auth = new Result<>();
        NetworkHelper.authorize(EMAIL, PASSWORD, auth);
        // Awaited, so the signed calls below start only after the authorization answer has
        // arrived.
        auth.await();
        PaymentServer.Sale sale = new PaymentServer.Sale();
        sale.orderid = 1001;
        sale.studentid = "101";
        sale.sum = 25.5f;
        // The sale is put straight into the stub's state, so the view request finds it without a
        // purchase.
        server.state.sales.put(1001, sale);

        Result<SaleInfo> view = new Result<>();
        NetworkHelper.viewStudentSale(101, 1001, view);
        assertEquals(25.5f, view.await().getSum(), 0.001f);
        assertEquals("101", view.value.getStudentid());
        // getStudentBalance takes no id; the test sets the stored student id before calling it.
        ContextKeeper.getSettings().setStudentId("201");
        Result<PersonInfo> balance = new Result<>();
        NetworkHelper.getStudentBalance(balance);
        assertEquals(2, balance.await().getCanteenid());

        // After the key changes, the stub rejects the signature: the callback gets its error text
        // and no value.
        ContextKeeper.getSettings().setPrivateKey("0000000000000000");
        Result<SaleInfo> forged = new Result<>();
        NetworkHelper.viewStudentSale(101, 1001, forged);
        assertNull(forged.await());
        assertEquals("wrong signature", forged.error);
    }

    @Test
    public void errorMessageReadsBothServerShapesAndNoBody() {
        MediaType json = MediaType.parse("application/json");
        assertEquals("shift closed", NetworkHelper.getErrorMessage(
                ResponseBody.create(json, "{\"status\":\"error\",\"message\":{\"description\":\"shift closed\"}}")));
        assertEquals("insufficient funds", NetworkHelper.getErrorMessage(
                ResponseBody.create(json, "{\"status\":\"error\",\"message\":\"insufficient funds\"}")));
        // These two fallback texts are returned when a body has no message and when there is no
        // body at all.
        assertEquals("Error message is null", NetworkHelper.getErrorMessage(ResponseBody.create(json, "{\"status\":\"error\"}")));
        assertEquals("Response error body is null", NetworkHelper.getErrorMessage(null));
    }

    @Test
    public void signInKeepsThePasswordOutOfTheUrlAndHashesTheAndroidIdWithoutPhoneState() {
        // Only builds the request and reads its URL; nothing is sent.
        assertFalse(ContextKeeper.getNetwork().authorization(EMAIL, PASSWORD, "hash", 3).request().url().toString()
                .contains(PASSWORD));

        // Without READ_PHONE_STATE, the hash comes from ANDROID_ID instead of the device id set in
        // AppTestBase.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        assertEquals(ContextKeeper.md5("9774d56d682e549c"), ContextKeeper.getSettings().getImeiHash());
    }
}
