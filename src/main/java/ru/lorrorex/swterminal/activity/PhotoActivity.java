/*
 * Lets the cashier check a student by number and return that number to the screen that opened it.
 * onShowPhotoClicked asks NetworkHelper.getStudentAvatar for the photo and decodes its Base64 text
 * into the image view; errors come back through ContextKeeper.localize. onConfirmClicked returns
 * the number with RESULT_OK under PaymentActivity.EXTRA_STUDENTID, while onCancelClicked returns
 * RESULT_CANCELED. Both number buttons reject only an empty field, and confirming does not need
 * the photo shown first.
 */
package ru.lorrorex.swterminal.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import ru.lorrorex.schoolwalletapi.api.ContextKeeper;
import ru.lorrorex.schoolwalletapi.api.data.Avatar;
import ru.lorrorex.schoolwalletapi.api.helpers.NetworkHelper;
import ru.lorrorex.schoolwalletapi.api.helpers.RequestCallback;
import ru.lorrorex.swterminal.Constants;
import ru.lorrorex.swterminal.R;
import ru.lorrorex.swterminal.utils.DialogHelper;

public class PhotoActivity extends AppCompatActivity {

    private static final String TAG = "PhotoActivity";

    private EditText studentInput;
    private ImageView photoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);

        // Phones are locked to portrait; large tablets may rotate.
        if (!Constants.isLargeTablet(getApplicationContext()))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        studentInput = findViewById(R.id.studentInput);
        photoView = findViewById(R.id.photoView);
    }

    public void onShowPhotoClicked(View view) {
        String number = studentInput.getText().toString();
        if (number.length() == 0) {
            showAlertDialog(getString(R.string.photo_number_empty));
            return;
        }
        // The field text is parsed as an int, so "0042" is sent as 42.
        NetworkHelper.getStudentAvatar(Integer.parseInt(number), new RequestCallback<Avatar>() {
            @Override
            public void onSuccess(Avatar response) {
                // Base64.DEFAULT accepts the text with or without line breaks.
                byte[] bytes = Base64.decode(response.getPhoto(), Base64.DEFAULT);
                // If the bytes are no decodable image, decodeByteArray returns null and the view
                // is cleared.
                photoView.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
            }

            @Override
            public void onError(String error) {
                Log.d(TAG, "avatar error: " + error);
                // Known error texts are shown in Russian and the rest unchanged.
                showAlertDialog(ContextKeeper.localize(error));
            }
        });
    }

    public void onConfirmClicked(View view) {
        String number = studentInput.getText().toString();
        if (number.length() == 0) {
            showAlertDialog(getString(R.string.photo_number_empty));
            return;
        }
        Intent result = new Intent();
        // Uses PaymentActivity's key, so the caller reads the number back by that name.
        result.putExtra(PaymentActivity.EXTRA_STUDENTID, Integer.parseInt(number));
        setResult(RESULT_OK, result);
        finish();
    }

    public void onCancelClicked(View view) {
        // Marks the result as cancelled, so the caller gets no student id.
        setResult(RESULT_CANCELED);
        finish();
    }

    private void showAlertDialog(String message) {
        // Cancelable, so Back or a tap outside also closes it.
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(message)
                .setCancelable(true)
                .setNegativeButton(R.string.all_ok, null)
                .create();
        alertDialog.show();
        // Runs after show(), once the dialog's views exist.
        DialogHelper.setAlertDialogFontSize(alertDialog);
    }
}
