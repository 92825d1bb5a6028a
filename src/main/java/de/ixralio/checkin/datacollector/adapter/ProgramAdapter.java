package de.ixralio.checkin.datacollector.adapter;

import android.content.Context;

import de.ixralio.checkin.datacollector.model.Program;

import java.util.List;

/**
 * Lists the programs by short name, then start date and time.
 */
public class ProgramAdapter extends LabelAdapter<Program> {
    public ProgramAdapter(Context context, List<Program> programs) {
        super(context, programs);
    }

    @Override
    String getLabel(Program program) {
        return program.getShortNameWithStart();
    }
}
