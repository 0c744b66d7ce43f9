/*
 * Robolectric tests for the main screen. They cover first-run seeding and help, the category and
 * form menus (add, rename, delete, clone, export, import, email), importing a form file handed
 * over by ACTION_VIEW, the options menu, database backup and restore, the calculator and settings.
 * Results are checked through a MySQLiteHelper on the same database and through the category and
 * form spinners and the description row. Helpers look up categories and forms by name and build
 * form files in which each line ends with a Utils.ComputeChecksum value computed from that line
 * and its position in the file.
 */
package norvolin.customdatarecorder;

import static norvolin.customdatarecorder.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Maps each Form or Category to its name; any other element type fails with
     * ClassCastException.
     */
    private static List<String> names(List<?> items) {
        List<String> names = new ArrayList<String>();
        for (Object item : items) {
            names.add(item instanceof Form ? ((Form) item).getName() : ((Category) item).getName());
        }
        return names;
    }

    /**
     * Returns -1 when no category has that name.
     */
    private static long categoryID(MySQLiteHelper db, String name) {
        for (Category category : db.getAllCategories()) {
            if (category.getName().equals(name)) return category.getCategoryID();
        }
        return -1;
    }

    /**
     * Returns null when the category holds no form of that name, which the absence assertions rely
     * on.
     */
    private static Form form(MySQLiteHelper db, String category, String name) {
        for (Form form : db.getAllFormsForCategory(categoryID(db, category))) {
            if (form.getName().equals(name)) return form;
        }
        return null;
    }

    /**
     * Reads the first text of the first row of the main layout, which the tests expect to be the
     * selected form's description.
     */
    private static String row(MainActivity main) {
        LinearLayout rows = (LinearLayout) main.findViewById(R.id.VerticalLinearLayout);
        return ((TextView) ((LinearLayout) rows.getChildAt(0)).getChildAt(0)).getText().toString();
    }

    @Test
    public void startSeedsExamplesShowsHelpAndFillsSpinners() {
        // Builds the activity directly rather than through the usual start helper, so that the
        // first-run welcome help is observed. idle lets it show.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertEquals("Custom Data Recorder", title());
        assertTrue(message().startsWith("Welcome to Custom Data Recorder!"));

        Spinner categories = (Spinner) main.findViewById(R.id.spinnerCategory);
        Spinner forms = (Spinner) main.findViewById(R.id.spinnerForm);
        // Seeding creates two categories, and Examples holds four forms with Contacts selected
        // first.
        assertEquals(2, categories.getCount());
        assertEquals("Examples", categories.getSelectedItem().toString());
        assertEquals(4, forms.getCount());
        assertEquals("Contacts", forms.getSelectedItem().toString());
        assertEquals("A contact book", row(main));

        MySQLiteHelper db = new MySQLiteHelper(main);
        assertEquals(13, db.getAllFormFieldsForForm(form(db, "Examples", "Driving log").getFormID()).size());
        assertTrue(db.getAllFormsForCategory(categoryID(db, "My Forms")).isEmpty());

        selectForm(main, "Driving log");
        // Selecting a form stores its ID in the default SharedPreferences under "CurrentFormID".
        assertEquals(form(db, "Examples", "Driving log").getFormID(),
                PreferenceManager.getDefaultSharedPreferences(main).getLong("CurrentFormID", 0));
        assertEquals("A driver experience logbook for learner drivers", row(main));
    }

    @Test
    public void categoriesAddRenameAndDelete() {
        MainActivity main = startMain();
        MySQLiteHelper db = new MySQLiteHelper(main);
        Spinner categories = (Spinner) main.findViewById(R.id.spinnerCategory);

        tap(main, "Categories");
        choose("Add");
        enter(R.id.editTextName, "Trips");
        assertEquals("Trips", categories.getSelectedItem().toString());
        // A new category is selected right away, and since it holds no forms, currentFormID is -1.
        assertEquals(-1, main.currentFormID);

        tap(main, "Categories");
        choose("Rename");
        enter(R.id.editTextName, "Holidays");
        assertEquals("Holidays", categories.getSelectedItem().toString());

        tap(main, "Categories");
        choose("Delete");
        assertEquals("Are you sure you want to delete the category \"Holidays\" ?", message());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of("Examples", "My Forms"), names(db.getAllCategories()));

        select(categories, "Examples");
        tap(main, "Categories");
        choose("Delete");
        // Examples still holds forms, so deletion is refused and the category count stays 2.
        assertEquals("Cannot delete category", title());
        assertEquals(2, db.getAllCategories().size());
    }

    @Test
    public void formAddOpensTheDesigner() {
        MainActivity main = startMain();
        tap(main, "Form");
        choose("Add");
        enter(R.id.editTextName, "Fuel log");

        assertEquals("Fuel log", ((Spinner) main.findViewById(R.id.spinnerForm)).getSelectedItem().toString());
        // Adding a form selects it and opens the designer, titled "Edit: " plus the form name.
        EditFormActivity designer = follow(main, EditFormActivity.class);
        assertEquals("Edit: Fuel log", designer.getTitle().toString());

        tap(main, "Form");
        choose("Edit form design");
        assertEquals("Edit: Fuel log", follow(main, EditFormActivity.class).getTitle().toString());
    }

    @Test
    public void formRenameAndEditDescription() {
        MainActivity main = startMain();
        tap(main, "Form");
        choose("Rename");
        enter(R.id.editTextName, "People");
        assertEquals("People", ((Spinner) main.findViewById(R.id.spinnerForm)).getSelectedItem().toString());

        tap(main, "Form");
        choose("Edit description");
        enter(R.id.editTextDescription, "Friends and family");
        assertEquals("Friends and family", row(main));
        // The new description is both shown in the row and stored in the database.
        assertEquals("Friends and family", new MySQLiteHelper(main).getForm(main.currentFormID).getDescription());
    }

    @Test
    public void formCloneCopiesFieldsButNotEntries() {
        MainActivity main = startMain();
        MySQLiteHelper db = new MySQLiteHelper(main);
        selectForm(main, "Driving log");
        long source = main.currentFormID;
        // Adds an entry to the source form, so that the clone having no entries shows that entries
        // are not copied.
        db.addFormData(new FormData(source, "2026-01-01 10:00:00", "2026-01-01 10:00:00", "me"));

        tap(main, "Form");
        choose("Clone");
        // The clone name is offered as the source name plus " cloned".
        assertEquals("Driving log cloned", ((TextView) dialog().findViewById(R.id.editTextName)).getText().toString());
        enter(R.id.editTextName, "Driving log 2");

        Form clone = form(db, "Examples", "Driving log 2");
        assertEquals(clone.getFormID(), main.currentFormID);
        List<FormField> fields = db.getAllFormFieldsForForm(clone.getFormID());
        List<FormField> original = db.getAllFormFieldsForForm(source);
        assertEquals(13, fields.size());
        // Fields are compared by position, so the clone must keep the source field order as well
        // as the names and options.
        for (int i = 0; i < 13; i++) {
            assertEquals(original.get(i).getName(), fields.get(i).getName());
            assertEquals(original.get(i).getOptions(), fields.get(i).getOptions());
        }
        assertTrue(db.getAllFormsDataForForm(clone.getFormID()).isEmpty());
    }

    @Test
    public void formExportImportAndEmail() throws Exception {
        MainActivity main = startMain();
        MySQLiteHelper db = new MySQLiteHelper(main);
        File forms = new File(main.getExternalFilesDir(null), "CustomDataRecorder/Forms");

        tap(main, "Form");
        choose("Export");
        assertEquals("Contacts.cdf", ((TextView) dialog().findViewById(R.id.editTextName)).getText().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        File exported = new File(forms, "Contacts.cdf");
        // The Contacts export has 8 lines: one form line plus one line for each of its 7 fields.
        assertEquals(8, Files.readAllLines(exported.toPath()).size());

        tap(main, "Form");
        choose("Export");
        press(AlertDialog.BUTTON_POSITIVE);
        // Exporting to an existing name asks before replacing, and says the file was written only
        // after confirmation.
        assertEquals("Contacts.cdf already exists. Do you want to replace it ?", message());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Contacts.cdf written.", toast());

        select((Spinner) main.findViewById(R.id.spinnerCategory), "My Forms");
        tap(main, "Form");
        choose("Import");
        // Import lists the files in the Forms folder and adds the chosen one to the current
        // category, here My Forms.
        choose("Contacts.cdf");
        Form imported = form(db, "My Forms", "Contacts");
        assertEquals("A contact book", imported.getDescription());
        List<FormField> fields = db.getAllFormFieldsForForm(imported.getFormID());
        List<FormField> original = db.getAllFormFieldsForForm(form(db, "Examples", "Contacts").getFormID());
        assertEquals(7, fields.size());
        for (int i = 0; i < 7; i++) {
            assertEquals(original.get(i).getName(), fields.get(i).getName());
            assertEquals(original.get(i).getSubtype(), fields.get(i).getSubtype());
            assertEquals(original.get(i).getFlags(), fields.get(i).getFlags());
        }

        tap(main, "Form");
        choose("Email");
        Intent chooser = next(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Email writes emailed.cdf into the Forms folder and shares it inside a chooser as a
        // content URI through the app's FileProvider authority.
        assertEquals("content://norvolin.customdatarecorder.provider/files/CustomDataRecorder/Forms/emailed.cdf", stream.toString());
        assertEquals(8, Files.readAllLines(new File(forms, "emailed.cdf").toPath()).size());
    }

    @Test
    public void formFileChecksumsAreCheckedPerLine() throws Exception {
        MainActivity main = startMain();
        MySQLiteHelper db = new MySQLiteHelper(main);
        File forms = new File(main.getExternalFilesDir(null), "CustomDataRecorder/Forms");
        forms.mkdirs();

        // The same line moved to another place in the file no longer matches its checksum
        String line = "FIELD;Amount;;text;double;0;1;;2";
        String form = "FORM;Swapped;;1;0";
        PrintStream ps = new PrintStream(new FileOutputStream(new File(forms, "swapped.cdf")));
        ps.println(form + ";" + Utils.ComputeChecksum(form, 1));
        // Field lines begin with a tab, as in formFile.
        ps.println("\t" + line + ";" + Utils.ComputeChecksum(line, 3));
        ps.close();
        main.ImportFormFromFile(main.currentCategoryID, new File(forms, "swapped.cdf"), "swapped.cdf", db);
        assertEquals("This file is corrupt and cannot be imported.", toast());
        assertNull(form(db, "Examples", "Swapped"));
    }

    @Test
    public void formDeleteRefusedWhileItHasEntries() {
        MainActivity main = startMain();
        MySQLiteHelper db = new MySQLiteHelper(main);
        long contacts = main.currentFormID;
        long entry = db.addFormData(new FormData(contacts, "2026-01-01 10:00:00", "2026-01-01 10:00:00", "me"));

        tap(main, "Form");
        choose("Delete");
        // Deletion is refused while the form still has an entry.
        assertEquals("Cannot delete form", title());
        assertNotNull(db.getForm(contacts));

        db.deleteFormData(entry);
        tap(main, "Form");
        choose("Delete");
        press(AlertDialog.BUTTON_POSITIVE);
        assertNull(db.getForm(contacts));
        // After the delete, the form spinner moves on to the next seeded form, Driving log.
        assertEquals("Driving log", ((Spinner) main.findViewById(R.id.spinnerForm)).getSelectedItem().toString());
    }

    private static String formFile(String name) {
        String form = "FORM;" + name + ";Handed over;1;0";
        String field = "FIELD;Distance;;text;double;0;1;;2";
        return form + ";" + Utils.ComputeChecksum(form, 1) + "\n\t" + field + ";" + Utils.ComputeChecksum(field, 2) + "\n";
    }

    /**
     * Scans every dialog shown so far for the import prompt that is still open, because other
     * dialogs such as the welcome help may also be showing. It fails if there is no such prompt.
     */
    private static void answerImportPrompt() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && "Import the selected file into the current category ?".equals(shadowOf((AlertDialog) dialog).getMessage().toString())) {
                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                idle();
                return;
            }
        }
        fail("No import prompt");
    }

    @Test
    public void formFileHandedOverByAnotherAppIsImported() throws Exception {
        // A fresh install: no Forms directory yet
        freshFileProvider();
        File handed = new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "trip.cdf");
        Files.writeString(handed.toPath(), formFile("Trip log"));
        // First case: a plain file URI from the cache directory, opened on a fresh start.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(handed))).setup().get();
        idle();
        answerImportPrompt();
        MySQLiteHelper db = new MySQLiteHelper(main);
        assertEquals("Distance", db.getAllFormFieldsForForm(form(db, "Examples", "Trip log").getFormID()).get(0).getName());

        File shared = new File(main.getExternalFilesDir(null), "shared.cdf");
        Files.writeString(shared.toPath(), formFile("Shared log"));
        // Second case: a content URI from the app's FileProvider.
        Uri content = FileProvider.getUriForFile(main, "norvolin.customdatarecorder.provider", shared);
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, content)).setup();
        idle();
        answerImportPrompt();
        assertNotNull(form(db, "Examples", "Shared log"));

        // The copy cannot be written: the user is told and nothing is imported
        File copy = new File(main.getExternalFilesDir(null), "CustomDataRecorder/Forms/associated.cdf");
        copy.delete();
        copy.mkdir();
        Files.writeString(shared.toPath(), formFile("Lost log"));
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, content)).setup();
        idle();
        answerImportPrompt();
        assertEquals("Could not copy file", toast());
        assertNull(form(db, "Examples", "Lost log"));
    }

    @Test
    public void enterAndViewOpenTheirScreensOrSayNoFormSelected() {
        MainActivity main = startMain();
        tap(main, "Enter new data");
        assertEquals("Contacts", follow(main, EnterDataActivity.class).getTitle().toString());
        tap(main, "View entries");
        // Contacts has no entries yet, so the list screen's title is "No data".
        assertEquals("No data", follow(main, ViewDataActivity.class).getTitle().toString());

        select((Spinner) main.findViewById(R.id.spinnerCategory), "My Forms");
        tap(main, "Enter new data");
        assertEquals("No form selected", toast());
        // My Forms is empty, so neither button starts an activity; both only show a toast.
        assertNull(next(main));
        tap(main, "View entries");
        assertEquals("No form selected", toast());
    }

    @Test
    public void menuHelpUserNameAndAbout() {
        MainActivity main = startMain();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_help));
        assertTrue(message().startsWith("When a list is visible"));
        press(AlertDialog.BUTTON_POSITIVE);

        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_set_username));
        // The name dialog is prefilled with the current user name, which is "me" by default, and
        // the new name is stored under "UserName".
        assertEquals("me", ((TextView) dialog().findViewById(R.id.editTextName)).getText().toString());
        enter(R.id.editTextName, "Ann");
        assertEquals("Ann", PreferenceManager.getDefaultSharedPreferences(main).getString("UserName", "me"));

        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_about));
        assertEquals("Custom Data Recorder", title());
        assertTrue(message().startsWith("Version 1.0"));
    }

    @Test
    public void aboutCopyDatabaseBacksUpAndRestores() {
        MainActivity main = startMain();
        MySQLiteHelper db = new MySQLiteHelper(main);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_about));
        // About, then neutral, then positive writes a copy of the database to
        // Databases/CustomDataDB.
        press(AlertDialog.BUTTON_NEUTRAL);
        press(AlertDialog.BUTTON_POSITIVE);
        File backup = new File(main.getExternalFilesDir(null), "CustomDataRecorder/Databases/CustomDataDB");
        assertTrue(backup.length() > 0);

        tap(main, "Categories");
        choose("Add");
        enter(R.id.editTextName, "Stale one");
        // A category added after the backup, raising the count to 3, must disappear when the
        // backup is restored.
        assertEquals(3, db.getAllCategories().size());

        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_about));
        press(AlertDialog.BUTTON_NEUTRAL);
        press(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(message().startsWith("WARNING"));
        // Confirming the warning restores the backup. The spinners and description row reload from
        // it, and the rename afterwards shows that the main screen is working on the restored
        // database.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of("Examples", "My Forms"), names(new MySQLiteHelper(main).getAllCategories()));
        Spinner categories = (Spinner) main.findViewById(R.id.spinnerCategory);
        assertEquals(2, categories.getCount());
        assertEquals("Examples", categories.getSelectedItem().toString());
        assertEquals("Contacts", ((Spinner) main.findViewById(R.id.spinnerForm)).getSelectedItem().toString());
        assertEquals("A contact book", row(main));
        tap(main, "Categories");
        choose("Rename");
        enter(R.id.editTextName, "Samples");
        assertEquals("Samples", categories.getSelectedItem().toString());
    }

    @Test
    public void calculatorWorksOutExpressionsAndAngles() {
        MainActivity main = startMain();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_calc));
        AlertDialog calculator = dialog();
        TextView expression = (TextView) calculator.findViewById(R.id.editTextExpression);
        expression.setText("12*(3+4)/2");
        tapInDialog("=");
        // 12*(3+4)/2 = 12*7/2 = 42, shown without a fractional part.
        assertEquals("42", ((TextView) calculator.findViewById(R.id.textViewResult)).getText().toString());

        tapInDialog("Angle");
        assertEquals("Enter angle", title());
        ((TextView) dialog().findViewById(R.id.editTextDeg)).setText("12");
        ((TextView) dialog().findViewById(R.id.editTextMinInt)).setText("30");
        enter(R.id.editTextSec, "36");
        // 12° 30' 36" becomes 12 + 30/60 + 36/3600 = 12 + 0.5 + 0.01 = 12.51 decimal degrees,
        // written into the expression.
        assertEquals("12.51", expression.getText().toString());

        expression.setText("3+");
        tap(calculator.getWindow().getDecorView(), "=");
        assertEquals("Could not work out the expression", toast());
        // An expression that cannot be worked out gives a toast and leaves the calculator open.
        assertTrue(calculator.isShowing());
    }

    @Test
    public void settingsDarkModeAndRequiredFieldStars() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        idle();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_prefs));
        PrefsActivity prefs = follow(main, PrefsActivity.class);
        // The main screen is paused while the settings change and then resumed, so its resume step
        // applies the new theme.
        controller.pause();

        tick(prefs, "DarkMode");
        tick(prefs, "IndicateRequiredFields");
        controller.resume();
        idle();
        // Dark mode gives a black content background and white label text.
        assertEquals(0xFF000000, ((ColorDrawable) main.findViewById(android.R.id.content).getBackground()).getColor());
        assertEquals(0xFFFFFFFF, ((TextView) main.findViewById(R.id.textViewCategory)).getCurrentTextColor());

        tap(main, "Enter new data");
        EnterDataActivity enter = follow(main, EnterDataActivity.class);
        LinearLayout fields = (LinearLayout) enter.findViewById(R.id.VerticalLinearLayout);
        assertEquals("First name*", ((TextView) ((LinearLayout) fields.getChildAt(0)).getChildAt(0)).getText().toString());
        // Company is optional
        assertEquals("Company", ((TextView) ((LinearLayout) fields.getChildAt(4)).getChildAt(0)).getText().toString());
    }

    /**
     * Finds the preference's list position by identity, clicks it and checks that it became
     * ticked. The position stays -1 if the key is not in the list.
     */
    private static void tick(PrefsActivity prefs, String key) {
        CheckBoxPreference box = (CheckBoxPreference) prefs.findPreference(key);
        int position = -1;
        for (int i = 0; i < prefs.getListView().getCount(); i++) {
            if (prefs.getListView().getItemAtPosition(i) == box) position = i;
        }
        shadowOf(prefs.getListView()).performItemClick(position);
        assertTrue(box.isChecked());
    }
}
