/*
 * Shows a list of addressees as checkable cards in a RecyclerView and records each checkbox click
 * on the addressee object itself. Binding puts the id in a text view and the name on the checkbox,
 * and stores the addressee as the checkbox tag so the click listener can find it. It also clears
 * both the box and the object's checked flag. Rows fade in only the first time a position is
 * reached while scrolling down, tracked by lastPosition.
 */
package ru.lorrorex.swterminal.adapters;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import ru.lorrorex.schoolwalletapi.api.data.AddresseesList;
import ru.lorrorex.swterminal.R;

public class AddresseeListAdapter extends RecyclerView.Adapter<AddresseeListAdapter.AddressViewHolder> {

    private List<AddresseesList.Addressee> addresses;
    /**
     * Highest position that has played the fade-in; starting at -1 lets position 0 animate on its
     * first bind.
     */
    private int lastPosition = -1;
    private Context context;

    /**
     * Creates adapter with passed list of addressees.
     * @param addresses List of addressees to load into recycler.
     */
    public AddresseeListAdapter(List<AddresseesList.Addressee> addresses, Context context) {
        this.addresses = addresses;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return addresses.size();
    }

    @Override
    public AddressViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_addressee, parent, false);
        return new AddressViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final AddressViewHolder holder, final int position) {
        holder.idView.setText(addresses.get(position).getId());
        // Each bind starts unchecked, so a recycled holder never shows the previous row's tick.
        holder.checkBox.setChecked(false);
        holder.checkBox.setText(addresses.get(position).getName());
        // The tag carries the addressee, so the listener toggles the object now bound to this view
        // rather than one captured at an older bind.
        holder.checkBox.setTag(addresses.get(position));
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddresseesList.Addressee addressee = (AddresseesList.Addressee)v.getTag();
                // Toggles the model flag instead of reading the box; the two stay in step because
                // both are set to false at bind.
                addressee.setChecked(!addressee.isChecked());
            }
        });
        // The model flag is reset along with the checkbox, so scrolling a row out and back in
        // clears a selection made earlier.
        addresses.get(position).setChecked(false);
        setAnimation(holder.container, position);
    }

    private void setAnimation(View viewToAnimate, int position)
    {
        // Example: after positions 0 to 5 have animated, scrolling back to 3 does nothing, then
        // reaching 6 animates it and lastPosition becomes 6.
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

    public static class AddressViewHolder extends RecyclerView.ViewHolder {
        TextView idView;
        CheckBox checkBox;
        CardView cardView;
        LinearLayout container;

        AddressViewHolder(View itemView) {
            super(itemView);
            idView = itemView.findViewById(R.id.addresseeId);
            checkBox = itemView.findViewById(R.id.addresseeCheckBox);
            cardView = itemView.findViewById(R.id.addresseeCardView);
            container = itemView.findViewById(R.id.addresseeLayout);
        }
    }
}
