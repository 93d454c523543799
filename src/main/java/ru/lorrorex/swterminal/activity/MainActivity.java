/*
 * Runs the terminal's main screen. It starts PrinterService, then either shows MenuFragmentTablet
 * on a large tablet or, on a phone, locks portrait and builds two tabs that swap MenuFragmentPhone
 * and InputFragmentPhone into mainContainer. As MenuInputInterface it receives a confirmed order
 * and opens PaymentActivity with the sum and article list. The options menu opens the return, menu
 * update, report, push and settings screens and shows an about dialog.
 */
package ru.lorrorex.swterminal.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import ru.lorrorex.swterminal.Constants;
import ru.lorrorex.swterminal.R;
import ru.lorrorex.swterminal.utils.DialogHelper;
import ru.lorrorex.swterminal.utils.PrinterService;

public class MainActivity extends AppCompatActivity implements MenuInputInterface {

    private static final String TAG = "MainActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Only phones are locked to portrait; large tablets keep free rotation.
        if (!Constants.isLargeTablet(getApplicationContext()))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Called on every onCreate; starting a running service only delivers a new start request
        // to it.
        startService(new Intent(this, PrinterService.class));

        TabLayout tabs = findViewById(R.id.mainTabs);
        // Returns early on tablets, so the tab listener is never registered there.
        if (Constants.isLargeTablet(getApplicationContext())) {
            tabs.setVisibility(View.GONE);
            showFragment(MenuFragmentTablet.newInstance());
            return;
        }

        tabs.addTab(tabs.newTab().setText(R.string.main_tab_menu));
        tabs.addTab(tabs.newTab().setText(R.string.main_tab_input));
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            // Position 0 is the menu tab and any other is the input tab; each selection makes a
            // new fragment, so no fragment state is reused.
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (tab.getPosition() == 0)
                    showFragment(MenuFragmentPhone.newInstance());
                else
                    showFragment(InputFragmentPhone.newInstance());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // Added tabs select the first tab before the listener exists, so the listener does not
        // fire for it and the menu fragment is shown here.
        showFragment(MenuFragmentPhone.newInstance());
    }

    private void showFragment(Fragment fragment) {
        // Replace is not added to the back stack, so Back leaves the activity instead of returning
        // to an earlier tab.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.mainContainer, fragment)
                .commit();
    }

    @Override
    public void onConfirmPaymentPressed(float sum, String list) {
        Log.d(TAG, "payment: " + sum + " " + list);
        // The sum travels as a float and the article list as one string, under PaymentActivity's
        // own keys.
        Intent i = new Intent(this, PaymentActivity.class);
        i.putExtra(PaymentActivity.EXTRA_SUM, sum);
        i.putExtra(PaymentActivity.EXTRA_ARTICLES, list);
        startActivity(i);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // MenuFragmentTablet handles refresh but brings no menu of its own; the phone menu has its own.
        menu.findItem(R.id.action_refresh).setVisible(Constants.isLargeTablet(getApplicationContext()));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_return:
                startActivity(new Intent(this, ReturnActivity.class));
                return true;
            case R.id.action_update_menu:
                startActivity(new Intent(this, UpdateMenuActivity.class));
                return true;
            case R.id.action_report:
                Intent report = new Intent(this, ReportActivity.class);
                // Tells ReportActivity to show its home button.
                report.putExtra(ReportActivity.DISPLAY_HOME, true);
                startActivity(report);
                return true;
            case R.id.action_push:
                startActivity(new Intent(this, PushActivity.class));
                return true;
            case R.id.action_settings:
                Intent settings = new Intent(this, SettingsActivity.class);
                // Opens GeneralPreferenceFragment directly, and EXTRA_NO_HEADERS skips the header
                // list.
                settings.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsActivity.GeneralPreferenceFragment.class.getName());
                settings.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
                startActivity(settings);
                return true;
            case R.id.action_about:
                AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.app_name)
                        .setMessage(Constants.about_app(this))
                        .setCancelable(true)
                        .setNegativeButton(R.string.all_ok, null)
                        .create();
                alertDialog.show();
                // Runs after show(), once the dialog's views exist.
                DialogHelper.setAlertDialogFontSize(alertDialog);
                return true;
        }
        // Unhandled items, such as the home button, go to the framework.
        return super.onOptionsItemSelected(item);
    }
}
