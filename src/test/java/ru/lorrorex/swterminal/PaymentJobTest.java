/*
 * Robolectric tests for PaymentActivity: paying an order through a pupil's photo lookup, paying
 * cash, refusals and failures, and the other-school warning. They check the screen texts together
 * with the sales and balances recorded in the stub PaymentServer. payment() reaches the screen the
 * way the app does, through MainActivity.onConfirmPaymentPressed and the Intent it starts. open()
 * keeps every controller in a static list so the @After hook can tear down each screen. photo()
 * plays the PhotoActivity round trip: it answers the for-result request, confirms a number and
 * returns the result through receiveResult. Sales finish asynchronously, so assertions wait for
 * the top text to change.
 */
package ru.lorrorex.swterminal;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import ru.lorrorex.schoolwalletapi.api.ContextKeeper;
import ru.lorrorex.stubserver.PaymentServer;
import ru.lorrorex.swterminal.activity.MainActivity;
import ru.lorrorex.swterminal.activity.PaymentActivity;
import ru.lorrorex.swterminal.activity.PhotoActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PaymentJobTest extends AppTestBase {
    private static final float SUM = 55.5f; // 7, 7, 3: 15 + 15 + 25.5

    /** PaymentActivity as MainActivity starts it for the order "7,7,3,". */
    private PaymentActivity payment() throws Exception {
        MainActivity main = loginToMain();
        // The menu UI is skipped; the Intent this call starts is taken off the started list and
        // opened.
        main.onConfirmPaymentPressed(SUM, "7,7,3,");
        return open(shadowOf(main).getNextStartedActivity());
    }

    /**
     * Static because open and leaveAll are static; controllers stay listed until leaveAll clears
     * them.
     */
    private static final List<ActivityController<PaymentActivity>> screens = new ArrayList<>();

    static PaymentActivity open(Intent intent) {
        screens.add(start(PaymentActivity.class, intent));
        return screens.get(screens.size() - 1).get();
    }

    /** The cashier leaves each payment screen: its sound receiver stops, its static flag is reset. */
    @After
    public void leave() {
        leaveAll();
    }

    static void leaveAll() {
        // Each screen goes through pause, stop and destroy; clearing the list keeps a later call
        // from destroying them twice.
        for (ActivityController<PaymentActivity> c : screens) c.pause().stop().destroy();
        screens.clear();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The "photo" button, PhotoActivity with the pupil's number typed and confirmed, its result fed back. */
    static void photo(PaymentActivity payment, String number) {
        payment.findViewById(R.id.buttonShowPhoto).performClick();
        // The for-result start is also recorded as an ordinary start, so it is popped from that
        // list as well; otherwise a later getNextStartedActivity would return this photo Intent.
        ShadowActivity.IntentForResult request = shadowOf(payment).getNextStartedActivityForResult();
        shadowOf(payment).getNextStartedActivity(); // the same start, off the started list
        assertEquals(PhotoActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(1, request.requestCode);
        PhotoActivity photo = start(PhotoActivity.class, request.intent).get();
        ((EditText) photo.findViewById(R.id.studentInput)).setText(number);
        photo.findViewById(R.id.confirmPhotoButton).performClick();
        // A confirmed number finishes PhotoActivity, so its result code and Intent are final when
        // read.
        assertTrue(photo.isFinishing());
        shadowOf(payment).receiveResult(request.intent, shadowOf(photo).getResultCode(), shadowOf(photo).getResultIntent());
    }

    /** A dialog button; its listener runs from the main looper. */
    static void click(android.app.AlertDialog d, int which) {
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitForText(final Activity a, final int id, final String part) throws Exception {
        // Polls until the view's text contains the fragment, since the sale result is shown
        // asynchronously.
        waitUntil(() -> text(a, id).contains(part));
    }

    @Test
    public void payByPhotoWritesTheSaleAndShowsTheOrder() throws Exception {
        PaymentActivity payment = payment();
        // The top line shows the amount due, formatted by ContextKeeper.
        assertEquals("К оплате: " + ContextKeeper.currencyString(SUM), text(payment, R.id.textViewTop));

        payment.findViewById(R.id.buttonShowPhoto).performClick();
        Intent toPhoto = shadowOf(payment).getNextStartedActivityForResult().intent;
        PhotoActivity photo = start(PhotoActivity.class, toPhoto).get();
        ((EditText) photo.findViewById(R.id.studentInput)).setText("101");
        photo.findViewById(R.id.showPhotoButton).performClick();
        final ImageView view = (ImageView) photo.findViewById(R.id.photoView);
        // The photo is loaded asynchronously; the ImageView holds a BitmapDrawable only once it
        // has arrived.
        waitUntil(() -> view.getDrawable() instanceof BitmapDrawable);
        assertNotNull(((BitmapDrawable) view.getDrawable()).getBitmap());
        photo.findViewById(R.id.confirmPhotoButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(photo).getResultCode());
        Intent result = shadowOf(photo).getResultIntent();
        // The pupil number goes back as the int extra "studentid".
        assertEquals(101, result.getIntExtra("studentid", -1));

        shadowOf(payment).receiveResult(toPhoto, Activity.RESULT_OK, result);
        waitForText(payment, R.id.textViewTop, "Оплачен заказ");
        // The stub server numbers this test's sale 1001, and the middle line repeats the order
        // total.
        assertEquals("Оплачен заказ №1001", text(payment, R.id.textViewTop));
        assertEquals("Итого: " + ContextKeeper.currencyString(SUM), text(payment, R.id.textViewMiddle));
        PaymentServer.Sale sale = server.state.sales.get(1001);
        assertEquals("101", sale.studentid);
        assertEquals("photo", sale.authtype);
        assertEquals(SUM, sale.sum, 0.001);
        // One list entry per id in "7,7,3,", so the two teas stay separate entries.
        assertEquals(3, sale.list.size());
        // Pupil 101 is charged the full sum from a balance of 500.
        assertEquals(500f - SUM, server.pupil("101").balance, 0.001);
    }

    @Test
    public void photoRefusalsAndAFailedSale() throws Exception {
        PaymentActivity payment = payment();
        payment.findViewById(R.id.buttonShowPhoto).performClick();
        PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class,
                shadowOf(payment).getNextStartedActivityForResult().intent).setup().get();
        photo.findViewById(R.id.confirmPhotoButton).performClick();
        // An empty number is refused with a message and the activity stays open.
        assertEquals("Введите номер ученика", latestDialogText());
        assertFalse(photo.isFinishing());
        ((EditText) photo.findViewById(R.id.studentInput)).setText("999");
        photo.findViewById(R.id.showPhotoButton).performClick();
        // An unknown number gets the server's error text in a dialog, which arrives
        // asynchronously.
        waitUntil(() -> "student 999 not found".equals(latestDialogText()));

        // pupil 102 has 30.00 for a 55.50 order
        photo(payment, "102");
        // 30.00 < 55.50, so the sale fails: the server's reason appears, no sale is stored and the
        // balance stays 30.
        waitForText(payment, R.id.textViewTop, "Ошибка оплаты");
        assertEquals("insufficient funds", text(payment, R.id.textViewMiddle));
        assertTrue(server.state.sales.isEmpty());
        assertEquals(30f, server.pupil("102").balance, 0.001);
    }

    @Test
    public void payCashEnablesOkOnlyWithEnoughCash() throws Exception {
        PaymentActivity payment = payment();
        payment.findViewById(R.id.buttonPaymentCash).performClick();
        android.app.AlertDialog cash = latestAlert();
        EditText input = (EditText) cash.findViewById(R.id.cash_input);
        TextView change = (TextView) cash.findViewById(R.id.cash_change);
        // The positive button starts disabled and is enabled only when the cash entered covers the
        // sum.
        assertFalse(cash.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());

        input.setText("50");
        // 50 < 55.5, so the change line reports a shortfall.
        assertEquals("Сдача: не хватает денег", change.getText().toString());
        assertFalse(cash.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        input.setText("100");
        assertEquals("Получено: " + ContextKeeper.currencyString(100), ((TextView) cash.findViewById(R.id.cash_received)).getText().toString());
        // Change is 100 − 55.5 = 44.5.
        assertEquals("Сдача: " + ContextKeeper.currencyString(100 - SUM), change.getText().toString());
        assertTrue(cash.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());

        cash.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForText(payment, R.id.textViewTop, "Оплачен заказ");
        assertEquals("Оплачен заказ №1001", text(payment, R.id.textViewTop));
        PaymentServer.Sale sale = server.state.sales.get(1001);
        // A cash sale is stored with PaymentServer.CASH as its student id and "cash" as its auth
        // type.
        assertEquals(PaymentServer.CASH, sale.studentid);
        assertEquals("cash", sale.authtype);
        assertEquals(SUM, sale.sum, 0.001);
    }

    @Test
    public void otherSchoolPupilIsWarnedYesPaysNoLeaves() throws Exception {
        PaymentActivity payment = payment();
        photo(payment, "201");
        waitUntil(() -> latestDialogText() != null);
        assertEquals("Ученик из другой столовой. Провести оплату?", latestDialogText());
        // Declining the other-school warning finishes the screen and records no sale.
        click(latestAlert(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(payment.isFinishing());
        assertTrue(server.state.sales.isEmpty());

        // A second payment screen; the first controller stays in the list until the @After hook.
        payment = payment();
        photo(payment, "201");
        waitUntil(() -> latestDialogText() != null);
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForText(payment, R.id.textViewTop, "Оплачен заказ");
        assertEquals("201", server.state.sales.get(1001).studentid);
        // Pupil 201 pays from a balance of 300.
        assertEquals(300f - SUM, server.pupil("201").balance, 0.001);
    }
}
