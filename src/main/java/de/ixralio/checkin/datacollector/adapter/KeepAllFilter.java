package de.ixralio.checkin.datacollector.adapter;

import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.List;

/**
 * A filter that keeps every item of its adapter, whatever the constraint.
 */
class KeepAllFilter extends Filter {
    private final List<?> items;
    private final ArrayAdapter<?> adapter;

    KeepAllFilter(List<?> items, ArrayAdapter<?> adapter) {
        this.items = items;
        this.adapter = adapter;
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        final FilterResults results = new FilterResults();
        results.values = items;
        results.count = items.size();
        return results;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        adapter.notifyDataSetChanged();
    }
}
