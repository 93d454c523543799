/*
 * Tests the order-return job. sale writes an order straight into the server state; find logs in,
 * opens ReturnActivity from the menu and looks up an order number; confirm accepts the sale
 * dialog, so ReturnActivity finishes and starts PaymentActivity as the repayment. Cash orders are
 * repaid with no further input, while pupil orders need a matching photo. Repaid, empty and
 * unknown order numbers are refused with a dialog. The last test returns a sale just paid in cash,
 * using PaymentActivity's own return button.
 */
package ru.lorrorex.swterminal;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;

import ru.lorrorex.stubserver.PaymentServer;
import ru.lorrorex.swterminal.activity.MainActivity;
import ru.lorrorex.swterminal.activity.PaymentActivity;
import ru.lorrorex.swterminal.activity.ReturnActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.lorrorex.swterminal.PaymentJobTest.click;
import static ru.lorrorex.swterminal.PaymentJobTest.open;
import static ru.lorrorex.swterminal.PaymentJobTest.photo;
import static ru.lorrorex.swterminal.PaymentJobTest.text;

public class ReturnJobTest extends AppTestBase {

    /** A sale of tea twice and a bun (55.50) the stand-in keeps as order 1001. */
    private void sale(String buyer, String status) {
        PaymentServer.Sale s = new PaymentServer.Sale();
        // nextOrder is post-incremented, so the first sale in a test gets the server's starting
        // number, which these tests expect to be 1001.
        s.orderid = server.state.nextOrder++;
        s.studentid = buyer;
        s.status = status;
        s.sellerid = 1;
        s.authtype = "photo";
        s.date = "01.09.2024 10:15:00";
        // Ids 7, 7 and 3 give two tea lines and one bun line of quantity 1 each, so the sum is 15
        // + 15 + 25.5 = 55.5; the lookup dialog later merges the repeated tea into "x2".
        for (int id : new int[]{7, 7, 3}) {
            PaymentServer.Article a = new PaymentServer.Article();
            a.id = id;
            a.name = id == 7 ? "Чай" : "Булочка с маком";
            a.price = id == 7 ? 15f : 25.5f;
            a.quantity = 1;
            s.list.add(a);
            s.sum += a.price;
        }
        // Keyed by order id, so the lookup by typed number finds it.
        server.state.sales.put(s.orderid, s);
    }

    /** MainActivity's "return" menu item, then the order number typed and looked up in ReturnActivity. */
    private ReturnActivity find(String order) throws Exception {
        MainActivity main = loginToMain();
        shadowOf(main).clickMenuItem(R.id.action_return);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ReturnActivity.class.getName(), next.getComponent().getClassName());
        // The looked-up activity is returned at once; callers wait for the resulting dialog
        // themselves.
        return lookUp(start(ReturnActivity.class, next).get(), order);
    }

    private static ReturnActivity lookUp(ReturnActivity ret, String order) {
        EditText input = (EditText) ret.findViewById(R.id.returnID);
        input.setText(order);
        ((ViewGroup) input.getParent()).getChildAt(1).performClick(); // "find the order"
        return ret;
    }

    private static String shown(AlertDialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** The sale dialog's OK, then PaymentActivity started as the repayment. */
    private PaymentActivity confirm(ReturnActivity ret) throws Exception {
        // Waiting for the sum field tells the sale dialog apart from a refusal dialog, which has
        // none.
        waitUntil(() -> latestAlert().isShowing() && latestAlert().findViewById(R.id.sumText) != null);
        click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        // ReturnActivity finishes itself when it hands the repayment over to PaymentActivity.
        assertTrue(ret.isFinishing());
        return open(shadowOf(ret).getNextStartedActivity());
    }

    @After
    public void leave() {
        // Runs PaymentJobTest's shared teardown after every test here.
        PaymentJobTest.leaveAll();
    }

    @Test
    public void cashOrderIsShownAndRepaidAtOnce() throws Exception {
        sale(PaymentServer.CASH, "approved");
        ReturnActivity ret = find("1001");
        waitUntil(() -> latestAlert().findViewById(R.id.sumText) != null);
        AlertDialog d = latestAlert();
        assertEquals("Заказ №1001", shown(d, R.id.orderidText));
        // A buyer of PaymentServer.CASH is shown as a cash buyer, not as a pupil id.
        assertEquals("Покупатель: наличные", shown(d, R.id.idText));
        assertEquals("Товары: Чай x2, Булочка с маком", shown(d, R.id.articlesText));
        assertEquals("Дата: 01.09.2024 10:15:00", shown(d, R.id.updateTimeText));

        // A cash order needs no authentication, so the repayment runs as soon as PaymentActivity
        // opens.
        PaymentActivity payment = confirm(ret);
        waitUntil(() -> "Возврат выполнен".equals(latestDialogText()));
        assertEquals("repaid", server.state.sales.get(1001).status);
        // Closing the result dialog also finishes PaymentActivity.
        click(latestAlert(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(payment.isFinishing());
    }

    @Test
    public void pupilOrderRepaidAfterPhotoWrongPupilRefused() throws Exception {
        sale("101", "approved");
        PaymentActivity payment = confirm(find("1001"));
        assertEquals("Возврат заказа №1001", text(payment, R.id.textViewTop));
        // A pupil order waits for the buyer to authenticate, so no dialog has appeared yet.
        assertNull(latestDialogText());

        // Pupil 102 does not own the order; the server's error text follows the refusal after a
        // newline, and the sale keeps its status.
        photo(payment, "102");
        waitUntil(() -> latestDialogText() != null && latestDialogText().startsWith("Возврат не выполнен"));
        assertEquals("Возврат не выполнен\nsale 1001 belongs to another buyer", latestDialogText());
        assertEquals("approved", server.state.sales.get(1001).status);
        click(latestAlert(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(payment.isFinishing());

        // The refused PaymentActivity has finished, so a fresh lookup is needed to try again.
        payment = confirm(find("1001"));
        photo(payment, "101");
        waitUntil(() -> "Возврат выполнен".equals(latestDialogText()));
        assertEquals("repaid", server.state.sales.get(1001).status);
        // The pupil's starting balance of 500 plus the refunded 55.5.
        assertEquals(500f + 55.5f, server.pupil("101").balance, 0.001);
    }

    @Test
    public void lookupRefusals() throws Exception {
        // A sale already marked "repaid" is refused at lookup, and no PaymentActivity is started.
        sale("101", "repaid");
        ReturnActivity ret = find("1001");
        waitUntil(() -> latestDialogText() != null);
        assertEquals("Платёж не подтверждён, возврат невозможен", latestDialogText());
        assertNull(shadowOf(ret).getNextStartedActivity());

        // An empty number is refused at once, with no wait, since no server call is made.
        lookUp(ret, "");
        assertEquals("Номер заказа не введён", latestDialogText());
        // An unknown number reaches the server; its error text is appended after a newline.
        lookUp(ret, "5");
        waitUntil(() -> latestDialogText() != null && latestDialogText().startsWith("Не удалось"));
        assertEquals("Не удалось получить заказ\nsale 5 not found", latestDialogText());
    }

    @Test
    public void returnOnAFinishedCashPayment() throws Exception {
        MainActivity main = loginToMain();
        // Calls the payment entry point directly with the total and the item id list of the same
        // three items as sale, 55.5 in all.
        main.onConfirmPaymentPressed(55.5f, "7,7,3,");
        PaymentActivity payment = open(shadowOf(main).getNextStartedActivity());
        payment.findViewById(R.id.buttonPaymentCash).performClick();
        ((EditText) latestAlert().findViewById(R.id.cash_input)).setText("60");
        click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        // The order number appears on the top line once the cash payment is done; it is 1001 as
        // the first sale in this test.
        waitUntil(() -> text(payment, R.id.textViewTop).contains("№1001"));

        // The return button asks for confirmation before anything is sent.
        payment.findViewById(R.id.buttonReturnPayment).performClick();
        assertEquals("Вернуть деньги за этот заказ?", latestDialogText());
        click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> "Возврат выполнен".equals(latestDialogText()));
        assertEquals("repaid", server.state.sales.get(1001).status);
    }
}
