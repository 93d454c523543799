/*
 * Drives LoginActivity against the payment stub, started from its seed for each test, and checks
 * what a login leaves behind. It covers a first login that opens a shift, a repeated login that
 * skips authorization, refusals and the fields they clear, a failed shift check, the update prompt
 * and the login menu, and another user's open shift. In that last case login goes to
 * ReportActivity, the old shift is closed, and the next login opens a new shift. login() returns
 * the next started activity's intent, or null when a dialog appeared instead.
 */
package ru.lorrorex.swterminal;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import ru.lorrorex.schoolwalletapi.api.ContextKeeper;
import ru.lorrorex.swterminal.activity.LoginActivity;
import ru.lorrorex.swterminal.activity.MainActivity;
import ru.lorrorex.swterminal.activity.ReportActivity;
import ru.lorrorex.swterminal.activity.SettingsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginJobTest extends AppTestBase {

    @Test
    public void firstLoginAuthorizesRegistersPushAndOpensShift() throws Exception {
        // loginToMain already asserts that the started activity is MainActivity.
        MainActivity main = loginToMain();
        assertNotNull(main);
        // The seed's cashier is subscriber "1"; the push token is stored as part of the same
        // login.
        assertEquals("1", ContextKeeper.getSettings().getSubscriberID());
        assertNotNull(ContextKeeper.getSettings().getPushToken());
        // Exactly one shift exists, and it is open.
        assertEquals(1, server.state.shifts.size());
        assertTrue(server.state.shifts.get(0).open);
    }

    @Test
    public void savedLoginSkipsAuthorization() throws Exception {
        assertNotNull(login(EMAIL, PASSWORD));
        // Changing the password on the server only makes a second authorization fail, so the
        // passing login below proves none was sent.
        server.subscriber("1").password = "changed"; // a second authorization would now fail
        assertEquals(MainActivity.class.getName(), login(EMAIL, PASSWORD).getComponent().getClassName());
        // The repeated login reuses the open shift and creates no second one.
        assertEquals(1, server.state.shifts.size());
    }

    @Test
    public void refusalsShowTheirMessages() throws Exception {
        // A successful login first, so there are stored credentials to clear.
        assertNotNull(login(EMAIL, PASSWORD));
        assertEquals("Wrong email or password", refusal(EMAIL, "wrong"));
        // A wrong password clears the stored email and password.
        assertEquals("", ContextKeeper.getSettings().getEmail());
        assertEquals("", ContextKeeper.getSettings().getPass());
        // Empty fields are refused by the app's own texts, before any request is made.
        assertEquals(app.getString(R.string.login_email_empty), refusal("", PASSWORD));
        assertEquals(app.getString(R.string.login_pass_empty), refusal(EMAIL, ""));
        // The server's refusal text for an account without terminal rights is shown unchanged.
        assertEquals("У этого пользователя нет прав на работу с терминалом", refusal("parent@school.example", "parent1"));
        // None of the refusals opened a shift.
        assertEquals(1, server.state.shifts.size());
    }

    private String refusal(String email, String password) throws Exception {
        assertNull(login(email, password));
        String text = latestDialogText();
        // Dismissed so the next login's wait does not stop on this dialog, since latestDialogText
        // ignores dialogs that are not showing.
        latestAlert().dismiss();
        return text;
    }

    @Test
    public void failedShiftCheckLeavesTheLoginFormUsable() throws Exception {
        // The stub answers the shift-check endpoint with a failure.
        server.failing.add("device/subscriber/shift/check");
        assertNull(login(EMAIL, PASSWORD));
        // The message begins with the shift error text; more text may follow it.
        assertTrue(latestDialogText().startsWith(app.getString(R.string.shift_error)));
        // After the failure, the button and password field are enabled again for another try.
        assertTrue(loginScreen.findViewById(R.id.startButton).isEnabled());
        assertTrue(loginScreen.findViewById(R.id.passEdit).isEnabled());
    }

    @Test
    public void newerServerVersionAndLoginMenu() throws Exception {
        // A server version that the app treats as newer, which triggers the update prompt.
        server.state.version = 160;
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ShadowActivity screen = shadowOf(login);
        waitUntil(() -> latestDialogText() != null);
        assertEquals(app.getString(R.string.login_please_update), latestDialogText());
        // The positive button opens the store page for the app's package.
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> screen.peekNextStartedActivity() != null);
        assertEquals("market://details?id=ru.lorrorex.swterminal", screen.getNextStartedActivity().getDataString());

        screen.clickMenuItem(R.id.action_settings);
        Intent settings = screen.getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(SettingsActivity.GeneralPreferenceFragment.class.getName(),
                settings.getStringExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT));
        // Settings opens straight on the general fragment without the header list, and the
        // activity starts from that intent.
        assertTrue(settings.getBooleanExtra(PreferenceActivity.EXTRA_NO_HEADERS, false));
        assertNotNull(start(SettingsActivity.class, settings).get());

        screen.clickMenuItem(R.id.action_help);
        Intent help = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        // Help opens a web page with ACTION_VIEW.
        assertEquals("https://pay-service.example", help.getDataString());

        screen.clickMenuItem(R.id.action_about);
        assertEquals(Constants.about_app(login), latestDialogText());
    }

    @Test
    public void anotherUsersShiftIsClosedBeforeANewOne() throws Exception {
        // Subscriber "2" has an open shift on this device's hash.
        server.openShift(server.subscriber("2"), ContextKeeper.getSettings().getImeiHash());
        Intent next = login(EMAIL, PASSWORD);
        assertEquals(ReportActivity.class.getName(), next.getComponent().getClassName());
        // The default is true, so a missing extra would fail: the report screen opens without an
        // Up arrow.
        assertFalse(next.getBooleanExtra(ReportActivity.DISPLAY_HOME, true));

        ReportActivity report = start(ReportActivity.class, next).get();
        final TextView text = (TextView) report.findViewById(R.id.reportText);
        // The free-sale title appears only after both report requests succeed.
        waitUntil(() -> text.getText().toString().contains(app.getString(R.string.report_freesale_title)));
        // The first click closes the other user's shift.
        report.findViewById(R.id.shiftButton).performClick();
        waitUntil(() -> text.getText().toString().contains("Петров Сергей"));
        // The summary names shift 1, and the stub marks that shift closed.
        assertTrue(text.getText().toString().contains(app.getString(R.string.shift_shift) + " 1"));
        assertFalse(server.state.shifts.get(0).open);

        // The second click takes the shiftClosed branch and starts LoginActivity.
        report.findViewById(R.id.shiftButton).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(report).getNextStartedActivity().getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), login(EMAIL, PASSWORD).getComponent().getClassName());
        // The new login opens a second shift, owned by subscriber 1.
        assertEquals(2, server.state.shifts.size());
        assertEquals(1, server.state.shifts.get(1).subscriberid);
        assertTrue(server.state.shifts.get(1).open);
    }
}
