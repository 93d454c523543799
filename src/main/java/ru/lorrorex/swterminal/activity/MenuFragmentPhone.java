/*
 * Shows a phone ordering screen: the menu is fetched over the network into a list split into
 * sections by trade group, and each "add" tap raises the quantity stored on that Article, which
 * updates a running total. Quantities live only on the Article objects inside the menu field, so
 * the sections, the confirm dialog, the totals and clearing all read and write that one list. The
 * pay action opens a confirm dialog listing the chosen articles, where single units can be
 * removed. OK turns the quantities into a total and an id string and passes them to the host
 * activity through MenuInputInterface.
 */
package ru.lorrorex.swterminal.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection;

import java.util.ArrayList;
import java.util.List;

import ru.lorrorex.schoolwalletapi.api.ContextKeeper;
import ru.lorrorex.schoolwalletapi.api.data.Article;
import ru.lorrorex.schoolwalletapi.api.data.ArticleList;
import ru.lorrorex.schoolwalletapi.api.data.Tradegroup;
import ru.lorrorex.schoolwalletapi.api.helpers.NetworkHelper;
import ru.lorrorex.schoolwalletapi.api.helpers.RequestCallback;
import ru.lorrorex.swterminal.R;
import ru.lorrorex.swterminal.adapters.SingleItemAdapter;
import ru.lorrorex.swterminal.utils.DialogHelper;
import ru.lorrorex.swterminal.utils.Localizator;

public class MenuFragmentPhone extends Fragment {

    private final String TAG = "MenuFragmentPhone";
    /**
     * Set in onAttach to the host activity; receives the confirmed total and id string.
     */
    MenuInputInterface listener;

    /**
     * Null until the first load succeeds and replaced by each later one; every quantity the screen
     * shows or sends lives on the Article objects in this list.
     */
    List<Tradegroup> menu;
    /**
     * Stays null until a load succeeds, and getMenu's error path uses that to decide whether an
     * error replaces the list or appears as a dialog.
     */
    SectionedRecyclerViewAdapter sectionAdapter;

    RecyclerView recyclerView;
    TextView menuTotalText;
    /**
     * These three are kept as fields so the remove buttons and refreshSelectedTotal can reach the
     * confirm dialog that is currently open.
     */
    SelectedAdapter selectedAdapter;
    RecyclerView selectedRV;
    View selectedDialog;

    public MenuFragmentPhone() {
    }

    public static MenuFragmentPhone newInstance() {
        return new MenuFragmentPhone();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement MenuInputInterface; otherwise attaching fails with a
        // ClassCastException that names the context.
        try {
            listener = (MenuInputInterface) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement MenuInputInterface listener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_menu_phone, container,
                false);

        recyclerView = view.findViewById(R.id.menuList);
        menuTotalText = view.findViewById(R.id.totalText);
        // Shows a zero total until a menu has loaded.
        menuTotalText.setText(String.format(getString(R.string.menu_selected_total), ContextKeeper.currencyString(0f)));

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // Without this call, onCreateOptionsMenu and onOptionsItemSelected would not be called for
        // this fragment.
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading starts here because the progress dialog needs the activity and the list view
        // from onCreateView already exists.
        getMenu();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_phone, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pay opens the confirm dialog, and refresh reloads the menu and rebuilds the sections
        // from the new list.
        switch (item.getItemId()) {
            case R.id.action_pay:
                onPerformPaymentPressed();
                return true;
            case R.id.action_refresh:
                getMenu();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows a progress dialog and requests the menu, and the callback dismisses it whether the
     * request succeeds or fails.
     */
    private void getMenu() {
        final ProgressDialog pd = new ProgressDialog(getActivity());
        pd.setMessage(getString(R.string.menu_getting_menu));
        pd.show();
        NetworkHelper.getMenu(new RequestCallback<ArticleList>() {
            @Override
            public void onSuccess(ArticleList articleList) {
                pd.dismiss();
                if (!isAdded()) return; // the screen was left before the answer came
                // A null or empty list leaves menu unchanged and shows a single error row in place
                // of the sections.
                if (articleList.getList() != null && articleList.getList().size() > 0) {
                    menu = articleList.getList();
                    sectionAdapter = new SectionedRecyclerViewAdapter();

                    // Groups with null items get no section; each section is keyed by the group id
                    // and keeps the group's position in menu so it can read items live.
                    for (Tradegroup tg : menu) {
                        if (tg.getItems() != null) {
                            MenuSection section = new MenuSection(tg.getName(), menu.indexOf(tg), getActivity());
                            sectionAdapter.addSection(tg.getId(), section);
                        }
                    }
                    recyclerView.setAdapter(sectionAdapter);
                    // Resets the on-screen total to match the newly loaded quantities.
                    refreshSelectedTotal();
                } else {
                    recyclerView.setAdapter(new SingleItemAdapter(getString(R.string.menu_load_error)));
                }
            }

            @Override
            public void onError(String errorText) {
                pd.dismiss();
                if (!isAdded()) return;
                // With no menu loaded yet, the error fills the list; otherwise the menu already
                // shown stays and the error appears in a dialog.
                if (sectionAdapter == null) {
                    recyclerView.setAdapter(new SingleItemAdapter(getString(R.string.menu_load_error) + "\n" +
                            Localizator.localize(errorText)));
                } else {
                    showAlertDialog(getString(R.string.menu_load_error) + "\n" +
                            Localizator.localize(errorText));
                }
            }
        });
    }

    private void onPerformPaymentPressed() {
        if (menu == null) return;
        // Collects every article with a positive quantity. Each id is repeated once per unit, so
        // ids 7 (quantity 2) and 3 (quantity 1) give "7,7,3,"; here the string is used only to
        // enable or disable OK.
        List<Article> selected = new ArrayList<>();
        String articlesString = "";
        for (Tradegroup tg : menu) {
            if (tg.getItems() != null) {
                for (Article a : tg.getItems()) {
                    if (a.getQuantity() > 0) {
                        selected.add(a);
                        for (int i = 0; i < a.getQuantity(); i++)
                            articlesString = articlesString + Integer.toString(a.getId()) + ",";
                        Log.d("article", Integer.toString(a.getId()) + " x" + Integer.toString(a.getQuantity()));
                    }
                }
            }
        }

        // A fresh dialog view and adapter are built on every open, over the same Article objects
        // held in menu.
        selectedAdapter = new SelectedAdapter(selected);
        selectedDialog = getActivity().getLayoutInflater().inflate(R.layout.layout_selected_articles, null);
        selectedRV = selectedDialog.findViewById(R.id.rvSelected);
        selectedRV.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext()));
        selectedRV.setAdapter(selectedAdapter);
        // Fills in the totalText of the newly inflated dialog view.
        refreshSelectedTotal();

        // Not cancelable, so the dialog closes only through OK, Cancel or Clear.
        AlertDialog ad = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.menu_selected_confirm))
                .setView(selectedDialog)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.all_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Rebuilds the total and id string from menu instead of reusing
                        // articlesString, because the remove buttons may have changed quantities
                        // while the dialog was open. With prices 50 and 20, "7,7,3," gives a total
                        // of 120.
                        float total = 0f;
                        String articlesStr = "";
                        for (Tradegroup tg : menu) {
                            if (tg.getItems() != null) {
                                for (Article a : tg.getItems()) {
                                    if (a.getQuantity() > 0) {
                                        for (int i = 0; i < a.getQuantity(); i++) articlesStr = articlesStr + Integer.toString(a.getId()) + ",";
                                        total += a.getQuantity() * a.getPrice();
                                    }
                                }
                            }
                        }
                        Log.d(TAG, articlesStr + " total: " + total);
                        // Every unit removed in the dialog: nothing to pay.
                        if (articlesStr.length() == 0) return;
                        // Quantities are cleared before the listener is called, so the next order
                        // starts empty.
                        clearSelected();
                        listener.onConfirmPaymentPressed(total, articlesStr);
                    }
                })
                .setNegativeButton(R.string.all_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Keeps the quantities and only refreshes the main total, which shows any
                        // removals made in the dialog.
                        refreshSelectedTotal();
                    }
                })
                .setNeutralButton(R.string.menu_clear_selected, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clearSelected();
                    }
                })
                .create();
        ad.show();

        // With nothing selected, OK is disabled. This must come after show(), because the dialog's
        // buttons are not available before it is shown.
        if (articlesString.length() == 0) ad.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        DialogHelper.setAlertDialogFontSize(ad);
    }

    /**
     * Sums price times quantity over all groups, so unselected articles add zero. It writes the
     * sum to the main total and, if a dialog view exists, to its totalText. It reads menu, so it
     * needs a loaded menu.
     */
    private void refreshSelectedTotal() {
        float total = 0f;
        for (Tradegroup tg : menu) {
            if (tg.getItems() != null) {
                for (Article a : tg.getItems()) {
                    total += a.getPrice() * a.getQuantity();
                }
            }
        }
        if (selectedDialog != null) {
            TextView selectedTotalTV = selectedDialog.findViewById(R.id.totalText);
            if (selectedTotalTV != null) selectedTotalTV.setText(String.format(getString(R.string.menu_selected_total), ContextKeeper.currencyString(total)));
        }
        menuTotalText.setText(String.format(getString(R.string.menu_selected_total), ContextKeeper.currencyString(total)));
    }

    /**
     * Sets every quantity to zero, redraws the sections and resets the totals; it needs menu and
     * sectionAdapter to be set by a successful load.
     */
    public void clearSelected() {
        for (Tradegroup tg : menu) {
            if (tg.getItems() != null) {
                for (Article a : tg.getItems()) {
                    a.setQuantity(0);
                }
            }
        }
        sectionAdapter.notifyDataSetChanged();
        refreshSelectedTotal();
    }

    /**
     * A plain message dialog with a single OK button, used for load errors and article
     * descriptions.
     */
    public void showAlertDialog(String text) {
        AlertDialog ad = new AlertDialog.Builder(getActivity()).setTitle(R.string.app_name).setMessage(text)
                .setCancelable(false)
                .setNegativeButton(R.string.all_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .create();
        ad.show();
        DialogHelper.setAlertDialogFontSize(ad);
    }

    /**
     * One section per trade group. Items are read through menu and tgIndex on every call rather
     * than copied, so quantity changes and reloads show at once.
     */
    class MenuSection extends StatelessSection {

        /**
         * Toggled by tapping the header; while collapsed the section reports zero items, so only
         * its header and footer are shown.
         */
        boolean expanded = true;
        String tradegroupName;
        int tgIndex;
        Context context;

        public MenuSection(String tradegroupName, int tgIndex, Context context) {
            super(R.layout.layout_tradegroup_header, R.layout.layout_tradegroup_footer, R.layout.layout_menu_item);
            this.tradegroupName = tradegroupName;
            this.tgIndex = tgIndex;
            this.context = context;
        }

        public List<Article> getList() {
            return menu.get(tgIndex).getItems();
        }

        @Override
        public int getContentItemsTotal() {
            return expanded ? menu.get(tgIndex).getItems().size() : 0;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view) {
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            ItemViewHolder itemHolder = (ItemViewHolder) holder;
            // The position counts from the start of this section, not from the start of the whole
            // list.
            final Article item = menu.get(tgIndex).getItems().get(position);

            itemHolder.nameText.setText(item.getName());
            itemHolder.descText.setText(getString(R.string.all_description));
            itemHolder.descText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAlertDialog(item.getDescription());
                }
            });

            String priceString = ContextKeeper.currencyString(item.getPrice());
            itemHolder.priceText.setText(priceString);
            itemHolder.articleAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Raises the quantity by one, from 0 to 1 on the first tap, so the total rises
                    // by the article's price; the snackbar confirms the tap on the list view.
                    int quantity = menu.get(tgIndex).getItems().get(position).getQuantity();
                    menu.get(tgIndex).getItems().get(position).setQuantity(quantity + 1);
                    refreshSelectedTotal();
                    Snackbar.make(recyclerView, getString(R.string.menu_article_added), Snackbar.LENGTH_SHORT).show();
                }
            });
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {
            TextView nameText;
            TextView descText;
            TextView priceText;
            ImageButton articleAdd;

            ItemViewHolder(View itemView) {
                super(itemView);
                nameText = itemView.findViewById(R.id.menu_item_name);
                descText = itemView.findViewById(R.id.menu_item_desc);
                priceText = itemView.findViewById(R.id.menu_item_price);
                articleAdd = itemView.findViewById(R.id.article_add);
            }
        }


        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            final HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.tradegroupName.setText(tradegroupName);
            headerHolder.imgArrow.setImageResource(expanded ? R.drawable.ic_expand_less : R.drawable.ic_expand_more);
            headerHolder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flips the state, changes the arrow to match and redraws every section, so
                    // this section's item count is read again.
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

        class HeaderViewHolder extends RecyclerView.ViewHolder {

            private final View rootView;
            private final TextView tradegroupName;
            private final ImageView imgArrow;

            HeaderViewHolder(View view) {
                super(view);
                rootView = view;
                tradegroupName = view.findViewById(R.id.tradegroup);
                imgArrow = view.findViewById(R.id.expandIcon);
            }
        }

        /**
         * Holds only the root view; nothing is bound to the footer.
         */
        class FooterViewHolder extends RecyclerView.ViewHolder {
            private final View rootView;

            FooterViewHolder(View view) {
                super(view);
                rootView = view;
            }
        }
    }

    /**
     * Lists the articles whose quantity was positive when the dialog opened, using the same
     * Article objects as menu.
     */
    class SelectedAdapter extends RecyclerView.Adapter<SelectedAdapter.ItemViewHolder> {
        private List<Article> selected;

        public SelectedAdapter(List<Article> list) {
            this.selected = list;
        }

        @Override
        public int getItemCount() {
            return selected.size();
        }

        @Override
        public SelectedAdapter.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View itemView = inflater.inflate(R.layout.layout_selected_item, parent, false);
            return new ItemViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            final Article item = selected.get(position);
            // The row total is quantity times price, so 3 at 40 shows 120.
            float total = item.getQuantity() * item.getPrice();
            holder.itemName.setText(item.getName());
            holder.itemNumber.setText(String.format(getString(R.string.menu_selected_number),
                                item.getQuantity()));
            holder.itemTotal.setText(String.format(getString(R.string.menu_selected_item_total),
                    ContextKeeper.currencyString(total)));
            holder.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only ids above zero are handled. Each article in menu with this id loses one
                    // unit, and when its quantity reaches zero the row is dropped from the dialog
                    // list.
                    int id = item.getId();
                    if (id > 0) {
                        for (Tradegroup tg : menu) {
                            if (tg.getItems() != null) {
                                for (Article a : tg.getItems()) {
                                    if (id == a.getId()) {
                                        a.setQuantity(a.getQuantity() - 1);
                                        if (a.getQuantity() == 0) {
                                            selected.remove(item);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Redraws the whole dialog list and refreshes both totals so they show the new
                    // quantities.
                    selectedAdapter.notifyDataSetChanged();
                    refreshSelectedTotal();
                }
            });
        }

        /**
         * Holds the name, count, total and remove button views for one row of the confirm dialog.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder {

            TextView itemName;
            TextView itemTotal;
            TextView itemNumber;
            ImageButton removeButton;

            public ItemViewHolder(View itemView) {
                super(itemView);
                itemName = itemView.findViewById(R.id.selectedItemName);
                itemNumber = itemView.findViewById(R.id.selectedItemNumber);
                itemTotal = itemView.findViewById(R.id.selectedItemTotal);
                removeButton = itemView.findViewById(R.id.remove_article_button);
            }
        }
    }
}
