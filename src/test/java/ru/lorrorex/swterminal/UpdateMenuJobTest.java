/*
 * Drives UpdateMenuActivity opened from MainActivity's menu. Price and availability edits are
 * collected in the editor and only sent once the updates dialog is confirmed, after which the menu
 * is reloaded into a new adapter. A new item goes through an add dialog that checks its fields
 * before sending. Results are checked both in the server's tradegroups and in the reloaded list,
 * and a third test stops the server and checks that neither editor action opens a dialog.
 */
package ru.lorrorex.swterminal;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import ru.lorrorex.schoolwalletapi.api.ContextKeeper;
import ru.lorrorex.stubserver.PaymentServer;
import ru.lorrorex.swterminal.activity.MainActivity;
import ru.lorrorex.swterminal.activity.UpdateMenuActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;
import static ru.lorrorex.swterminal.OrderJobTest.click;
import static ru.lorrorex.swterminal.OrderJobTest.row;
import static ru.lorrorex.swterminal.OrderJobTest.text;

/** Jobs 13, 14: menu edits and a new item reach the stand-in's menu and show after reload. */
public class UpdateMenuJobTest extends AppTestBase {

    private UpdateMenuActivity openEditor() throws Exception {
        return openEditor(loginToMain());
    }

    /**
     * Returns once the list has an adapter; the last test shows this happens even when the menu
     * cannot load.
     */
    private UpdateMenuActivity openEditor(MainActivity main) throws Exception {
        shadowOf(main).clickMenuItem(R.id.action_update_menu);
        Intent next = shadowOf(main).getNextStartedActivity();
        UpdateMenuActivity editor = start(UpdateMenuActivity.class, next).get();
        RecyclerView list = (RecyclerView) editor.findViewById(R.id.menu_list);
        waitUntil(() -> list.getAdapter() != null);
        return editor;
    }

    @Test
    public void priceAndAvailabilityEditsReachTheServerMenu() throws Exception {
        UpdateMenuActivity editor = openEditor();
        RecyclerView list = (RecyclerView) editor.findViewById(R.id.menu_list);
        editor.findViewById(R.id.updateMenuButton).performClick();
        Dialog updates = ShadowDialog.getLatestDialog();
        // With no edits, the dialog lists a single no-changes row and its OK button is disabled.
        assertEquals("Изменений нет", text(row((RecyclerView) updates.findViewById(R.id.updatesList), 0), R.id.messageText));
        assertFalse(updates.findViewById(R.id.buttonOK).isEnabled());
        updates.findViewById(R.id.buttonCancel).performClick();

        row(list, 5).findViewById(R.id.item_price).performClick(); // Чай 15 -> 18.5
        setPrice("18.5");
        // Switching an item off asks for confirmation first.
        row(list, 1).findViewById(R.id.item_available).performClick(); // Булочка off, confirmed
        Dialog confirm = ShadowDialog.getLatestDialog();
        click(((AlertDialog) confirm).getButton(AlertDialog.BUTTON_POSITIVE));
        row(list, 1).findViewById(R.id.item_price).performClick(); // the rebound row opens no price dialog
        // The same latest dialog proves no price dialog opened for the item just switched off.
        assertSame(confirm, ShadowDialog.getLatestDialog());
        row(list, 2).findViewById(R.id.item_available).performClick(); // Пирожок on, price kept
        // Switching an item on opens the price dialog, which is filled here.
        setPrice("30.0");

        editor.findViewById(R.id.updateMenuButton).performClick();
        updates = ShadowDialog.getLatestDialog();
        RecyclerView changes = (RecyclerView) updates.findViewById(R.id.updatesList);
        // Three changes are listed, with the tea price change first.
        assertEquals(3, changes.getAdapter().getItemCount());
        assertEquals("Чай", text(row(changes, 0), R.id.item_title));
        // The current adapter is kept so the wait below can tell when the reload has replaced it.
        RecyclerView.Adapter<?> edited = list.getAdapter();
        updates.findViewById(R.id.buttonOK).performClick();
        // Both the success dialog and a new adapter must appear before the server and list are
        // read.
        waitUntil(() -> "Меню обновлено".equals(latestDialogText()) && list.getAdapter() != edited);

        // Id 7's price is set, id 3 is disabled as "N" and id 4 is enabled as "Y".
        assertEquals(18.5f, article(7).price, 0.001);
        assertEquals("N", article(3).enabled);
        assertEquals("Y", article(4).enabled);
        assertEquals(ContextKeeper.currencyString(18.5f), text(row(list, 5), R.id.item_price));
        assertFalse(((CheckBox) row(list, 1).findViewById(R.id.item_available)).isChecked());
    }

    @Test
    public void newItemIsAddedOnTheServerAndShownAfterReload() throws Exception {
        UpdateMenuActivity editor = openEditor();
        RecyclerView list = (RecyclerView) editor.findViewById(R.id.menu_list);
        shadowOf(editor).clickMenuItem(R.id.action_addItem);
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.nameText)).setText("Сок");
        add.findViewById(R.id.confirmButton).performClick();
        // With only a name filled, the dialog refuses and nothing is sent: trade group 1 still
        // holds its two items.
        assertEquals("Заполните все поля", latestDialogText());
        assertEquals(2, server.state.tradegroups.get(1).items.size());

        ((EditText) add.findViewById(R.id.descText)).setText("200 мл");
        ((EditText) add.findViewById(R.id.priceText)).setText(".");
        add.findViewById(R.id.confirmButton).performClick();
        // A lone "." is rejected as an amount.
        assertEquals("Неверный формат суммы", latestDialogText());
        ((EditText) add.findViewById(R.id.priceText)).setText("35");
        ((Spinner) add.findViewById(R.id.tradegroupSpinner)).setSelection(1);
        // Selection 1 picks the second trade group, where the new item is then found.
        add.findViewById(R.id.confirmButton).performClick();
        waitUntil(() -> "Товар добавлен".equals(latestDialogText()));

        // The new item is appended after the group's two existing ones.
        PaymentServer.Article added = server.state.tradegroups.get(1).items.get(2);
        assertEquals("Сок", added.name);
        assertEquals(35f, added.price, 0.001);
        assertEquals("Y", added.enabled);
        // After the reload the list grows to 9 rows, with the new item at row 7.
        waitUntil(() -> list.getAdapter().getItemCount() == 9);
        assertEquals("Сок", text(row(list, 7), R.id.item_title));
    }

    @Test
    public void editorWithoutALoadedMenuOpensNoDialog() throws Exception {
        MainActivity main = loginToMain();
        // The server is stopped after login, so the editor's menu fails to load.
        server.stop();
        UpdateMenuActivity editor = openEditor(main);
        Dialog before = ShadowDialog.getLatestDialog();
        editor.findViewById(R.id.updateMenuButton).performClick();
        shadowOf(editor).clickMenuItem(R.id.action_addItem);
        // The latest dialog is unchanged, so neither action opened one.
        assertSame(before, ShadowDialog.getLatestDialog());
    }

    /**
     * Fills the price field of the latest dialog and presses its OK button.
     */
    private static void setPrice(String price) {
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.priceInput)).setText(price);
        d.findViewById(R.id.buttonOK).performClick();
    }

    /**
     * Searches every trade group for the id and returns null if none has it.
     */
    private PaymentServer.Article article(int id) {
        for (PaymentServer.Tradegroup tg : server.state.tradegroups)
            for (PaymentServer.Article a : tg.items) if (a.id == id) return a;
        return null;
    }
}
