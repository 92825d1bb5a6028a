package de.ixralio.checkin.datacollector.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import de.ixralio.checkin.datacollector.model.Program;

import java.util.List;

/**
 * Lists the programs by short name and start. Its filter keeps every item, so the dropdown lists
 * all of them whatever text the field holds.
 */
public class ProgramAdapter extends ArrayAdapter<Program> {
    private final List<Program> programs;

    public ProgramAdapter(Context context, List<Program> programs) {
        super(context, android.R.layout.simple_dropdown_item_1line, programs);
        this.programs = programs;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).getShortNameWithStart());
        return view;
    }

    @Override
    public Filter getFilter() {
        return new KeepAllFilter(programs, this);
    }
}
