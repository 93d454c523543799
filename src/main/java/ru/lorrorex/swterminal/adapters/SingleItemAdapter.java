/*
 * Fills a RecyclerView with exactly one row that shows a fixed message, for places where a list
 * should hold a single text item. The message given to the constructor is set on the row's text
 * view at every bind.
 */
package ru.lorrorex.swterminal.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.lorrorex.swterminal.R;

public class SingleItemAdapter extends RecyclerView.Adapter<SingleItemAdapter.ItemViewHolder> {

    String message;

    public SingleItemAdapter(String message) {
        this.message = message;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_single_item, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        holder.messageText.setText(message);
    }

    @Override
    public int getItemCount() {
        // A constant count of one means the row is shown whatever the message holds.
        return 1;
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {

        TextView messageText;

        public ItemViewHolder(View itemView) {
            super(itemView);

            messageText = itemView.findViewById(R.id.messageText);
        }
    }
}
