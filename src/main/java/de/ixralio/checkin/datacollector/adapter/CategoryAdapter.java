package de.ixralio.checkin.datacollector.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import de.ixralio.checkin.datacollector.model.Category;

import java.util.List;

/**
 * Lists the categories by name. Its filter keeps every item, so the dropdown lists all of them
 * whatever text the field holds.
 */
public class CategoryAdapter extends ArrayAdapter<Category> {
    private final List<Category> categories;

    public CategoryAdapter(Context context, List<Category> categories) {
        super(context, android.R.layout.simple_dropdown_item_1line, categories);
        this.categories = categories;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).getName());
        return view;
    }

    @Override
    public Filter getFilter() {
        return new KeepAllFilter(categories, this);
    }
}
