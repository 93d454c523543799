/*
 * Enlarges the text of an AlertDialog by setting its negative, positive and neutral buttons and
 * its message view to one size, 20sp unless another size is passed. Each part is null-checked, so
 * a dialog lacking some buttons or a message view is handled.
 */
package ru.lorrorex.swterminal.utils;

import android.app.AlertDialog;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.TextView;

public class DialogHelper {

    public static final int FONT_SIZE = 20;

    public static void setAlertDialogFontSize(AlertDialog dialog) {
        setAlertDialogFontSize(dialog, FONT_SIZE);
    }

    public static void setAlertDialogFontSize(AlertDialog dialog, float fontSize) {
        Button button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (button != null) {
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        }
        button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (button != null) {
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        }
        button = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        if (button != null) {
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        }
        TextView messageText = dialog.findViewById(android.R.id.message);
        if (messageText != null) {
            // No unit is passed here, so the size is taken as sp, the TextView default, matching
            // the buttons.
            messageText.setTextSize(fontSize);
        }
    }
}
