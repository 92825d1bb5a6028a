/*
 * Adapter for category dropdowns: LabelAdapter supplies the row view and the keep-all filter, and
 * this subclass only picks the category name as each row's text.
 */
package de.ixralio.checkin.datacollector.adapter;

import android.content.Context;

import de.ixralio.checkin.datacollector.model.Category;

import java.util.List;

/**
 * Lists the categories by name.
 */
public class CategoryAdapter extends LabelAdapter<Category> {
    public CategoryAdapter(Context context, List<Category> categories) {
        super(context, categories);
    }

    @Override
    String getLabel(Category category) {
        return category.getName();
    }
}
