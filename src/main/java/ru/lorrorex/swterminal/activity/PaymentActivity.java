/*
 * Runs one payment or refund screen for a terminal. The screen takes the payer's identity from a
 * sound receiver, a photo lookup or cash entry, then sends it to the network helper, which makes
 * the sale or the repayment. Each way in ends in processPayment (then proceedPayment, then
 * endPayment) or in processRepayment. endPayment stores the order number and student ID that a
 * later return or printed receipt needs. onCreate must build the receiver and snackbar before
 * onResume starts listening. The static useSound flag stays shared until onDestroy clears it back
 * to true.
 */
package ru.lorrorex.swterminal.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brironex.soniccom2.SonicReceiver;
import com.brironex.soniccom2.helper.SonicCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.lorrorex.schoolwalletapi.api.ContextKeeper;
import ru.lorrorex.schoolwalletapi.api.data.Article;
import ru.lorrorex.schoolwalletapi.api.data.PersonInfo;
import ru.lorrorex.schoolwalletapi.api.data.RequestStatus;
import ru.lorrorex.schoolwalletapi.api.data.SaleInfo;
import ru.lorrorex.schoolwalletapi.api.data.SaleWrite;
import ru.lorrorex.schoolwalletapi.api.helpers.NetworkHelper;
import ru.lorrorex.schoolwalletapi.api.helpers.RequestCallback;
import ru.lorrorex.swterminal.Constants;
import ru.lorrorex.swterminal.R;
import ru.lorrorex.swterminal.utils.CurrencyWatcher;
import ru.lorrorex.swterminal.utils.DialogHelper;
import ru.lorrorex.swterminal.utils.PrinterService;
import ru.lorrorex.swterminal.utils.Receipt;
import ru.fendafen.btprinter.PrinterHelper;

public class PaymentActivity extends AppCompatActivity implements SonicCallback {

    private final String TAG = "PaymentActivity";

    TextView topView;
    TextView middleView;
    TextView bottomView;
    ProgressBar progressBar;

    /**
     * Chosen once in onCreate from the intent, and it decides whether each identification path
     * calls processRepayment or processPayment.
     */
    private boolean repayment;
    private String studentid;
    private String orderid;
    /**
     * The article list as received in the intent, passed unchanged to verifySale and writeSale;
     * null or empty makes the sale a freesale.
     */
    private String articles;
    /**
     * Picks performFreesale over verify/write in proceedPayment, and is passed to getRepayment so
     * a refund targets the right kind of sale.
     */
    private boolean freesale;

    /**
     * Static, so it outlives this instance; once cleared by a photo or cash-repayment path,
     * restartSonicReceiver stops starting the receiver until onDestroy sets it back to true.
     */
    private static boolean useSound = true;

    Handler handler;
    Activity activity;
    float sum;

    public static final String EXTRA_SUM = "sum";
    public static final String EXTRA_REPAYMENT = "repayment";
    public static final String EXTRA_FREESALE = "freesale";
    public static final String EXTRA_STUDENTID = "studentid";
    public static final String EXTRA_ORDERID = "orderid";
    public static final String EXTRA_ARTICLES = "articles";

    private static int START_FREQ = 17000;
    private static int STEP_FREQ = 200;
    private static int BITS_PER_CHUNK = 2;
    /**
     * Layout string handed to SonicReceiver.extractMessage in onSonicEnd; the decoded result is
     * then split on ';'.
     */
    private static String FORMAT_STRING = "3;2";

    private SonicReceiver sonicReceiver;

    /**
     * Kept as a field so the text watcher can reach its positive button, which exists only after
     * create() and show().
     */
    private AlertDialog cashDialog;
    /**
     * Last parsed cash amount; it is compared against sum on every keystroke.
     */
    float receivedCash;
    Snackbar snackbar;
    /**
     * Filled by proceedPayment on success and read by onPrintReceiptClicked; it stays null until a
     * payment succeeds.
     */
    private SaleWrite order;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);

        // Phones and small tablets are held to portrait; large tablets may rotate.
        if (!Constants.isLargeTablet(getApplicationContext()))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        progressBar = findViewById(R.id.progressBar);
        topView = findViewById(R.id.textViewTop);
        middleView = findViewById(R.id.textViewMiddle);
        bottomView = findViewById(R.id.textViewBottom);

        snackbar = Snackbar.make(findViewById(R.id.layout), getString(R.string.payment_receiver_preparing), Snackbar.LENGTH_INDEFINITE);
        snackbar.show();

        activity = this;

        Intent i = getIntent();
        repayment = i.getBooleanExtra(EXTRA_REPAYMENT, false);

        if (repayment) {
            // A missing extra gives the default -1, so orderid becomes the string "-1".
            orderid = Integer.toString(i.getIntExtra(EXTRA_ORDERID, -1));
            freesale = i.getBooleanExtra(EXTRA_FREESALE, false);

            topView.setText(getString(R.string.payment_repayment) + " №" + orderid);
            findViewById(R.id.buttonShowPhoto).setVisibility(View.VISIBLE);
            findViewById(R.id.buttonPaymentCash).setVisibility(View.GONE);
            findViewById(R.id.buttonPrintReceipt).setVisibility(View.GONE);
            findViewById(R.id.buttonReturnPayment).setVisibility(View.GONE);

            studentid = i.getStringExtra(EXTRA_STUDENTID);

            // A cash sale cannot be identified by sound or photo, so its refund starts at once
            // with the terminal's own subscriber ID; turning useSound off keeps onResume from
            // starting the receiver.
            if (studentid.contentEquals(Constants.CASH_PAYMENT_ID)) {
                useSound = false;
                processRepayment(studentid, Integer.parseInt(ContextKeeper.getSettings().getSubscriberID()), Constants.AUTHTYPE_PHOTO, true);
            }
        } else {
            // A missing sum gives -1, which then appears in the total and in the cash comparison.
            sum = i.getFloatExtra(EXTRA_SUM, -1);

            articles = i.getStringExtra(EXTRA_ARTICLES);
            freesale = (articles == null || articles.isEmpty()); // if there are no articles - it's freesale
            String priceString = ContextKeeper.currencyString(sum);

            topView.setText(getString(R.string.payment_total_cost) + " " + priceString);
            findViewById(R.id.buttonShowPhoto).setVisibility(View.VISIBLE);
            findViewById(R.id.buttonPaymentCash).setVisibility(View.VISIBLE);
            findViewById(R.id.buttonPrintReceipt).setVisibility(View.GONE);
            findViewById(R.id.buttonReturnPayment).setVisibility(View.GONE);
        }

        middleView.setText(getString(R.string.payment_receiving_msg));
        bottomView.setText("");

        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Sets music volume to two thirds of its maximum using integer arithmetic, multiplying
        // first: a maximum of 15 gives 15*2/3 = 10.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 2 / 3, 0);

        // Created here but only started from restartSonicReceiver, which onResume calls.
        sonicReceiver = new SonicReceiver(this, START_FREQ, STEP_FREQ, BITS_PER_CHUNK);
        handler = new Handler();
    }

    @Override
    protected void onResume() {
        super.onResume();
        restartSonicReceiver();
    }

    @Override
    protected void onPause() {
        stopSonicReceiver();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        useSound = true;
        activity = null;
        super.onDestroy();
    }

    /**
     * Always stops first, so a running receiver is never started twice, then starts again after
     * 200 ms.
     */
    private void restartSonicReceiver() {
        stopSonicReceiver();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (sonicReceiver != null && useSound) {
                    sonicReceiver.startReceiver();
                    Log.d("tag","SonicReceiverStart()");
                }
                // Shown even when sound is disabled, so the status line reappears after dialogs or
                // the photo screen.
                snackbar.show();
            }

        }, 200);
    }

    private void stopSonicReceiver() {
        if (sonicReceiver != null) {
            sonicReceiver.stop();
            Log.d("tag","SonicReceiverKill()");
        }

    }

    /**
     * Listening stops while the photo screen is open; onActivityResult decides whether it
     * restarts.
     */
    public void onLoadPhotoClicked(View view) {
        stopSonicReceiver();
        startActivityForResult(new Intent(this, PhotoActivity.class), 1);
    }

    @Override
    public void onBackPressed() {
        onCancelClicked(null);
    }

    public void onCancelClicked(View view) {
        // Clearing this field marks the screen as abandoned; if a payment finishes afterwards,
        // endPayment sees null and refunds it silently.
        activity = null;

        // The 500 ms delay before finish lets a pending payment callback still reach endPayment on
        // a live instance.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                finish();
            }
        }, 500);

    }

    /**
     * Opens a non-cancelable cash dialog whose Perform button is enabled only while the entered
     * amount covers the total.
     */
    public void onPaymentCashClicked(View v) {
        stopSonicReceiver();

        LayoutInflater factory = getLayoutInflater();

        final View cashLayout = factory.inflate(R.layout.layout_cash_payment, null);

        final EditText cash_input = cashLayout.findViewById(R.id.cash_input);
        TextView cash_total = cashLayout.findViewById(R.id.cash_total);
        final TextView cash_received = cashLayout.findViewById(R.id.cash_received);
        final TextView cash_change = cashLayout.findViewById(R.id.cash_change);

        // Added before the watcher below, so CurrencyWatcher handles each edit first and the
        // amount watcher then parses the text.
        cash_input.setHint(ContextKeeper.currencyString(0));
        cash_input.addTextChangedListener(new CurrencyWatcher(cash_input));
        cash_input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                try {
                    // Example with sum 150: typing 200 shows change of 50 and enables Perform,
                    // while 100 shows the insufficient text and disables it.
                    receivedCash = Float.parseFloat(cash_input.getText().toString());
                    cash_received.setText(String.format(getString(R.string.payment_cash_amount), ContextKeeper.currencyString(receivedCash)));

                    Button performPayment = cashDialog.getButton(DialogInterface.BUTTON_POSITIVE);

                    if (receivedCash < sum) {
                        cash_change.setText(String.format(getString(R.string.payment_cash_change), getString(R.string.payment_cash_insufficient)));
                        performPayment.setEnabled(false);
                    } else {
                        cash_change.setText(String.format(getString(R.string.payment_cash_change), ContextKeeper.currencyString(receivedCash - sum)));
                        performPayment.setEnabled(true);
                    }

                } catch (NumberFormatException ignore) {
                    // Unparsable text only resets the labels to zero; the Perform button keeps its
                    // last enabled state.
                    cash_received.setText(String.format(getString(R.string.payment_cash_amount), ContextKeeper.currencyString(0)));
                    cash_change.setText(String.format(getString(R.string.payment_cash_change), ContextKeeper.currencyString(0)));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        cash_total.setText(String.format(getString(R.string.payment_cash_sum), ContextKeeper.currencyString(sum)));
        cash_received.setText(String.format(getString(R.string.payment_cash_amount), ContextKeeper.currencyString(0)));
        cash_change.setText(String.format(getString(R.string.payment_cash_change), ContextKeeper.currencyString(0)));

        cashDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.payment_cash)
                .setCancelable(false)
                .setView(cashLayout)
                .setNegativeButton(R.string.payment_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        restartSonicReceiver();
                    }
                })
                .setPositiveButton(R.string.payment_cash_perform, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Cash uses the fixed cash payer ID and the terminal's subscriber ID as
                        // terminal, and skips the canteen check in processPayment.
                        processPayment(Constants.CASH_PAYMENT_ID, Integer.parseInt(ContextKeeper.getSettings().getSubscriberID()), Constants.AUTHTYPE_CASH);
                    }
                }).create();
        cashDialog.show();

        // Must run after show(), because the dialog's buttons exist only from then; the watcher
        // enables it later.
        cashDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        DialogHelper.setAlertDialogFontSize(cashDialog);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The request code is not checked; any OK result is read as a photo identification.
        if (resultCode == RESULT_OK) {
            stopSonicReceiver();
            if (intent != null) {
                int studentid = intent.getIntExtra(EXTRA_STUDENTID, -1);
                // A missing or non-positive ID only shows an error, and the receiver stays
                // stopped.
                if (studentid <= 0) {
                    snackbar.setText(getString(R.string.all_error));

                } else {
                    // After a photo match, sound listening stays off so a later resume cannot
                    // start a second identification.
                    useSound = false;
                    Log.d("onActivityResult", "USE SOUND = FALSE");
                    if (this.repayment)
                        processRepayment(Integer.toString(studentid), Integer.parseInt(ContextKeeper.getSettings().getSubscriberID()), Constants.AUTHTYPE_PHOTO, true);
                    else
                        processPayment(Integer.toString(studentid), Integer.parseInt(ContextKeeper.getSettings().getSubscriberID()), Constants.AUTHTYPE_PHOTO);
                }

            }
        } else {
            // Cancelling the photo screen returns to sound listening.
            restartSonicReceiver();
        }
    }

    /**
     * Puts the screen in its final state: every action button is hidden and Cancel becomes OK, so
     * the user can only leave or, on success, refund or print.
     */
    private void endPayment(boolean success, String message) {
        findViewById(R.id.buttonShowPhoto).setVisibility(View.GONE);
        findViewById(R.id.buttonPaymentCash).setVisibility(View.GONE);
        findViewById(R.id.buttonPrintReceipt).setVisibility(View.GONE);
        findViewById(R.id.buttonReturnPayment).setVisibility(View.GONE);
        Button cancelButton = findViewById(R.id.buttonCancel);
        cancelButton.setText(getString(R.string.all_ok));

        snackbar.dismiss();

        if (success) {
            String priceString = ContextKeeper.currencyString(sum);

            topView.setText(getString(R.string.payment_order_ready) + " №" + message);
            middleView.setText(getString(R.string.payment_total) + " " + priceString);
            progressBar.setVisibility(View.INVISIBLE);

            // Stored so that getRepayment, called from a return or from the silent rollback below,
            // targets this order.
            orderid = message;

            // The screen was left before the payment completed, so the payment is rolled back silently
            if (activity == null) {
                processRepayment(studentid, Integer.parseInt(ContextKeeper.getSettings().getSubscriberID()), Constants.AUTHTYPE_PHOTO, false);
            }

            // Return and Print show only after a success; on failure just OK remains.
            findViewById(R.id.buttonReturnPayment).setVisibility(View.VISIBLE);

            if (PrinterService.isPrinterConnected()) {
                findViewById(R.id.buttonPrintReceipt).setVisibility(View.VISIBLE);
            }

        } else {
            topView.setText(getString(R.string.payment_error));
            middleView.setText(ContextKeeper.localize(message));
            bottomView.setText("");
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The studentid parameter shadows the field; freesale and orderid come from the fields. With
     * changeUI false, no dialog appears and the result is ignored, which suits the silent rollback
     * in endPayment.
     */
    private void processRepayment(String studentid, int terminalid, String authtype, final boolean changeUI) {

        final ProgressDialog progressDialog = new ProgressDialog(this);

        if (changeUI) {
            findViewById(R.id.buttonShowPhoto).setVisibility(View.GONE);
            findViewById(R.id.buttonPaymentCash).setVisibility(View.GONE);
            findViewById(R.id.buttonPrintReceipt).setVisibility(View.GONE);
            findViewById(R.id.buttonReturnPayment).setVisibility(View.GONE);

            middleView.setText(getString(R.string.payment_performing_repayment));
            progressDialog.setMessage(getString(R.string.payment_performing_repayment));
            progressDialog.show();
        }

        // Both callbacks end in showExitDialog, so a refund that touches the UI always ends by
        // closing the screen.
        NetworkHelper.getRepayment(freesale, authtype, terminalid, studentid, orderid, new RequestCallback<RequestStatus>() {
            @Override
            public void onSuccess(RequestStatus repaymentResponse) {
                if (changeUI) {
                    progressDialog.dismiss();
                    showExitDialog(getString(R.string.return_success));
                }

            }

            @Override
            public void onError(String errorMessage) {
                if (changeUI) {
                    progressDialog.dismiss();
                    showExitDialog(getString(R.string.return_failed) + "\n" + ContextKeeper.localize(errorMessage));
                }
            }
        });
    }

    public void onReturnClicked(View v) {
        AlertDialog returnConfirm = new AlertDialog.Builder(PaymentActivity.this).setTitle(getString(R.string.return_title)).setMessage(getString(R.string.return_confirm))
                .setPositiveButton(getString(R.string.all_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Refunds the payer stored by processPayment, always sent with the photo
                        // auth type and the terminal's own subscriber ID.
                        processRepayment(studentid, Integer.parseInt(ContextKeeper.getSettings().getSubscriberID()), Constants.AUTHTYPE_PHOTO, true);
                    }
                }).setNegativeButton(getString(R.string.all_no), null).create();

        returnConfirm.show();
        DialogHelper.setAlertDialogFontSize(returnConfirm);
    }

    /**
     * Its only button finishes the activity, and it cannot be cancelled, so each refund outcome
     * and network error leaves the screen through OK.
     */
    public void showExitDialog(String message) {
        AlertDialog exitAlert = new AlertDialog.Builder(PaymentActivity.this).setTitle(R.string.app_name).setMessage(message).setCancelable(false)
                .setNegativeButton(R.string.all_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                }).create();
        exitAlert.show();
        DialogHelper.setAlertDialogFontSize(exitAlert);
    }

    /**
     * Hides the action buttons so no second identification can start, then runs the canteen check
     * before proceedPayment when it applies.
     */
    private void processPayment(String studentid, final int terminalid, final String authtype) {
        middleView.setText(getString(R.string.payment_performing_payment));
        snackbar.setText(getString(R.string.payment_performing_payment));

        findViewById(R.id.buttonShowPhoto).setVisibility(View.GONE);
        findViewById(R.id.buttonPaymentCash).setVisibility(View.GONE);
        findViewById(R.id.buttonPrintReceipt).setVisibility(View.GONE);
        findViewById(R.id.buttonReturnPayment).setVisibility(View.GONE);

        // Saved so that a later return or silent rollback refunds the same payer.
        this.studentid = studentid;

        final Activity activity = this;

        final String finalStudentid = studentid;
        // A canteen ID of 0 disables the check; for cash payments the check is skipped too.
        if (ContextKeeper.getSettings().getCanteenId() != 0 && studentid != Constants.CASH_PAYMENT_ID) {
            NetworkHelper.getStudentInfo(studentid, new RequestCallback<PersonInfo>() {
                @Override
                public void onSuccess(PersonInfo studentInfo) {

                    // A payer from another canteen needs explicit confirmation: No closes the
                    // screen, Yes pays anyway.
                    if (studentInfo.getCanteenid() == ContextKeeper.getSettings().getCanteenId()) {
                        proceedPayment(finalStudentid, terminalid, authtype);
                    } else {
                        // The whole title is colored red by spanning from 0 to its full length.
                        SpannableString s = new SpannableString(getString(R.string.payment_wrong_warning));
                        s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.red)), 0, s.length(), 0);

                        new AlertDialog.Builder(activity)
                                .setTitle(s)
                                .setMessage(R.string.payment_wrong_school)
                                .setNegativeButton(R.string.all_no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        activity.finish();
                                    }
                                })
                                .setPositiveButton(R.string.all_yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        proceedPayment(finalStudentid, terminalid, authtype);
                                    }
                                })
                                .setCancelable(false)
                                .create().show();
                    }
                }

                @Override
                public void onError(String errorMessage) {
                    // A failed student lookup ends the screen through the exit dialog, without
                    // endPayment.
                    showExitDialog(ContextKeeper.localize(errorMessage));
                }
            });
        } else {
            proceedPayment(finalStudentid, terminalid, authtype);
        }
    }

    /**
     * A freesale charges sum directly; an article sale is first verified, then written, and each
     * failure goes to endPayment with the server message.
     */
    public void proceedPayment(String studentid, int terminalid, final String authtype) {
        final String finalStudentid = studentid;
        final int subscriberid = terminalid;
        if (freesale) {
            NetworkHelper.performFreesale(terminalid, sum, studentid, authtype, new RequestCallback<RequestStatus>() {
                @Override
                public void onSuccess(RequestStatus orderStatus) {

                    // A freesale response carries only an order number, so the receipt object is
                    // built here from sum, the current time, the payer and the subscriber name.
                    order = new SaleWrite();
                    order.setOrderid(Integer.toString(orderStatus.getOrderid()));
                    order.setSum(sum);
                    order.setDate(new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date()));
                    order.setBuyerid(finalStudentid);
                    order.setSellername(ContextKeeper.getSettings().getSubscriberName());

                    Log.d("receipt", Receipt.getReceiptString(order));

                    endPayment(true, Integer.toString(orderStatus.getOrderid()));

                }

                @Override
                public void onError(String errorMessage) {
                    endPayment(false, errorMessage);
                }
            });
        } else {
            NetworkHelper.verifySale(articles, studentid, new RequestCallback<SaleInfo>() {
                @Override
                public void onSuccess(SaleInfo verifyResult) {
                    // The sale is written only after verification succeeds, using the terminal ID
                    // passed in, which may be the subscriber ID or one decoded from sound.
                    NetworkHelper.writeSale(subscriberid, articles, finalStudentid, authtype, new RequestCallback<SaleWrite>() {
                        @Override
                        public void onSuccess(SaleWrite saleWrite) {
                            // Merges entries with the same article ID: for items with IDs [5, 5,
                            // 7], the first 5 is kept and its quantity goes up by 1 for the
                            // second, giving [5, 7].
                            List<Article> newItems = new ArrayList<>();

                            for (Article article :
                                    saleWrite.getItems()) {
                                boolean newItem = true;
                                for (Article item :
                                        newItems) {
                                    // The increment is always 1, whatever quantity the duplicate
                                    // entry carries.
                                    if (article.getId() == item.getId()) {
                                        item.setQuantity(item.getQuantity() + 1);
                                        newItem = false;
                                    }
                                }

                                if (newItem)
                                    newItems.add(article);
                            }

                            // The merged list replaces the server's items, so the printed receipt
                            // shows one line per article.
                            order = saleWrite;
                            order.setItems(newItems);

                            Log.d("receipt", Receipt.getReceiptString(order));
                            endPayment(true, saleWrite.getOrderid());

                        }

                        @Override
                        public void onError(String errorMessage) {
                            endPayment(false, errorMessage);
                        }
                    });
                }

                @Override
                public void onError(String errorMessage) {
                    endPayment(false, errorMessage);
                }
            });
        }
    }

    /**
     * Expects at least two ';'-separated fields, the payer ID and then a numeric terminal ID; for
     * example "123;45" pays as payer "123" on terminal 45.
     */
    @Override
    public void onSonicEnd(boolean success, byte[] payload) {
        if (success) {
            String decoded = sonicReceiver.extractMessage(payload, FORMAT_STRING);
            // A null result or a single field only updates the status text; the payment flow is
            // not entered.
            if ((decoded == null) || (decoded.split(";").length <= 1)) {
                snackbar.setText(getString(R.string.payment_receiver_failed));
            } else {
                String[] splittedString = decoded.split(";");

                if (repayment) {
                    // Unlike the photo path, the terminal ID here comes from the received message
                    // and not from the settings.
                    processRepayment(splittedString[0], Integer.parseInt(splittedString[1]), Constants.AUTHTYPE_SONIC, true);
                    snackbar.setText(getString(R.string.payment_performing_repayment));
                } else {
                    processPayment(splittedString[0], Integer.parseInt(splittedString[1]), Constants.AUTHTYPE_SONIC);
                    snackbar.setText(getString(R.string.payment_performing_payment));
                }
            }
        } else {
            snackbar.setText(getString(R.string.payment_receiver_failed));
        }
    }

    /**
     * Only mirrors receiver progress into the snackbar and log; no status changes the payment
     * flow, and unlisted codes are ignored.
     */
    @Override
    public void onSonicStatus(int status_code) {

        switch (status_code) {
            case SonicCallback.STATUS_RCV_RECSTART:
                Log.i("onSonicStatus", "Started recording");
                snackbar.setText(R.string.payment_receiving_msg);
                break;
            case SonicCallback.STATUS_RCV_PREAMBULA:
                Log.i("onSonicStatus", "Start of message");
                snackbar.setText(R.string.payment_start_of_message);
                break;
            case SonicCallback.STATUS_RCV_RECSTOP:
                Log.i("onSonicStatus", "Stopped recording");
                // Stopping only logs, so the snackbar keeps its last text, such as a decode error.
                break;
            case SonicCallback.STATUS_RCV_HEADERDECODEERROR:
                Log.i("onSonicStatus", "Decoding header error");
                snackbar.setText(R.string.payment_decoder_error);
                break;
            case SonicCallback.STATUS_RCV_MESSAGEDECODEERROR:
                Log.e("onSonicStatus", "Decoding message error");
                snackbar.setText(R.string.payment_decoder_error);
                break;
            case SonicCallback.STATUS_RCV_WRONGAPP:
                Log.i("onSonicStatus", "Wrong app");
                snackbar.setText(R.string.payment_wrong_app);
                break;
        }
    }

    @Override
    public void onSonicError(int error_code) {

        Log.e("SonicError", Integer.toString(error_code));
        // Every error code shows the same user message; the switch below only adds a specific log
        // line.
        snackbar.setText(R.string.payment_receiver_error);

        switch (error_code) {
            case SonicCallback.ERROR_INPUT:
                Log.e("onSonicError", "Bad input");
                break;
            case SonicCallback.ERROR_RECORDING:
                Log.e("onSonicError", "Recorder error");
                break;
            case SonicCallback.ERROR_PLAYING:
                Log.e("onSonicError", "Player error");
                break;
            case SonicCallback.ERROR_ALREADY_RUNNING:
                Log.e("onSonicError", "Already running");
                break;
            default:
                Log.e("onSonicError", "Unexpected error");
        }
    }

    /**
     * Prints the order stored by proceedPayment, cuts the paper and closes the screen 500 ms
     * later.
     */
    public void onPrintReceiptClicked(View v) {
        Button btn = findViewById(R.id.buttonPrintReceipt);
        // Disabled before printing so repeated taps cannot print twice; it stays disabled even
        // when no printer is found.
        btn.setEnabled(false);

        PrinterHelper printerController = PrinterService.getPrinter();

        if (printerController != null) {

            if (freesale) {
                printerController.printString(Receipt.getReceiptString(order));
            } else {
                printerController.printString(Receipt.getReceiptString(order));
            }

            // The cut call receives Receipt.SONIC_PAY.
            printerController.cutPaper(Receipt.SONIC_PAY);
            snackbar.setText(getString(R.string.payment_printing));

            new Handler().postDelayed(new Runnable() {
                public void run() {
                    finish();
                }
            }, 500);
        } else {
            // With no printer the screen stays open, and OK or Return are still available.
            snackbar.setText(getString(R.string.all_printer_error));
        }

    }
}
