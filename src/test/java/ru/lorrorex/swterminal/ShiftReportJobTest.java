/*
 * Makes an item sale and a free sale through NetworkHelper, then checks the report screen and
 * shift closing. The expected texts are built by feeding hand-written JSON to Receipt's own
 * formatters, so the screen is compared with the same formatting of the expected totals, not with
 * fixed strings. Closing the shift is checked both on the server and in the app's shared
 * preferences. The second test formats a shift report with large quantities and sums.
 */
package ru.lorrorex.swterminal;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.lorrorex.schoolwalletapi.api.ContextKeeper;
import ru.lorrorex.schoolwalletapi.api.data.ReportList;
import ru.lorrorex.schoolwalletapi.api.data.Shift;
import ru.lorrorex.schoolwalletapi.api.helpers.NetworkHelper;
import ru.lorrorex.schoolwalletapi.api.helpers.RequestCallback;
import ru.lorrorex.stubserver.PaymentServer;
import ru.lorrorex.swterminal.activity.MainActivity;
import ru.lorrorex.swterminal.activity.ReportActivity;
import ru.lorrorex.swterminal.utils.Receipt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class ShiftReportJobTest extends AppTestBase {
    /**
     * Rows expected from the item sale of ids 3, 3 and 7: two buns at 25.5 give 51 and one tea
     * gives 15, a sale sum of 66.
     */
    private static final String ROWS = "{name:'Булочка с маком',quantity:2,articlesum:51},{name:'Чай',quantity:1,articlesum:15}";

    @Test
    public void reportsMatchTheSalesAndClosingShowsTheShiftReport() throws Exception {
        MainActivity main = loginToMain();
        final List<Object> done = new ArrayList<>();
        // collect adds each result to done, so a size of 2 means both sales have succeeded; the
        // item sale is for pupil 101, and the free sale of 12.5 is in cash.
        NetworkHelper.writeSale(1, "3,3,7", "101", "sonic", collect(done));
        NetworkHelper.performFreesale(2, 12.5f, PaymentServer.CASH, "cash", collect(done));
        waitUntil(() -> done.size() == 2);

        shadowOf(main).clickMenuItem(R.id.action_report);
        Intent next = shadowOf(main).getNextStartedActivity();
        // A report opened from the menu carries DISPLAY_HOME set to true.
        assertTrue(next.getBooleanExtra(ReportActivity.DISPLAY_HOME, false));
        ReportActivity report = start(ReportActivity.class, next).get();
        final TextView text = (TextView) report.findViewById(R.id.reportText);
        // The sales were just made, so the report rows carry today's date in yyyy-MM-dd form.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        final String free = app.getString(R.string.report_freesale_title) + "\n"
                + Receipt.getFreesaleReportString(parse("{date:'" + today + "',quantity:1,sum:12.5}", ReportList.class));
        // The free sale section comes last, so its arrival marks a complete text; the whole text
        // is then the item report followed by that section.
        waitUntil(() -> text.getText().toString().endsWith(free));
        assertEquals(Receipt.getReportString(parse("{date:'" + today + "',quantity:1,sum:66,articles:[" + ROWS + "]}",
                ReportList.class)) + free, text.getText().toString());

        SharedPreferences prefs = app.getSharedPreferences(Constants.PREFS, 0);
        assertTrue(prefs.contains(Constants.PREFS_SHIFTID));
        // Closing the shift shows the shift report: approved 66 + 12.5 = 78.5, with the free sale
        // listed as a row under PaymentServer.FREESALE_NAME.
        report.findViewById(R.id.shiftButton).performClick();
        final String shiftReport = Receipt.getShiftReportString(parse("{shiftid:1,subscribername:'Иванова Мария',"
                + "approved:{sum:78.5,articles:[" + ROWS + ",{name:'" + PaymentServer.FREESALE_NAME
                + "',quantity:1,articlesum:12.5}]}}", Shift.class), report);
        waitUntil(() -> text.getText().toString().equals(shiftReport));
        // The server's shift is closed, and both shift keys are removed from the preferences.
        assertFalse(server.state.shifts.get(0).open);
        assertFalse(prefs.contains(Constants.PREFS_SHIFTID));
        assertFalse(prefs.contains(Constants.PREFS_SHIFT_SUBID));
    }

    @Test
    public void longRowsKeepTheirNamesOnAPhone() {
        // The currency is set so that amounts render with the ruble suffix the row below expects.
        ContextKeeper.setCurrency("RUB");
        String part = "{sum:18000,articles:[{name:'Чай',quantity:1200,articlesum:18000}]}";
        String report = Receipt.getShiftReportString(parse("{shiftid:2,subscribername:'Иванова Мария',approved:"
                + part + ",repaid:" + part + "}", Shift.class), app);
        // Three pieces mean the full row occurs exactly twice, once in the approved part and once
        // in the repaid part, with the name kept whole despite the long numbers.
        assertEquals(3, report.split("\nЧай 1200 шт. =18000.00 руб.\n").length);
    }

    private static <T> T parse(String json, Class<T> type) {
        return new Gson().fromJson(json, type);
    }

    /**
     * Any error reported to the callback fails the test at once.
     */
    private static <T> RequestCallback<T> collect(final List<Object> into) {
        return new RequestCallback<T>() {
            public void onSuccess(T result) {
                into.add(result);
            }

            public void onError(String error) {
                fail(error);
            }
        };
    }
}
