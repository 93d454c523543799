/*
 * Runs the terminal's sign-in screen: it sets up the window and the API context, checks runtime
 * permissions on every start and the app version on every resume, then signs the user in. Pressing
 * start checks the typed email and password. It then skips authorization when they match the saved
 * ones and a push token and canteen id are stored; otherwise it authorizes and registers for push,
 * and saves the credentials only after that succeeds. Both paths end in a shift check. That check
 * goes to the main menu, goes to the report screen to close an older shift, or opens a new shift
 * first. Each failure re-enables the inputs and shows a dialog.
 */
package ru.lorrorex.swterminal.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

import ru.lorrorex.schoolwalletapi.api.ContextKeeper;
import ru.lorrorex.schoolwalletapi.api.data.AppVersion;
import ru.lorrorex.schoolwalletapi.api.data.AuthResponse;
import ru.lorrorex.schoolwalletapi.api.data.RequestStatus;
import ru.lorrorex.schoolwalletapi.api.data.Shift;
import ru.lorrorex.schoolwalletapi.api.helpers.NetworkHelper;
import ru.lorrorex.schoolwalletapi.api.helpers.PushCreator;
import ru.lorrorex.schoolwalletapi.api.helpers.RequestCallback;
import ru.lorrorex.schoolwalletapi.api.helpers.SettingsHelper;
import ru.lorrorex.swterminal.Constants;
import ru.lorrorex.swterminal.R;
import ru.lorrorex.swterminal.utils.DialogHelper;
import ru.lorrorex.swterminal.utils.Localizator;

public class LoginActivity extends AppCompatActivity {

    /**
     * Used as the log tag only in the shift-check flow; the other log calls pass their own literal
     * tags.
     */
    private String TAG = "LoginActivity";
    /**
     * Taken from ContextKeeper in onCreate, after setContext, and stays null until then; it holds
     * the saved credentials, keys and ids that the login shortcut and resetAuth read and write.
     */
    private SettingsHelper settings;

    private EditText loginEdit, passEdit;
    private ProgressBar progressBar;
    private Button startButton;
    /**
     * One progress dialog is reused across all shift steps; its message is changed as the flow
     * moves on, and it is dismissed by openMenu, openReport or a shift-check error.
     */
    private ProgressDialog pd;

    /**
     * Captured on the start click and written to settings by saveSettings only once push
     * registration succeeds.
     */
    private String email, password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that it applies to the layout inflated next.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        if (!Constants.isLargeTablet(getApplicationContext()))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // These flags let the terminal show over the lock screen, wake the display when opened,
        // and keep the screen on while this activity is visible.
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if ("https://pay-service.example".equals("http://staging.example"))
            showSnackbar("Используется тестовый сервер");

        // ContextKeeper must be given the application context and base URL before getSettings or
        // any NetworkHelper call below, so this line has to stay ahead of them.
        ContextKeeper.setContext(this.getApplicationContext(), 3, "https://pay-service.example");
        settings = ContextKeeper.getSettings();
        ContextKeeper.setCurrency(Constants.CURRENCY);

        loginEdit = findViewById(R.id.emailEdit);
        passEdit = findViewById(R.id.passEdit);
        progressBar = findViewById(R.id.progressBar);
        startButton = findViewById(R.id.startButton);

        // Prefills the fields with the last saved credentials, so a returning user usually only
        // presses start and can take the shortcut in onStartClick.
        loginEdit.setText(settings.getEmail());
        passEdit.setText(settings.getPass());

        // With readAgain false, the preference defaults are applied only if they have not been
        // applied before, so values the user changed are kept.
        PreferenceManager.setDefaultValues(this, R.xml.pref_general, false);

        pd = new ProgressDialog(this);
    }

    /**
     * Unlike disableViews, this also hides the progress bar, so error paths need only this one
     * call to restore the screen.
     */
    private void enableViews(){
        progressBar.setVisibility(View.INVISIBLE);
        loginEdit.setEnabled(true);
        passEdit.setEnabled(true);
        startButton.setEnabled(true);
    }
    /**
     * Leaves the progress bar alone; onStartClick shows it separately.
     */
    private void disableViews(){
        loginEdit.setEnabled(false);
        passEdit.setEnabled(false);
        startButton.setEnabled(false);
    }

    /**
     * Left empty so the back key cannot leave the login screen.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so coming back from the system settings screen re-checks what the
        // user changed there.
        checkPermissions();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, including after returning from the store page opened by the update
        // prompt.
        checkUpdates();
    }

    private void checkUpdates(){
        progressBar.setVisibility(View.VISIBLE);

        // The inputs stay as they are until this request answers; both outcomes call enableViews.
        NetworkHelper.appVersion(3, new RequestCallback<AppVersion>() {
            @Override
            public void onSuccess(AppVersion response) {
                Log.d("Login", "App version check success");
                Log.d("Login", "App version on server: " + response.getVersion() + ", current: " + 159);
                progressBar.setVisibility(View.INVISIBLE);
                enableViews();
                // Only a server version strictly greater than the built-in value prompts an
                // update; an equal one does not.
                if (response.getVersion() > 159) {
                    Log.d("Login", "Old apk, please update");
                    showUpdateAlert();
                }
            }

            @Override
            public void onError(String error) {
                enableViews();
                showAlertDialog(ContextKeeper.localize(error));
            }
        });
    }

    private void showUpdateAlert() {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(R.string.login_please_update)
                .setCancelable(true)
                .setPositiveButton(R.string.all_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final String appPackageName = getPackageName();
                        // The market scheme is tried first; if no app can handle it,
                        // ActivityNotFoundException falls back to opening the store's web page.
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                    }
                })
                .create();
        alertDialog.show();
        // Applied after show because the dialog's views exist only once it is shown.
        DialogHelper.setAlertDialogFontSize(alertDialog);
    }

    /**
     * Returns false when a request was issued and true below Android M, where permissions are
     * granted at install; onStart ignores the result.
     */
    private boolean checkPermissions() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO, Manifest.permission.GET_ACCOUNTS};
            List<String> permissionsRequest = new ArrayList<>();

            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
                    permissionsRequest.add(permission);
            }

            if (permissionsRequest.size() > 0) {
                Log.d("Permissions", "Permissions to request: " + permissionsRequest.toString());
                // Request code 0; the answer arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, permissionsRequest.toArray(new String[permissionsRequest
                        .size()]), 0);
                return false;
            }
        }
        return true;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        boolean allPermissionsGranted = true;
        boolean allPermissionsDenied = false;

        // A denied permission whose rationale is no longer offered means the system will not
        // prompt again. For example, one permission granted and one denied with "don't ask again"
        // gives granted false and denied true.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                if (!shouldShowRequestPermissionRationale(permissions[i])) {
                    allPermissionsDenied = true;
                }
                allPermissionsGranted = false;
            }
        }

        if (allPermissionsGranted)
            return;

        // With a permanent denial, re-requesting would show nothing, so the user is sent to this
        // app's system settings page instead; the dialog cannot be cancelled.
        if (allPermissionsDenied) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage(getString(R.string.all_error_permissions))
                    .setCancelable(false)
                    .setPositiveButton(R.string.all_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // NEW_TASK opens the settings screen in its own task, away from this
                            // activity's.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    })
                    .create()
                    .show();
        } else {
            Log.w(getClass().getSimpleName(), "Not all required permissions were granted. Retrying...");
            showSnackbar(getString(R.string.all_error_permissions));
            // Requests again at once; this repeats until everything is granted or something is
            // denied permanently.
            checkPermissions();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            Intent i = new Intent(this, SettingsActivity.class);
            // Opens the general preference fragment directly and hides the header list.
            i.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsActivity.GeneralPreferenceFragment.class.getName());
            i.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
            startActivity(i);
            return true;
        }

        if (id == R.id.action_help) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://pay-service.example")));
            return true;
        }

        if (id == R.id.action_about) {
            showAlertDialog(Constants.about_app(this));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void showSnackbar(String message) {
        // The snackbar needs the layout's root view; if it is missing, the message is only logged.
        View parentLayout = findViewById(R.id.layout);
        if (parentLayout != null) {
            Snackbar snackbar = Snackbar.make(parentLayout, message, Snackbar.LENGTH_LONG);
            snackbar.show();
        } else
            Log.d("snackbar", "cannot find parent view. snackbar message: " + message);
    }

    public void showAlertDialog(String message) {
        // The OK button has no listener, so it only closes the dialog.
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(message)
                .setCancelable(true)
                .setNegativeButton(R.string.all_ok, null)
                .create();

        alertDialog.show();
        DialogHelper.setAlertDialogFontSize(alertDialog);
    }

    private void saveSettings() {
        // Called only after push registration succeeds, so failed attempts never overwrite the
        // stored credentials.
        settings.setEmail(email).setPass(password);
    }

    /**
     * Clearing the push token also makes the shortcut in onStartClick fail, so the next start
     * always performs full authorization.
     */
    private void resetAuth() {
        settings
                .setPrivateKey(null)
                .setSubscriberName(null)
                .setEmail(null)
                .setPass(null)
                .setINN(null)
                .setOGRN(null)
                .setPushToken(null);
    }

    //CLICK HANDLERS

    public void onStartClick(View view) {
        email = loginEdit.getText().toString();
        password = passEdit.getText().toString();

        // An empty field stops here, before the inputs are disabled, so no re-enable is needed.
        if (email == null || email.length() == 0) {
            showAlertDialog(getString(R.string.login_email_empty));
            return;
        }

        if (password == null || password.length() == 0) {
            showAlertDialog(getString(R.string.login_pass_empty));
            return;
        }

        disableViews();
        progressBar.setVisibility(View.VISIBLE);

        // The shortcut needs all four conditions. For example, the same email and password with a
        // stored token but canteen id 0 still goes through authorize.
        if (email.compareTo(settings.getEmail()) == 0 && password.compareTo(settings.getPass()) == 0 && settings.getPushToken() != null && settings.getCanteenId() != 0) {
            Log.d("Login", "Authorization is not needed");
            checkServer();
        } else {
            Log.d("Login", "Authorization is required");

            NetworkHelper.authorize(email, password, new RequestCallback<AuthResponse>() {
                @Override
                public void onSuccess(AuthResponse response) {
                    Log.d("Login", "Authorization: success");
                    // Company details and canteen id are stored right away, while the email and
                    // password wait for saveSettings after push registration.
                    ContextKeeper.getSettings().setINN(response.getInn())
                            .setOGRN(response.getOgrn())
                            .setCanteenId(response.getCanteenid());
                    pushRegistration();
                }

                @Override
                public void onError(String error) {
                    enableViews();
                    showAlertDialog(ContextKeeper.localize(error));
                    resetAuth();
                    // Only the login field depends on the condition; the password field is cleared
                    // after every authorization error.
                    if (error.contains("permission"))
                        loginEdit.setText("");
                    passEdit.setText("");
                }
            });
        }
    }

    private void pushRegistration() {
        // Runs push registration with execute. Success saves the credentials and moves on to the
        // shift check; failure wipes auth state like a failed login.
        new PushCreator(this, new RequestCallback<RequestStatus>() {
            @Override
            public void onSuccess(RequestStatus status) {
                Log.d("Push token", "Registration: success");
                saveSettings();
                startServiceActivity();
            }

            @Override
            public void onError(String error) {
                Log.d("Push token", "Push registration error");
                enableViews();
                showAlertDialog(getString(R.string.login_error_registration) + "\n" + ContextKeeper.localize(error));
                resetAuth();
            }
        }).execute();
    }

    private void checkServer() {
        // Used on the shortcut path in place of authorization, to confirm the server answers
        // before the shift check.
        NetworkHelper.checkServer(new RequestCallback<RequestStatus>() {
            @Override
            public void onSuccess(RequestStatus response) {
                startServiceActivity();
            }

            @Override
            public void onError(String error) {
                enableViews();
                showAlertDialog(ContextKeeper.localize(error));
            }
        });
    }

    private void startServiceActivity() {
        // The dialog cannot be cancelled, so the user cannot interrupt the shift flow.
        pd.setMessage(getString(R.string.shift_opening));
        pd.setCancelable(false);
        pd.show();
        NetworkHelper.shiftCheck(new RequestCallback<Shift>() {
            @Override
            public void onSuccess(Shift response) {
                // A non-negative shift id means the server has an open shift; a negative one means
                // all shifts are closed.
                if (response.getShiftid() >= 0) {
                    Log.d(TAG, "есть открытая смена");
                    SharedPreferences sPref = getSharedPreferences(Constants.PREFS, MODE_PRIVATE);
                    // Defaults of -1 mean no shift was recorded on this device, so any open server
                    // shift counts as a different one.
                    int prev_shiftID = sPref.getInt(Constants.PREFS_SHIFTID, -1);
                    int prev_subID = sPref.getInt(Constants.PREFS_SHIFT_SUBID, -1);
                    Log.d(TAG, prev_shiftID + " " + prev_subID);
                    if (prev_shiftID == response.getShiftid()) {
                        Log.d(TAG, "открыта текущая смена.");
                        // The stored subscriber id is compared as text with the current one. For
                        // example, stored 12 and current "12" go to the menu, while current "15"
                        // goes to the report screen to close the shift first.
                        if (Integer.toString(prev_subID).compareTo(ContextKeeper.getSettings().getSubscriberID()) == 0) {
                            Log.d(TAG, "вошел тот же пользователь, который открыл смену. открывать новую не нужно.");
                            openMenu();
                        } else {
                            Log.d(TAG, "вошел другой пользователь. необходимо вначале закрыть старую смену.");
                            pd.setMessage(getString(R.string.shift_close_prev));
                            openReport();
                        }
                    } else {
                        Log.d(TAG, "открыта какая-то другая смена. ее нужно закрыть.");
                        pd.setMessage(getString(R.string.shift_close_prev));
                        openReport();
                    }
                } else {
                    Log.d(TAG, "все смены закрыты. необходимо открыть новую.");
                    // Opens a new shift; on success its id and subscriber id are saved so the next
                    // login can recognise it.
                    NetworkHelper.shiftOpen(new RequestCallback<Shift>() {
                        @Override
                        public void onSuccess(Shift shift) {
                            Log.d("Login", "onSuccess: shift opened " + shift.getShiftid());
                            SharedPreferences sPref = getSharedPreferences(Constants.PREFS, MODE_PRIVATE);
                            SharedPreferences.Editor ed = sPref.edit();
                            ed.putInt(Constants.PREFS_SHIFTID, shift.getShiftid());
                            ed.putInt(Constants.PREFS_SHIFT_SUBID, shift.getSubscriberid());
                            // apply writes in the background, and the values are read back only on
                            // a later login.
                            ed.apply();
                            pd.setMessage(getString(R.string.shift_opened));
                            openMenu();
                        }

                        @Override
                        public void onError(String error) {
                            // A failed open still leads to the report screen, with the error shown
                            // in the dialog until openReport dismisses it.
                            Log.e("Login", "onError: " + Localizator.localize(error));
                            pd.setMessage(getString(R.string.shift_open_error) + "\n" + Localizator.localize(error));
                            openReport();
                        }
                    });
                }
            }

            @Override
            public void onError(String error) {
                // Only a failed shift check returns to the login form; every other branch leaves
                // through openMenu or openReport.
                pd.dismiss();
                enableViews();
                showAlertDialog(getString(R.string.shift_error) + "\n" + Localizator.localize(error));
            }
        });
    }

    private void openMenu() {
        // The 500 ms delay keeps the dialog's last message readable; finish removes the login
        // screen from the back stack.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                pd.dismiss();
                Intent i = new Intent(LoginActivity.this, MainActivity.class);
                startActivity(i);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                finish();
            }
        }, 500);
    }

    private void openReport() {
        // The 2000 ms delay leaves time to read the closing or error message. The clear-task flags
        // make the report screen the only activity in the task, and DISPLAY_HOME false is passed
        // to it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                pd.dismiss();
                Intent intent = new Intent(LoginActivity.this, ReportActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra(ReportActivity.DISPLAY_HOME, false);
                startActivity(intent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                finish();
            }
        }, 2000);
    }
}
