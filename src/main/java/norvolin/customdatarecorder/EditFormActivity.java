/*
 * Shows the fields of the form whose id is stored under "CurrentFormID" in the default shared
 * preferences, and lets the user add, edit, delete and reorder them through MySQLiteHelper.
 * ShowLists rebuilds the whole screen from the database after every change and fills two parallel
 * lists, one of row views and one of field ids, that the row listeners index through
 * m_nCurrentList. A tap opens the edit dialog at once, while a long press opens an action dialog
 * whose handlers cancel it before acting. Once data has been recorded for the form, deleting,
 * reordering and changing a field's type are refused with an explanatory dialog. Field type labels
 * from R.array.field_types are turned into internal type and subtype strings, and five check boxes
 * are packed into one integer of flag bits.
 */
package norvolin.customdatarecorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The activity holds one form id and one selected field id at a time, and every dialog handler
 * works on that pair.
 */
public class EditFormActivity extends Activity {

    /**
     * Created in onCreate; every handler reads and writes fields through it, so none of them may
     * run before onCreate.
     */
    MySQLiteHelper m_db;
    /**
     * Read from preferences in onCreate and never changed afterwards, so every field added or
     * updated here belongs to this form.
     */
    long m_currentFormID;
    /**
     * Set by clickView and longPressView before any dialog opens; the edit, delete and move
     * handlers all act on this id.
     */
    long m_currentFormFieldID;
    private HashMap values = new HashMap();
    private Object[] variables;
    /**
     * Set by the row listeners just before clickView or longPressView, which use it to index
     * m_ListFormFieldIDs.
     */
    int m_nCurrentList; // the index of the current list item
    /**
     * Only longPressView assigns this, so the handlers that cancel it need a long press to have
     * happened first.
     */
    AlertDialog m_chooseActionDialog = null; // dialog to choose action to perform on item
    /**
     * Entry i here and entry i of m_ListFormFieldIDs describe the same row; both are rebuilt
     * together in ShowLists.
     */
    ArrayList<View> m_ListControls; // keep track of the field controls so we have the corresponding ids
    ArrayList<Long> m_ListFormFieldIDs; // keep track of the field controls so we have the corresponding ids
    /**
     * Computed once in onCreate from the recorded data and not refreshed while the activity is
     * open.
     */
    boolean m_bFormHasData; // true if data has been recorded for this form.
    // we can't delete fields or change field types if data for the form already exists.

    public EditFormActivity()
    {
        // Real values are assigned only in onCreate; until then the database helper is null.
        m_nCurrentList = 0;
        m_currentFormID = 0;
        m_currentFormFieldID = 0;
        m_db = null;
        m_ListControls = null;
        m_ListFormFieldIDs = null;
        m_bFormHasData = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The same preference store holds the current form id, the field id written on each click,
        // and the dark mode switch.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // A missing key gives form id 0, which is handled like any other id that getForm cannot
        // find.
        m_currentFormID = sp.getLong("CurrentFormID", 0);

        // set background colour from prefs
        boolean bNightMode = sp.getBoolean("DarkMode", false);
        // Dark mode gives a black background here and white text in ShowLists; light mode gives
        // the reverse.
        int nBGColour = bNightMode ? Color.BLACK : Color.WHITE;
        // set bg color
        View mylayout = findViewById(android.R.id.content);
        if(mylayout != null)
            mylayout.setBackgroundColor(nBGColour);

        // ensure database open
        m_db = new MySQLiteHelper(getApplicationContext());

        // get form
        Form form = m_db.getForm(m_currentFormID);
        // An unknown form only produces a toast; loading continues, the data check still runs and
        // the list is built for that id.
        if(form == null) {
            Toast.makeText(this, "Invalid form", Toast.LENGTH_LONG).show();
        }
        else {
            // For a form named "Survey" the title becomes "Edit: Survey".
            String sTitle = "Edit: " + form.getName();
            setTitle(sTitle);
        }

        // see if data has been recorded for this form
        m_bFormHasData = m_db.getAllFormsDataForForm(m_currentFormID).size() > 0;

        // set up lists
        ShowLists();
    }

    // Set up lists
    public void ShowLists()
    {
        // setContentView replaces the whole view tree, so each call drops the old rows; this is
        // why every change ends by calling ShowLists.
        setContentView(R.layout.activity_editform);

        // New lists on each call keep their indices aligned with the rows built below rather than
        // with a previous build.
        m_ListControls = new ArrayList<View>();
        m_ListFormFieldIDs = new ArrayList<Long>();
        m_ListControls.clear();

        // get preferences
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // set text colour from prefs
        boolean bNightMode = sp.getBoolean("DarkMode", false);
        int nTextColour = Color.BLACK;
        if(bNightMode)
            nTextColour = Color.WHITE;

        // The records and id arrays are filled in the same loop, so index j names and identifies
        // the same field, in the order the database returns them.
        List<FormField> formFields = m_db.getAllFormFieldsForForm(m_currentFormID);
        String records[] = new String[formFields.size()];
        long lFormFieldIDs[] = new long[formFields.size()];
        for (int i = 0; i < formFields.size(); i++) {
            records[i] = formFields.get(i).getName();
            lFormFieldIDs[i] = formFields.get(i).getFormFieldID();
        }

        // get the linear layout
        LinearLayout layout = findViewById(R.id.VerticalLinearLayout);
        // If the layout is not found no rows are added and both lists stay empty, so there is
        // nothing to click.
        if(layout != null)
        {
            // get resources
            Resources res = getResources();

            // set up the display for the list
            for(int j = 0; j < records.length; j++)
            {
                // Each field gets a horizontal row holding its name, followed in the parent by a
                // one pixel divider.
                LinearLayout listItemLayout = new LinearLayout(getApplicationContext());
                listItemLayout.setOrientation(LinearLayout.HORIZONTAL);
                listItemLayout.setGravity(Gravity.CENTER_VERTICAL);
                listItemLayout.setPadding(5, 7, 5, 7);

                TextView txt = new TextView(getApplicationContext());
                txt.setText(records[j]);
                // The view id stores the row position plus one, and both listeners subtract one to
                // get it back; for the third row the id is 3 and the index is 2.
                txt.setId(j + 1);
                txt.setTextColor(nTextColour);
                txt.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                // Names are bold on the light background and normal weight on the dark one.
                txt.setTypeface(null, bNightMode?Typeface.NORMAL:Typeface.BOLD);
                txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                txt.setBackgroundDrawable(res.getDrawable(R.drawable.select));
                txt.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The index is stored before clickView runs, because clickView reads it
                        // rather than using the view it is given.
                        EditFormActivity.this.m_nCurrentList = v.getId() - 1;
                        EditFormActivity.this.clickView(v);
                    }
                });

                txt.setOnLongClickListener(new View.OnLongClickListener()
                {
                    @Override
                    public boolean onLongClick(View v){
                        // Same index recovery as the tap listener, done before longPressView reads
                        // m_nCurrentList.
                        EditFormActivity.this.m_nCurrentList = v.getId() - 1;
                        EditFormActivity.this.longPressView(v);
                        // Returning true marks the long press as consumed, so the row's tap
                        // handler does not also fire.
                        return true;
                    }
                });

                View lineView = new View(getApplicationContext());
                // A light grey line separating rows; it is not stored in m_ListControls, so that
                // list holds only the name views.
                lineView.setBackgroundColor(Color.rgb(0xe0, 0xe0, 0xe0));
                lineView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));

                listItemLayout.addView(txt);
                layout.addView(listItemLayout);
                layout.addView(lineView);
                // Both lists are appended in the same step, which keeps the view and its field id
                // at the same index.
                m_ListControls.add(txt);
                m_ListFormFieldIDs.add(lFormFieldIDs[j]);
            }
        }
        else
            Toast.makeText(getApplicationContext(), "Could not get linear layout", Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any menu items.
        return true;
    }

    public void Upgrade()
    {
        // Opens the app's store listing in whatever app handles a view intent for that web
        // address.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=norvolin.customdatarecorder"));
        startActivity(intent);
    }

    // respond to click on a view (e.g. click on an entry in a list)
    public void clickView(View view)
    {
        // The field id comes from the parallel list at the index the tap listener stored.
        long lFormFieldID = m_ListFormFieldIDs.get(m_nCurrentList);

        // save current details
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor ed = sp.edit();
        // Saving under "CurrentFormFieldID" lets other screens find the selected field; commit
        // writes synchronously before returning.
        ed.putLong("CurrentFormFieldID", lFormFieldID);
        ed.commit();

        m_currentFormFieldID = lFormFieldID;

        // Passing null tells clickEdit that no action dialog was opened, so it skips cancelling
        // one.
        clickEdit(null);
    }

    // respond to long press view (e.g. long press on an entry in a list)
    public void longPressView(View view)
    {
        // Same lookup and preference write as clickView, so the action handlers can rely on
        // m_currentFormFieldID.
        long lFormFieldID = m_ListFormFieldIDs.get(m_nCurrentList);

        // save current details
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor ed = sp.edit();
        ed.putLong("CurrentFormFieldID", lFormFieldID);
        ed.commit();

        m_currentFormFieldID = lFormFieldID;

        // get name
        String sFormFieldName = m_db.getFormField(lFormFieldID).getName();

        LayoutInflater inflater = LayoutInflater.from(this);
        // The inflated layout supplies the action buttons; the dialog shown from it is kept in
        // m_chooseActionDialog so each handler can cancel it.
        View chooseItemView = inflater.inflate(R.layout.choose_item_action_layout, null);
        // show the dialog to choose an action for the item
        m_chooseActionDialog = new AlertDialog.Builder(this)
                .setView(chooseItemView)
                .setTitle("Item: " + sFormFieldName)
                .show();
    }

    // respond to click on delete button
    public void clickDelete(View view)
    {
        // close the dialog
        m_chooseActionDialog.cancel();

        // perform action to delete the item
        if(m_bFormHasData) {
            // form has data so we can't delete items
            AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
                    .setIcon(R.drawable.ic_launcher)
                    .setTitle("Cannot delete field")
                    .setMessage("Deleting fields is not allowed once data has been recorded for this form since this " +
                            "could put the existing data into an invalid state.\n\n" +
                            "If you want to delete this field you will need to either export and remove all the " +
                            "data first, or clone the form and edit the cloned form instead.")
                    .setPositiveButton("OK", null);
            // The action dialog was cancelled before this check, so on refusal only the message
            // stays on screen and nothing is deleted.
            builder.show();
            return;
        }

        // Uses the clicked button's view, so this handler needs a non-null view and cannot be
        // called the way clickView calls clickEdit.
        Context context = view.getContext();

        // The name is read only to put it in the confirmation message.
        String sFormFieldName = m_db.getFormField(m_currentFormFieldID).getName();
        // The field is deleted only on "Yes"; the list is then rebuilt because the remaining rows
        // and their indices have changed.
        new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Delete field")
                .setMessage("Are you sure you want to delete \"" + sFormFieldName + "\" ?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // delete record
                        m_db.deleteFormField(m_currentFormFieldID);
                        // re-show lists
                        ShowLists();
                    }
                })
                .setNegativeButton("No", null)
                .show();
    }

    /**
     * Shows the refusal dialog and returns false when the form has data; otherwise returns true
     * without any dialog.
     */
    public boolean ValidToReorder() {
        if(m_bFormHasData) {
            // form has data so we can't reorder items
            AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
                    .setIcon(R.drawable.ic_launcher)
                    .setTitle("Cannot re-order fields")
                    .setMessage("Re-ordering fields is not allowed once data has been recorded for this form since this " +
                            "could put the existing data into an invalid state.\n\n" +
                            "If you want to re-order fields you will need to either export and remove all the " +
                            "data first, or clone the form and edit the cloned form instead.")
                    .setPositiveButton("OK", null);
            builder.show();
            return false;
        }
        else
            return true;
    }

    // respond to click on move top button
    public void clickMoveTop(View view)
    {
        // On refusal the action dialog is not cancelled, so it stays open behind the refusal
        // message.
        if(ValidToReorder()){
            // close the dialog
            m_chooseActionDialog.cancel();
            // The database changes the field's position, and the rebuild then shows the rows in
            // the new order.
            m_db.MoveFormFieldToTop(m_currentFormFieldID);
            ShowLists();
        }
    }

    // respond to click on move up button
    public void clickMoveUp(View view)
    {
        // Same guard and rebuild as clickMoveTop, moving the field one place up.
        if(ValidToReorder()){
            // close the dialog
            m_chooseActionDialog.cancel();
            m_db.MoveFormFieldUp(m_currentFormFieldID);
            ShowLists();
        }
    }

    // respond to click on move down button
    public void clickMoveDown(View view)
    {
        // Same guard and rebuild as clickMoveTop, moving the field one place down.
        if(ValidToReorder()){
            // close the dialog
            m_chooseActionDialog.cancel();

            m_db.MoveFormFieldDown(m_currentFormFieldID);
            ShowLists();
        }
    }

    // respond to click on move bottom button
    public void clickMoveBottom(View view)
    {
        // Same guard and rebuild as clickMoveTop, moving the field to the end.
        if(ValidToReorder()){
            // close the dialog
            m_chooseActionDialog.cancel();
            m_db.MoveFormFieldToBottom(m_currentFormFieldID);
            ShowLists();
        }
    }

    /**
     * Compares the label case-insensitively against fixed labels and returns the internal type and
     * subtype, with an empty subtype for every type other than text and the multi select list; for
     * example "Multi select drop down list" gives "spinner" and "multi", and "date" gives "date"
     * and "".
     */
    private TwoStrings GetFieldTypeAndSubtype(String sFieldType) {
        // get internal type
        String sType = "";
        // An empty type after all the checks means no label matched.
        String sSubtype = "";
        // text
        if(sFieldType.compareToIgnoreCase("Text") == 0) {
            sType = "text";
            sSubtype = "string";
        }
        // This starts a new if instead of an else-if, but every label is a different string, so at
        // most one branch across all the chains matches a given input.
        if(sFieldType.compareToIgnoreCase("Text (name)") == 0) {
            sType = "text";
            sSubtype = "stringwordcaps";
        }
        if(sFieldType.compareToIgnoreCase("Text (capitalised)") == 0) {
            sType = "text";
            sSubtype = "stringallcaps";
        }
        else if(sFieldType.compareToIgnoreCase("Integer number") == 0) {
            sType = "text";
            sSubtype = "int";
        }
        else if(sFieldType.compareToIgnoreCase("Decimal number") == 0) {
            sType = "text";
            sSubtype = "double";
        }
        if(sFieldType.compareToIgnoreCase("Text (multiline)") == 0) {
            sType = "text";
            sSubtype = "stringmultiline";
        }
        else if(sFieldType.compareToIgnoreCase("Date") == 0) {
            sType = "date";
            sSubtype = "";
        }
        else if(sFieldType.compareToIgnoreCase("Time") == 0) {
            sType = "time";
            sSubtype = "";
        }
        else if(sFieldType.compareToIgnoreCase("Check box") == 0) {
            sType = "checkbox";
            sSubtype = "";
        }
        else if(sFieldType.compareToIgnoreCase("Drop down list") == 0) {
            sType = "spinner";
            sSubtype = "";
        }
        else if(sFieldType.compareToIgnoreCase("Multi select drop down list") == 0) {
            sType = "spinner";
            sSubtype = "multi";
        }
        else if(sFieldType.compareToIgnoreCase("Location") == 0) {
            sType = "location";
            sSubtype = "";
        }
        else if(sFieldType.compareToIgnoreCase("Auto index") == 0) {
            sType = "autoindex";
            sSubtype = "";
        }
        else if(sFieldType.compareToIgnoreCase("Photo") == 0) {
            sType = "photo";
            sSubtype = "";
        }

        // Unknown labels give null, and both callers then fall back to plain text.
        if(sType.length() > 0)
            return new TwoStrings(sType, sSubtype);
        else
            return null;
    }

    // respond to click on add field button
    public void AddField(View view)
    {
        // set up alert dialog builder
        LayoutInflater inflater = LayoutInflater.from(this);
        // The same field details layout serves both AddField and clickEdit; here every input
        // starts blank.
        final View textEntryView = inflater.inflate(R.layout.field_details_layout, null);
        ((EditText)textEntryView.findViewById(R.id.editTextName)).setText("");
        ((EditText)textEntryView.findViewById(R.id.editTextDescription)).setText("");
        Spinner spinner = textEntryView.findViewById(R.id.spinnerType);
        // Position 0 is the entry clickEdit uses for plain text fields.
        spinner.setSelection(0);
        final EditText etOptions = textEntryView.findViewById(R.id.editTextOptions);
        etOptions.setText("");
        final TextView tvOptions = textEntryView.findViewById(R.id.textViewOptions);

        // By clickEdit's mapping, positions 8, 10 and 12 are the drop down list, auto index and
        // multi select list, the only types whose options box is shown.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // only drop down lists and auto index fields take options
                etOptions.setVisibility(position == 8 || position == 10 || position == 12 ? View.VISIBLE : View.GONE);
                tvOptions.setVisibility(position == 8 || position == 10 || position == 12 ? View.VISIBLE : View.GONE);
                if(position == 8 || position == 12) {
                    tvOptions.setText("Drop down list items (separated by '|'):");
                }
                else if(position == 10) {
                    // Auto index options are four comma separated values, e.g. "ID,3,1,1" for
                    // prefix, number of digits, start and increment.
                    tvOptions.setText("prefix,digits,start,increment (e.g. ID,3,1,1):");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        // display the dialog
        new AlertDialog.Builder(this)
                .setTitle("Add field")
                .setView(textEntryView)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        EditText editTextName = textEntryView.findViewById(R.id.editTextName);
                        EditText editTextDesc = textEntryView.findViewById(R.id.editTextDescription);

                        String sName = editTextName.getText().toString();
                        String sDesc = editTextDesc.getText().toString();

                        // new field goes after the last existing one
                        List<FormField> formFields = m_db.getAllFormFieldsForForm(m_currentFormID);
                        // Starting at -1 gives an empty form order 0; with existing orders 0, 1
                        // and 4 the new field gets 5, so it sorts after all of them even with
                        // gaps.
                        int nMaxOrder = -1;
                        for(int i = 0; i < formFields.size(); i++) {
                            if(formFields.get(i).getOrder() > nMaxOrder)
                                nMaxOrder = formFields.get(i).getOrder();
                        }
                        int nOrderID = nMaxOrder + 1;

                        // get spinner
                        Spinner spinner1 = textEntryView.findViewById(R.id.spinnerType);
                        int nSpinnerSelection = spinner1.getSelectedItemPosition();
                        // The spinner position indexes R.array.field_types, so that array's order
                        // must match the positions used in clickEdit and in the options listeners.
                        String sFieldType = getResources().getStringArray(R.array.field_types)[nSpinnerSelection];

                        // get internal type
                        String sType = "";
                        String sSubtype = "";
                        TwoStrings tsr = GetFieldTypeAndSubtype(sFieldType);
                        if(tsr != null) {
                            sType = tsr.s1;
                            sSubtype = tsr.s2;
                        }
                        // An unmatched label is stored as plain text with subtype "string".
                        if(sType.length() == 0) {
                            sType = "text";
                            sSubtype = "string";
                        }

                        // The identifier choice is stored as its own 0 or 1 value, not as a bit in
                        // the flags.
                        boolean bIsFormIdentifier = ((CheckBox)textEntryView.findViewById(R.id.checkBoxIsFormIdentifier)).isChecked();

                        // Bits are optional 1, compute stats 2, sorting 4, graph 8 and controller
                        // 16; optional plus sorting gives 1 | 4 = 5.
                        int nFlags =
                                (((CheckBox)textEntryView.findViewById(R.id.checkBoxIsOptional)).isChecked() ? 1 : 0) |
                                (((CheckBox)textEntryView.findViewById(R.id.checkBoxComputeStats)).isChecked() ? 2 : 0) |
                                (((CheckBox)textEntryView.findViewById(R.id.checkBoxIsSortingField)).isChecked() ? 4 : 0) |
                                (((CheckBox)textEntryView.findViewById(R.id.checkBoxGraphField)).isChecked() ? 8 : 0) |
                                (((CheckBox)textEntryView.findViewById(R.id.checkBoxControllerField)).isChecked() ? 16 : 0);

                        // The options text is saved as typed even when the box is hidden for the
                        // chosen type.
                        String sOptions = ((EditText)textEntryView.findViewById(R.id.editTextOptions)).getText().toString();

                        // add field
                        FormField field = new FormField(
                                m_currentFormID,
                                sName,
                                sDesc,
                                sType,
                                sSubtype,
                                bIsFormIdentifier ? 1 : 0,
                                nOrderID,
                                sOptions,
                                nFlags);
                        // The new row is written first so that the rebuild reads it back with the
                        // other fields.
                        m_db.addFormField(field);

                        // reset list
                        ShowLists();
                    }
                })
                .setNegativeButton("Cancel", null)
                .create().show();
    }

    // click on edit button on choose action dialog
    public void clickEdit(View view)
    {
        // Only the action dialog's button passes a view; the direct path from clickView passes
        // null and has no dialog to cancel.
        if(view != null)
            m_chooseActionDialog.cancel();

        // get field
        FormField editField = m_db.getFormField(m_currentFormFieldID);

        // get old details for comparison later:
        String sOriginalName = editField.getName();
        // The original values are captured before the dialog opens: type and subtype are compared
        // in the OK handler, and the rest preset the inputs.
        String sOriginalDescription = editField.getDescription();
        String sOriginalType = editField.getType();
        String sOriginalSubtype = editField.getSubtype();
        int nOriginalIsFormIdentifier = editField.getIsFormIdentifier();
        // Each masked value keeps its bit's weight, e.g. the sorting value is 4 or 0, which is why
        // the check boxes test it against zero rather than one.
        int nOriginalIsOptional = editField.getFlags() & 1;
        int nOriginalIsSortingField = editField.getFlags() & 4;
        int nOriginalGraphField = editField.getFlags() & 8;
        int nOriginalControllerField = editField.getFlags() & 16;

        // set up alert dialog builder
        LayoutInflater inflater = LayoutInflater.from(this);
        final View textEntryView = inflater.inflate(R.layout.field_details_layout, null);
        ((EditText)textEntryView.findViewById(R.id.editTextName)).setText(sOriginalName);
        ((EditText)textEntryView.findViewById(R.id.editTextDescription)).setText(sOriginalDescription);
        // select right item in type spinner
        Spinner spinner = textEntryView.findViewById(R.id.spinnerType);
        // Inverse of the label mapping: the stored type and subtype pick the spinner position,
        // e.g. "spinner" with "multi" selects 12, and any unrecognised pair falls back to 0.
        if(sOriginalType.compareToIgnoreCase("text") == 0) {
            // An unrecognised text subtype is also shown as plain text at position 0.
            if(sOriginalSubtype.compareToIgnoreCase("string") == 0)
                spinner.setSelection(0);
            else if(sOriginalSubtype.compareToIgnoreCase("stringwordcaps") == 0)
                spinner.setSelection(1);
            else if(sOriginalSubtype.compareToIgnoreCase("stringallcaps") == 0)
                spinner.setSelection(2);
            else if(sOriginalSubtype.compareToIgnoreCase("int") == 0)
                spinner.setSelection(3);
            else if(sOriginalSubtype.compareToIgnoreCase("double") == 0)
                spinner.setSelection(4);
            else if(sOriginalSubtype.compareToIgnoreCase("stringmultiline") == 0)
                spinner.setSelection(13);
            else
                spinner.setSelection(0);
        }
        else if(sOriginalType.compareToIgnoreCase("date") == 0)
            spinner.setSelection(5);
        else if(sOriginalType.compareToIgnoreCase("time") == 0)
            spinner.setSelection(6);
        else if(sOriginalType.compareToIgnoreCase("checkbox") == 0)
            spinner.setSelection(7);
        else if(sOriginalType.compareToIgnoreCase("spinner") == 0)
            if(sOriginalSubtype.compareToIgnoreCase("multi") == 0)
                spinner.setSelection(12);
            else
                spinner.setSelection(8);
        else if(sOriginalType.compareToIgnoreCase("location") == 0)
            spinner.setSelection(9);
        else if(sOriginalType.compareToIgnoreCase("autoindex") == 0)
            spinner.setSelection(10);
        else if(sOriginalType.compareToIgnoreCase("photo") == 0)
            spinner.setSelection(11);
        else
            spinner.setSelection(0);

        final EditText etOptions = textEntryView.findViewById(R.id.editTextOptions);
        // The stored options are preloaded, so saving without touching the box keeps them.
        etOptions.setText(editField.getOptions());
        final TextView tvOptions = textEntryView.findViewById(R.id.textViewOptions);
        // Same visibility rule and hint text as in AddField, driven by the spinner's selected
        // position.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // only drop down lists and auto index fields take options
                etOptions.setVisibility(position == 8 || position == 10 || position == 12 ? View.VISIBLE : View.GONE);
                tvOptions.setVisibility(position == 8 || position == 10 || position == 12 ? View.VISIBLE : View.GONE);
                if(position == 8 || position == 12) {
                    tvOptions.setText("Drop down list items (separated by '|'):");
                }
                else if(position == 10) {
                    tvOptions.setText("prefix,digits,start,increment (e.g. ID,3,1,1):");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        // set check boxes
        ((CheckBox)textEntryView.findViewById(R.id.checkBoxIsOptional)).setChecked(nOriginalIsOptional != 0);
        ((CheckBox)textEntryView.findViewById(R.id.checkBoxIsFormIdentifier)).setChecked(nOriginalIsFormIdentifier != 0);
        ((CheckBox)textEntryView.findViewById(R.id.checkBoxIsSortingField)).setChecked(nOriginalIsSortingField != 0);
        ((CheckBox)textEntryView.findViewById(R.id.checkBoxComputeStats)).setChecked((editField.getFlags() & 2) != 0);
        ((CheckBox)textEntryView.findViewById(R.id.checkBoxGraphField)).setChecked(nOriginalGraphField != 0);
        ((CheckBox)textEntryView.findViewById(R.id.checkBoxControllerField)).setChecked(nOriginalControllerField != 0);

        // keep references to main form and field for the inner class
        final EditFormActivity activity = this;
        // The final reference lets the OK handler reuse the field's original order and id after
        // the dialog closes.
        final FormField fmain = editField;

        // display the dialog
        new AlertDialog.Builder(this)
                .setTitle("Edit field")
                .setView(textEntryView)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        EditText editTextName = textEntryView.findViewById(R.id.editTextName);
                        EditText editTextDesc = textEntryView.findViewById(R.id.editTextDescription);

                        String sName = editTextName.getText().toString();
                        String sDesc = editTextDesc.getText().toString();

                        // get spinner
                        Spinner spinner1 = textEntryView.findViewById(R.id.spinnerType);
                        int nSpinnerSelection = spinner1.getSelectedItemPosition();
                        // Same label to type conversion as AddField, so the result can be compared
                        // with the stored type.
                        String sFieldType = getResources().getStringArray(R.array.field_types)[nSpinnerSelection];

                        // get internal type
                        String sType = "";
                        String sSubtype = "";
                        TwoStrings tsr = GetFieldTypeAndSubtype(sFieldType);
                        if(tsr != null) {
                            sType = tsr.s1;
                            sSubtype = tsr.s2;
                        }
                        // Same plain text fallback as AddField, which also applies to the
                        // comparison below.
                        if(sType.length() == 0) {
                            sType = "text";
                            sSubtype = "string";
                        }

                        // if form has data, check that field type hasn't changed
                        if(m_bFormHasData &&
                                (sType.compareToIgnoreCase(sOriginalType) != 0 ||
                                        sSubtype.compareToIgnoreCase(sOriginalSubtype) != 0)) {
                            // form has data so we can't change field type
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT)
                                    .setIcon(R.drawable.ic_launcher)
                                    .setTitle("Cannot change field type")
                                    .setMessage("Changing field types is not allowed once data has been recorded for this form since this " +
                                            "could put the existing data into an invalid state.\n\n" +
                                            "To change field types you will need to either export and remove all the " +
                                            "data first, or clone the form and edit the cloned form instead.")
                                    .setPositiveButton("OK", null);
                            // Returning before updateFormField leaves the stored field unchanged,
                            // so the name, description and flag edits made in this dialog are
                            // dropped too.
                            builder.show();
                            return;
                        }

                        // When the form has data the type is unchanged by this point, but name,
                        // description, options and flags may still differ.
                        String sOptions = ((EditText)textEntryView.findViewById(R.id.editTextOptions)).getText().toString();

                        // Same flag bits as AddField; the field built next keeps the original
                        // order and, through setFormFieldID, the original id, so updateFormField
                        // overwrites that record.
                        int nFlags =
                                (((CheckBox)textEntryView.findViewById(R.id.checkBoxIsOptional)).isChecked() ? 1 : 0) |
                                (((CheckBox)textEntryView.findViewById(R.id.checkBoxComputeStats)).isChecked() ? 2 : 0) |
                                (((CheckBox)textEntryView.findViewById(R.id.checkBoxIsSortingField)).isChecked() ? 4 : 0) |
                                (((CheckBox)textEntryView.findViewById(R.id.checkBoxGraphField)).isChecked() ? 8 : 0) |
                                (((CheckBox)textEntryView.findViewById(R.id.checkBoxControllerField)).isChecked() ? 16 : 0);

                        // update field
                        FormField field = new FormField(
                                m_currentFormID,
                                sName,
                                sDesc,
                                sType,
                                sSubtype,
                                ((CheckBox)textEntryView.findViewById(R.id.checkBoxIsFormIdentifier)).isChecked() ? 1 : 0,
                                fmain.getOrder(),
                                sOptions,
                                nFlags);
                        // set old index
                        field.setFormFieldID(fmain.getFormFieldID());
                        // commit changes
                        m_db.updateFormField(field);

                        // if field is sorting field then check that no others are sorting fields and if they are, change them
                        if((nFlags & 4) != 0) {
                            // Fields are reloaded after the update, so the list includes the
                            // just-saved field with its sorting bit set.
                            List<FormField> allFields = m_db.getAllFormFieldsForForm(m_currentFormID);
                            for(int i = 0; i < allFields.size(); i++) {
                                FormField fi = allFields.get(i);
                                // The edited field is skipped by id; any other field with bit 4
                                // set loses it, leaving one sorting field in the form after this
                                // save.
                                if(fi.getFormFieldID() != fmain.getFormFieldID() &&
                                        (fi.getFlags() & 4) != 0) {
                                    // turn off sort field
                                    fi.setFlags(fi.getFlags() ^ 4);
                                    // XOR clears the bit because this line runs only when bit 4 is
                                    // set; flags 5 become 5 ^ 4 = 1.
                                    m_db.updateFormField(fi);
                                    // One toast is shown for each other field whose sorting was
                                    // turned off.
                                    Toast.makeText(activity,
                                            "You can only sort by one field so sorting has been turned off for other fields.",
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }

                        // reset list
                        ShowLists();
                    }
                })
                .setNegativeButton("Cancel", null)
                .create().show();
    }
}
