package ru.lorrorex.swterminal;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;

import ru.lorrorex.stubserver.PaymentServer;
import ru.lorrorex.swterminal.activity.MainActivity;
import ru.lorrorex.swterminal.activity.PaymentActivity;
import ru.lorrorex.swterminal.activity.ReturnActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.lorrorex.swterminal.PaymentJobTest.photo;
import static ru.lorrorex.swterminal.PaymentJobTest.text;

public class ReturnJobTest extends AppTestBase {

    /** A sale of tea twice and a bun (55.50) the stand-in keeps as order 1001. */
    private PaymentServer.Sale sale(String buyer, String status) {
        PaymentServer.Sale s = new PaymentServer.Sale();
        s.orderid = server.state.nextOrder++;
        s.studentid = buyer;
        s.status = status;
        s.sellerid = 1;
        s.authtype = "photo";
        s.date = "01.09.2024 10:15:00";
        for (int id : new int[]{7, 7, 3}) {
            PaymentServer.Article a = new PaymentServer.Article();
            a.id = id;
            a.name = id == 7 ? "Чай" : "Булочка с маком";
            a.price = id == 7 ? 15f : 25.5f;
            a.quantity = 1;
            s.list.add(a);
            s.sum += a.price;
        }
        server.state.sales.put(s.orderid, s);
        return s;
    }

    /** MainActivity's "return" menu item, then the order number typed and looked up in ReturnActivity. */
    private ReturnActivity find(String order) throws Exception {
        MainActivity main = loginToMain();
        shadowOf(main).clickMenuItem(R.id.action_return);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ReturnActivity.class.getName(), next.getComponent().getClassName());
        ReturnActivity ret = start(ReturnActivity.class, next).get();
        EditText input = (EditText) ret.findViewById(R.id.returnID);
        input.setText(order);
        ((ViewGroup) input.getParent()).getChildAt(1).performClick();
        return ret;
    }

    /** The sale dialog's OK, then PaymentActivity started as the repayment. */
    private PaymentActivity confirm(ReturnActivity ret) throws Exception {
        waitUntil(() -> latestAlert().isShowing() && latestAlert().findViewById(R.id.sumText) != null);
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(ret.isFinishing());
        return start(PaymentActivity.class, shadowOf(ret).getNextStartedActivity()).get();
    }

    @Test
    public void cashOrderIsShownAndRepaidAtOnce() throws Exception {
        sale(PaymentServer.CASH, "approved");
        ReturnActivity ret = find("1001");
        waitUntil(() -> latestAlert().findViewById(R.id.sumText) != null);
        AlertDialog d = latestAlert();
        assertEquals("Заказ №1001", text(d, R.id.orderidText));
        assertEquals("Покупатель: наличные", text(d, R.id.idText));
        assertEquals("Товары: Чай x2, Булочка с маком", text(d, R.id.articlesText));
        assertEquals("Дата: 01.09.2024 10:15:00", text(d, R.id.updateTimeText));

        PaymentActivity payment = confirm(ret);
        waitUntil(() -> "Возврат выполнен".equals(latestDialogText()));
        assertEquals("repaid", server.state.sales.get(1001).status);
        latestAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(payment.isFinishing());
    }

    @Test
    public void pupilOrderRepaidAfterPhotoWrongPupilRefused() throws Exception {
        sale("101", "approved");
        PaymentActivity payment = confirm(find("1001"));
        assertEquals("Возврат заказа №1001", text(payment, R.id.textViewTop));
        assertNull(latestDialogText());

        photo(payment, "102");
        waitUntil(() -> latestDialogText() != null && latestDialogText().startsWith("Возврат не выполнен"));
        assertEquals("Возврат не выполнен\nsale 1001 belongs to another buyer", latestDialogText());
        assertEquals("approved", server.state.sales.get(1001).status);

        payment = confirm(find("1001"));
        photo(payment, "101");
        waitUntil(() -> "Возврат выполнен".equals(latestDialogText()));
        assertEquals("repaid", server.state.sales.get(1001).status);
        assertEquals(500f + 55.5f, server.pupil("101").balance, 0.001);
    }

    @Test
    public void lookupRefusals() throws Exception {
        sale("101", "repaid");
        ReturnActivity ret = find("1001");
        waitUntil(() -> latestDialogText() != null);
        assertEquals("Платёж не подтверждён, возврат невозможен", latestDialogText());
        assertNull(shadowOf(ret).getNextStartedActivity());

        ((EditText) ret.findViewById(R.id.returnID)).setText("");
        ret.onReturnClicked(null);
        assertEquals("Номер заказа не введён", latestDialogText());
        ((EditText) ret.findViewById(R.id.returnID)).setText("5");
        ret.onReturnClicked(null);
        waitUntil(() -> latestDialogText() != null && latestDialogText().startsWith("Не удалось"));
        assertEquals("Не удалось получить заказ\nsale 5 not found", latestDialogText());
    }

    @Test
    public void returnOnAFinishedCashPayment() throws Exception {
        MainActivity main = loginToMain();
        main.onConfirmPaymentPressed(55.5f, "7,7,3,");
        PaymentActivity payment = start(PaymentActivity.class, shadowOf(main).getNextStartedActivity()).get();
        payment.findViewById(R.id.buttonPaymentCash).performClick();
        ((EditText) latestAlert().findViewById(R.id.cash_input)).setText("60");
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> text(payment, R.id.textViewTop).contains("№1001"));

        payment.findViewById(R.id.buttonReturnPayment).performClick();
        assertEquals("Вернуть деньги за этот заказ?", latestDialogText());
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "Возврат выполнен".equals(latestDialogText()));
        assertEquals("repaid", server.state.sales.get(1001).status);
        assertFalse(server.state.sales.get(1001).freesale);
    }
}
