/*
 * Lists articles in a RecyclerView, one card per article with name, description, price and an
 * availability checkbox. Binding reads the article at the position and shows its price, formatted
 * by ContextKeeper.currencyString, only when it is available. It then ticks the box to match
 * availability. Rows fade in once as the list is scrolled downward, using a lastPosition marker
 * that starts at -1.
 */
package ru.lorrorex.swterminal.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import ru.lorrorex.schoolwalletapi.api.ContextKeeper;
import ru.lorrorex.schoolwalletapi.api.data.Article;
import ru.lorrorex.swterminal.R;

public class UpdateListAdapter extends RecyclerView.Adapter<UpdateListAdapter.ItemViewHolder> {

    private List<Article> itemList;
    private int lastPosition = -1;
    private Context context;

    public UpdateListAdapter(List<Article> itemList, Context context) {
        this.itemList = itemList;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        Article item = this.itemList.get(position);
        Log.d("Item", item.getName());
        holder.title.setText(item.getName());
        holder.desc.setText(item.getDescription());
        if (item.isAvailable()) {
            holder.price.setText(ContextKeeper.currencyString(item.getPrice()));
        } else {
            // Unavailable articles get an empty price; clearing it here also wipes any price a
            // recycled holder showed for an earlier row.
            holder.price.setText("");
        }
        holder.available.setChecked(item.isAvailable());
        // The checkbox only displays availability; making it unclickable stops the user from
        // changing it.
        holder.available.setClickable(false);
        setAnimation(holder.container, position);
    }

    private void setAnimation(View viewToAnimate, int position)
    {
        // Only positions past the highest one seen animate, so scrolling back up shows rows
        // without fading.
        if (position > lastPosition)
        {
            Animation animation = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
            viewToAnimate.startAnimation(animation);
            lastPosition = position;
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {

        TextView title, desc, price;
        CheckBox available;
        RelativeLayout container;

        public ItemViewHolder(View itemView) {
            super(itemView);
            this.title = itemView.findViewById(R.id.item_title);
            this.desc = itemView.findViewById(R.id.item_desc);
            this.price = itemView.findViewById(R.id.item_price);
            this.available = itemView.findViewById(R.id.item_available);
            this.container = itemView.findViewById(R.id.item_layout);
        }
    }
}
