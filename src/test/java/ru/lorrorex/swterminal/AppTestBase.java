package ru.lorrorex.swterminal;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

import ru.lorrorex.schoolwalletapi.api.ContextKeeper;
import ru.lorrorex.stubserver.PaymentServer;
import ru.lorrorex.swterminal.activity.LoginActivity;
import ru.lorrorex.swterminal.activity.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The host's part for app tests: the payment-server stand-in, the endpoint setting, permissions, a device id. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String EMAIL = "cashier@school.example";
    protected static final String PASSWORD = "kassa2024";

    protected PaymentServer server;
    protected Application app;
    protected LoginActivity loginScreen;

    @Before
    public void startHost() throws Exception {
        server = PaymentServer.start("stubs/seed.json", 0);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.GET_ACCOUNTS);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        // the endpoint setting points the app at the stand-in; LoginActivity keeps a stored endpoint
        ContextKeeper.setContext(app, 3, server.url());
        // a quiet room: the microphone hears silence at the real pace
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                pause(size / 44);
                return size;
            }
        });
    }

    @After
    public void stopHost() {
        // the microphone fails, so sound receivers left running by the test end
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                return -1;
            }
        });
        pause(100);
        server.stop();
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs the main looper (and its delayed posts) until the condition holds, as network answers arrive. */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call()) return;
            Thread.sleep(10);
        }
        fail("condition not reached");
    }

    /** Logs in through the login screen as the cashier does and returns the started MainActivity intent. */
    protected Intent login(String email, String password) throws Exception {
        final LoginActivity login = loginScreen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.emailEdit)).setText(email);
        ((EditText) login.findViewById(R.id.passEdit)).setText(password);
        login.findViewById(R.id.startButton).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(login).peekNextStartedActivity() != null || latestDialogText() != null;
            }
        });
        return shadowOf(login).getNextStartedActivity();
    }

    /** Logs in the seed's cashier and opens MainActivity. */
    protected MainActivity loginToMain() throws Exception {
        Intent next = login(EMAIL, PASSWORD);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return start(MainActivity.class, next).get();
    }

    protected static <T extends Activity> ActivityController<T> start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** The message of the newest alert dialog on screen, or null. */
    protected static String latestDialogText() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing() || d instanceof android.app.ProgressDialog) return null;
        TextView message = (TextView) d.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    protected static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
