/*
 * Limits an EditText to at most two digits after a '.' by undoing any edit that goes further.
 * onTextChanged remembers where the edit began. afterTextChanged checks the new text and, if it
 * has too many decimals, restores the last accepted text held in before and puts the cursor at
 * that start point.
 */
package ru.lorrorex.swterminal.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.EditText;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class CurrencyWatcher implements TextWatcher {

    private final EditText editText;
    private int cursorPosition;
    private String before;

    public CurrencyWatcher(EditText editText) {
        this.editText = editText;
        // The text already in the field is what the first rejected edit goes back to.
        before = editText == null ? null : editText.getText().toString();

        DecimalFormat df = new DecimalFormat();
        DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();

        char decSeparator = dfs.getDecimalSeparator();
        Log.d("TextWatcher", "Separator: " + decSeparator);
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // start is where the changed range begins and becomes the cursor position if the edit is
        // undone; the parameter named before here shadows the field.
        cursorPosition = start;
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (editText == null)
            return;

        String current = s.toString();
        // Detaching the watcher keeps the setText below from firing afterTextChanged again for its
        // own change.
        editText.removeTextChangedListener(this);

        // Allow only 2 symbols after separator.
        int sepPos = current.indexOf(".");
        if (sepPos >= 0) { // Separator present
            // Example: "12.345" has the separator at 2 and length 6, giving 3 decimals, so the
            // edit is undone; "12.34" gives 2 and is kept.
            int decimalCount = current.length() - sepPos - 1;
            boolean valid = decimalCount <= 2;
            if (!valid) {
                editText.setText(before);
                editText.setSelection(cursorPosition);
            }
        }

        // Read after any undo, so it holds the text as the field now stands, ready for the next
        // rejected edit.
        before = editText.getText().toString();

        editText.addTextChangedListener(this);
    }
}
