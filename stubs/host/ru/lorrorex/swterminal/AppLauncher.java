/*
 * Stand-in for the Android device that hosts the app: Robolectric runs it on this machine.
 * It does the host's part and no more: grants the permissions, gives the device an id, points the
 * endpoint setting at the payment server (system property "endpoint", by default the stand-in on
 * 127.0.0.1:8080), launches the launcher activity as Android would, and prints what the login screen shows.
 * Run: mvn -q test -Dtest=AppLauncher -Dendpoint=http://127.0.0.1:8080/
 */
package ru.lorrorex.swterminal;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import ru.lorrorex.schoolwalletapi.api.helpers.SettingsHelper;
import ru.lorrorex.swterminal.activity.LoginActivity;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.GET_ACCOUNTS);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        new SettingsHelper(app).setEndpointURL(System.getProperty("endpoint", "http://127.0.0.1:8080/"));

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        View progress = login.findViewById(R.id.progressBar);
        for (int i = 0; i < 300 && progress.getVisibility() == View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }

        System.out.println("== " + login.getTitle());
        System.out.println("e-mail: [" + ((EditText) login.findViewById(R.id.emailEdit)).getHint() + "] "
                + ((EditText) login.findViewById(R.id.emailEdit)).getText());
        System.out.println("password: [" + ((EditText) login.findViewById(R.id.passEdit)).getHint() + "]");
        Button start = (Button) login.findViewById(R.id.startButton);
        System.out.println("button: " + start.getText() + (start.isEnabled() ? "" : " (disabled)"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (progress.getVisibility() == View.VISIBLE) {
            System.out.println("version check: no answer yet");
        } else if (dialog != null && dialog.isShowing()) {
            System.out.println("version check: " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
        } else {
            System.out.println("version check: this version is current");
        }
    }
}
