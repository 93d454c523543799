/*
 * Fragment where the user types a payment amount. It formats the input as currency while typing,
 * then checks that the server is reachable before passing the amount on. The host activity must
 * implement MenuInputInterface, which it binds in onAttach and which receives the confirmed
 * amount. Validation and network errors appear in a modal alert with larger fonts.
 */
package ru.lorrorex.swterminal.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import ru.lorrorex.schoolwalletapi.api.ContextKeeper;
import ru.lorrorex.schoolwalletapi.api.data.RequestStatus;
import ru.lorrorex.schoolwalletapi.api.helpers.NetworkHelper;
import ru.lorrorex.schoolwalletapi.api.helpers.RequestCallback;
import ru.lorrorex.swterminal.R;
import ru.lorrorex.swterminal.utils.CurrencyWatcher;
import ru.lorrorex.swterminal.utils.DialogHelper;

public class InputFragmentPhone extends Fragment {

    EditText text;

    public static InputFragmentPhone newInstance() {
        return new InputFragmentPhone();
    }

    public InputFragmentPhone() {
    }

    MenuInputInterface listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host is cast here so a wrong host fails as soon as the fragment attaches, not
            // later on confirm.
            listener = (MenuInputInterface) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement MenuInputInterface listener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_input, container, false);
        text = v.findViewById(R.id.priceInput);
        text.requestFocus();
        // The hint shows a zero amount in the same currency format the watcher applies.
        text.setHint(ContextKeeper.currencyString(0.0F));
        // Asks for the soft keyboard to open right away so the amount can be typed without an
        // extra tap.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        text.addTextChangedListener(new CurrencyWatcher(text));
        v.findViewById(R.id.buttonConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConfirmClick();
            }
        });
        return v;
    }

    /**
     * Parses the field and rejects empty text or amounts below 0.001, so "0" or "0.0005" trigger
     * the amount error. A valid amount is only sent to the listener after the server check
     * succeeds.
     */
    public void onConfirmClick() {
        String sum_text = text.getText().toString();

        try {
            if (sum_text.length() < 1) {
                throw new Exception(getString(R.string.all_error_amount));
            }
            Log.d("intentExtra", "sum: " + sum_text);
            float sum = Float.parseFloat(sum_text);
            if (sum < 0.001) {
                throw new Exception(getString(R.string.all_error_amount));
            }
            // A final copy is needed because the anonymous callback below captures it.
            final float finalSum = sum;
            final ProgressDialog pd = new ProgressDialog(getActivity());
            pd.setMessage(getString(R.string.all_wait));
            pd.show();
            // make sure the server is reachable before confirming the payment
            NetworkHelper.checkServer(new RequestCallback<RequestStatus>() {
                @Override
                public void onSuccess(RequestStatus data) {
                    pd.dismiss();
                    // The second argument is always null from this screen; only the amount is
                    // passed.
                    listener.onConfirmPaymentPressed(finalSum, null);
                }

                @Override
                public void onError(String message) {
                    pd.dismiss();
                    // The server message goes through ContextKeeper.localize before it is shown.
                    showAlertDialog(ContextKeeper.localize(message));
                }
            });
        } catch (NumberFormatException e) {
            // Caught before the general Exception so parse failures get their own message rather
            // than the exception text.
            showAlertDialog(getString(R.string.all_sum_parse_error));
        } catch (Exception e) {
            showAlertDialog(e.getMessage());
        }
    }

    /**
     * The dialog cannot be cancelled by tapping outside; only the OK button closes it.
     */
    public void showAlertDialog(String message) {
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.app_name)
                .setMessage(message)
                .setCancelable(false)
                .setNegativeButton(R.string.all_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .create();
        dialog.show();
        // Called after show so the font change applies to the dialog's created views.
        DialogHelper.setAlertDialogFontSize(dialog);
    }
}
