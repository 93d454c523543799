/*
 * Shows today's approved article-sale report followed by the free-sale report, lets the cashier
 * close the current shift, and prints whatever the report view holds. onCreate binds the views and
 * starts loadReports, which chains two network requests: the free-sale request starts only after
 * the article report has arrived. onShiftClicked checks for an open shift and closes it.
 * onShiftClosed then sets the shiftClosed flag, so the next click on the same button goes to
 * LoginActivity instead of closing again. Every network failure is shown in showAlertDialog with
 * the localized server text.
 */
package ru.lorrorex.swterminal.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import ru.fendafen.btprinter.PrinterHelper;
import ru.lorrorex.schoolwalletapi.api.ContextKeeper;
import ru.lorrorex.schoolwalletapi.api.data.ReportList;
import ru.lorrorex.schoolwalletapi.api.data.Shift;
import ru.lorrorex.schoolwalletapi.api.helpers.NetworkHelper;
import ru.lorrorex.schoolwalletapi.api.helpers.RequestCallback;
import ru.lorrorex.swterminal.Constants;
import ru.lorrorex.swterminal.R;
import ru.lorrorex.swterminal.utils.DialogHelper;
import ru.lorrorex.swterminal.utils.PrinterService;
import ru.lorrorex.swterminal.utils.Receipt;

public class ReportActivity extends AppCompatActivity {

    /**
     * Intent extra key; when true and an action bar exists, the Up arrow is shown, and
     * onOptionsItemSelected turns its press into finish().
     */
    public static final String DISPLAY_HOME = "display_home";

    private static final String TAG = "ReportActivity";
    private static final String REPORT_TYPE = "approved";
    private static final String FREESALE_AUTHTYPE = "all";

    private TextView reportText;
    private Button shiftButton;
    /**
     * False until onShiftClosed runs; it switches the shift button from closing the shift to
     * returning to login.
     */
    private boolean shiftClosed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);

        // Only large tablets may rotate; all other devices are held in portrait.
        if (!Constants.isLargeTablet(getApplicationContext()))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        if (getIntent().getBooleanExtra(DISPLAY_HOME, false) && getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        reportText = findViewById(R.id.reportText);
        shiftButton = findViewById(R.id.shiftButton);

        // Runs after both views are bound, because the request callbacks write into reportText.
        loadReports();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadReports() {
        // The date is formatted once and reused by both requests, so the two reports cover the
        // same day even if midnight passes between them.
        final String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        NetworkHelper.getArticlesSaleReport(REPORT_TYPE, date, new RequestCallback<ReportList>() {
            @Override
            public void onSuccess(ReportList response) {
                // setText replaces anything shown before; the free-sale section is appended later,
                // so the order on screen is article report, free-sale title, free-sale lines.
                reportText.setText(Receipt.getReportString(response));
                NetworkHelper.getFreesaleReport(REPORT_TYPE, date, FREESALE_AUTHTYPE, new RequestCallback<ReportList>() {
                    @Override
                    public void onSuccess(ReportList response) {
                        reportText.append(getString(R.string.report_freesale_title) + "\n" + Receipt.getFreesaleReportString(response));
                    }

                    @Override
                    public void onError(String error) {
                        // A failure here keeps the article report on screen and adds no free-sale
                        // section.
                        showAlertDialog(ContextKeeper.localize(error));
                    }
                });
            }

            @Override
            public void onError(String error) {
                showAlertDialog(ContextKeeper.localize(error));
            }
        });
    }

    /**
     * Two modes: after the shift is closed the button leads to login, otherwise it starts the
     * check-then-close sequence.
     */
    public void onShiftClicked(View view) {
        if (shiftClosed) {
            Intent intent = new Intent(this, LoginActivity.class);
            // NEW_TASK with CLEAR_TASK removes this and every other activity of the task, so Back
            // cannot return to the closed shift's report.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return;
        }

        // Disabled so a second tap cannot send another close while one is in flight; each error
        // path re-enables it, and success re-enables it in onShiftClosed.
        shiftButton.setEnabled(false);
        NetworkHelper.shiftCheck(new RequestCallback<Shift>() {
            @Override
            public void onSuccess(Shift response) {
                // A negative shift id means the server has no open shift; this is handled like a
                // closed shift, so the button still leads to login.
                if (response.getShiftid() < 0) {
                    onShiftClosed(getString(R.string.report_no_open_shift));
                    return;
                }
                NetworkHelper.shiftClose(response.getShiftid(), new RequestCallback<Shift>() {
                    @Override
                    public void onSuccess(Shift shift) {
                        Log.d(TAG, "shift closed " + shift.getShiftid());
                        onShiftClosed(Receipt.getShiftReportString(shift, ReportActivity.this));
                    }

                    @Override
                    public void onError(String error) {
                        shiftButton.setEnabled(true);
                        showAlertDialog(ContextKeeper.localize(error));
                    }
                });
            }

            @Override
            public void onError(String error) {
                shiftButton.setEnabled(true);
                showAlertDialog(ContextKeeper.localize(error));
            }
        });
    }

    private void onShiftClosed(String text) {
        shiftClosed = true;
        reportText.setText(text);
        // Removes the stored shift id and sub id; apply() writes asynchronously and does not block
        // the UI thread.
        getSharedPreferences(Constants.PREFS, MODE_PRIVATE).edit()
                .remove(Constants.PREFS_SHIFTID)
                .remove(Constants.PREFS_SHIFT_SUBID)
                .apply();
        // The button now shows the OK label, and its next click takes the shiftClosed branch.
        shiftButton.setText(R.string.all_ok);
        shiftButton.setEnabled(true);
    }

    public void onPrintClicked(View view) {
        PrinterHelper printer = PrinterService.getPrinter();
        if (printer != null) {
            // Prints the text on screen at the moment of the click: the reports, or the shift
            // summary once the shift is closed.
            printer.printString(reportText.getText().toString());
            printer.cutPaper(Receipt.SONIC_PAY);
        } else {
            showAlertDialog(getString(R.string.all_printer_error));
        }
    }

    private void showAlertDialog(String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(message)
                .setCancelable(true)
                .setNegativeButton(R.string.all_ok, null)
                .create();
        alertDialog.show();
        // Called after show(), because the dialog's views are created when it is shown.
        DialogHelper.setAlertDialogFontSize(alertDialog);
    }
}
