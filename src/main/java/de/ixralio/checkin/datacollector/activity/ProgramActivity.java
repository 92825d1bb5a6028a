/*
 * Lets the user choose a category and then a program from the locally stored lists, keeps both
 * choices in settings, and shows the chosen program's title, start and end. Picking a category
 * sets the category field, which buildProgram uses to filter the program adapter. Picking a
 * program goes through updateProgram, which may warn when the start is far off before
 * showProgramInfo stores and shows it. The selection lives in settings, and onResume applies it
 * again. selectProgram must be found before the first updateCategory call, because buildProgram
 * sets its adapter.
 */
package de.ixralio.checkin.datacollector.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import de.ixralio.checkin.datacollector.R;
import de.ixralio.checkin.datacollector.activity.base.BaseActivity;
import de.ixralio.checkin.datacollector.adapter.CategoryAdapter;
import de.ixralio.checkin.datacollector.adapter.ProgramAdapter;
import de.ixralio.checkin.datacollector.model.Category;
import de.ixralio.checkin.datacollector.model.Program;
import de.ixralio.checkin.datacollector.util.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ProgramActivity extends BaseActivity {
	/**
	 * -1 means no filter. buildProgram reads it, and both the category listener and updateCategory
	 * write it.
	 */
	private int category = -1;
	private AutoCompleteTextView selectProgram;
	private AutoCompleteTextView selectCategory;
	private TextView programStart;
	private TextView programEnd;
	private TextView programTitle;

	private CategoryAdapter categoryAdapter;

	@Override
	protected void onCreate(Bundle b) {
		super.onCreate(b);
		setContentView(R.layout.activity_program);

		// A stored category with no stored program is cleared, so the screen opens without a
		// category.
		if (settings.getProgram() == 0 && settings.getCategory() != 0) {
			settings.setCategory(0);
		}

		selectCategory = findViewById(R.id.select_category);
		List<Category> listCategories = Category.listAll(Category.class);
		categoryAdapter = new CategoryAdapter(getApplicationContext(), listCategories);

		selectCategory.setAdapter(categoryAdapter);
		selectCategory.setOnItemClickListener((parent, view, position, id) -> {
			Category category = categoryAdapter.getItem(position);
			this.category = category.getCategoryId();
			selectCategory.setText(category.getName());

			// Settings still hold the old category at this point, because it is stored only
			// further down. A real change clears the program and its display.
			if (this.category != settings.getCategory()) {
				settings.setProgram(0);
				updateProgram(settings.getProgram(), false);
				selectProgram.setText(getProgramName(settings.getProgram()));
			}

			settings.setCategory(this.category);
			updateCategory(this.category);
		});

		selectProgram = findViewById(R.id.select_program);
		buildProgram();

		updateCategory(settings.getCategory());

		programTitle = findViewById(R.id.program_title);
		programStart = findViewById(R.id.program_start);
		programEnd = findViewById(R.id.program_end);
		updateProgram(settings.getProgram(), false);

		setTitle(R.string.menuProgram);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		if (getSupportActionBar() != null) {
			getSupportActionBar().setIcon(R.mipmap.ic_launcher);
		}
	}

	/**
	 * Each call makes a new adapter and click listener from all stored programs, so it has to run
	 * again after every category change.
	 */
	private void buildProgram() {
		List<Program> programList = new ArrayList<>();
		List<Program> programs = Program.listAll(Program.class);

		for (Program program : programs) {
			// A value of 0 or less lists all programs; a program of category 0 or less is listed
			// under every category.
			if (category <= 0 || program.getCategory() <= 0 || program.getCategory() == category) {
				programList.add(program);
			}
		}

		final ProgramAdapter programAdapter = new ProgramAdapter(getApplicationContext(), programList);
		selectProgram.setAdapter(programAdapter);
		// Only a pick from this list passes checkDate as true, so only a user's choice can trigger
		// the early-start warning.
		selectProgram.setOnItemClickListener((parent, view, position, id) -> {
			Program program = programAdapter.getItem(position);
			selectProgram.setText(program.getShortName());
			updateProgram(program.getProgramId(), true);
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateCategory(settings.getCategory());
		updateProgram(settings.getProgram(), false);
		invalidateOptionsMenu();
		// The category field is disabled while no categories are stored, for example before the
		// first sync.
		selectCategory.setEnabled(Category.count(Category.class) > 0);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.program_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Save only closes the screen, because each choice is written to settings as soon as
			// it is made.
			case R.id.menuSave:
				finish();
				break;

			case android.R.id.home:
				onBackPressed();
				break;
		}
		return true;
	}

	/**
	 * Id 0, or an id with no stored program, gives the "please select" text.
	 */
	private String getProgramName(int programId) {
		Program program = Program.getProgramById(programId);
		return program != null ? program.getShortName() : getString(R.string.please_select);
	}

	private String getCategoryName(int categoryId) {
		Category category = Category.getCategoryById(categoryId);
		return category != null ? category.getName() : getString(R.string.please_select);
	}

	/**
	 * In the else branch, a stored program that belongs to another category is cleared. A program
	 * with category 0 or less is kept under any category.
	 */
	private void updateCategory(int category) {
		// Category 0 means none; the stored program is kept, since a program may be picked
		// without a category.
		if (category == 0) {
			selectCategory.setText(getCategoryName(category));
			this.category = -1;

			settings.setCategory(category);

			buildProgram();
		} else {
			this.category = category;

			buildProgram();
			selectCategory.setText(getCategoryName(category));
			settings.setCategory(category);

			try {
				Program program = Program.getProgramById(settings.getProgram());
				if (program != null && program.getCategory() > 0 && program.getCategory() != category) {
					settings.setProgram(0);
					updateProgram(0, false);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	private void updateProgram(int programId, boolean checkDate) {
		// Id 0 only clears the display and resets the selector text. Settings are left unchanged.
		if (programId == 0) {
			programTitle.setText("");
			programStart.setText("");
			programEnd.setText("");

			selectProgram.setText(getProgramName(programId));

			return;
		}

		Program program = Program.getProgramById(programId);
		// For an unknown id, the display and settings stay as they were.
		if (program == null) {
			return;
		}

		// getStart is in seconds, so diff is the number of seconds until the start. For example, a
		// start one hour ahead gives 3600, which is above 1800 and produces a warning of 60
		// minutes. The program is stored only when showProgramInfo runs, here as the dialog's
		// callback.
		long diff = ((program.getStart() * 1000L) - System.currentTimeMillis()) / 1000;
		Log.e(Config.LOG_TAG, "Diff: " + diff);
		if (checkDate && diff > 1800) {
			Log.e(Config.LOG_TAG, diff / 60 + " Min zu früh");
			this.showDialog(this,
					String.format(
							Locale.getDefault(),
							getString(R.string.session_select_time_warning),
							program.getShortName(),
							diff / 60
					), () -> showProgramInfo(program));
		} else {
			showProgramInfo(program);
		}
	}

	private void showProgramInfo(Program program) {
		// This is the only place in this screen that stores a nonzero program id.
		settings.setProgram(program.getProgramId());

		String s = program.getShortName();

		// The long name goes on a second line, and only when it is not empty.
		if (program.getName() != null && !program.getName().isEmpty()) {
			s += "\n" + program.getName();
		}

		programTitle.setText(s);
		programStart.setText(String.format(getString(R.string.start), program.getDateTimeStart()));
		programEnd.setText(String.format(getString(R.string.end), program.getDateTimeEnd()));

		selectProgram.setText(getProgramName(program.getProgramId()));
	}
}
