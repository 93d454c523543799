/*
 * Runs a tablet order screen: it loads trade groups from the network, shows them in one grid and
 * the chosen group's articles in a second grid, and keeps the current order in a RecyclerView with
 * a running total. A tap on an article raises the quantity field on that same Article object, and
 * `selected` holds those same instances, so the menu and the order list always agree on counts.
 * Free-sale mode hides both grids and accepts typed amounts as entries with id -1. The fragment
 * turns it on after a load error or after the first manual amount, and a successful reload turns
 * it off again. On payment the fragment sums the order, clears it and passes the sum and a
 * comma-separated id string to the host activity through MenuInputInterface. onCreate builds the
 * list and adapter before onCreateView attaches them, and onActivityCreated starts the first load.
 */
package ru.lorrorex.swterminal.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.lorrorex.schoolwalletapi.api.ContextKeeper;
import ru.lorrorex.schoolwalletapi.api.data.Article;
import ru.lorrorex.schoolwalletapi.api.data.ArticleList;
import ru.lorrorex.schoolwalletapi.api.data.Tradegroup;
import ru.lorrorex.schoolwalletapi.api.helpers.NetworkHelper;
import ru.lorrorex.schoolwalletapi.api.helpers.RequestCallback;
import ru.lorrorex.swterminal.R;
import ru.lorrorex.swterminal.utils.CurrencyWatcher;
import ru.lorrorex.swterminal.utils.DialogHelper;

public class MenuFragmentTablet extends Fragment {

    /**
     * Host activity, cast in onAttach; it is the only receiver of the payment result.
     */
    private MenuInputInterface listener;

    private GridView gvTradegroup;
    private GridView gvArticles;
    private RecyclerView rvSelected;
    private Button paymentButton;
    private Button clearButton;
    private Button inputButton;
    ProgressBar progressBar;
    private TextView freesaleText;

    /**
     * Index into `menu` of the group whose articles gvArticles shows; it also indexes article
     * clicks, and every successful load resets it to 0.
     */
    private int selectedPos;

    /**
     * True while the grids are hidden; payment then sends an empty id string, and the price-input
     * flow skips its confirmation.
     */
    private boolean freesaleMode;

    private SelectedAdapter selectedAdapter;

    /**
     * Null until a load succeeds and again after a load error; the quantity fields of its articles
     * double as the order's counts.
     */
    private List<Tradegroup> menu;
    /**
     * Holds each menu article at most once, because it is added only when its quantity leaves 0,
     * plus any number of free-sale entries; list order is display order.
     */
    private List<Article> selected;

    public static MenuFragmentTablet newInstance() {
        return new MenuFragmentTablet();
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        try{
            // Fails fast with a clearer message when the host does not implement the callback
            // interface.
            this.listener = (MenuInputInterface) context;
        }
        catch (ClassCastException e){
            throw new ClassCastException(context.toString() + " must implement MenuInputInterface listener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View rootView = inflater.inflate(R.layout.fragment_menu_tablet, container, false);
        freesaleText = rootView.findViewById(R.id.freesaleText);
        gvArticles = rootView.findViewById(R.id.article_list);
        gvTradegroup = rootView.findViewById(R.id.tradegroup_list);
        rvSelected = rootView.findViewById(R.id.selected_list);
        // The RecyclerView lays out no rows until it has a layout manager.
        rvSelected.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext()));
        progressBar = rootView.findViewById(R.id.progressBar);
        paymentButton = rootView.findViewById(R.id.paymentButton);
        clearButton = rootView.findViewById(R.id.clearButton);
        inputButton = rootView.findViewById(R.id.inputPrice);
        gvTradegroup.setNumColumns(GridView.AUTO_FIT);
        // Single choice keeps the tapped group highlighted; getMenu checks position 0 after each
        // load.
        gvTradegroup.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
        gvTradegroup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Grid positions equal indices in `menu` because getMenu builds the name list in
                // the same order.
                selectedPos = position;
                MenuFragmentTablet.this.loadMenu();
                Log.d("123", Integer.toString(position));
            }
        });
        gvArticles.setNumColumns(GridView.AUTO_FIT);
        gvArticles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id){
                Log.d("click", menu.get(selectedPos).getItems().get(position).getName());
                int quantity = menu.get(selectedPos).getItems().get(position).getQuantity();
                // Only the first tap adds the article. With quantity 0 it is added and becomes 1;
                // with quantity 2 it just becomes 3, and the existing row shows the new count
                // after notifyDataSetChanged.
                if(quantity == 0) {
                    selected.add(menu.get(selectedPos).getItems().get(position));
                }
                menu.get(selectedPos).getItems().get(position).setQuantity(quantity+1);
                selectedAdapter.notifyDataSetChanged();
                refreshTotalPrice();
                // Finds the article's row by id so the list scrolls to the item just tapped, even
                // if it was added earlier and sits higher up.
                int target = menu.get(selectedPos).getItems().get(position).getId();
                for(Article article : selected){
                    if(article.getId() == target){
                        rvSelected.scrollToPosition(selected.indexOf(article));
                        break;
                    }
                }
            }
        });
        paymentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPerformPaymentPressed();
            }
        });
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClearPressed();
            }
        });
        inputButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onInputPressed();
            }
        });
        // selectedAdapter already exists because onCreate runs before onCreateView.
        rvSelected.setAdapter(selectedAdapter);
        // Without this the fragment would not receive the refresh action in onOptionsItemSelected.
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The view exists at this point, so setTotalPrice can call getView() safely.
        setTotalPrice(0);
        Log.d("Menu", "getting menu...");
        getMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_refresh:
                // A successful reload calls setFreesaleMode(false), which clears the order, so the
                // user confirms only when there is something to lose.
                if(selected.size()>0){
                    final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.app_name)
                            .setMessage(getString(R.string.menu_load_confirm))
                            .setCancelable(false)
                            .setPositiveButton(R.string.all_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    MenuFragmentTablet.this.getMenu();
                                }
                            })
                            .setNegativeButton(R.string.all_no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    return;
                                }
                            })
                            .create();
                    dialog.show();
                    DialogHelper.setAlertDialogFontSize(dialog);
                }
                else {
                    getMenu();
                }
                // Returning true consumes the refresh action so it does not reach the activity.
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Sets up the fragment state before any view exists; the adapter reads `selected`
        // directly.
        selectedPos = 0;
        selected = new ArrayList<>();
        selectedAdapter = new SelectedAdapter();
        freesaleMode = false;
    }

    /**
     * Sums price times quantity over the order, and outside free-sale mode repeats each id once
     * per unit. Example: id 5 at 50 × 2 and id 7 at 30 × 1 give sum 130 and ids "5,5,7,", with a
     * trailing comma. The order is cleared before the host is called; sum and ids are already
     * computed, so clearing does not change them.
     */
    public void onPerformPaymentPressed() {
        if (selected.size() > 0) {
            float sum = 0F;
            for (Article article : selected) {
                sum += article.getPrice() * article.getQuantity();
            }
            String ids = "";
            if(!freesaleMode) {
                for (Article article : selected) {
                    for (int i = 0; i < article.getQuantity(); i++) {
                        ids += article.getId() + ",";
                    }
                }
            }
            clearSelected();
            listener.onConfirmPaymentPressed(sum, ids);
        }
        else {
            // An empty order only shows an alert, and the host is never called.
            showAlertDialog(getString(R.string.menu_selected_no_items));
        }
    }

    /**
     * Asks for confirmation every time, even when the order is empty; only the Yes button clears
     * it.
     */
    public void onClearPressed() {
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.app_name)
                .setMessage(getString(R.string.menu_clear_confirm))
                .setCancelable(false)
                .setPositiveButton(R.string.all_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MenuFragmentTablet.this.clearSelected();
                    }
                })
                .setNegativeButton(R.string.all_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        return;
                    }
                })
                .create();
        dialog.show();
        DialogHelper.setAlertDialogFontSize(dialog);
    }

    public void onInputPressed() {
        // Entering an amount switches to free-sale mode, which drops a menu-based order, so the
        // user confirms only when such an order exists. In free-sale mode, or with an empty order,
        // the input dialog opens directly.
        if(selected.size() > 0 && !freesaleMode){
            final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.app_name)
                    .setMessage(getString(R.string.menu_input_confirm))
                    .setCancelable(false)
                    .setPositiveButton(R.string.all_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MenuFragmentTablet.this.showInputPriceDialog();
                        }
                    })
                    .setNegativeButton(R.string.all_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            return;
                        }
                    })
                    .create();
            dialog.show();
            DialogHelper.setAlertDialogFontSize(dialog);
        } else{
            showInputPriceDialog();
        }
    }

    /**
     * Shows a non-cancelable message with a single OK button that only dismisses it.
     */
    public void showAlertDialog(String text){
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.app_name)
                .setMessage(text)
                .setCancelable(false)
                .setNegativeButton(R.string.all_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        return;
                    }
                })
                .create();
        dialog.show();
        DialogHelper.setAlertDialogFontSize(dialog);
    }

    /**
     * Hides the grids and disables all three buttons while the request runs, so the order cannot
     * change mid-load. Both callbacks enable the buttons again. Success shows the first group;
     * failure switches to free-sale mode with the error text.
     */
    private void getMenu(){
        progressBar.setVisibility(View.VISIBLE);
        gvTradegroup.setVisibility(View.GONE);
        gvArticles.setVisibility(View.GONE);
        freesaleText.setVisibility(View.GONE);
        paymentButton.setEnabled(false);
        clearButton.setEnabled(false);
        inputButton.setEnabled(false);
        NetworkHelper.getMenu(new RequestCallback<ArticleList>() {
            @Override
            public void onSuccess(ArticleList response) {
                progressBar.setVisibility(View.GONE);
                if (!isAdded()) return; // the screen was left before the answer came
                gvTradegroup.setVisibility(View.VISIBLE);
                gvArticles.setVisibility(View.VISIBLE);
                // Replaces the menu with new Article objects; setFreesaleMode(false) at the end
                // clears `selected`, so no references to the old objects remain in the order.
                menu = response.getList();
                List<String> menuStringList = new ArrayList<>();
                for(Tradegroup tradegroup : menu){
                    menuStringList.add(tradegroup.getName());
                }
                // Names are added in the same order as `menu`, so a grid position maps straight to
                // a group index.
                ArrayAdapter<String> menuAdapter = new ArrayAdapter<>(getActivity(), R.layout.layout_tradegroup_item, R.id.tgNameText, menuStringList);
                gvTradegroup.setAdapter(menuAdapter);
                selectedPos = 0;
                gvTradegroup.setItemChecked(selectedPos, true);
                // Shows group 0's articles to match the checked item, when there is a group.
                if (menu.size() > 0) loadMenu();
                paymentButton.setEnabled(true);
                clearButton.setEnabled(true);
                inputButton.setEnabled(true);
                // Besides leaving free-sale mode, this clears any order held from before the
                // reload.
                setFreesaleMode(false);
            }

            @Override
            public void onError(String error) {
                progressBar.setVisibility(View.GONE);
                if (!isAdded()) return;
                paymentButton.setEnabled(true);
                clearButton.setEnabled(true);
                inputButton.setEnabled(true);
                // The error text goes into freesaleText, which setFreesaleMode(true) then makes
                // visible in place of the grids.
                String freesaleMessage =
                        getString(R.string.menu_load_error) + "\n" +
                        ContextKeeper.localize(error);
                freesaleText.setText(freesaleMessage);
                // Nulling the menu makes clearSelected skip its article loop, and removing the
                // adapters empties both grids.
                menu = null;
                gvTradegroup.setAdapter(null);
                gvArticles.setAdapter(null);
                setFreesaleMode(true);
            }
        });

    }

    /**
     * Recomputes the total from the order each time instead of tracking it incrementally. Example:
     * an article at 40 × 2 plus a free-sale entry at 12.5 × 1 gives 92.5.
     */
    private void refreshTotalPrice(){
        TextView totalText = getView().findViewById(R.id.totalPrice);
        float sum = 0;
        for(Article article : selected){
            sum += article.getPrice() * article.getQuantity();
        }
        totalText.setText(String.format(getString(R.string.menu_selected_total), ContextKeeper.currencyString(sum)));
    }

    private void loadMenu() {
        // A group whose item list is null or empty gets no adapter, so the article grid shows
        // nothing.
        if (menu.get(selectedPos).getItems() != null && menu.get(selectedPos).getItems().size() > 0) {
            List<Map<String, String>> menuArticle = new ArrayList<>();
            for (Article article : menu.get(selectedPos).getItems()) {
                Map<String, String> listArticle = new HashMap<>();
                listArticle.put("name", article.getName());
                // An empty description is replaced by a placeholder string so the cell is not
                // blank.
                listArticle.put("desc", article.getDescription().length() > 0 ? article.getDescription() : getString(R.string.menu_no_description));
                listArticle.put("price", ContextKeeper.currencyString(article.getPrice()));
                menuArticle.add(listArticle);
            }
            // The keys in `from` pair by position with the view ids in `to`.
            String[] from = {"name", "desc", "price"};
            int[] to = {R.id.article_name, R.id.article_desc, R.id.article_price};
            SimpleAdapter articleAdapter = new SimpleAdapter(getActivity(), menuArticle, R.layout.layout_article_item, from, to);
            gvArticles.setAdapter(articleAdapter);
        }
        else{
            gvArticles.setAdapter(null);
        }
    }

    /**
     * Builds a numeric input field with currency formatting and shows it in a dialog. Each
     * accepted amount becomes its own order row with quantity 1, even when the same amount is
     * entered twice.
     */
    private void showInputPriceDialog(){
        final EditText input = new EditText(getActivity());
        input.addTextChangedListener(new CurrencyWatcher(input));
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        input.requestFocus();
        input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
        input.setHint(ContextKeeper.currencyString(0.0F));
        input.setGravity(Gravity.CENTER_HORIZONTAL);
        input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.menu_input_title)
                .setView(input)
                .setPositiveButton(getString(R.string.all_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try{
                            // An unparseable field lands in the catch; an empty field gets its own
                            // error message apart from other parse failures.
                            float inputPrice = Float.parseFloat(input.getText().toString());
                            // Only the first amount switches modes. setFreesaleMode(true) clears
                            // the order, so it must run before the new entry is added, or that
                            // entry would be wiped too.
                            if(!freesaleMode){
                                freesaleText.setText(getString(R.string.menu_menu_disabled));
                                setFreesaleMode(true);
                            }
                            Article inputArticle = new Article();
                            inputArticle.setName(getString(R.string.menu_freesale_name));
                            // Id -1 marks a free-sale entry; the remove button relies on ids not
                            // above 0 to delete such rows directly.
                            inputArticle.setId(-1);
                            inputArticle.setQuantity(1);
                            inputArticle.setPrice(inputPrice);
                            MenuFragmentTablet.this.selected.add(inputArticle);
                            selectedAdapter.notifyDataSetChanged();
                            refreshTotalPrice();
                        }
                        catch(NumberFormatException e){
                            if(input.getText().toString().length() == 0){
                                showAlertDialog(getString(R.string.all_error_amount));
                            } else {
                                showAlertDialog(getString(R.string.all_sum_parse_error));
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.all_cancel, null)
                .create();
        // Hides the soft keyboard when the dialog closes, whichever button closed it.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                View v = MenuFragmentTablet.this.getActivity().getCurrentFocus();
                if(v != null){
                    InputMethodManager inm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });
        dialog.show();
        DialogHelper.setAlertDialogFontSize(dialog);
    }

    private void setTotalPrice(float sum){
        TextView totalText = getView().findViewById(R.id.totalPrice);
        // Skips the update when the layout has no total view; getView() itself must still be
        // non-null.
        if(totalText != null) {
            totalText.setText(String.format(getString(R.string.menu_selected_total), ContextKeeper.currencyString(sum)));
        }
    }

    /**
     * Resets quantities on every menu article rather than only the selected ones; `selected` holds
     * the same objects, so this zeroes the order's counts too. A later tap therefore starts again
     * at 0 and re-adds the article.
     */
    public void clearSelected() {
        if(menu != null){
            for(Tradegroup tradegroup : menu){
                if(tradegroup.getItems() != null){
                    for(Article article : tradegroup.getItems()){
                        article.setQuantity(0);
                    }
                }
            }
        }
        setTotalPrice(0);
        selected.clear();
        selectedAdapter.notifyDataSetChanged();
    }

    /**
     * Both branches clear the order first, then show either the grids or the free-sale text, never
     * both.
     */
    private void setFreesaleMode(boolean freesale){
        if(freesale){
            Log.d("freesale", "true");
            freesaleMode = true;
            clearSelected();
            gvTradegroup.setEnabled(false);
            gvArticles.setEnabled(false);
            gvTradegroup.setVisibility(View.GONE);
            gvArticles.setVisibility(View.GONE);
            freesaleText.setVisibility(View.VISIBLE);
        }
        else {
            Log.d("freesale", "false");
            freesaleMode = false;
            clearSelected();
            gvArticles.setEnabled(true);
            gvTradegroup.setEnabled(true);
            gvTradegroup.setVisibility(View.VISIBLE);
            gvArticles.setVisibility(View.VISIBLE);
            freesaleText.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the fragment's `selected` list directly, so every change to that list must be followed
     * by notifyDataSetChanged, as the callers do.
     */
    public class SelectedAdapter extends RecyclerView.Adapter<SelectedAdapter.ItemViewHolder> {
        @Override
        public int getItemCount() {
            return selected.size();
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_selected_article, parent, false);
            return new ItemViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            // Row total is quantity times unit price, e.g. 3 × 25 = 75.
            float total = selected.get(position).getQuantity() * selected.get(position).getPrice();
            holder.itemName.setText(selected.get(position).getName());
            holder.itemNumber.setText(String.format(getString(R.string.menu_selected_number), selected.get(position).getQuantity()));
            holder.itemTotal.setText(String.format(getString(R.string.menu_selected_item_total), ContextKeeper.currencyString(total)));
        }

        class ItemViewHolder extends RecyclerView.ViewHolder{
            TextView itemName;
            TextView itemNumber;
            TextView itemTotal;
            ImageButton removeArticle;

            public ItemViewHolder(View itemView){
                super(itemView);
                itemName = itemView.findViewById(R.id.selectedItemName);
                itemNumber = itemView.findViewById(R.id.selectedItemNumber);
                itemTotal = itemView.findViewById(R.id.selectedItemTotal);
                removeArticle = itemView.findViewById(R.id.remove_article_button);
                removeArticle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A menu article loses one unit per press and leaves the list only at
                        // zero: quantity 3 becomes 2 and the row stays. Any id not above 0, such
                        // as a free-sale entry's -1, is removed at once.
                        int id = selected.get(getAdapterPosition()).getId();
                        if(id > 0){
                            for(Tradegroup tradegroup : menu){
                                if(tradegroup.getItems() != null){
                                    for(Article article : tradegroup.getItems()){
                                        if(id == article.getId()){
                                            article.setQuantity(article.getQuantity()-1);
                                            if(article.getQuantity() == 0){
                                                selected.remove(getAdapterPosition());
                                                // This break leaves only the inner article loop; the
                                                // outer loop still runs through the remaining
                                                // groups.
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        else {
                            selected.remove(getAdapterPosition());
                        }
                        // The total is recomputed before the list refreshes, so both show the
                        // updated order.
                        refreshTotalPrice();
                        selectedAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

}
