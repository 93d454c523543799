// Stand-in for io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter (no
// registry serves that library). Written from its callers, MenuFragmentPhone and
// UpdateMenuActivity.
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows the added sections in the order they were added, each as its header, its
 * getContentItemsTotal() items and its footer. Counts are read again on every layout, so
 * notifyDataSetChanged shows collapsed or changed sections.
 */
public class SectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int HEADER = 0;
    private static final int ITEM = 1;
    private static final int FOOTER = 2;

    private final Map<String, StatelessSection> sectionsByTag = new LinkedHashMap<>();
    private final List<StatelessSection> sections = new ArrayList<>();

    public void addSection(String tag, StatelessSection section) {
        sectionsByTag.put(tag, section);
        sections.add(section);
    }

    public StatelessSection getSection(String tag) {
        return sectionsByTag.get(tag);
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (StatelessSection section : sections) {
            count += section.getContentItemsTotal() + 2;
        }
        return count;
    }

    /**
     * The view type is sectionIndex * 3 + kind, so onCreateViewHolder knows which section's
     * layout and holder to use.
     */
    @Override
    public int getItemViewType(int position) {
        int[] place = locate(position);
        int offset = place[1];
        int kind = offset == 0 ? HEADER
                : offset > sections.get(place[0]).getContentItemsTotal() ? FOOTER : ITEM;
        return place[0] * 3 + kind;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        StatelessSection section = sections.get(viewType / 3);
        int kind = viewType % 3;
        int layout = kind == HEADER ? section.headerLayout
                : kind == FOOTER ? section.footerLayout : section.itemLayout;
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        if (kind == HEADER) {
            return section.getHeaderViewHolder(view);
        }
        if (kind == FOOTER) {
            return section.getFooterViewHolder(view);
        }
        return section.getItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int[] place = locate(position);
        StatelessSection section = sections.get(place[0]);
        int offset = place[1];
        if (offset == 0) {
            section.onBindHeaderViewHolder(holder);
        } else if (offset > section.getContentItemsTotal()) {
            section.onBindFooterViewHolder(holder);
        } else {
            section.onBindItemViewHolder(holder, offset - 1);
        }
    }

    /** Returns {section index, position within that section counting its header as 0}. */
    private int[] locate(int position) {
        int start = 0;
        for (int i = 0; i < sections.size(); i++) {
            int size = sections.get(i).getContentItemsTotal() + 2;
            if (position < start + size) {
                return new int[]{i, position - start};
            }
            start += size;
        }
        throw new IndexOutOfBoundsException("position " + position);
    }
}
