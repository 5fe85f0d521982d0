/*
 * Shows contacts as a clickable, filterable list of display names in a RecyclerView. It keeps two
 * lists: allItems, the full list supplied by the caller, and visibleItems, the subset currently
 * shown, which starts as the same list object. The filter builds a new subset from allItems, and
 * publishResults swaps it into visibleItems, so binding, counting and clicks all read the filtered
 * view. A tap passes the contact at that visible position to the optional listener.
 */
package com.valravik.health.at.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class FamilyListAdapter extends RecyclerView.Adapter<FamilyListAdapter.NameViewHolder> implements Filterable {


    private static final String TAG = FamilyListAdapter.class.getName();
    private final ArrayList<Contact> allItems;
    private ArrayList<Contact> visibleItems;

    @Nullable private final PcdResultListener listener;

    /**
     * The caller's list is stored directly, not copied, so later changes to it show up in allItems
     * and, until the first filter, in visibleItems.
     */
    FamilyListAdapter(@NonNull ArrayList<Contact> items, PcdResultListener listener){
        allItems = items;
        visibleItems = items;
        this.listener = listener;
    }


    private void select(int position) {
        if (listener != null) {
            listener.onResult(visibleItems.get(position));
        }
    }

    private void onItemClick(int position, View view) {
        select(position);
    }

    @Override
    public void onBindViewHolder(@NonNull NameViewHolder holder, int position) {
        final int fPosition = position;
        holder.nameView.setText(visibleItems.get(position).getDisplayName());
        // The position is captured at bind time; notifyDataSetChanged after each filter rebinds
        // the rows, so captured positions match the new visibleItems.
        holder.nameView.setOnClickListener(view ->onItemClick(fPosition,view));
    }

    @NonNull
    @Override
    public NameViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context contxt = parent.getContext();
        LayoutInflater li = LayoutInflater.from(contxt);
        View view = li.inflate(R.layout.card_row,parent,false);
        return new NameViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return visibleItems.size();
    }

    @Override
    public Filter getFilter() {

        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                String key = constraint.toString();
                ArrayList<Contact> result;
                // An empty constraint restores the full list; otherwise a display name is kept
                // when it contains the key as a case-sensitive substring, so "Lee" matches "Lee
                // Ann" but not "lee ann".
                if (key.isEmpty()) {
                    result = allItems;
                } else {
                    ArrayList<Contact> filtered = new ArrayList<>();
                    for (Contact entry : allItems) {
                        if (entry.getDisplayName().contains(key)) {
                            filtered.add(entry);
                        }
                    }
                    result = filtered;
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = result;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                visibleItems = (ArrayList<Contact>)results.values;
                notifyDataSetChanged();
            }
        };
    }


    static class NameViewHolder extends RecyclerView.ViewHolder {

        private final TextView nameView;
        NameViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.tv_family_name);

        }

    }
}
