/*
 * Tests category and program selection on ProgramActivity. setUp stores two categories and three
 * programs, each lasting 3600 s. Opening (category 1) and Keynote (category 2) started an hour
 * ago, and Dinner, with category 0, starts in two hours. pick calls the field's item click
 * listener directly. listed runs the adapter's filter on the field's text, waits up to 200 rounds
 * of 10 ms for it to finish, and joins the text of every row. The picked program id is read back
 * through Settings.
 */
package de.ixralio.checkin.datacollector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.TextView;

import de.ixralio.checkin.datacollector.activity.ProgramActivity;
import de.ixralio.checkin.datacollector.activity.ScanActivity;
import de.ixralio.checkin.datacollector.model.Category;
import de.ixralio.checkin.datacollector.model.Program;
import de.ixralio.checkin.datacollector.util.Settings;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ProgramActivityTest {
    /**
     * Epoch seconds; save() casts it to int for Program.
     */
    private final long now = System.currentTimeMillis() / 1000;
    private Settings settings;
    private ProgramActivity activity;
    private AutoCompleteTextView category;
    private AutoCompleteTextView program;

    @Before
    public void setUp() {
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "0123456789abcdef");
        settings = new Settings(RuntimeEnvironment.getApplication());
        new Category(1, "C1", "Concerts").save();
        new Category(2, "C2", "Talks").save();
        save(1, "Opening", "Grand opening", now - 3600, 1);
        save(2, "Keynote", null, now - 3600, 2);
        save(3, "Dinner", "", now + 7200, 0);
        activity = Robolectric.buildActivity(ProgramActivity.class).setup().get();
        category = activity.findViewById(R.id.select_category);
        program = activity.findViewById(R.id.select_program);
    }

    private static void save(int id, String shortName, String name, long start, int category) {
        Program p = new Program(id, shortName, name, (int) start, (int) start + 3600);
        p.setCategory(category);
        p.save();
    }

    /** A tap on the dropdown row; Robolectric does not show the popup itself. */
    private static void pick(AutoCompleteTextView field, int position) {
        // Passes null for the parent and the row view, so the listener must work from the position
        // and id alone.
        field.getOnItemClickListener().onItemClick(null, null, position, field.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dropdown's items after it was filtered by the field's text, as the field does on a change. */
    private static String listed(AutoCompleteTextView field) throws Exception {
        ListAdapter adapter = field.getAdapter();
        boolean[] done = {false};
        ((android.widget.Filterable) adapter).getFilter().filter(field.getText(), count -> done[0] = true);
        for (int i = 0; i < 200 && !done[0]; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row view is expected to be a TextView.
            s.append(((TextView) adapter.getView(i, null, null)).getText()).append('|');
        }
        return s.toString();
    }

    private String start(long seconds) {
        // Uses the screen's dd.MM.yyyy HH:mm pattern in the default time zone, with seconds
        // converted to milliseconds.
        String time = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ENGLISH).format(seconds * 1000);
        return activity.getString(R.string.start, time);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String row(int programId) {
        return Program.getProgramById(programId).getShortNameWithStart() + "|";
    }

    @Test
    public void pickedProgramIsStoredShownAndSaved() throws Exception {
        pick(category, 0);
        pick(program, 0);
        assertEquals(1, settings.getProgram());
        // The title joins the short name and the full name with a newline.
        assertEquals("Opening\nGrand opening", text(R.id.program_title));
        assertEquals(start(now - 3600), text(R.id.program_start));
        // Filtering by the picked category's text still lists both categories.
        assertEquals("Concerts|Talks|", listed(category));

        shadowOf(activity).clickMenuItem(R.id.menuSave);
        assertTrue(activity.isFinishing());
        settings.setEnableProgramCheckin(true);
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
        // With program check-in enabled, the scan screen shows the saved program's short name.
        assertEquals("Opening", ((TextView) scan.findViewById(R.id.program_title)).getText().toString());
    }

    @Test
    public void categoryListsItsProgramsAndThoseOfNoCategory() throws Exception {
        // With no category picked, all three programs are listed in id order.
        assertEquals(row(1) + row(2) + row(3), listed(program));
        pick(category, 0);
        // Category row 0 is Concerts, id 1, so the list shows Opening plus Dinner, which has no
        // category.
        assertEquals(row(1) + row(3), listed(program));

        pick(program, 0);
        pick(category, 1);
        // Switching to Talks clears the picked program, since Opening does not belong to it.
        assertEquals(0, settings.getProgram());
        assertEquals(row(2) + row(3), listed(program));
    }

    @Test
    public void programPickedWithoutCategoryIsKeptOnReturn() {
        pick(program, 0);
        // A new ProgramActivity keeps the stored program instead of resetting it.
        Robolectric.buildActivity(ProgramActivity.class).setup();
        assertEquals(1, settings.getProgram());
    }

    @Test
    public void laterProgramIsStoredOnlyAfterTheWarning() throws Exception {
        pick(program, 2);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        // Row 2 is Dinner, just under 7200 s away, so the warning appears. Until it is confirmed,
        // nothing is stored and no start time is shown.
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Dinner starts in 1"));
        assertEquals(0, settings.getProgram());
        assertEquals("", text(R.id.program_start));

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, settings.getProgram());
        assertEquals(start(now + 7200), text(R.id.program_start));
        // After confirmation the program list is still unfiltered.
        assertEquals(row(1) + row(2) + row(3), listed(program));
    }
}
