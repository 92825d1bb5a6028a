/*
 * Base for dropdown adapters whose rows show a label chosen by the subclass instead of the item's
 * toString. The filter never narrows the list, so typing in the field leaves every item offered.
 */
package de.ixralio.checkin.datacollector.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.List;

/**
 * Dropdown adapter that shows each item by its label. Its filter keeps every item, so the dropdown
 * lists all of them whatever text the field holds.
 */
abstract class LabelAdapter<T> extends ArrayAdapter<T> {
    /**
     * Held for the filter, which reports this list and its size as the result.
     */
    private final List<T> items;

    LabelAdapter(Context context, List<T> items) {
        super(context, android.R.layout.simple_dropdown_item_1line, items);
        this.items = items;
    }

    abstract String getLabel(T item);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final TextView view = (TextView) super.getView(position, convertView, parent);
        // The base adapter fills the row from toString; the label then overwrites that text.
        view.setText(getLabel(getItem(position)));
        return view;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                final FilterResults results = new FilterResults();
                results.values = items;
                results.count = items.size();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The results are not applied; the adapter keeps its list and only redraws.
                notifyDataSetChanged();
            }
        };
    }
}
