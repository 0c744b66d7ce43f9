/*
 * Robolectric tests that drive the data-entry screen from the main screen. Each test opens a
 * form's entry screen, fills controls by their position in m_ListInputControls, then reads back
 * what was stored through MySQLiteHelper or shown in toasts and dialogs. Controls are addressed by
 * index, so the tests depend on the field order of the seeded example forms (Questionnaire,
 * Contacts, Driving log, Field samples) or of a form built with myForm. Dialog and toast checks
 * call idle first so that posted work has run before the next dialog or toast is read.
 */
package norvolin.customdatarecorder;

import static norvolin.customdatarecorder.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class EnterDataActivityTest {

    /**
     * Selects the named form on the main screen, taps the entry button and returns the activity
     * that tap started. The form must be in the category the main screen currently shows.
     */
    private static EnterDataActivity enterNewData(MainActivity main, String form) {
        selectForm(main, form);
        tap(main, "Enter new data");
        return follow(main, EnterDataActivity.class);
    }

    /**
     * The index follows the order in which the entry screen built its input controls. The cast
     * fails with ClassCastException if that control is a checkbox, spinner or other non-EditText.
     */
    private static EditText text(EnterDataActivity enter, int index) {
        return (EditText) enter.m_ListInputControls.get(index);
    }

    /**
     * Gathers the stored value strings of one entry in the order the helper returns them, which
     * the tests compare against the form's field order.
     */
    private static List<String> values(MySQLiteHelper db, long formDataID) {
        List<String> values = new ArrayList<String>();
        for (FormDataValue value : db.getAllFormDataValuesForFormData(formDataID)) values.add(value.getValue());
        return values;
    }

    /**
     * Lists entries for whichever form the main screen has selected, using a new helper each time,
     * so it reflects the latest submit.
     */
    private static List<FormData> entries(MainActivity main) {
        return new MySQLiteHelper(main).getAllFormsDataForForm(main.currentFormID);
    }

    /** A form of the given fields in My Forms, selected on the main screen. */
    private static void myForm(MainActivity main, FormField... fields) {
        MySQLiteHelper db = new MySQLiteHelper(main);
        // Takes the second category returned, which in the seeded database is "My Forms" (the
        // main-screen tests expect the list Examples, My Forms).
        long formID = db.addForm(new Form(db.getAllCategories().get(1).getCategoryID(), "Paint", "", 1, 0));
        for (int i = 0; i < fields.length; i++) {
            fields[i].setFormID(formID);
            // Orders start at 1 and follow the argument order, so field i becomes control i on the
            // entry screen.
            fields[i].setOrder(i + 1);
            db.addFormField(fields[i]);
        }
        // The category is selected only after the form and fields are stored, so the form spinner
        // loads "Paint" with its fields.
        select((Spinner) main.findViewById(R.id.spinnerCategory), "My Forms");
    }

    private static boolean shown(EnterDataActivity enter, String label) {
        ArrayList<View> found = new ArrayList<View>();
        // ViewGroup.findViewsWithText matches text that contains the label, ignoring case, and
        // only descends into VISIBLE children. A hidden dependent row therefore counts as not
        // shown, and "Company*" does not match a plain "Company" label.
        enter.findViewById(R.id.VerticalLinearLayout).findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    /**
     * The month is zero-based, as in DatePicker: (2018, 7, 1) is shown as "1 Aug 2018". The click
     * opens the dialog, and idle lets it appear before the picker is looked up.
     */
    private static void pickDate(EditText field, int year, int month, int day) {
        field.performClick();
        idle();
        ((DatePicker) dialog().findViewById(R.id.datePicker)).updateDate(year, month, day);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void textCheckBoxDateAndDropDownAreSavedWithTimeAndUser() {
        MainActivity main = startMain();
        // Sets the user name first so that the saved entry's user is "Ann" rather than the default
        // "me".
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_set_username));
        enter(R.id.editTextName, "Ann");
        EnterDataActivity enter = enterNewData(main, "Questionnaire");

        text(enter, 0).setText("Ann");
        text(enter, 1).setText("Smith");
        pickDate(text(enter, 2), 2018, 7, 1);
        assertEquals("1 Aug 2018", text(enter, 2).getText().toString());
        text(enter, 3).setText("Leeds");
        ((CheckBox) enter.m_ListInputControls.get(4)).setChecked(true);
        ((Spinner) enter.m_ListInputControls.get(5)).setSelection(3);
        tap(enter, "Submit");

        assertEquals("Data saved", toast());
        assertTrue(enter.isFinishing());
        FormData saved = entries(main).get(0);
        // There is one stored value per field, in field order. The ticked checkbox is stored as
        // "Yes", and the untouched last field is stored as an empty string rather than left out.
        assertEquals(List.of("Ann", "Smith", "1 Aug 2018", "Leeds", "Yes", "4", ""), values(new MySQLiteHelper(main), saved.getFormDataID()));
        assertEquals("Ann", saved.getUser());
        // Created is a "yyyy-MM-dd HH:mm:ss" timestamp, and on a first save modified equals
        // created.
        assertTrue(saved.getCreated().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(saved.getCreated(), saved.getModified());
    }

    @Test
    public void submitRefusesAnEmptyRequiredField() {
        MainActivity main = startMain();
        EnterDataActivity enter = enterNewData(main, "Contacts");
        text(enter, 0).setText("Ann");
        tap(enter, "Submit");
        // Only the first name is filled, so the required last name blocks the save and nothing is
        // stored.
        assertEquals("You must enter values for all non-optional fields", toast());
        assertTrue(entries(main).isEmpty());

        // Company, phone number and the rest are optional
        text(enter, 1).setText("Smith");
        tap(enter, "Submit");
        // Filling the last name alone is enough; the other fields may stay empty.
        assertEquals(1, entries(main).size());
    }

    @Test
    public void dateAndTimeTextRoundTripThroughTheirPickers() {
        MainActivity main = startMain();
        EnterDataActivity enter = enterNewData(main, "Driving log");
        EditText date = text(enter, 0);
        EditText start = text(enter, 9);

        // Month 11 is December, giving "31 Dec 2019". Reopening the picker must parse that text
        // back into the same year, month and day.
        pickDate(date, 2019, 11, 31);
        assertEquals("31 Dec 2019", date.getText().toString());
        date.performClick();
        idle();
        DatePicker datePicker = (DatePicker) dialog().findViewById(R.id.datePicker);
        assertEquals(List.of(2019, 11, 31), List.of(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth()));
        press(AlertDialog.BUTTON_NEGATIVE);

        start.performClick();
        idle();
        TimePicker timePicker = (TimePicker) dialog().findViewById(R.id.timePicker);
        timePicker.setHour(9);
        timePicker.setMinute(5);
        press(AlertDialog.BUTTON_POSITIVE);
        // The time is zero-padded to "09:05", and reopening the picker parses it back to hour 9,
        // minute 5.
        assertEquals("09:05", start.getText().toString());
        start.performClick();
        idle();
        timePicker = (TimePicker) dialog().findViewById(R.id.timePicker);
        assertEquals(List.of(9, 5), List.of(timePicker.getHour(), timePicker.getMinute()));
    }

    /**
     * Leaves the auto-index field (index 0) as prefilled. It fills the date and time, and fills
     * the location field with the same comma-separated number form that the GPS button writes,
     * then submits.
     */
    private static void fillFieldSamples(EnterDataActivity enter) {
        text(enter, 1).setText("1 Aug 2018");
        text(enter, 2).setText("09:05");
        text(enter, 3).setText("1.5,2.5,10");
        tap(enter, "Submit");
    }

    @Test
    public void autoIndexCountsOnFromTheLargestStoredValue() {
        MainActivity main = startMain();
        EnterDataActivity enter = enterNewData(main, "Field samples");
        assertEquals("ID001", text(enter, 0).getText().toString());
        fillFieldSamples(enter);

        enter = enterNewData(main, "Field samples");
        assertEquals("ID002", text(enter, 0).getText().toString());
        text(enter, 0).setText("ID007");
        fillFieldSamples(enter);
        assertEquals("ID008", text(enterNewData(main, "Field samples"), 0).getText().toString());
    }

    @Test
    public void locationFromGpsAndOnTheMap() {
        MainActivity main = startMain();
        // Grants location permission and plants a last-known GPS fix, so the GPS button can read a
        // position without waiting for updates.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-33.86881972);
        fix.setLongitude(151.2092955);
        fix.setAltitude(58.4);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        EnterDataActivity enter = enterNewData(main, "Field samples");
        // The row holds the location text followed by its buttons. By position, child 1 opens the
        // map and child 2 reads GPS.
        ViewGroup row = (ViewGroup) text(enter, 3).getParent();
        // A comma as decimal separator must not reach the comma-separated text
        Locale.setDefault(Locale.GERMANY);
        row.getChildAt(2).performClick();
        Locale.setDefault(Locale.US);
        // Latitude and longitude are cut to 7 decimals and altitude is rounded to a whole number:
        // -33.86881972 gives -33.8688197, and 58.4 gives 58.
        assertEquals("-33.8688197,151.2092955,58", text(enter, 3).getText().toString());

        row.getChildAt(1).performClick();
        Intent map = next(enter);
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The map link carries latitude and longitude only, without the altitude.
        assertEquals("https://maps.google.com/maps?q=-33.8688197,151.2092955", map.getDataString());
    }

    @Test
    public void photoFromCameraAndGalleryAndViewed() throws Exception {
        MainActivity main = startMain();
        PackageManager pm = main.getPackageManager();
        // Declares a camera feature and registers an activity that answers the image-capture
        // intent, so the camera button finds a handler.
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(pm).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(pm).addIntentFilterForActivity(camera, capture);

        EnterDataActivity enter = enterNewData(main, "Field samples");
        EditText photo = text(enter, 5);
        ViewGroup row = (ViewGroup) photo.getParent();

        // Child 3 of the photo row is the camera button, child 2 is the gallery button and child 1
        // is the view button.
        row.getChildAt(3).performClick();
        Intent taken = next(enter);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, taken.getAction());
        // The result carries no data. The file name must come from the EXTRA_OUTPUT location the
        // entry screen chose before launching, and it follows the IMG_ then 8 digits, underscore,
        // 6 digits .jpg pattern.
        shadowOf(enter).receiveResult(taken, Activity.RESULT_OK, null);
        assertTrue(photo.getText().toString().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
        Uri output = taken.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo is kept in a folder named after the form, with the space encoded as %20 in the
        // URI.
        assertTrue(output.toString().endsWith("/Photos/Field%20samples/" + photo.getText()));

        File picked = new File(main.getExternalFilesDir(null), "picked.jpg");
        // Writes the file under the app's external files directory, so that the FileProvider
        // authority can serve it back as a content URI.
        Files.write(picked.toPath(), new byte[]{1, 2, 3});
        row.getChildAt(2).performClick();
        Intent browse = next(enter);
        assertEquals(Intent.ACTION_PICK, browse.getAction());
        Uri pickedUri = FileProvider.getUriForFile(main, "norvolin.customdatarecorder.provider", picked);
        shadowOf(enter).receiveResult(browse, Activity.RESULT_OK, new Intent().setData(pickedUri));
        // A gallery pick copies the bytes into the form's photo folder under the name now in the
        // photo field.
        File copy = new File(main.getExternalFilesDir(null), "CustomDataRecorder/Photos/Field samples/" + photo.getText());
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(copy.toPath()));

        row.getChildAt(1).performClick();
        Intent view = next(enter);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        assertTrue(view.getDataString().endsWith("/Photos/Field%20samples/" + photo.getText().toString().replace(" ", "%20")));
    }

    @Test
    public void multiSelectStoresTheChosenItemsAndShowsThemAgain() {
        MainActivity main = startMain();
        // A spinner of subtype "multi" with the three "|"-separated choices becomes a
        // MultiSpinner. The test expects it to be required: submitting with nothing chosen is
        // refused.
        myForm(main, new FormField(0, "Colours", "", "spinner", "multi", 1, 0, "red|green|blue", 0));
        EnterDataActivity enter = enterNewData(main, "Paint");
        MultiSpinner colours = (MultiSpinner) enter.m_ListInputControls.get(0);

        tap(enter, "Submit");
        assertEquals("You must enter values for all non-optional fields", toast());

        colours.performClick();
        idle();
        // Each click toggles one item, so items 1 and 2 end up chosen and are joined with a comma,
        // in list order.
        shadowOf(dialog()).clickOnItem(1);
        shadowOf(dialog()).clickOnItem(2);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("green,blue", colours.getSelectedItem().toString());
        tap(enter, "Submit");
        assertEquals(List.of("green,blue"), values(new MySQLiteHelper(main), entries(main).get(0).getFormDataID()));

        tap(main, "View entries");
        ViewDataActivity list = follow(main, ViewDataActivity.class);
        ((ViewGroup) ((ViewGroup) list.findViewById(R.id.VerticalLinearLayout)).getChildAt(0)).getChildAt(2).performClick();
        EnterDataActivity edit = follow(list, EnterDataActivity.class);
        colours = (MultiSpinner) edit.m_ListInputControls.get(0);
        assertEquals("green,blue", colours.getSelectedItem().toString());
        colours.performClick();
        idle();
        // Editing an entry must turn the stored "green,blue" back into checked states for the
        // second and third items only.
        assertEquals(List.of(false, true, true), List.of(dialog().getListView().isItemChecked(0),
                dialog().getListView().isItemChecked(1), dialog().getListView().isItemChecked(2)));
    }

    @Test
    public void dependentFieldShowsOnlyForItsControllerValue() {
        MainActivity main = startMain();
        myForm(main,
                new FormField(0, "Weather", "", "spinner", "", 0, 0, "fine|raining", 16),
                new FormField(0, "Umbrella", "!Weather=raining", "checkbox", "", 0, 0, "", 1),
                new FormField(0, "Notes", "", "text", "string", 0, 0, "", 1));
        EnterDataActivity enter = enterNewData(main, "Paint");
        assertFalse(shown(enter, "Umbrella"));
        assertTrue(shown(enter, "Notes"));
        // Notes is still at index 2, because the hidden Umbrella control keeps its place in the
        // control list.
        text(enter, 2).setText("windy");

        ((Spinner) enter.m_ListInputControls.get(0)).setSelection(1);
        // idle lets the spinner's selection listener run and reveal the dependent row.
        idle();
        assertTrue(shown(enter, "Umbrella"));
        assertEquals("raining", ((Spinner) enter.m_ListInputControls.get(0)).getSelectedItem().toString());
        tap(enter, "Submit");
        // The revealed but untouched checkbox is stored as "No".
        assertEquals(List.of("raining", "No", "windy"), values(new MySQLiteHelper(main), entries(main).get(0).getFormDataID()));
    }

    @Test
    public void savedEntryOpensForUpdateAndShowsItsMetadata() {
        MainActivity main = startMain();
        EnterDataActivity enter = enterNewData(main, "Contacts");
        enter.onOptionsItemSelected(new RoboMenuItem(R.id.action_view_metadata));
        // Metadata is refused until the entry has been stored.
        assertEquals("You can only view the metadata after the form data has been submitted", toast());
        text(enter, 0).setText("Ann");
        text(enter, 1).setText("Smith");
        tap(enter, "Submit");

        tap(main, "View entries");
        ViewDataActivity list = follow(main, ViewDataActivity.class);
        ((ViewGroup) ((ViewGroup) list.findViewById(R.id.VerticalLinearLayout)).getChildAt(0)).getChildAt(2).performClick();
        EnterDataActivity edit = follow(list, EnterDataActivity.class);
        assertEquals("Smith", text(edit, 1).getText().toString());
        text(edit, 2).setText("Acme");
        // An opened entry shows "Update" instead of "Submit". The change is written to the same
        // entry, so the entry count stays 1.
        tap(edit, "Update");
        assertEquals("Data updated", toast());
        FormData saved = entries(main).get(0);
        assertEquals(List.of("Ann", "Smith", "Acme", "", "", "", ""), values(new MySQLiteHelper(main), saved.getFormDataID()));
        assertEquals(1, entries(main).size());

        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_view_metadata));
        // The user is "me" because this test never sets a user name.
        assertEquals("Created: " + saved.getCreated() + "\nModified: " + saved.getModified() + "\nUser: me", message());
    }

    @Test
    public void backOnANewEntryAsksBeforeDiscarding() {
        MainActivity main = startMain();
        EnterDataActivity enter = enterNewData(main, "Contacts");
        // On a new entry, back shows a confirmation instead of finishing; only the positive button
        // finishes the activity.
        enter.onBackPressed();
        assertEquals("Discard entered data?", title());
        assertFalse(enter.isFinishing());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(enter.isFinishing());
    }

    @Test
    public void menuCalculatorAndMandatoryFieldStars() {
        MainActivity main = startMain();
        EnterDataActivity enter = enterNewData(main, "Contacts");
        enter.onOptionsItemSelected(new RoboMenuItem(R.id.action_calc));
        assertEquals("Calculator", title());
        press(AlertDialog.BUTTON_NEGATIVE);

        text(enter, 0).setText("Ann");
        enter.onOptionsItemSelected(new RoboMenuItem(R.id.action_show_mandatory_fields));
        // Required fields get a "*" after their label, and text already typed is still in place
        // afterwards. Company is optional, so it gets no star.
        assertTrue(shown(enter, "Last name*"));
        assertEquals("Ann", text(enter, 0).getText().toString());
        assertFalse(shown(enter, "Company*"));
    }
}
