/*
 * Robolectric tests that drive ViewDataActivity through MainActivity with the AppDriver helpers.
 * Entries are written straight into MySQLiteHelper, and each test then opens the form's entry list
 * and checks what it shows or stores after a user action. The actions covered are sorting the
 * captions, long-press clone and delete, statistics, CSV export and import, tokenising, view and
 * email intents, delete all, and graphing. Each test starts a fresh MainActivity and selects a
 * form by name before adding entries, because main.currentFormID is what addEntry writes into.
 */
package norvolin.customdatarecorder;

import static norvolin.customdatarecorder.AppDriver.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewDataActivityTest {

    /** Stores an entry with one value per field, in field order. */
    private static long addEntry(MySQLiteHelper db, long formID, String... values) {
        // The first timestamp's day digit is the number of values passed, so it differs between
        // calls with different argument counts.
        long formDataID = db.addFormData(new FormData(formID, "2026-01-0" + values.length + " 10:00:00", "2026-01-01 10:00:00", "me"));
        List<FormField> fields = db.getAllFormFieldsForForm(formID);
        // Values pair with fields by position: a form with more fields than values gets empty
        // strings for the rest, and any surplus values are dropped.
        for (int i = 0; i < fields.size(); i++) {
            db.addFormDataValue(new FormDataValue(formDataID, fields.get(i).getFormFieldID(), i < values.length ? values[i] : ""));
        }
        return formDataID;
    }

    /**
     * Gives one list of stored values per entry, in the order the helper returns the entries, so
     * tests can compare an entry with its clone or re-import.
     */
    private static List<List<String>> stored(MySQLiteHelper db, long formID) {
        List<List<String>> rows = new ArrayList<List<String>>();
        for (FormData entry : db.getAllFormsDataForForm(formID)) {
            List<String> values = new ArrayList<String>();
            for (FormDataValue value : db.getAllFormDataValuesForFormData(entry.getFormDataID())) values.add(value.getValue());
            rows.add(values);
        }
        return rows;
    }

    private static ViewDataActivity viewEntries(MainActivity main, String form) {
        selectForm(main, form);
        tap(main, "View entries");
        return follow(main, ViewDataActivity.class);
    }

    /**
     * Reads the caption of each list control in display order, as "position: caption".
     */
    private static List<String> rows(ViewDataActivity list) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.m_ListControls.size(); i++) rows.add(((TextView) list.m_ListControls.get(i)).getText().toString());
        return rows;
    }

    @Test
    public void listIsCaptionedByIdentifiersAndSortedByTheSortingField() {
        MainActivity main = startMain();
        MySQLiteHelper db = new MySQLiteHelper(main);
        addEntry(db, main.currentFormID, "Ann", "Smith");
        addEntry(db, main.currentFormID, "Bob", "Jones");
        ViewDataActivity list = viewEntries(main, "Contacts");
        // The title counts the entries, here 2, and the captions are sorted by surname, so Jones
        // comes before Smith even though Ann was added first.
        assertEquals("2 saved forms", list.getTitle().toString());
        assertEquals(List.of("1: Bob Jones", "2: Ann Smith"), rows(list));

        selectForm(main, "Driving log");
        // Text order would be 1 Mar 2019, 10 Jan 2018, 9 Jan 2019
        addEntry(db, main.currentFormID, "9 Jan 2019", "", "", "", "York");
        addEntry(db, main.currentFormID, "1 Mar 2019", "", "", "", "Leeds");
        addEntry(db, main.currentFormID, "10 Jan 2018", "", "", "", "Hull");
        list = viewEntries(main, "Driving log");
        // Captions join the first and fifth values, and the date field sorts by calendar date
        // rather than as text.
        assertEquals(List.of("1: 10 Jan 2018 Hull", "2: 9 Jan 2019 York", "3: 1 Mar 2019 Leeds"), rows(list));

        // Empty dates among enough entries for the sort to check its comparator: they go first
        for (String day : "17 22 - - 24 1 19 - 21 15 - 8 26 9 20 6 - - 18 6 2 - 7 - 9 - 9 19 -".split(" ")) {
            addEntry(db, main.currentFormID, day.equals("-") ? "" : day + " Jan 2020", "", "", "", "Hull");
        }
        List<String> sorted = rows(viewEntries(main, "Driving log"));
        assertEquals(32, sorted.size());
        assertEquals("11: 10 Jan 2018 Hull", sorted.get(10));
        assertEquals("32: 26 Jan 2020 Hull", sorted.get(31));
    }

    @Test
    public void longPressDeletesAfterAskingAgainOrClones() {
        MainActivity main = startMain();
        MySQLiteHelper db = new MySQLiteHelper(main);
        long ann = addEntry(db, main.currentFormID, "Ann", "Smith", "Acme");
        addEntry(db, main.currentFormID, "Bob", "Jones");
        ViewDataActivity list = viewEntries(main, "Contacts");

        // Index 1 is Ann Smith, because the list is sorted with Bob Jones first.
        list.m_ListControls.get(1).performLongClick();
        idle();
        press(AlertDialog.BUTTON_NEUTRAL);
        // The neutral button clones the entry, and the copy's stored values match the original
        // entry's values, including the third value that the caption does not show.
        assertEquals(List.of("1: Bob Jones", "2: Ann Smith", "3: Ann Smith"), rows(list));
        assertEquals(stored(db, main.currentFormID).get(0), stored(db, main.currentFormID).get(2));

        // Index 0 is Bob Jones. The first positive press asks again in a "Delete" dialog, and only
        // the second press removes the entry.
        list.m_ListControls.get(0).performLongClick();
        idle();
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Delete", title());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of("1: Ann Smith", "2: Ann Smith"), rows(list));
        assertEquals("2 saved forms", list.getTitle().toString());
        // Only Bob's entry is gone; Ann's original entry still exists beside its clone.
        assertNotNull(db.getFormData(ann));
    }

    @Test
    public void computeStatsAveragesAndTotalsNumericValues() {
        MainActivity main = startMain();
        MySQLiteHelper db = new MySQLiteHelper(main);
        selectForm(main, "Driving log");
        // "x" is not numeric, so it is left out of both the count and the total: the average of 3
        // and 5 is 4 and the total is 8. The night value 1.5 is stored three times, giving an
        // average of 1.5 and a total of 4.5.
        for (String hours : new String[]{"3", "5", "x"}) {
            addEntry(db, main.currentFormID, "1 Aug 2018", "", "", "", "York", "", "", "", "", "", "", hours, "1.5");
        }
        ViewDataActivity list = viewEntries(main, "Driving log");
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_compute_stats));
        assertEquals("Statistics", title());
        assertEquals("Hours (day):\n\t\tAverage = 4\n\t\tTotal = 8\n\nHours (night):\n\t\tAverage = 1.5\n\t\tTotal = 4.5\n", message());

        list = viewEntries(main, "Questionnaire");
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_compute_stats));
        // A form with no stats-flagged field gets a toast instead of a dialog.
        assertEquals("There are no fields flagged for stats computations on this form", toast());
    }

    @Test
    public void exportThenImportAddsTheSameRowsAgain() throws Exception {
        MainActivity main = startMain();
        MySQLiteHelper db = new MySQLiteHelper(main);
        selectForm(main, "Driving log");
        addEntry(db, main.currentFormID, "1 Aug 2018", "AB12 CDE", "100", "142", "York", "back streets", "fine", "light", "X1", "09:05", "10:00", "1", "0");
        ViewDataActivity list = viewEntries(main, "Driving log");

        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_export_all_data));
        // The export dialog suggests the form name with a .csv extension.
        assertEquals("Driving log.csv", ((TextView) dialog().findViewById(R.id.editTextName)).getText().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        File csv = new File(main.getExternalFilesDir(null), "CustomDataRecorder/Data/Driving log.csv");
        assertEquals("\"1 Aug 2018\",\"AB12 CDE\",\"100\",\"142\",\"York\",\"back streets\",\"fine\",\"light\",\"X1\",\"09:05\",\"10:00\",\"1\",\"0\"",
                Files.readAllLines(csv.toPath()).get(1));

        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_export_all_data));
        press(AlertDialog.BUTTON_POSITIVE);
        // Exporting to an existing name needs an overwrite confirmation before the file is
        // replaced.
        assertEquals("\"Driving log.csv\" already exists. Would you like to overwrite it ?", message());
        press(AlertDialog.BUTTON_POSITIVE);

        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_import_data));
        choose("Driving log.csv");
        // Import appends rows rather than replacing entries, so the form now holds the original
        // entry and an identical copy.
        assertEquals("1 rows imported from Driving log.csv", toast());
        List<List<String>> rows = stored(db, main.currentFormID);
        assertEquals(2, rows.size());
        assertEquals(rows.get(0), rows.get(1));
        assertEquals(List.of("1: 1 Aug 2018 York", "2: 1 Aug 2018 York"), rows(list));
    }

    @Test
    public void locationsTravelAsThreeColumnsAndForeignFilesAreRefused() throws Exception {
        MainActivity main = startMain();
        MySQLiteHelper db = new MySQLiteHelper(main);
        selectForm(main, "Field samples");
        // The location value is three comma-separated numbers, and the description itself contains
        // a comma.
        addEntry(db, main.currentFormID, "ID001", "1 Aug 2018", "09:05", "1.5,2.5,10", "Rock, grey", "");
        ViewDataActivity list = viewEntries(main, "Field samples");

        list.ExportAllDataInternal("samples.csv", false);
        List<String> lines = Files.readAllLines(new File(main.getExternalFilesDir(null), "CustomDataRecorder/Data/samples.csv").toPath());
        // A location field becomes three columns, with the field name suffixed _lat, _lon and
        // _alt.
        assertEquals("\"Sample ID\",\"Date\",\"Time\",\"Location_lat\",\"Location_lon\",\"Location_alt\",\"Description\",\"Photo\"", lines.get(0));
        // "1.5,2.5,10" is split across the three location columns, while "Rock, grey" stays one
        // quoted column.
        assertEquals("\"ID001\",\"1 Aug 2018\",\"09:05\",\"1.5\",\"2.5\",\"10\",\"Rock, grey\",\"\"", lines.get(1));
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_import_data));
        choose("samples.csv");
        List<List<String>> rows = stored(db, main.currentFormID);
        // Import joins the three location columns back into one value, so the re-imported entry
        // equals the exported one.
        assertEquals(rows.get(0), rows.get(1));

        Files.writeString(new File(main.getExternalFilesDir(null), "CustomDataRecorder/Data/foreign.csv").toPath(), "\"Name\",\"Age\"\n\"Ann\",\"30\"\n");
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_import_data));
        choose("foreign.csv");
        assertEquals("The CSV file you have selected does not contain the correct fields for this form", toast());
        // A file whose headers do not match the form's fields is refused, and no entry is added.
        assertEquals(2, stored(db, main.currentFormID).size());

        // A location column must be followed by its _lon and _alt columns
        Files.writeString(new File(main.getExternalFilesDir(null), "CustomDataRecorder/Data/shifted.csv").toPath(), "\"Sample ID\",\"Location_lat\",\"Date\",\"Time\"\n");
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_import_data));
        choose("shifted.csv");
        assertEquals("The CSV file you have selected does not contain the correct fields for this form", toast());

        // A row with more columns than the header keeps the columns the header names
        Files.writeString(new File(main.getExternalFilesDir(null), "CustomDataRecorder/Data/extra.csv").toPath(), lines.get(0) + "\n" + lines.get(1) + ",\"x\"\n");
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_import_data));
        choose("extra.csv");
        assertEquals("1 rows imported from extra.csv", toast());
        // The unnamed trailing column is dropped, and the imported third entry equals the first.
        assertEquals(rows.get(0), stored(db, main.currentFormID).get(2));
    }

    @Test
    public void tokeniseCSVRowKeepsQuotedCommas() {
        ViewDataActivity list = viewEntries(startMain(), "Contacts");
        // Quotes are stripped and commas inside them are kept, an unquoted field is taken as is,
        // and "" yields an empty string.
        assertEquals(List.of("a", "b,c", "d", ""), Arrays.asList(list.TokeniseCSVRow("\"a\",\"b,c\",d,\"\"")));
        // An empty row yields no tokens rather than one empty token.
        assertEquals(0, list.TokeniseCSVRow("").length);
    }

    @Test
    public void viewAndEmailAllDataHandOverTheCsv() {
        MainActivity main = startMain();
        addEntry(new MySQLiteHelper(main), main.currentFormID, "Ann", "Smith");
        ViewDataActivity list = viewEntries(main, "Contacts");

        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_view_all_data));
        Intent view = next(list);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/csv", view.getType());
        // The CSV is written as viewed.csv and handed over through the app's content provider URI
        // rather than a file path.
        assertEquals("content://norvolin.customdatarecorder.provider/files/CustomDataRecorder/Data/viewed.csv", view.getDataString());

        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_email_all_data));
        // The email action starts a wrapping intent whose EXTRA_INTENT is the ACTION_SEND. Its
        // subject quotes the form name, and its stream is emailed.csv served through the same
        // provider.
        Intent send = next(list).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Emailing \"Contacts\"", send.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://norvolin.customdatarecorder.provider/files/CustomDataRecorder/Data/emailed.csv", stream.toString());
    }

    @Test
    public void deleteAllDataRemovesEntriesAndPhotos() throws Exception {
        MainActivity main = startMain();
        MySQLiteHelper db = new MySQLiteHelper(main);
        selectForm(main, "Field samples");
        addEntry(db, main.currentFormID, "ID001", "1 Aug 2018", "09:05", "1,2,3", "", "IMG_1.jpg");
        File photo = new File(Utils.getPhotoDir(main, main.currentFormID), "IMG_1.jpg");
        // A one-byte file stands in as a photo in the form's photo directory, named the same as
        // the entry's sixth value.
        Files.write(photo.toPath(), new byte[]{1});
        ViewDataActivity list = viewEntries(main, "Field samples");

        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete_all_data));
        assertTrue(message().endsWith("Any photos stored for this form will also be deleted."));
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(db.getAllFormsDataForForm(main.currentFormID).isEmpty());
        // Confirming removes the form's entries and the photo files, and the title switches to "No
        // data" once nothing is left.
        assertFalse(photo.exists());
        assertEquals("No data", list.getTitle().toString());
    }

    @Test
    public void graphFieldDrawsTheNumericValuesOfTheGraphField() {
        MainActivity main = startMain();
        MySQLiteHelper db = new MySQLiteHelper(main);
        // Builds a form directly in the database, so MainActivity is resumed before the form is
        // selected by name.
        long formID = db.addForm(new Form(main.currentCategoryID, "Health", "", 1, 0));
        db.addFormField(new FormField(formID, "Date", "", "date", "", 1, 1, "", 0));
        db.addFormField(new FormField(formID, "Weight", "", "text", "double", 0, 2, "", 8));
        // "abc" is not numeric and is left out of the graph, leaving 70, 72.5 and 71 in entry
        // order, with min 70 and max 72.5.
        for (String weight : new String[]{"70", "72.5", "abc", "71"}) addEntry(db, formID, "1 Aug 2018", weight);
        main.onResume();
        ViewDataActivity list = viewEntries(main, "Health");

        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_graph_field));
        GraphActivity graph = follow(list, GraphActivity.class);
        assertEquals("Weight", graph.getTitle().toString());
        GraphActivity.GraphView view = (GraphActivity.GraphView) ((android.view.ViewGroup) graph.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(List.of(70.0, 72.5, 71.0), view.values);
        assertEquals(70.0, view.min, 0);
        assertEquals(72.5, view.max, 0);

        list = viewEntries(main, "Contacts");
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_graph_field));
        graph = follow(list, GraphActivity.class);
        assertEquals("There are no fields flagged for graphing on this form", toast());
        // Without a graph field, GraphActivity still starts, then shows a toast and finishes
        // itself.
        assertTrue(graph.isFinishing());
    }
}
