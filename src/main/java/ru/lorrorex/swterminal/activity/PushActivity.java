/*
 * Loads the organisation's addressee list when created and shows it through AddresseeListAdapter.
 * onSendClicked reads back the checked flags of the same Addressee objects, checks that the text
 * and at least one addressee are present, then calls NetworkHelper.sendPush with the ids, title,
 * text, app type and an optional print command. A success dialog finishes the activity when OK is
 * tapped; error dialogs leave it open so the cashier can retry.
 */
package ru.lorrorex.swterminal.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import ru.lorrorex.schoolwalletapi.api.ContextKeeper;
import ru.lorrorex.schoolwalletapi.api.data.AddresseesList;
import ru.lorrorex.schoolwalletapi.api.data.RequestStatus;
import ru.lorrorex.schoolwalletapi.api.helpers.NetworkHelper;
import ru.lorrorex.schoolwalletapi.api.helpers.RequestCallback;
import ru.lorrorex.swterminal.Constants;
import ru.lorrorex.swterminal.R;
import ru.lorrorex.swterminal.adapters.AddresseeListAdapter;
import ru.lorrorex.swterminal.utils.DialogHelper;

/**
 * Sends a message to the addressees the cashier checks in the organisation's list.
 */
public class PushActivity extends AppCompatActivity {

    private static final String TAG = "PushActivity";

    private RecyclerView addresseeList;
    private EditText titleEdit, textEdit;
    private CheckBox printCheck;
    /**
     * Starts empty, so Send before the list loads reports that no addressee is chosen.
     */
    private List<AddresseesList.Addressee> addressees = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push);

        // Phones are locked to portrait; large tablets may rotate.
        if (!Constants.isLargeTablet(getApplicationContext()))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        addresseeList = findViewById(R.id.addresseeList);
        titleEdit = findViewById(R.id.pushTitle);
        textEdit = findViewById(R.id.pushText);
        printCheck = findViewById(R.id.pushPrint);
        addresseeList.setLayoutManager(new LinearLayoutManager(this));

        NetworkHelper.getOrganizationAddressees(new RequestCallback<AddresseesList>() {
            @Override
            public void onSuccess(AddresseesList response) {
                // The adapter gets this same list, so checks made in it are the flags
                // onSendClicked reads.
                addressees = response.getList();
                addresseeList.setAdapter(new AddresseeListAdapter(addressees, PushActivity.this));
            }

            @Override
            public void onError(String error) {
                // A load failure leaves the list empty and the activity open.
                showAlertDialog(ContextKeeper.localize(error), false);
            }
        });
    }

    public void onSendClicked(View view) {
        String title = titleEdit.getText().toString();
        String text = textEdit.getText().toString();
        // Only the text is required; an empty title is sent as it is.
        if (text.length() == 0) {
            showAlertDialog(getString(R.string.push_text_empty), false);
            return;
        }

        List<String> ids = new ArrayList<>();
        // Order follows the loaded list, not the order in which boxes were checked.
        for (AddresseesList.Addressee addressee : addressees) {
            if (addressee.isChecked())
                ids.add(addressee.getId());
        }
        if (ids.isEmpty()) {
            showAlertDialog(getString(R.string.push_no_addressees), false);
            return;
        }

        // The server takes the ids as a JSON array, e.g. [12,15]
        String users = "[" + TextUtils.join(",", ids) + "]";
        // Adds Constants.PUSH_PRINT_COMMAND only when the print box is checked; otherwise null is
        // passed.
        String cmd = printCheck.isChecked() ? Constants.PUSH_PRINT_COMMAND : null;
        Log.d(TAG, "send to " + users);

        // Sent with the app type ContextKeeper.setContext stored.
        NetworkHelper.sendPush(users, title, text, ContextKeeper.APP_TYPE, cmd, new RequestCallback<RequestStatus>() {
            @Override
            public void onSuccess(RequestStatus response) {
                // Only this dialog finishes the activity, after OK.
                showAlertDialog(getString(R.string.push_sent), true);
            }

            @Override
            public void onError(String error) {
                // Errors keep the form and its checks, so the message can be sent again.
                showAlertDialog(ContextKeeper.localize(error), false);
            }
        });
    }

    private void showAlertDialog(String message, final boolean finishOnOk) {
        // Not cancelable, so only OK closes it and the finish on success cannot be skipped by
        // Back.
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(message)
                .setCancelable(false)
                .setNegativeButton(R.string.all_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (finishOnOk)
                            finish();
                    }
                })
                .create();
        alertDialog.show();
        // Runs after show(), once the dialog's views exist.
        DialogHelper.setAlertDialogFontSize(alertDialog);
    }
}
