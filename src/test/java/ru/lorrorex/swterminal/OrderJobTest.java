/*
 * Robolectric tests that drive MainActivity's order screens in the phone layout and the tablet
 * layout (the "xlarge-land" qualifier). They check the Intent that starts PaymentActivity: its
 * float sum extra and its comma-terminated article-id string. Each test logs in through the
 * AppTestBase helpers and waits for the menu adapter to be filled from the stub server. It then
 * clicks rows, grid items, tabs and dialog buttons. The helpers at the bottom idle the main looper
 * after a click, so dialog listeners and posted work finish before the next assertion. row()
 * forces a layout so RecyclerView has view holders to return. Two tests hold the stub server's
 * lock while a MainActivity is started and torn down.
 */
package ru.lorrorex.swterminal;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.annotation.Config;

import ru.lorrorex.schoolwalletapi.api.ContextKeeper;
import ru.lorrorex.swterminal.activity.MainActivity;
import ru.lorrorex.swterminal.activity.PaymentActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 4, 5, 6: the order screens bring PaymentActivity its sum and id list. */
public class OrderJobTest extends AppTestBase {

    @Test
    public void phoneMenuOrderGoesToPaymentWithSumAndIds() throws Exception {
        // loginToMain comes from AppTestBase and yields a logged-in MainActivity; its menu arrives
        // asynchronously from the stub server.
        MainActivity main = loginToMain();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.menuList);
        TextView totalText = (TextView) main.findViewById(R.id.totalText);
        // Until the menu answer arrives the list has no adapter, so row() would find no view
        // holders.
        waitUntil(() -> list.getAdapter() != null);
        // Positions count header rows and article rows together: rows 0 and 4 are trade-group
        // headers, and row 5 is the first article under the second group.
        assertEquals("Выпечка", text(row(list, 0), R.id.tradegroup));
        assertEquals("Напитки", text(row(list, 4), R.id.tradegroup));
        assertEquals("Чай", text(row(list, 5), R.id.menu_item_name));
        // nothing chosen: OK disabled; Clear empties the order
        shadowOf(main).clickMenuItem(R.id.action_pay);
        // With nothing chosen, the confirmation opened from the pay action keeps its positive
        // button disabled.
        assertFalse(latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        click(latestAlert().getButton(AlertDialog.BUTTON_NEGATIVE));
        row(list, 1).findViewById(R.id.article_add).performClick();
        shadowOf(main).clickMenuItem(R.id.action_pay);
        // The neutral button clears the order, so the article just added no longer counts and the
        // total reads zero.
        click(latestAlert().getButton(AlertDialog.BUTTON_NEUTRAL));
        assertEquals(total(0f), totalText.getText().toString());

        row(list, 5).findViewById(R.id.article_add).performClick();
        row(list, 5).findViewById(R.id.article_add).performClick();
        row(list, 1).findViewById(R.id.article_add).performClick();
        row(list, 6).findViewById(R.id.article_add).performClick();
        // 75.5 = two teas at 15 (row 5) + 25.5 (row 1) + 20 (row 6, the compote removed below).
        assertEquals(total(75.5f), totalText.getText().toString());
        shadowOf(main).clickMenuItem(R.id.action_pay);
        AlertDialog confirm = latestAlert();
        RecyclerView selected = (RecyclerView) confirm.findViewById(R.id.rvSelected);
        // The confirmation list merges repeats of an article into one row with a count; row 1
        // holds both teas.
        assertEquals("2 шт.", text(row(selected, 1), R.id.selectedItemNumber));
        row(selected, 2).findViewById(R.id.remove_article_button).performClick(); // Компот
        assertEquals(2, selected.getAdapter().getItemCount());
        // The dialog's own total follows removals: 75.5 − 20 = 55.5.
        assertEquals(total(55.5f), text(confirm.getWindow().getDecorView(), R.id.totalText));
        click(confirm.getButton(AlertDialog.BUTTON_POSITIVE));

        Intent pay = shadowOf(main).getNextStartedActivity();
        assertEquals(PaymentActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals(55.5f, pay.getFloatExtra(PaymentActivity.EXTRA_SUM, -1), 0.001);
        // One id per unit with a trailing comma each: 3 once, and 7 twice for the two teas; the
        // removed compote is absent.
        assertEquals("3,7,7,", pay.getStringExtra(PaymentActivity.EXTRA_ARTICLES));
        // Confirming also empties the main screen's order.
        assertEquals(total(0f), totalText.getText().toString());
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletOrderWithRemoveAndClearGoesToPayment() throws Exception {
        MainActivity main = loginToMain();
        // On the tablet layout the groups, their articles and the chosen order sit side by side.
        GridView groups = (GridView) main.findViewById(R.id.tradegroup_list);
        GridView articles = (GridView) main.findViewById(R.id.article_list);
        RecyclerView selected = (RecyclerView) main.findViewById(R.id.selected_list);
        waitUntil(() -> groups.getAdapter() != null);
        assertEquals("Напитки", groups.getAdapter().getItem(1));
        // Clicking group position 1 (drinks) fills the article grid; in performItemClick the
        // arguments are view, position and id.
        groups.performItemClick(null, 1, 1);
        articles.performItemClick(null, 0, 0); // Чай 15
        articles.performItemClick(null, 0, 0);
        articles.performItemClick(null, 1, 1); // Компот 20
        // The two clicks on the same article collapse into one selected row showing a count of 2.
        assertEquals("2 шт.", text(row(selected, 0), R.id.selectedItemNumber));
        // 15 + 15 + 20 = 50.
        assertEquals(total(50f), text(main.getWindow().getDecorView(), R.id.totalPrice));
        // Removing the compote row leaves only the tea row, so the sum drops to 30 and the ids
        // become "7,7,".
        row(selected, 1).findViewById(R.id.remove_article_button).performClick();
        assertEquals(1, selected.getAdapter().getItemCount());
        main.findViewById(R.id.paymentButton).performClick();
        Intent pay = shadowOf(main).getNextStartedActivity();
        assertEquals(30f, pay.getFloatExtra(PaymentActivity.EXTRA_SUM, -1), 0.001);
        assertEquals("7,7,", pay.getStringExtra(PaymentActivity.EXTRA_ARTICLES));

        // A tea is added so that Clear has something to drop; the positive button confirms the
        // clear.
        articles.performItemClick(null, 0, 0);
        main.findViewById(R.id.clearButton).performClick();
        click(latestAlert().getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(0, selected.getAdapter().getItemCount());
        main.findViewById(R.id.paymentButton).performClick();
        // With an empty order the payment button shows a message and starts nothing, which the
        // null next-activity check confirms.
        assertEquals("Товары не выбраны", latestDialogText());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void phoneMenuLeftBeforeItLoadsStaysUp() throws Exception {
        // login returns the Intent that would open MainActivity next.
        Intent next = login(EMAIL, PASSWORD);
        synchronized (server) { // the menu's answer comes after the cashier has left the screen
            // While the lock is held the menu request cannot be answered, so the screen is
            // destroyed first.
            ActivityController<MainActivity> main = start(MainActivity.class, next);
            main.pause().stop().destroy();
        }
        // The test passes only if the late answer still dismisses the progress dialog without
        // throwing.
        android.app.Dialog progress = ShadowDialog.getLatestDialog();
        waitUntil(() -> !progress.isShowing());
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletLeftBeforeItsMenuLoadsOrWithNoTradeGroupsStaysUp() throws Exception {
        Intent next = login(EMAIL, PASSWORD);
        View loading;
        synchronized (server) {
            ActivityController<MainActivity> left = start(MainActivity.class, next);
            // The progress bar is taken before the activity is destroyed so it can be checked
            // afterwards.
            loading = left.get().findViewById(R.id.progressBar);
            left.pause().stop().destroy();
        }
        waitUntil(() -> loading.getVisibility() == View.GONE);

        // The second start gets a menu with no trade groups, which must give an empty grid and
        // leave payment enabled.
        server.state.tradegroups.clear();
        MainActivity main = start(MainActivity.class, next).get();
        GridView groups = (GridView) main.findViewById(R.id.tradegroup_list);
        waitUntil(() -> groups.getAdapter() != null);
        assertEquals(0, groups.getAdapter().getCount());
        assertTrue(main.findViewById(R.id.paymentButton).isEnabled());
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletFreeAmountsMakeAFreeSale() throws Exception {
        MainActivity main = loginToMain();
        GridView groups = (GridView) main.findViewById(R.id.tradegroup_list);
        RecyclerView selected = (RecyclerView) main.findViewById(R.id.selected_list);
        waitUntil(() -> groups.getAdapter() != null);
        ((GridView) main.findViewById(R.id.article_list)).performItemClick(null, 0, 3);
        // the first amount drops the menu order (after confirming) and turns the grids off
        main.findViewById(R.id.inputPrice).performClick();
        // This positive click confirms dropping the menu order; the amount dialog follows.
        click(latestAlert().getButton(AlertDialog.BUTTON_POSITIVE));
        enterAmount("12.5");
        main.findViewById(R.id.inputPrice).performClick();
        // An empty amount is refused with a message and is not added.
        enterAmount("");
        assertEquals("Введите сумму", latestDialogText());
        main.findViewById(R.id.inputPrice).performClick();
        enterAmount("7.25");
        // Two accepted amounts (12.5 and 7.25) switch the screen to free sale: the group grid is
        // hidden and both amounts are listed.
        assertEquals("Меню отключено: свободная продажа", ((TextView) main.findViewById(R.id.freesaleText)).getText());
        assertEquals(View.GONE, groups.getVisibility());
        assertEquals(2, selected.getAdapter().getItemCount());
        // Removing row 0 drops 12.5, so 7.25 is paid; a tablet free sale sends an empty article
        // string, not a missing one.
        row(selected, 0).findViewById(R.id.remove_article_button).performClick();
        main.findViewById(R.id.paymentButton).performClick();
        Intent pay = shadowOf(main).getNextStartedActivity();
        assertEquals(7.25f, pay.getFloatExtra(PaymentActivity.EXTRA_SUM, -1), 0.001);
        assertEquals("", pay.getStringExtra(PaymentActivity.EXTRA_ARTICLES));
    }

    @Test
    public void phoneAmountIsCheckedThenPaidAsFreeSale() throws Exception {
        MainActivity main = loginToMain();
        ((TabLayout) main.findViewById(R.id.mainTabs)).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        EditText amount = (EditText) main.findViewById(R.id.priceInput);
        // Both the empty string and "0" are refused with the same message; the negative button
        // closes it each time.
        for (String refused : new String[]{"", "0"}) {
            amount.setText(refused);
            main.findViewById(R.id.buttonConfirm).performClick();
            assertEquals("Введите сумму", latestDialogText());
            click(latestAlert().getButton(AlertDialog.BUTTON_NEGATIVE));
        }
        assertNull(shadowOf(main).getNextStartedActivity());
        amount.setText("42.5");
        main.findViewById(R.id.buttonConfirm).performClick();
        // The start of PaymentActivity happens asynchronously after the amount is checked, so the
        // test waits for it.
        waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent pay = shadowOf(main).getNextStartedActivity();
        assertEquals(PaymentActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals(42.5f, pay.getFloatExtra(PaymentActivity.EXTRA_SUM, -1), 0.001);
        // A phone free sale carries no article extra at all, unlike the tablet's empty string.
        assertNull(pay.getStringExtra(PaymentActivity.EXTRA_ARTICLES));
    }

    private static void enterAmount(String amount) {
        AlertDialog d = latestAlert();
        ((EditText) shadowOf(d).getView()).setText(amount);
        click(d.getButton(AlertDialog.BUTTON_POSITIVE));
    }

    private static String total(float sum) {
        // The expected label goes through the same ContextKeeper.currencyString formatting that
        // the screens' labels are compared against.
        return "Итого: " + ContextKeeper.currencyString(sum);
    }

    static void click(View button) {
        button.performClick();
        // Idling the main looper runs whatever the click posted, such as dialog listeners and
        // dismissals.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(View parent, int id) {
        // The view must exist and be a TextView, or this throws.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Lays the list out and returns the view of one row. */
    static View row(RecyclerView list, int position) {
        // Robolectric does not lay views out on its own; measuring at exactly 800 x 4000 and
        // laying out creates view holders for the rows that fit, and a position without one makes
        // the itemView lookup throw.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
