/*
 * Checks, outside the job flows, small rules the job tests rely on: Localizator mapping server
 * shift errors to local text, CurrencyWatcher limiting an amount field to two decimals, Receipt's
 * 48-character rows and buyer line, and SettingsHelper clearing stored settings whose version is
 * too old. These tests use the Robolectric application directly rather than AppTestBase and a
 * login.
 */
package ru.lorrorex.swterminal;

import android.app.Application;
import android.content.Context;
import android.widget.EditText;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.lorrorex.schoolwalletapi.api.ContextKeeper;
import ru.lorrorex.schoolwalletapi.api.data.SaleWrite;
import ru.lorrorex.schoolwalletapi.api.helpers.SettingsHelper;
import ru.lorrorex.swterminal.utils.CurrencyWatcher;
import ru.lorrorex.swterminal.utils.Localizator;
import ru.lorrorex.swterminal.utils.Receipt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the jobs rest on: shift texts, the amount field, the receipt layout, the settings reset. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void shiftErrorsGetTheirTexts() {
        // Known shift messages are replaced; only a fragment of each local text is checked.
        assertTrue(Localizator.localize("The shift on this device is opened by a different user").contains("(чужая)"));
        assertTrue(Localizator.localize("The shift of this user is opened on a different device").contains("на другом устройстве"));
        assertTrue(Localizator.localize("The shift is outdated").contains("устарела"));
        // An unknown message passes through unchanged.
        assertEquals("insufficient funds", Localizator.localize("insufficient funds"));
    }

    @Test
    public void amountKeepsTwoDecimals() {
        EditText amount = new EditText(app);
        amount.addTextChangedListener(new CurrencyWatcher(amount));
        // Appending one character at a time fires the watcher on each edit; the third decimal '5'
        // is dropped, leaving 12.34.
        for (char c : "12.345".toCharArray()) amount.append(String.valueOf(c));
        assertEquals("12.34", amount.getText().toString());
        EditText filled = new EditText(app);
        filled.setText("12.34");
        // The watcher is added after the text is set and still rejects a third decimal appended
        // later.
        filled.addTextChangedListener(new CurrencyWatcher(filled));
        filled.append("5");
        assertEquals("12.34", filled.getText().toString());
    }

    @Test
    public void receiptRowsAndCashBuyer() {
        ContextKeeper.setContext(app, 3, "http://127.0.0.1/");
        String longName = "Запеканка творожная со сметаной и ягодным соусом, порция";
        SaleWrite sale = new Gson().fromJson("{\"orderid\":\"1001\",\"sum\":66,\"buyerid\":\"9999999\",\"items\":["
                + "{\"name\":\"Булочка с маком\",\"price\":25.5,\"quantity\":2},{\"name\":\"" + longName + "\",\"price\":15,\"quantity\":1}]}",
                SaleWrite.class);
        String receipt = Receipt.getReceiptString(sale);
        // Each row ends with the quantity and the line total; for two buns that is 2 × 25.5 = 51.
        String two = " 2 шт. =" + ContextKeeper.currencyString(51f), one = " 1 шт. =" + ContextKeeper.currencyString(15f);
        // A short name is padded on the right, so name plus suffix fill exactly 48 characters.
        assertTrue(receipt.contains("\n" + String.format("%-" + (48 - two.length()) + "s", "Булочка с маком") + two + "\n"));
        // A name too long is cut to 48 minus the suffix length, so the suffix still fits on the
        // row.
        assertTrue(receipt.contains("\n" + longName.substring(0, 48 - one.length()) + one + "\n"));
        // With buyerid 9999999 the receipt has no student id line.
        assertFalse(receipt.contains(app.getString(R.string.receipt_studentid)));
        sale.setBuyerid("101");
        // Any other buyer id, such as 101, adds the label and the id on a line of its own.
        assertTrue(Receipt.getReceiptString(sale).contains("\n" + app.getString(R.string.receipt_studentid) + " 101\n"));
    }

    @Test
    public void settingsBelowCriticalVersionAreCleared() {
        // Stores version 105 with an email; the new SettingsHelper then reports a critical update
        // and an empty email, so the old values were cleared.
        app.getSharedPreferences("schoolwallet_notify", Context.MODE_PRIVATE).edit().putInt("version", 105).putString("email", "a@b").commit();
        SettingsHelper old = new SettingsHelper(app);
        assertTrue(old.getCriticalUpdate());
        assertEquals("", old.getEmail());
        old.setEmail("a@b");
        // A second helper sees no critical update, so the first one stored a current version, and
        // the email set after clearing survives.
        SettingsHelper current = new SettingsHelper(app);
        assertFalse(current.getCriticalUpdate());
        assertEquals("a@b", current.getEmail());
    }
}
