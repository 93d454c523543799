/*
 * Lets an operator load the item list from the server, edit prices and availability locally, add
 * new items, and send back only the fields that changed. getMenu fetches an ArticleList, keeps a
 * cloned baseline in beforeUpdate and builds one collapsible TradegroupSection for each group
 * whose items are not null. Those sections hold the received Article lists, which the price and
 * availability dialogs change in place. updateMenu walks beforeUpdate and the section with the
 * same group id side by side, index by index, collects per-item differences into an
 * ArticleUpdateList and asks for confirmation before sending it. Every successful add or update
 * calls getMenu again, which replaces both the baseline and the sections, and add_item and
 * updateMenu do nothing until a first getMenu has succeeded.
 */
package ru.lorrorex.swterminal.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection;

import java.util.ArrayList;
import java.util.List;

import ru.lorrorex.schoolwalletapi.api.ContextKeeper;
import ru.lorrorex.schoolwalletapi.api.data.Article;
import ru.lorrorex.schoolwalletapi.api.data.ArticleAddItemList;
import ru.lorrorex.schoolwalletapi.api.data.ArticleAddItemResponse;
import ru.lorrorex.schoolwalletapi.api.data.ArticleList;
import ru.lorrorex.schoolwalletapi.api.data.ArticleUpdateList;
import ru.lorrorex.schoolwalletapi.api.data.ArticleUpdateResponse;
import ru.lorrorex.schoolwalletapi.api.data.Tradegroup;
import ru.lorrorex.schoolwalletapi.api.helpers.NetworkHelper;
import ru.lorrorex.schoolwalletapi.api.helpers.RequestCallback;
import ru.lorrorex.swterminal.R;
import ru.lorrorex.swterminal.adapters.SingleItemAdapter;
import ru.lorrorex.swterminal.adapters.UpdateListAdapter;
import ru.lorrorex.swterminal.utils.CurrencyWatcher;
import ru.lorrorex.swterminal.utils.Serializator;

public class UpdateMenuActivity extends AppCompatActivity {
    private RecyclerView recyclerView;
    private Button updateButton;
    /**
     * Baseline from the last successful getMenu, taken from Serializator.cloneObject. updateMenu
     * compares the section lists against it, and it stays null until the first load succeeds.
     */
    private ArticleList beforeUpdate;
    /**
     * Replaced on each successful getMenu. updateMenu looks sections up in it by the group ids
     * found in beforeUpdate, so both must come from the same load.
     */
    private SectionedRecyclerViewAdapter sectionAdapter;
    /**
     * Filled in getMenu with each built section, each new one placed at the front.
     */
    private List<TradegroupSection> sections;
    /**
     * Recycler of the most recent confirmation dialog opened by updateMenu.
     */
    private RecyclerView dialogRecyclerView;
    ProgressBar progressBar;



    /*
    Activity stuff
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_menu);

        recyclerView = findViewById(R.id.menu_list);
        progressBar = findViewById(R.id.progressBar);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(llm);
        updateButton = findViewById(R.id.updateMenuButton);
        // The update button only builds and shows the change summary; nothing is sent until that
        // dialog is confirmed.
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateMenu();
            }
        });
        // The first load needs recyclerView and progressBar, so it runs only after both have been
        // looked up.
        getMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.update_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The action bar add entry opens the add dialog, which returns at once if no menu has
            // been loaded yet.
            case R.id.action_addItem:
                add_item();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /*
    AddItem stuff
     */

    private void add_item(){
        // The tradegroups come from beforeUpdate, which is only set after a successful getMenu.
        if (beforeUpdate == null) {
            return;
        }
        // The dialog can't be cancelled, so it closes only after a successful add or through the
        // cancel confirmation.
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.layout_add_item);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setTitle(getString(R.string.updatemenu_adddialog_add));

        // Names are taken in beforeUpdate's list order, including groups whose items are null, so
        // a spinner position indexes the same Tradegroup that the confirm handler reads from
        // beforeUpdate.getList().
        List<String> tgs = new ArrayList<String>();
        for (Tradegroup tg: beforeUpdate.getList()){
            tgs.add(tg.getName());
        }
        final Spinner paytype_spinner = dialog.findViewById(R.id.paytypeSpinner);
        final Spinner period_spinner = dialog.findViewById(R.id.periodSpinner);
        final Spinner tg_spinner = dialog.findViewById(R.id.tradegroupSpinner);
        final EditText nameText = dialog.findViewById(R.id.nameText);
        final EditText descText = dialog.findViewById(R.id.descText);
        final EditText priceText = dialog.findViewById(R.id.priceText);
        final CheckBox enabled = dialog.findViewById(R.id.enabledCheckBox);
        final CheckBox showinapp = dialog.findViewById(R.id.showinappCheckBox);
        final Button button = dialog.findViewById(R.id.confirmButton);
        Button buttonCancel = dialog.findViewById(R.id.cancelButton);
        priceText.addTextChangedListener(new CurrencyWatcher(priceText));
        // New items default to enabled and shown in the app. The boxes are sent as "Y" or "N".
        enabled.setChecked(true);
        showinapp.setChecked(true);


        // Торговая группа


        ArrayAdapter<String> tradegroupAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, tgs);
        // Определяем разметку для использования при выборе элемента
        tradegroupAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Применяем адаптер к элементу spinner
        tg_spinner.setAdapter(tradegroupAdapter);

        // Период

        final String[] periods_values = {"day", "month", "year", "onetime"};
        // The chosen position indexes periods_values, so selecting the second entry of
        // R.array.all_period sends "month". That resource must keep this order and may have at
        // most four entries, or the lookup throws.
        String[] periods = getResources().getStringArray(R.array.all_period);
        ArrayAdapter<String> periodAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, periods);
        periodAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        period_spinner.setAdapter(periodAdapter);

        // Тип платежа

        final String[] paytypes_values = {"acceptance", "uncontested"};
        // Same positional mapping as for periods: the first entry of R.array.all_paytype sends
        // "acceptance", and at most two entries fit.
        String[] paytypes = getResources().getStringArray(R.array.all_paytype);
        ArrayAdapter<String> paytypeAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, paytypes);
        paytypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        paytype_spinner.setAdapter(paytypeAdapter);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The group id string is parsed before the field check, so this runs on every
                // press, including one that is then rejected for empty fields.
                int tgid = Integer.parseInt((beforeUpdate.getList().get(
                        tg_spinner.getSelectedItemPosition())).getId());
                // Empty fields are rejected before any parsing. A price that does not parse as a
                // float is rejected below.
                if (nameText.getText().toString().length() == 0 ||
                        descText.getText().toString().length() == 0 ||
                        priceText.getText().toString().length() == 0) {
                    showAlertDialog(getString(R.string.updatemenu_adddialog_error_fields));
                }
                else {
                    ArticleAddItemList addRequest = new ArticleAddItemList();
                    // ArticleAddItem is an inner class and needs an enclosing ArticleAddItemList,
                    // so a separate throwaway instance is used and the item is then added to
                    // addRequest.
                    ArticleAddItemList.ArticleAddItem addItem = (new ArticleAddItemList()).
                            new ArticleAddItem();
                    // A new item is sent with rowid 0.
                    addItem.setRowid(0);
                    addItem.setName(nameText.getText().toString());
                    addItem.setDescription(descText.getText().toString());
                    addItem.setTradegroupid(tgid);
                    addItem.setPeriod(periods_values[period_spinner.getSelectedItemPosition()]);
                    addItem.setPaytype(paytypes_values[paytype_spinner.getSelectedItemPosition()]);
                    try {
                        addItem.setPrice(Float.parseFloat(priceText.getText().toString()));
                    }
                    catch (NumberFormatException ignored){
                        // Returning here keeps the add dialog open so the price can be corrected.
                        showAlertDialog(getString(R.string.all_sum_parse_error));
                        return;
                    }
                    addItem.setEnabled(enabled.isChecked() ? "Y" : "N");
                    addItem.setShowinapp(showinapp.isChecked() ? "Y" : "N");
                    addRequest.addItem(addItem);
                    final ProgressDialog progressDialog = new ProgressDialog(UpdateMenuActivity.this);
                    progressDialog.setMessage(getString(R.string.updatemenu_adddialog_adding));
                    progressDialog.show();
                    NetworkHelper.addMenuItem(addRequest, new RequestCallback<ArticleAddItemResponse>() {
                        @Override
                        public void onSuccess(ArticleAddItemResponse result) {
                            // On success both dialogs close and getMenu reloads, so the new item
                            // appears and beforeUpdate is replaced. Any price or availability
                            // edits not yet sent are dropped.
                            progressDialog.dismiss();
                            dialog.dismiss();
                            showAlertDialog(getString(R.string.updatemenu_adddialog_success));
                            getMenu();
                        }

                        @Override
                        public void onError(String error) {
                            // On error only the progress dialog closes, and the add dialog stays
                            // open with its fields for a retry.
                            progressDialog.dismiss();
                            showAlertDialog(ContextKeeper.localize(error));
                        }
                    });
                }
            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing needs a second confirmation. The no button has no listener, so it only
                // closes the warning and leaves the add dialog open.
                AlertDialog.Builder builder = new AlertDialog.Builder(UpdateMenuActivity.this);
                builder.setTitle(getString(R.string.app_name)).setMessage(
                        getString(R.string.updatemenu_warning)).setPositiveButton(getString
                        (R.string.all_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialog.dismiss();
                    }
                }).setNegativeButton(getString(R.string.all_no), null).show();
            }
        });

        dialog.show();
    }

    /*
    Generic dialog stuff
     */

    public void showAlertDialog(String message) {
        // Used by the activity and by the sections for every message. It can't be cancelled, so it
        // closes only through its OK button.
        new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(message)
                .setCancelable(false).setNegativeButton(R.string.all_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create().show();
    }

        /*
        1. getMenu() получает с сервера список товаров, возвращаемый в ArticleList.
        2. После получения данных заполняется информацией recyclerView.
         */


    private void getMenu(){
        // The list stays hidden behind the progress bar until either callback runs, and both
        // callbacks restore visibility first.
        recyclerView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        NetworkHelper.getMenu(new RequestCallback<ArticleList>() {
            @Override
            public void onSuccess(ArticleList result) {
                recyclerView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                // The cloned result becomes the baseline, while the sections below get result's
                // own item lists, which the dialogs edit in place. updateMenu finds edits by
                // comparing the two.
                beforeUpdate = Serializator.cloneObject(result);
                // A fresh adapter and section list are built on every load, so earlier sections
                // and their collapsed state are discarded.
                sectionAdapter = new SectionedRecyclerViewAdapter();
                sections = new ArrayList<>();

                for (Tradegroup tg: result.getList()){
                    // Groups with null items get no section. updateMenu skips the same groups, so
                    // each section it looks up by id exists.
                    if (tg.getItems() != null) {
                        TradegroupSection tg_section = new TradegroupSection(tg.getName(), tg.getItems(), UpdateMenuActivity.this);
                        // The group id is the section tag that updateMenu later passes to
                        // getSection.
                        sectionAdapter.addSection(tg.getId(), tg_section);
                        sections.add(0, tg_section);
                    }
                }

                recyclerView.setAdapter(sectionAdapter);
            }

            @Override
            public void onError(String error) {
                // The error text replaces the list. beforeUpdate and sectionAdapter keep their
                // previous values, which are null after a failed first load.
                recyclerView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                Log.d("getMenu", "Error");
                recyclerView.setAdapter(new SingleItemAdapter(ContextKeeper.localize(error)));
            }
        });

    }


    /**
     * One collapsible group of the list: a header with the group name, one row per Article while
     * expanded, and an empty footer. Its list is the one from the server response, and the dialogs
     * below edit it in place.
     */
    class TradegroupSection extends StatelessSection {
        String tradegroupName;
        List<Article> list;
        /**
         * Sections start expanded. While collapsed, getContentItemsTotal reports zero rows.
         */
        boolean expanded = true;
        Context context;


        public TradegroupSection(String tradegroupName, List<Article> list, Context context){
            // Layout ids for the header, footer and item rows, in that order.
            super(R.layout.layout_tradegroup_header, R.layout.layout_tradegroup_footer, R.layout.layout_item);
            this.tradegroupName = tradegroupName;
            this.list = list;
            this.context = context;
        }

        public List<Article> getList(){
            return list;
        }

        @Override
        public int getContentItemsTotal() {
            return expanded ? list.size() : 0;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view) {
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final ItemViewHolder itemHolder = (ItemViewHolder) holder;
            // position counts within this section, so it indexes list directly. The listeners
            // below capture it to find the Article they edit.
            final Article itemArticle = list.get(position);
            itemHolder.title.setText(itemArticle.getName());
            itemHolder.desc.setText(itemArticle.getDescription());
            itemHolder.price.setText(ContextKeeper.currencyString(itemArticle.getPrice()));
            // The Article is stored as the view's tag, so a later tap reads the price from that
            // Article at click time.
            itemHolder.price.setTag(itemArticle);
            // Only an available item's price opens the price dialog. Views are recycled, so an
            // unavailable item clears the listener an earlier bind may have left on this view.
            if (itemArticle.isAvailable()) {
                itemHolder.price.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        float price_float = ((Article) v.getTag()).getPrice();
                        // Tapping the price of an available item opens the same dialog. Confirming
                        // it sets the new price and keeps the item available.
                        showUpdatePriceDialog(price_float, position);
                    }
                });
                itemHolder.available.setChecked(true);
            }
            else {
                itemHolder.price.setOnClickListener(null);
                itemHolder.available.setChecked(false);
            }
            // Обработчик нажатий на доступность
            itemHolder.available.setTag(itemArticle);
            // The box has already toggled when this runs. Now checked means the item should come
            // back, which goes through the price dialog; now unchecked asks for confirmation
            // first.
            itemHolder.available.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemHolder.available.isChecked()) {
                        float price_float = ((Article) v.getTag()).getPrice();
                        // Availability becomes true only if the price dialog is confirmed.
                        // Cancelling it rebinds the row, and the box returns to unchecked because
                        // the Article is still unavailable.
                        showUpdatePriceDialog(price_float, position);
                    }
                    else {
                        AlertDialog.Builder alert = new AlertDialog.Builder(UpdateMenuActivity.this);
                        alert.setTitle(context.getString(R.string.app_name))
                                .setMessage(context.getString(R.string.updatemenu_confirm_availability))
                                .setCancelable(false).setPositiveButton(context.getString(R.string.all_yes),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Marks the Article unavailable and rebinds, which also
                                        // removes the price click listener for this row.
                                        list.get(position).setAvailable(false);
                                        sectionAdapter.notifyDataSetChanged();
                                    }
                                }).setNegativeButton(context.getString(R.string.all_no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Declining restores the tick, since the Article itself was not
                                // changed.
                                itemHolder.available.setChecked(true);
                            }
                        }).create().show();
                    }
                }
            });
        }

        /**
         * Edits the price of list.get(position) in a modal dialog filled with the current value.
         * For example, 12.5 is shown as "12.5" with the cursor after its fourth character.
         */
        public void showUpdatePriceDialog(float price, final int position){
            final Dialog dialog = new Dialog(context);
            dialog.setContentView(R.layout.layout_update_price);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.setTitle(context.getString(R.string.updatemenu_enter_updated_price));
            final EditText editText = dialog.findViewById(R.id.priceInput);
            editText.setText(Float.toString(price));
            editText.setSelection((Float.toString(price)).length());
            editText.addTextChangedListener(new CurrencyWatcher(editText));
            editText.requestFocus();
            Button buttonOK = dialog.findViewById(R.id.buttonOK);
            Button buttonCancel = dialog.findViewById(R.id.buttonCancel);
            buttonOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // A parsed price also sets the item available, which is how re-enabling
                        // through the checkbox takes effect. Both changes stay local until
                        // updateMenu sends them.
                        float updatedPrice=Float.parseFloat(editText.getText().toString());
                        list.get(position).setPrice(updatedPrice);
                        list.get(position).setAvailable(true);
                        dialog.dismiss();
                        sectionAdapter.notifyDataSetChanged();
                    }
                    catch (NumberFormatException ignored){
                        // A failed parse leaves the dialog open. An empty field and a malformed
                        // number get different messages.
                        if (editText.getText().toString().length()==0) {
                            showAlertDialog(getString(R.string.all_error_amount));
                        }
                        else {
                            showAlertDialog(getString(R.string.all_sum_parse_error));
                        }
                    }
                }
            });
            buttonCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // Rebinding here resets a checkbox that was ticked to open this dialog but
                    // never confirmed.
                    sectionAdapter.notifyDataSetChanged();
                }
            });
            // Asks for the keyboard to be shown with the dialog, together with the focus request
            // above.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            dialog.show();
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            final HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.tradegroupName.setText(tradegroupName);
            headerHolder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggling expanded changes getContentItemsTotal, and the full rebind makes
                    // the adapter show or hide the rows.
                    expanded = !expanded;
                    headerHolder.imgArrow.setImageResource(
                            expanded ? R.drawable.ic_expand_less : R.drawable.ic_expand_more
                    );
                    sectionAdapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }


        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {

        }

        class FooterViewHolder extends RecyclerView.ViewHolder {

            private final View rootView;

            public FooterViewHolder(View itemView) {
                super(itemView);
                rootView = itemView;
            }

        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final View rootView;
            private final TextView tradegroupName;
            private final ImageView imgArrow;

            public HeaderViewHolder(View itemView) {
                super(itemView);
                rootView = itemView;
                tradegroupName = itemView.findViewById(R.id.tradegroup);
                imgArrow = itemView.findViewById(R.id.expandIcon);
            }
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {
            TextView title;
            TextView desc;
            TextView price;
            CheckBox available;
            RelativeLayout container;

            public ItemViewHolder(View itemView) {
                super(itemView);
                title = itemView.findViewById(R.id.item_title);
                desc = itemView.findViewById(R.id.item_desc);
                price = itemView.findViewById(R.id.item_price);
                available = itemView.findViewById(R.id.item_available);
                container = itemView.findViewById(R.id.item_layout);
            }
        }
    }

    private void updateMenu(){
        // Nothing to compare until the first getMenu succeeds.
        if (beforeUpdate == null) {
            return;
        }
        final ArticleUpdateList updateList = new ArticleUpdateList();
        List<Article> updateListAdapterList = new ArrayList<>();

        // Pairs each baseline item with the item at the same index in the section found by the
        // group id. This relies on both lists coming from the same response, with the same order
        // and length.
        for (Tradegroup tg: beforeUpdate.getList()) { // Берём группу до редактирования
            if (tg.getItems() != null) {
                TradegroupSection section = (TradegroupSection) sectionAdapter.getSection(tg.getId());
                List<Article> tgList = section.getList();
                for (int i=0; (i<tgList.size()); i++){ // Проходимся по товару в ней
                    Article tmpBefore = tg.getItems().get(i); //Было
                    Article tmpAfter = tgList.get(i);         // Стало
                    // ArticleUpdate is an inner class, so each one is created through a throwaway
                    // ArticleUpdateList. Only updates with changes are added to updateList.
                    ArticleUpdateList.ArticleUpdate tmpUpdate =
                            (new ArticleUpdateList()).new ArticleUpdate();
                    // The id is taken from the baseline item.
                    tmpUpdate.setId(tmpBefore.getId());
                    // Prices are compared exactly. A price edited from 50.0 to 55.0 adds a "price"
                    // entry of 55.0, while re-entering 50.0 adds nothing.
                    if (tmpBefore.getPrice() != tmpAfter.getPrice()){
                        tmpUpdate.addUpdate("price", tmpAfter.getPrice());
                        Log.d("Price", Float.toString(tgList.get(i).getPrice()) + " - " +
                                Float.toString(tg.getItems().get(i).getPrice()));
                    }
                    if (tmpBefore.isAvailable() != tmpAfter.isAvailable()){
                        // A changed availability is sent under "enabled", using the Article's
                        // getAvail value.
                        tmpUpdate.addUpdate("enabled", tmpAfter.getAvail());
                        Log.d("Avail", Boolean.toString(tgList.get(i).isAvailable()) + " - " +
                                Boolean.toString(tg.getItems().get(i).isAvailable()));
                    }
                    // Items with no changed field are left out. Changed ones are placed at the
                    // front of the display list, so the dialog shows them in reverse order of the
                    // walk.
                    if (tmpUpdate.getUpdateSize() > 0) {
                        updateList.addArticleUpdate(tmpUpdate);
                        updateListAdapterList.add(0, tmpAfter);
                    }
                }
            }
        }


        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.layout_updates);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        dialog.setTitle(getString(R.string.updatemenu_confirm_updates));

        dialogRecyclerView = dialog.findViewById(R.id.updatesList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        dialogRecyclerView.setLayoutManager(layoutManager);


        UpdateListAdapter listAdapter = new UpdateListAdapter(updateListAdapterList, this);
        dialogRecyclerView.setAdapter(listAdapter);
        Button buttonOK = dialog.findViewById(R.id.buttonOK);
        // With no changes, the list shows a message instead and OK stays disabled, so only cancel
        // closes the dialog.
        if (updateListAdapterList.size() == 0) {
            dialogRecyclerView.setAdapter(new SingleItemAdapter(getString(R.string.updatemenu_no_updates)));
            buttonOK.setClickable(false);
            buttonOK.setEnabled(false);
        }
        else {
            buttonOK.setClickable(true);
            buttonOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final ProgressDialog progressDialog = new ProgressDialog(UpdateMenuActivity.this);
                    progressDialog.setMessage(getString(R.string.updatemenu_updating));
                    progressDialog.show();
                    NetworkHelper.updateMenu(updateList, new RequestCallback<ArticleUpdateResponse>() {
                        @Override
                        public void onSuccess(ArticleUpdateResponse result) {
                            progressDialog.dismiss();
                            showAlertDialog(getString(R.string.updatemenu_update_success));
                            // Reloading makes the sent values the new baseline and clears the
                            // local state.
                            getMenu();
                        }

                        @Override
                        public void onError(String error) {
                            // On failure nothing is reloaded, so the local edits remain in the
                            // sections and the update can be tried again.
                            progressDialog.dismiss();
                            showAlertDialog(getString(R.string.updatemenu_update_error) +
                                    "\n" + ContextKeeper.localize(error));

                        }
                    });
                    // The confirmation dialog closes as soon as the request starts, without
                    // waiting for its result.
                    dialog.dismiss();

                }
            });
        }
        Button buttonCancel = dialog.findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    @Override
    public void onBackPressed() {
        // Leaving asks for confirmation first. Only yes closes the activity; no keeps it open.
        new AlertDialog.Builder(this).setTitle(getString(R.string.app_name)).setMessage(
                getString(R.string.updatemenu_warning)).setPositiveButton(getString
                (R.string.all_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The Handler is created on the main thread inside the click, so the default back
                // action runs there 1000 ms after confirming.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        UpdateMenuActivity.super.onBackPressed();
                    }
                }, 1000);
            }
        }).setNegativeButton(getString(R.string.all_no), null).show();
    }
}
