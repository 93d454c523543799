// Stand-in for io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection (no registry
// serves that library). Written from its callers, MenuFragmentPhone and UpdateMenuActivity.
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * One section of a SectionedRecyclerViewAdapter: a header, getContentItemsTotal() items and a
 * footer, each inflated from the layout id given to the constructor.
 */
public abstract class StatelessSection {

    final int headerLayout;
    final int footerLayout;
    final int itemLayout;

    public StatelessSection(int headerLayout, int footerLayout, int itemLayout) {
        this.headerLayout = headerLayout;
        this.footerLayout = footerLayout;
        this.itemLayout = itemLayout;
    }

    /** Number of items between header and footer; 0 shows the header and footer only. */
    public abstract int getContentItemsTotal();

    public abstract RecyclerView.ViewHolder getItemViewHolder(View view);

    /** position counts from the first item of this section. */
    public abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position);

    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        return new RecyclerView.ViewHolder(view) {
        };
    }

    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
    }

    public RecyclerView.ViewHolder getFooterViewHolder(View view) {
        return new RecyclerView.ViewHolder(view) {
        };
    }

    public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
    }
}
