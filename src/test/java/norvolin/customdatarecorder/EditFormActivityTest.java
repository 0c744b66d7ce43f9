/*
 * Robolectric tests of the form designer, driven through AppDriver from the main screen. Each test
 * starts the app and either adds a form named Fuel log or opens the shown form's design. Fields
 * are added through the Add field dialog by type-spinner position. The tests then check both the
 * rows on screen and the FormField rows read back through the designer's m_db. They cover how each
 * of the 14 type positions is stored, flag bits, options, editing, reordering and deleting, and
 * the refusals once the form has an entry.
 */
package norvolin.customdatarecorder;

import static norvolin.customdatarecorder.AppDriver.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EditFormActivityTest {

    /** The designer of a new form, reached from the main screen's Form button. */
    private static EditFormActivity newForm(MainActivity main) {
        // Form opens a list dialog, and Add then asks for a name. follow throws unless the
        // designer is the next activity started.
        tap(main, "Form");
        choose("Add");
        enter(R.id.editTextName, "Fuel log");
        return follow(main, EditFormActivity.class);
    }

    /**
     * type is a position in the type spinner, not a stored value, and boxes are check box IDs
     * ticked before OK.
     */
    private static void addField(EditFormActivity designer, String name, int type, String options, int... boxes) {
        tap(designer, "Add field");
        AlertDialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.editTextName)).setText(name);
        ((Spinner) dialog.findViewById(R.id.spinnerType)).setSelection(type);
        // Lets the dialog react to the new type, such as showing the options box, before options
        // are typed.
        idle();
        if (options != null) ((EditText) dialog.findViewById(R.id.editTextOptions)).setText(options);
        for (int box : boxes) ((CheckBox) dialog.findViewById(box)).setChecked(true);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    private static TextView row(EditFormActivity designer, int index) {
        LinearLayout rows = (LinearLayout) designer.findViewById(R.id.VerticalLinearLayout);
        // Rows sit at even child indices of the layout, so field i is child 2i and the odd
        // children are skipped. rows() halves the child count for the same reason.
        return (TextView) ((LinearLayout) rows.getChildAt(2 * index)).getChildAt(0);
    }

    private static List<String> rows(EditFormActivity designer) {
        LinearLayout rows = (LinearLayout) designer.findViewById(R.id.VerticalLinearLayout);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < rows.getChildCount() / 2; i++) names.add(row(designer, i).getText().toString());
        return names;
    }

    private static List<String> stored(EditFormActivity designer) {
        List<String> names = new ArrayList<String>();
        // Reads straight from the database, so comparing it with rows() checks that the screen and
        // the store agree.
        for (FormField field : designer.m_db.getAllFormFieldsForForm(designer.m_currentFormID)) names.add(field.getName());
        return names;
    }

    @Test
    public void addFieldStoresTypeFlagsAndOrder() {
        EditFormActivity designer = newForm(startMain());
        addField(designer, "Date", 5, null);
        // Position 4 is stored as text/double. Stats (2) plus graph (8) give flags 10. As the
        // second field its order is 1, so orders count from 0.
        addField(designer, "Weight", 4, null, R.id.checkBoxComputeStats, R.id.checkBoxGraphField);

        assertEquals(List.of("Date", "Weight"), rows(designer));
        FormField weight = designer.m_db.getAllFormFieldsForForm(designer.m_currentFormID).get(1);
        assertEquals("text", weight.getType());
        assertEquals("double", weight.getSubtype());
        assertEquals(10, weight.getFlags());
        assertEquals(1, weight.getOrder());
    }

    @Test
    public void optionsShowOnlyForListsAndAutoIndex() {
        EditFormActivity designer = newForm(startMain());
        tap(designer, "Add field");
        AlertDialog dialog = dialog();
        Spinner type = (Spinner) dialog.findViewById(R.id.spinnerType);
        View options = dialog.findViewById(R.id.editTextOptions);
        // Walks all 14 type positions: only 8 (list), 10 (autoindex) and 12 (multi list) show the
        // options box.
        for (int i = 0; i < 14; i++) {
            type.setSelection(i);
            idle();
            boolean shown = i == 8 || i == 10 || i == 12;
            assertEquals("type " + i, shown ? View.VISIBLE : View.GONE, options.getVisibility());
        }
        press(AlertDialog.BUTTON_NEGATIVE);

        addField(designer, "Colour", 8, "red|green|blue");
        addField(designer, "Colours", 12, "red|green|blue");
        // Autoindex options are stored exactly as typed.
        addField(designer, "ID", 10, "ID,3,1,1");
        List<FormField> fields = designer.m_db.getAllFormFieldsForForm(designer.m_currentFormID);
        assertEquals("red|green|blue", fields.get(0).getOptions());
        assertEquals("multi", fields.get(1).getSubtype());
        assertEquals("autoindex", fields.get(2).getType());
        assertEquals("ID,3,1,1", fields.get(2).getOptions());
    }

    @Test
    public void everyFieldTypeMapsToTheControlEnterDataBuilds() {
        MainActivity main = startMain();
        EditFormActivity designer = newForm(main);
        // Every field is marked optional. The two list positions, 8 and 12, get the options a|b.
        for (int i = 0; i < 14; i++) addField(designer, "F" + i, i, i == 8 || i == 12 ? "a|b" : null, R.id.checkBoxIsOptional);

        // Row i gives the type and subtype stored for spinner position i. Types other than text
        // and multi spinner store an empty subtype.
        String[][] expected = {{"text", "string"}, {"text", "stringwordcaps"}, {"text", "stringallcaps"}, {"text", "int"},
                {"text", "double"}, {"date", ""}, {"time", ""}, {"checkbox", ""}, {"spinner", ""}, {"location", ""},
                {"autoindex", ""}, {"photo", ""}, {"spinner", "multi"}, {"text", "stringmultiline"}};
        List<FormField> fields = designer.m_db.getAllFormFieldsForForm(designer.m_currentFormID);
        for (int i = 0; i < 14; i++) {
            assertEquals(expected[i][0] + "/" + expected[i][1], fields.get(i).getType() + "/" + fields.get(i).getSubtype());
            // Tapping the field shows the same type again
            row(designer, i).performClick();
            idle();
            // Reopening a field must map its stored pair back to the same position, so the mapping
            // works in both directions.
            assertEquals(i, ((Spinner) dialog().findViewById(R.id.spinnerType)).getSelectedItemPosition());
            press(AlertDialog.BUTTON_NEGATIVE);
        }

        tap(main, "Enter new data");
        EnterDataActivity enter = follow(main, EnterDataActivity.class);
        // One control per field, in field order: a CheckBox for 7, a Spinner for 8, a MultiSpinner
        // for 12, and an EditText for every other position, including date, time, location,
        // autoindex and photo.
        assertEquals(14, enter.m_ListInputControls.size());
        for (int i = 0; i < 14; i++) {
            Class<?> control = i == 7 ? CheckBox.class : i == 8 ? Spinner.class : i == 12 ? MultiSpinner.class : EditText.class;
            assertEquals("F" + i, control, enter.m_ListInputControls.get(i).getClass());
        }
    }

    @Test
    public void tapEditsAFieldAndKeepsOneSortingField() {
        EditFormActivity designer = newForm(startMain());
        // Date starts with sorting (bit 4) on. Turning sorting on for the second field must clear
        // it from Date.
        addField(designer, "Date", 5, null, R.id.checkBoxIsSortingField);
        addField(designer, "Place", 0, null);

        row(designer, 1).performClick();
        idle();
        AlertDialog dialog = dialog();
        // Tapping a row opens the field dialog titled Edit field.
        assertEquals("Edit field", shadowTitle(dialog));
        ((EditText) dialog.findViewById(R.id.editTextName)).setText("Town");
        ((Spinner) dialog.findViewById(R.id.spinnerType)).setSelection(2);
        ((CheckBox) dialog.findViewById(R.id.checkBoxIsSortingField)).setChecked(true);
        // Saving renames the field to Town, sets position 2 (stringallcaps) and turns sorting on.
        // The toast reports that the other field lost sorting.
        press(AlertDialog.BUTTON_POSITIVE);

        assertEquals("You can only sort by one field so sorting has been turned off for other fields.", toast());
        List<FormField> fields = designer.m_db.getAllFormFieldsForForm(designer.m_currentFormID);
        // Date's flags drop from 4 to 0 while Town's are 4, so only one field keeps bit 4.
        assertEquals(0, fields.get(0).getFlags());
        assertEquals("Town", fields.get(1).getName());
        assertEquals("stringallcaps", fields.get(1).getSubtype());
        assertEquals(4, fields.get(1).getFlags());
        assertEquals(List.of("Date", "Town"), rows(designer));
    }

    private static String shadowTitle(AlertDialog dialog) {
        return org.robolectric.Shadows.shadowOf(dialog).getTitle().toString();
    }

    private static void longPress(EditFormActivity designer, int index, String action) {
        // A long press opens the action dialog, and tapInDialog presses the named action.
        row(designer, index).performLongClick();
        idle();
        tapInDialog(action);
    }

    @Test
    public void longPressMovesAndDeletesFields() {
        EditFormActivity designer = newForm(startMain());
        addField(designer, "A", 0, null);
        addField(designer, "B", 0, null);
        addField(designer, "C", 0, null);
        addField(designer, "D", 0, null);

        // Each move rewrites both the screen and the stored order. Moving the top row to the top
        // or the bottom row to the bottom leaves the order unchanged, as the next checks show.
        longPress(designer, 3, "Move to top");
        assertEquals(List.of("D", "A", "B", "C"), rows(designer));
        longPress(designer, 0, "Move to top");
        assertEquals(List.of("D", "A", "B", "C"), rows(designer));
        longPress(designer, 1, "Move to bottom");
        assertEquals(List.of("D", "B", "C", "A"), rows(designer));
        longPress(designer, 3, "Move to bottom");
        assertEquals(List.of("D", "B", "C", "A"), rows(designer));
        // Move up swaps a row with the one above: C at index 2 goes above B. Move down likewise
        // swaps D at index 0 with C.
        longPress(designer, 2, "Move up");
        assertEquals(List.of("D", "C", "B", "A"), rows(designer));
        longPress(designer, 0, "Move down");
        assertEquals(List.of("C", "D", "B", "A"), rows(designer));
        assertEquals(rows(designer), stored(designer));

        // Delete asks first, quoting the field name. The row goes only after OK, from both the
        // screen and the store.
        longPress(designer, 1, "Delete");
        assertEquals("Are you sure you want to delete \"D\" ?", message());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of("C", "B", "A"), rows(designer));
        assertEquals(List.of("C", "B", "A"), stored(designer));
    }

    @Test
    public void formWithEntriesRefusesDeleteMovesAndTypeChanges() {
        MainActivity main = startMain();
        MySQLiteHelper db = new MySQLiteHelper(main);
        // A single entry against the current form is enough to lock the design. The form shown at
        // start has at least two fields, the first stored as stringwordcaps.
        db.addFormData(new FormData(main.currentFormID, "2026-01-01 10:00:00", "2026-01-01 10:00:00", "me"));
        tap(main, "Form");
        choose("Edit form design");
        EditFormActivity designer = follow(main, EditFormActivity.class);
        List<String> before = stored(designer);

        longPress(designer, 1, "Delete");
        assertEquals("Cannot delete field", title());
        // All four moves are refused with the same title, and the stored order stays as it was.
        for (String move : new String[]{"Move to top", "Move up", "Move down", "Move to bottom"}) {
            longPress(designer, 1, move);
            assertEquals("Cannot re-order fields", title());
        }
        assertEquals(before, stored(designer));

        row(designer, 0).performClick();
        idle();
        ((Spinner) dialog().findViewById(R.id.spinnerType)).setSelection(3);
        // Switching the first field to position 3 (int) is refused, and its subtype stays
        // stringwordcaps.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Cannot change field type", title());
        assertEquals("stringwordcaps", designer.m_db.getAllFormFieldsForForm(designer.m_currentFormID).get(0).getSubtype());

        row(designer, 0).performClick();
        idle();
        // Renaming alone is still allowed on a form that has entries.
        enter(R.id.editTextName, "Given name");
        assertEquals("Given name", stored(designer).get(0));
    }
}
