/*
 * Runs the main screen of a form-based data recorder. A category spinner chooses which forms fill
 * a form spinner, the chosen form's description is drawn as a row below them, and buttons and
 * menus lead to entering data, viewing entries, editing categories and forms, and moving form
 * designs and the database to and from files. The selection lives in currentCategoryID and
 * currentFormID and is copied to default shared preferences, so onResume reloads both and refills
 * the category spinner before the form spinner. Form designs travel as semicolon-separated .cdf
 * text lines, each checked by a checksum.
 */
package norvolin.customdatarecorder;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Activity whose two ID fields are the shared selection state; the static populate methods take
 * the activity as a parameter so that dialog callbacks and imports can refill its spinners and
 * update those fields.
 */
public class MainActivity extends Activity {

    /**
     * ID of the category shown in the category spinner. It is read from preferences in onCreate
     * and onResume, with 0 when nothing was saved, and it decides which forms PopulateFormSpinner
     * loads and where new or imported forms go.
     */
    long currentCategoryID = 0;
    /**
     * ID of the selected form, or -1 when the current category has no forms; the enter, view,
     * edit-design and delete actions test for -1 before using it.
     */
    long currentFormID = 0;

    /**
     * Request code passed to requestPermissions in onCreate and matched in
     * onRequestPermissionsResult to recognise the storage request.
     */
    static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 5000;
    /**
     * Set by the permission check or its result, and read only to choose between the two wordings
     * of the file and storage error toasts.
     */
    boolean m_bFilePermissionGranted = false;

    /**
     * Loads every category into the category spinner and chooses which one is shown. A
     * non-negative newSelectionID selects the category with that ID; if none matches, index 0 is
     * shown and currentCategoryID keeps its old value until the listener runs. A negative ID
     * selects the first category. Example: categories with IDs 4, 7 and 9 and newSelectionID 7
     * give displayIndex 1 and currentCategoryID 7; newSelectionID -1 gives index 0 and ID 4.
     */
    public static void PopulateCategorySpinner(final MainActivity mainActivity, long newSelectionID) {
        // A new helper is opened on each call; the spinner data is copied into the array below, so
        // the list is not kept after this method returns.
        MySQLiteHelper db = new MySQLiteHelper(mainActivity);
        List<Category> categories = db.getAllCategories();

        int displayIndex = 0;

        int count = categories.size();

        Spinner sp = mainActivity.findViewById(R.id.spinnerCategory);

        // Parallel to the categories list, so a spinner position maps straight to a category ID
        // inside the listener.
        final MySpinnerData[] categoryItems = new MySpinnerData[count];

        for (int i = 0; i < count; i++) {
            if (newSelectionID >= 0) {
                if (newSelectionID == categories.get(i).getCategoryID()) {
                    mainActivity.currentCategoryID = categories.get(i).getCategoryID();
                    displayIndex = i;
                }
            } else {
                if (i == 0) {
                    mainActivity.currentCategoryID = categories.get(i).getCategoryID();
                }
            }

            // The name is the label the spinner shows, and the ID travels with it as the item's
            // value.
            String catName = categories.get(i).getName();

            categoryItems[i] = new MySpinnerData(catName, categories.get(i).getCategoryID());
        }

        // ArrayAdapter draws each item through its toString, so the text shown depends on how
        // MySpinnerData renders itself.
        ArrayAdapter<MySpinnerData> adapter = new ArrayAdapter<MySpinnerData>(mainActivity, android.R.layout.simple_spinner_item, categoryItems);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // Replaces any earlier listener. The array captured here is the one this adapter shows, so
        // positions and IDs stay in step.
        sp.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // arg2 is the selected position and indexes categoryItems directly.
                MySpinnerData item = categoryItems[arg2];
                mainActivity.currentCategoryID = item.value;

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mainActivity.getApplicationContext());
                Editor editor = prefs.edit();

                // Saved at once so that onResume and the next start restore the same category.
                editor.putLong("CurrentCategoryID", mainActivity.currentCategoryID);
                editor.commit();

                // The rows on screen belong to the previous form, so they are cleared before the
                // form spinner is rebuilt for the new category.
                LinearLayout vertLayout = mainActivity.findViewById(R.id.VerticalLinearLayout);
                if (vertLayout != null) {
                    vertLayout.removeAllViews();
                }

                // Passes the old form ID. It is reselected only if it belongs to the new category;
                // otherwise the form spinner shows its first entry.
                PopulateFormSpinner(mainActivity, mainActivity.currentFormID);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // The index found in the loop; 0 when nothing matched or the list is empty.
        sp.setSelection(displayIndex);
    }

    /**
     * Loads the forms of currentCategoryID into the form spinner and, when a form is picked, draws
     * its description as a header row in VerticalLinearLayout. The ID rule is the same as in
     * PopulateCategorySpinner: a non-negative newSelectionID selects the matching form and a
     * negative one selects the first. When the category has no forms the spinner gets an empty
     * adapter and a listener that does nothing, and currentFormID becomes -1 in the field and in
     * preferences.
     */
    public static void PopulateFormSpinner(final MainActivity mainActivity, long newSelectionID) {
        // Declared final because the selection listener below keeps using it to load the picked
        // form.
        final MySQLiteHelper db = new MySQLiteHelper(mainActivity);
        // Reads the field, so callers that change the category must do so before calling this
        // method.
        List<Form> forms = db.getAllFormsForCategory(mainActivity.currentCategoryID);

        int displayIndex = 0;

        int count = forms.size();

        // With no forms there is no listener left to clear the previous form's rows, so they are
        // removed here.
        if (count == 0) {
            LinearLayout vertLayout = mainActivity.findViewById(R.id.VerticalLinearLayout);
            if (vertLayout != null) {
                vertLayout.removeAllViews();
            }
        }

        // The same spinner is reused on each call; only its adapter and listener change.
        Spinner sp = mainActivity.findViewById(R.id.spinnerForm);

        final MySpinnerData[] formItems = new MySpinnerData[count];

        for (int i = 0; i < count; i++) {
            if (newSelectionID >= 0) {
                if (newSelectionID == forms.get(i).getFormID()) {
                    // newSelectionID equals this form's ID here, so this stores the form's own ID.
                    mainActivity.currentFormID = newSelectionID;
                    displayIndex = i;
                }
            } else {
                if (i == 0) {
                    mainActivity.currentFormID = forms.get(i).getFormID();
                }
            }

            String formName = forms.get(i).getName();
            formItems[i] = new MySpinnerData(formName, forms.get(i).getFormID());
        }

        // Built even when count is 0, which clears any entries the spinner showed for the previous
        // category.
        ArrayAdapter<MySpinnerData> adapter = new ArrayAdapter<MySpinnerData>(mainActivity, android.R.layout.simple_spinner_item, formItems);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        if (count > 0) {
            // Each selection saves the form ID, reads the description and colour preferences, and
            // rebuilds VerticalLinearLayout from the form's description.
            sp.setOnItemSelectedListener(new OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    // arg2 indexes formItems, which was filled in the spinner's order.
                    MySpinnerData item = formItems[arg2];
                    mainActivity.currentFormID = item.value;

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mainActivity.getApplicationContext());
                    Editor editor = prefs.edit();

                    // Persisted so that onResume and other screens reading CurrentFormID see the
                    // same form.
                    editor.putLong("CurrentFormID", mainActivity.currentFormID);
                    editor.commit();

                    // Defaults are description shown and light theme when the preferences were
                    // never set.
                    boolean bShowDescription = prefs.getBoolean("ShowDescriptionOnMainPage", true);
                    boolean bDarkMode = prefs.getBoolean("DarkMode", false);
                    // Dark grey on the light theme, light grey on the dark one.
                    int normalTextColor = Color.DKGRAY;

                    if (bDarkMode) {
                        normalTextColor = Color.LTGRAY;
                    }

                    // Row count. The description is the only row that can be drawn, so n is 0 or
                    // 1.
                    int n = 0;

                    if (bShowDescription) {
                        n++;
                    }

                    // Loaded again on each selection, so a renamed or re-described form shows its
                    // latest text.
                    Form form = db.getForm(mainActivity.currentFormID);

                    // A null form means the ID no longer loads; nothing is drawn and the rows
                    // already on screen stay.
                    if (form == null) {
                        Toast toastPerso = Toast.makeText(mainActivity.getApplicationContext(), "Error: invalid formula group", Toast.LENGTH_LONG);
                        toastPerso.show();
                        return;
                    }

                    // Stays empty when the description preference is off.
                    String description = "";

                    if (bShowDescription) {
                        description = form.getDescription();
                    }

                    // Skipped when the description preference is off, which leaves any rows
                    // already in the layout.
                    if (n > 0) {
                        String[] rowNames = new String[n];
                        long[] rowIDs = new long[n];

                        // An empty description leaves rowNames[0] unset and marks no header, so
                        // the row is drawn with the normal colour.
                        if (description.length() > 0) {
                            rowNames[0] = description;
                            rowIDs[0] = -1;
                        }

                        // The rows go into VerticalLinearLayout, which is emptied first so that
                        // selections do not stack rows.
                        LinearLayout vertLayout = mainActivity.findViewById(R.id.VerticalLinearLayout);
                        if (vertLayout != null) {
                            vertLayout.removeAllViews();

                            Resources res = mainActivity.getResources();

                            // With n at most 1 the single row is both the first and the last, so
                            // it can get header colour but never has a bar added after it.
                            for (int i = 0; i < n; i++) {
                                boolean bHeader = false;
                                boolean bLast = false;

                                if (i == (n - 1)) bLast = true;
                                if (i == 0 && description.length() > 0) bHeader = true;

                                // Each row is a horizontal layout holding one text view, centred
                                // vertically with a small padding.
                                LinearLayout layout = new LinearLayout(mainActivity.getApplicationContext());

                                layout.setOrientation(LinearLayout.HORIZONTAL);
                                layout.setGravity(Gravity.CENTER_VERTICAL);
                                layout.setPadding(5, 2, 5, 2);

                                TextView rowTextView = new TextView(mainActivity.getApplicationContext());
                                rowTextView.setText(rowNames[i]);
                                // View IDs follow the row index starting at 1.
                                rowTextView.setId(i + 1);

                                int headerColour = Color.BLUE;
                                // A lighter blue is used on the dark background.
                                if (bDarkMode) headerColour = Color.rgb(3, 155, 229);

                                if (bHeader) {
                                    rowTextView.setTextColor(headerColour);
                                } else {
                                    rowTextView.setTextColor(normalTextColor);
                                }

                                // The text spans the full width and is as tall as its content.
                                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                rowTextView.setLayoutParams(params);
                                // Bold on the light theme, normal weight on the dark one.
                                rowTextView.setTypeface(null, bDarkMode ? Typeface.NORMAL : Typeface.BOLD);

                                // Size in scaled pixels, so it follows the user's font size
                                // setting.
                                rowTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

                                // Uses the select drawable as the row background through the older
                                // Resources.getDrawable and View.setBackgroundDrawable calls.
                                rowTextView.setBackgroundDrawable(res.getDrawable(R.drawable.select));

                                View bar = null;

                                // A header row gets a solid bar padded 10, 1, 10 and 5 pixels; a
                                // row that is neither header nor last gets a one-pixel grey line;
                                // the last row gets neither.
                                if (bHeader) {
                                    bar = new LinearLayout(mainActivity.getApplicationContext());
                                    int padLeft = 10;
                                    int padTop = 1;
                                    int padRight = 10;
                                    int padBottom = 5;

                                    bar.setPadding(padLeft, padTop, padRight, padBottom);

                                    int barColour = bDarkMode ? Color.WHITE : Color.BLACK;
                                    bar.setBackgroundColor(barColour);
                                } else if (!bLast) {
                                    View line = new View(mainActivity.getApplicationContext());

                                    line.setBackgroundColor(Color.rgb(224, 224, 224));
                                    // Full width and exactly one pixel high.
                                    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);

                                    line.setLayoutParams(layoutParams);

                                    bar = line;
                                }

                                layout.addView(rowTextView);
                                vertLayout.addView(layout);

                                // The bar is added only after a row that is not last, so the null
                                // left for a last row is never added.
                                if (!bLast) vertLayout.addView(bar);
                            }
                        } else {
                            // Shown when the layout with this ID is not in the current content
                            // view.
                            Toast toastPerso = Toast.makeText(mainActivity.getApplicationContext(), "Could not get linear layout", Toast.LENGTH_LONG);
                            toastPerso.show();
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });

            sp.setSelection(displayIndex);
        } else {
            // A no-op listener takes the place of the one built for an earlier form list, so that
            // old listener no longer handles selections.
            sp.setOnItemSelectedListener(new OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });

            // -1 marks that no form is selected; OnEnterNewData, OnViewData and OnEditForm check
            // for it.
            mainActivity.currentFormID = -1;

            // Saved so that onResume restores the no-form state instead of an ID from another
            // category.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mainActivity.getApplicationContext());
            Editor editor = prefs.edit();

            editor.putLong("CurrentFormID", -1);
            editor.commit();
        }
    }

    /**
     * Asks the content resolver for the DISPLAY_NAME column of the first row for uri, and returns
     * null when that column is absent.
     */
    private String getContentName(ContentResolver resolver, Uri uri) {
        String name = null;

        Cursor cursor = resolver.query(uri, null, null, null, null);

        cursor.moveToFirst();

        // getColumnIndex returns -1 when the provider does not offer the column.
        int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);

        if (nameIndex >= 0) {
            name = cursor.getString(nameIndex);
        }

        cursor.close();

        return name;
    }

    /**
     * Copies the stream to the named file in 1 KB chunks until read returns -1, then closes the
     * stream. Returns false when the copy fails; the failure is logged.
     */
    private boolean InputStreamToFile(InputStream in, String filename) {
        try (in) {
            File file = new File(filename);
            // On a fresh install the Forms directory does not exist yet
            file.getParentFile().mkdirs();
            // FileOutputStream creates the file or truncates an existing one, so an earlier copy
            // with this name is replaced.
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int length;

            // A read can return fewer than 1024 bytes, so only the first length bytes of the
            // buffer are written each time.
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }

            out.close();
            return true;
        } catch (Exception e) {
            Log.e("MainActivity", "InputStreamToFile exception: " + e.getMessage());
            return false;
        }
    }

    /**
     * Restores the saved IDs, seeds the demo data on first run, asks for storage permission,
     * offers to import a file when the activity is started to view one, and shows the help dialog
     * once. The spinners are filled later by onResume, not here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // 0 is used when nothing has been saved yet.
        currentCategoryID = prefs.getLong("CurrentCategoryID", 0);
        currentFormID = prefs.getLong("CurrentFormID", 0);

        boolean bFirstRun = prefs.getBoolean("FirstRun", true);

        // FirstRun is set to false right after seeding, so the demo categories and forms are added
        // once per set of app data.
        if (bFirstRun) {
            AddDemoForms();

            Editor editor = prefs.edit();

            editor.putBoolean("FirstRun", false);
            editor.commit();
        }

        // When permission is already held the flag is set here; otherwise
        // onRequestPermissionsResult sets it after the user answers.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
        } else {
            m_bFilePermissionGranted = true;
        }

        final Intent intent = getIntent();
        final String action = intent.getAction();

        // Only an ACTION_VIEW launch, such as opening a .cdf file from another app, leads to the
        // import prompt.
        if (action != null && action.compareTo(Intent.ACTION_VIEW) == 0) {
            final String scheme = intent.getScheme();
            final ContentResolver resolver = getContentResolver();
            // The imported data is copied under this directory before it is parsed.
            final File externalFilesDir = getExternalFilesDir(null);

            String fileName = "";

            Uri uri = intent.getData();

            // The display name is used only to decide whether the file can be opened; the copy
            // below gets a fixed name whatever the source is called.
            if (scheme.compareTo(ContentResolver.SCHEME_CONTENT) == 0) {
                fileName = getContentName(resolver, uri);
            } else if (scheme.compareTo(ContentResolver.SCHEME_FILE) == 0) {
                fileName = uri.getLastPathSegment();
            }

            // Null only when getContentName found no display name for a content URI; other schemes
            // leave the empty string.
            if (fileName == null) {
                Toast toastPerso = Toast.makeText(this, "Could not open file", Toast.LENGTH_LONG);
                toastPerso.show();
            } else {
                // The incoming data is written to this fixed name in the Forms directory,
                // replacing any earlier copy, and imported from there.
                final String importFilename = "associated" + ".cdf";
                final String inputFilename = externalFilesDir.getAbsolutePath() + "/CustomDataRecorder/Forms/" + importFilename;
                final File inputFile = new File(inputFilename);

                String msg = "Import the selected file into the current category ?";

                // Repeats the scheme test so that other schemes get no prompt.
                if (scheme.compareTo(ContentResolver.SCHEME_CONTENT) == 0 || scheme.compareTo(ContentResolver.SCHEME_FILE) == 0) {
                    final MySQLiteHelper db = new MySQLiteHelper(this);
                    final MainActivity mainActivity = this;

                    new AlertDialog.Builder(this)
                            .setTitle("Custom Data Recorder")
                            .setMessage(msg)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                // Runs only after the user confirms; the forms go into whatever
                                // category is current at that moment.
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    try {
                                        Uri uri = intent.getData();
                                        // Opens the URI again at click time; openInputStream
                                        // throws FileNotFoundException when it cannot be opened,
                                        // which the catch below reports.
                                        InputStream inputStream = resolver.openInputStream(uri);

                                        // A failed copy stops here, before ImportFormFromFile
                                        // could read a partial or missing file.
                                        if (!InputStreamToFile(inputStream, inputFilename)) {
                                            Toast.makeText(mainActivity, "Could not copy file", Toast.LENGTH_LONG).show();
                                            return;
                                        }

                                        mainActivity.ImportFormFromFile(mainActivity.currentCategoryID, inputFile, importFilename, db);
                                    } catch (FileNotFoundException e) {
                                        Toast toastPerso = Toast.makeText(mainActivity, "File not found exception", Toast.LENGTH_LONG);
                                        toastPerso.show();
                                    }
                                }
                            }).setNegativeButton("No", null).show();
                }
            }
        }

        // The flag is cleared before the dialog is shown, so the help appears on the first start
        // only, apart from the Help menu item.
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean showHelp = defaultPrefs.getBoolean("ShowHelpAtStartup", true);

        Editor editor = defaultPrefs.edit();
        editor.putBoolean("ShowHelpAtStartup", false);
        editor.commit();

        if (showHelp) ShowHelp(true);
    }

    /**
     * Shows the usage notes, with a welcome line when bFirstRun is true. setCancelable(false)
     * means back and outside taps do not close it, so one of the buttons must be pressed; More
     * help opens the help page through ACTION_VIEW.
     */
    public void ShowHelp(boolean bFirstRun) {
        String firstRunMsg = "";

        if (bFirstRun) {
            firstRunMsg = "Welcome to Custom Data Recorder!" + "\n\n";
        }

        // Both paragraphs are shown whether or not this is the first run.
        String msg = firstRunMsg + "When a list is visible in this app, pressing an item will view it, while long pressing the item will show more options, such as delete.\n\n";

        msg += "You cannot delete, re-order or change the type of the fields in a form once data has been recorded for that form.";

        new AlertDialog.Builder(this).setIcon(R.drawable.ic_launcher).setTitle("Custom Data Recorder").setMessage(msg)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setNeutralButton("More help...", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent myIntent = new Intent(Intent.ACTION_VIEW);

                        myIntent.setData(Uri.parse("http://www.maker.example/CustomDataRecorderHelp"));

                        startActivity(myIntent);
                    }
                })
                .setCancelable(false).show();
    }

    /**
     * Only the storage request code is handled; other codes fall through and are ignored. A
     * cancelled request arrives with an empty grantResults, which counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // Only the first result is checked, matching the single permission that was
                // requested.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    m_bFilePermissionGranted = true;
                } else {
                    m_bFilePermissionGranted = false;
                }

                return;
            }
        }
    }

    /**
     * Each time the screen returns it applies the dark or light colours, reloads the saved IDs and
     * refills both spinners, so changes saved in the database or preferences while away show up.
     */
    @Override
    public void onResume() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean darkModeSet = prefs.getBoolean("DarkMode", false);

        // Light theme defaults; dark mode swaps text and background.
        int textColour = Color.BLACK;
        int backgroundColour = Color.WHITE;

        if (darkModeSet) {
            textColour = Color.WHITE;
            backgroundColour = Color.BLACK;
        }

        TextView cat = findViewById(R.id.textViewCategory);
        cat.setTextColor(textColour);

        TextView form = findViewById(R.id.textViewForm);
        form.setTextColor(textColour);

        // The activity's content root, coloured so the whole screen follows the theme.
        View view = findViewById(android.R.id.content);

        if (view != null) {
            view.setBackgroundColor(backgroundColour);
        }

        // Read again because the form ID may have been changed and saved while this screen was
        // away.
        currentCategoryID = prefs.getLong("CurrentCategoryID", 0);
        currentFormID = prefs.getLong("CurrentFormID", 0);

        // Category first, because PopulateFormSpinner reads currentCategoryID, which this call may
        // change.
        PopulateCategorySpinner(this, currentCategoryID);
        PopulateFormSpinner(this, currentFormID);

        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        return true;
    }

    /**
     * Root content view of the activity, passed to About.
     */
    View getContent() {
        return this.findViewById(android.R.id.content);
    }

    /**
     * Each handled item returns true to mark the event as consumed; others go to the default
     * handler.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        View contentView = getContent();

        switch (item.getItemId()) {
            case R.id.action_about:
                About(contentView);

                return true;

            case R.id.action_calc:
                SimpleCalculator.ShowCalculatorTool(this, "", null);

                return true;

            case R.id.action_help:
                ShowHelp(false);

                return true;

            case R.id.action_set_username:
                SetUserName();

                return true;

            case R.id.action_prefs:
                Intent intent = new Intent(this, PrefsActivity.class);

                startActivity(intent);

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Edits the UserName preference, prefilled with the stored value or "me" when none is stored.
     * The text is saved only when OK is pressed; Cancel leaves it unchanged.
     */
    public void SetUserName() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String s = prefs.getString("UserName", "me");

        final LayoutInflater factory = LayoutInflater.from(this);
        // Inflated without a parent because the dialog becomes its container.
        final View textEntryView = factory.inflate(R.layout.enter_name_layout, null);

        EditText editText = textEntryView.findViewById(R.id.editTextName);

        editText.setText(s);
        editText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        AlertDialog ad;

        builder.setTitle("Enter user name");
        builder.setView(textEntryView);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                EditText editText = textEntryView.findViewById(R.id.editTextName);
                String sn = editText.getText().toString();

                // prefs is the instance read above, captured by the callback.
                Editor editor = prefs.edit();

                editor.putString("UserName", sn);
                editor.commit();
            }
        });

        builder.setNegativeButton("Cancel", null);

        ad = builder.create();
        ad.show();
    }

    /**
     * Opens the options menu built by onCreateOptionsMenu; the View argument is not used.
     */
    public void ShowMenu(View v) {
        this.openOptionsMenu();
    }

    /**
     * Starts EnterDataActivity for a new entry in the current form. A -1 ID and an ID that no
     * longer loads both give the same toast. CurrentFormDataID is set to -1 in preferences before
     * launch.
     */
    public void OnEnterNewData(View v) {
        if (currentFormID == -1) {
            Toast toast = Toast.makeText(getApplicationContext(), "No form selected", Toast.LENGTH_LONG);
            toast.show();
        } else {
            MySQLiteHelper db = new MySQLiteHelper(this);

            Form form = db.getForm(currentFormID);
            if (form != null) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                Editor editor = prefs.edit();

                editor.putLong("CurrentFormDataID", -1);
                editor.commit();

                String packageName = getApplicationContext().getPackageName();

                // Under this package name each form is limited to three entries.
                if (packageName.equalsIgnoreCase("norvolin.customdatarecorderfree")) {
                    List<FormData> formDatas = db.getAllFormsDataForForm(currentFormID);

                    int count = formDatas.size();

                    // Counts 0, 1 and 2 pass; with 3 or more entries the upgrade dialog is shown
                    // and the entry screen is not opened.
                    if (count >= 3) {
                        new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).setIcon(R.drawable.ic_launcher).setTitle("Custom Data Recorder (free)")
                                .setMessage("Sorry, but you can only create three entries per form in the free version of this app.\n\nWould you like to upgrade to the paid version now ?")
                                .setPositiveButton("Upgrade", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        Upgrade();
                                    }
                                })
                                .setNegativeButton("No thanks", null).show();

                        return;
                    }
                }

                Intent intent = new Intent(this, EnterDataActivity.class);

                // When that screen closes, onResume refills the spinners.
                startActivityForResult(intent, 0);
            } else {
                Toast toast = Toast.makeText(getApplicationContext(), "No form selected", Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }

    /**
     * Opens ViewDataActivity for the current form, with the same -1 and missing-form checks as
     * OnEnterNewData but no entry limit.
     */
    public void OnViewData(View v) {
        if (currentFormID == -1) {
            Toast toast = Toast.makeText(getApplicationContext(), "No form selected", Toast.LENGTH_LONG);
            toast.show();
        } else {
            MySQLiteHelper db = new MySQLiteHelper(this);

            Form form = db.getForm(currentFormID);
            if (form != null) {
                Intent intent = new Intent(this, ViewDataActivity.class);

                startActivityForResult(intent, 0);
            } else {
                Toast toast = Toast.makeText(getApplicationContext(), "No form selected", Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }

    /**
     * Offers Add, Rename and Delete for categories. The index passed to onClick follows the order
     * of the items array, so reordering that array means changing the branches as well.
     */
    public void OnEditCategories(final View v) {
        final Context context = v.getContext();
        // Final so the nested dialog callbacks can keep using the same helper.
        final MySQLiteHelper db = new MySQLiteHelper(context);

        final CharSequence[] items = new CharSequence[]{"Add", "Rename", "Delete"};
        AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext(), AlertDialog.THEME_HOLO_LIGHT);

        builder.setTitle("Choose action");

        final MainActivity mainActivity = this;

        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    final LayoutInflater factory = LayoutInflater.from(context);
                    final View textEntryView = factory.inflate(R.layout.enter_name_layout, null);

                    EditText editText = textEntryView.findViewById(R.id.editTextName);

                    editText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                    editText.setText("");

                    // Each action opens its own dialog after the action list closes.
                    AlertDialog.Builder builderInner = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
                    builderInner.setTitle("Enter category name");
                    builderInner.setView(textEntryView);
                    builderInner.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            EditText editText = textEntryView.findViewById(R.id.editTextName);
                            String sn = editText.getText().toString();

                            Category category = new Category(sn);
                            // addCategory returns the new row's ID, which is passed on so the
                            // spinner selects the category just added.
                            long insertID = db.addCategory(category);

                            PopulateCategorySpinner(mainActivity, insertID);
                        }
                    });
                    builderInner.setNegativeButton("Cancel", null);

                    AlertDialog ad = builderInner.create();
                    ad.show();
                } else if (item == 1) {
                    final LayoutInflater factory = LayoutInflater.from(context);
                    final View textEntryView = factory.inflate(R.layout.enter_name_layout, null);

                    EditText editText = textEntryView.findViewById(R.id.editTextName);

                    editText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);

                    // Loaded when the dialog opens; the typed name is written into this same
                    // object and saved by updateCategory.
                    final Category category = db.getCategory(currentCategoryID);

                    editText.setText(category.getName());

                    AlertDialog.Builder builderInner = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
                    builderInner.setTitle("Enter new category name");
                    builderInner.setView(textEntryView);
                    builderInner.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            EditText editText = textEntryView.findViewById(R.id.editTextName);
                            String sn = editText.getText().toString();

                            category.setName(sn);

                            db.updateCategory(category);

                            // Same ID as before, so the renamed category stays selected.
                            PopulateCategorySpinner(mainActivity, currentCategoryID);
                        }
                    });
                    builderInner.setNegativeButton("Cancel", null);

                    AlertDialog ad = builderInner.create();
                    ad.show();
                } else if (item == 2) {
                    // A negative ID means there is no valid category to delete.
                    if (currentCategoryID < 0) {
                        Toast toast = Toast.makeText(mainActivity, "Invalid category ID", Toast.LENGTH_LONG);
                        toast.show();

                        return;
                    }

                    List<Form> forms = db.getAllFormsForCategory(currentCategoryID);

                    int count = forms.size();

                    // A category that still holds forms cannot be deleted; its forms must be
                    // removed first.
                    if (count > 0) {
                        new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT).setIcon(R.drawable.ic_launcher).setTitle("Cannot delete category")
                                .setMessage("You must delete all forms for a category before deleting the category")
                                .setPositiveButton("OK", null).show();
                    } else {
                        String categoryName = db.getCategory(currentCategoryID).getName();

                        new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT).setIcon(android.R.drawable.ic_dialog_alert).setTitle("Delete category")
                                .setMessage("Are you sure you want to delete the category \"" + categoryName + "\" ?")
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // currentCategoryID is read when Yes is pressed, not when
                                        // the dialog was built.
                                        db.deleteCategory(currentCategoryID);

                                        // -1 selects the first remaining category, which also
                                        // rebuilds the form spinner through its listener.
                                        PopulateCategorySpinner(mainActivity, -1);
                                    }
                                })
                                .setNegativeButton("No", null).show();
                    }
                }
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Writes the design of formID to file through db.exportForm, then asks the media scanner to
     * index it. When exportForm reports an invalid form a toast says so, but the stream is still
     * closed, scanned and reported as written. Open and write failures give a toast whose text
     * depends on m_bFilePermissionGranted.
     */
    public void exportForms(long formID, MySQLiteHelper db, File file, String filename) {
        try {
            FileOutputStream fos = new FileOutputStream(file);
            // The PrintStream wraps fos, so exportForm's output reaches the file.
            PrintStream ps = new PrintStream(fos);

            if (!db.exportForm(formID, ps)) {
                Toast toast = Toast.makeText(getApplicationContext(), "Invalid form", Toast.LENGTH_LONG);
                toast.show();
            }

            ps.close();
            fos.close();

            try {
                String[] mediaFiles = new String[1];
                mediaFiles[0] = file.getAbsolutePath();

                // Adds the file to the media index; any failure here is ignored because the file
                // has already been written.
                MediaScannerConnection.scanFile(this, mediaFiles, null, null);
            } catch (Exception e) {
            }

            Toast toast = Toast.makeText(getApplicationContext(), filename + " written.", Toast.LENGTH_LONG);
            toast.show();
        } catch (FileNotFoundException ex) {
            // FileNotFoundException is raised when the file cannot be created or opened, for
            // example without storage permission.
            if (m_bFilePermissionGranted) {
                Toast toast = Toast.makeText(getApplicationContext(), "Could not write file!", Toast.LENGTH_LONG);
                toast.show();
            } else {
                Toast toast = Toast.makeText(getApplicationContext(), "Could not write file!\nPlease re-start app and grant permission.", Toast.LENGTH_LONG);
                toast.show();
            }
        } catch (IOException ex) {
            if (m_bFilePermissionGranted) {
                Toast toast = Toast.makeText(getApplicationContext(), "Could not write file!", Toast.LENGTH_LONG);
                toast.show();
            } else {
                Toast toast = Toast.makeText(getApplicationContext(), "Could not write file!\nPlease re-start app and grant permission.", Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }

    /**
     * Copies a form and all of its fields under newName in the same category, then selects the
     * copy in the form spinner. The local currentFormID is the source form's ID and hides the
     * field with the same name; this method changes the field only through PopulateFormSpinner.
     */
    public void CloneForm(Form form, MySQLiteHelper db, String newName) {
        long currentFormID = form.getFormID();

        // Only the name changes; category, description, order and flags are copied.
        Form newForm = new Form(form.getCategoryID(), newName, form.getDescription(), form.getOrder(), form.getFlags());
        long insertID = db.addForm(newForm);

        List<FormField> formFields = db.getAllFormFieldsForForm(currentFormID);

        for (int i = 0; i < formFields.size(); i++) {
            FormField field = formFields.get(i);
            // Each copy keeps every field attribute but points at the new form's ID. Recorded
            // entries of the source form are not copied.
            FormField fieldClone = new FormField(insertID, field.getName(), field.getDescription(), field.getType(), field.getSubtype(), field.getIsFormIdentifier(), field.getOrder(), field.getOptions(), field.getFlags());

            db.addFormField(fieldClone);
        }

        // The clone is reselected only if its category is currentCategoryID, which holds when the
        // source was the current form.
        PopulateFormSpinner(this, insertID);
    }

    /**
     * Exports formID to the fixed file emailed.cdf in the Forms directory and hands it to a share
     * chooser. Any old copy is deleted first, so finding the file afterwards means this export
     * created it.
     */
    public void EmailForm(long formID, MySQLiteHelper db) {
        final File externalFilesDir = getExternalFilesDir(null);
        final String emailFilename = "emailed" + ".cdf";
        final File directory = new File(externalFilesDir.getAbsolutePath() + "/CustomDataRecorder/Forms/");

        if (!directory.exists()) {
            directory.mkdirs();
        }

        final File file = new File(directory, emailFilename);

        if (file.exists()) {
            file.delete();
        }

        // Reports its own errors; the existence check below decides whether to go on.
        exportForms(formID, db, file, emailFilename);

        if (file.exists()) {
            Form form = db.getForm(formID);

            // Stops without a message when the form no longer loads.
            if (form == null) return;

            // Makes the file readable by all users, not only the owner.
            file.setReadable(true, false);

            // FileProvider looks up an authority that must match one declared for it in the
            // manifest; here it is the package name plus ".provider".
            String authority = getApplicationContext().getPackageName() + ".provider";
            Uri u = FileProvider.getUriForFile(this, authority, file);

            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            final String subject = "Form: " + form.getName();

            intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{""});
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);

            intent.putExtra(android.content.Intent.EXTRA_TEXT, "The attached form design file can be imported into CustomDataRecorder for Android.\n\nGet it here: https://play.google.com/store/apps/details?id=norvolin.customdatarecorder\n");

            intent.setType("text/plain");
            // The design is attached as a content URI through EXTRA_STREAM.
            intent.putExtra(Intent.EXTRA_STREAM, u);

            // The chooser lets the user pick which app sends the message.
            startActivity(Intent.createChooser(intent, "Choose an Email client:"));
        } else {
            Toast toast = Toast.makeText(this, "Error: " + emailFilename + " does not exist", Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Confirms, then opens the paid app's store listing in whatever app handles that link.
     */
    public void Upgrade() {
        new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).setIcon(R.drawable.ic_launcher)
                .setTitle("Thanks for choosing to upgrade !")
                .setMessage("Once you install the paid version of the app from Google Play, we recommend that you uninstall the free version.")
                .setPositiveButton("Proceed", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=norvolin.customdatarecorder"));

                        startActivity(intent);
                    }
                })
                .setNegativeButton("Cancel", null).show();
    }

    /**
     * Writes the design of formID to file with the same steps and messages as exportForms;
     * ExportForm calls it directly and after its overwrite prompt.
     */
    public void ExportFormToFile(final long formID, MySQLiteHelper db, File file, String filename) {
        try {
            FileOutputStream fos = new FileOutputStream(file);
            PrintStream ps = new PrintStream(fos);

            if (!db.exportForm(formID, ps)) {
                Toast toast = Toast.makeText(getApplicationContext(), "Invalid form", Toast.LENGTH_LONG);
                toast.show();
            }

            ps.close();
            fos.close();

            try {
                String[] mediaFiles = new String[1];
                mediaFiles[0] = file.getAbsolutePath();

                MediaScannerConnection.scanFile(this, mediaFiles, null, null);
            } catch (Exception e) {
            }

            Toast toast = Toast.makeText(getApplicationContext(), filename + " written.", Toast.LENGTH_LONG);
            toast.show();
        } catch (FileNotFoundException ex) {
            if (m_bFilePermissionGranted) {
                Toast toast = Toast.makeText(getApplicationContext(), "Could not write file!", Toast.LENGTH_LONG);
                toast.show();
            } else {
                Toast toast = Toast.makeText(getApplicationContext(), "Could not write file!\nPlease re-start app and grant permission.", Toast.LENGTH_LONG);
                toast.show();
            }
        } catch (IOException ex) {
            if (m_bFilePermissionGranted) {
                Toast toast = Toast.makeText(getApplicationContext(), "Could not write file!", Toast.LENGTH_LONG);
                toast.show();
            } else {
                Toast toast = Toast.makeText(getApplicationContext(), "Could not write file!\nPlease re-start app and grant permission.", Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }

    /**
     * Asks for a file name, then writes the design into the Forms directory, asking before it
     * replaces an existing file. The suggested name is the form name with .cdf appended and spaces
     * as underscores, so "Driving log" suggests Driving_log.cdf.
     */
    public void ExportForm(final long formID, final MySQLiteHelper db) {
        final Form form = db.getForm(formID);

        if (form == null) {
            Toast toastPerso = Toast.makeText(this, "Invalid form", Toast.LENGTH_LONG);
            toastPerso.show();

            return;
        }

        String name = form.getName();

        name = name + ".cdf";
        name = name.replace(' ', '_');

        final LayoutInflater factory = LayoutInflater.from(this);
        final View textEntryView = factory.inflate(R.layout.enter_name_layout, null);

        EditText editText = textEntryView.findViewById(R.id.editTextName);

        editText.setText(name);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);

        builder.setTitle("Enter form design file name");
        builder.setView(textEntryView);

        final MainActivity mainActivity = this;

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                EditText editText = textEntryView.findViewById(R.id.editTextName);

                String inputFilename = editText.getText().toString();

                String filenameExtension = "";

                // The last four characters are compared with .cdf, ignoring case, and .cdf is
                // appended when they differ. Example: "trip" becomes trip.cdf and "trip.CDF" is
                // kept. A name of four characters or fewer is not checked, since extPos must be
                // above 0.
                final int length = inputFilename.length();
                int extPos = length - 4;

                if (extPos > 0) filenameExtension = inputFilename.substring(extPos, length);

                if (!filenameExtension.equalsIgnoreCase(".cdf")) {
                    inputFilename += ".cdf";
                }

                // Spaces are replaced after the extension check, so "My trip" becomes My_trip.cdf.
                inputFilename = inputFilename.replace(' ', '_');

                final File externalFilesDir = getExternalFilesDir(null);
                final String importFilename = inputFilename;

                // Created if needed, so the first export on a fresh install has somewhere to
                // write.
                final File directory = new File(externalFilesDir.getAbsolutePath() + "/CustomDataRecorder/Forms/");

                if (!directory.exists()) {
                    directory.mkdirs();
                }

                final File file = new File(directory, importFilename);

                // An existing file is replaced only after Yes; No leaves it untouched and writes
                // nothing.
                if (file.exists()) {
                    new AlertDialog.Builder(mainActivity, AlertDialog.THEME_HOLO_LIGHT).setIcon(android.R.drawable.ic_dialog_alert).setTitle("Warning")
                            .setMessage(importFilename + " already exists. Do you want to replace it ?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    file.delete();

                                    ExportFormToFile(formID, db, file, importFilename);
                                }
                            })
                            .setNegativeButton("No", null).show();
                } else {
                    ExportFormToFile(formID, db, file, importFilename);
                }
            }
        });

        builder.setNegativeButton("Cancel", null);

        AlertDialog ad = builder.create();

        ad.show();
    }

    /**
     * Reads a .cdf form design line by line and adds its forms and fields to newCategoryID. A FORM
     * record creates a form, and each FIELD record after it goes to the most recent form. Records
     * that lack their checksum part are skipped and not counted. A checksum mismatch shows a
     * corrupt-file toast and returns; on a FIELD line it also deletes the form being filled. Forms
     * accepted earlier in the file stay.
     */
    public void ImportFormFromFile(long newCategoryID, File file, String importFilename, MySQLiteHelper db) {
        // The file is closed however the import ends
        try (InputStream fis = new FileInputStream(file)) {
            DataInputStream dis = new DataInputStream(fis);
            BufferedReader br = new BufferedReader(new InputStreamReader(dis));

            String line;

            // Each record ends with a checksum of the rest of the line, seeded with a running record count
            int lineNumber = 1;
            // -1 until a FORM record is accepted; FIELD records read before that are given this
            // value.
            long formID = -1;
            int checksum;

            // readLine strips the line terminator; empty lines are skipped and do not advance
            // lineNumber.
            while ((line = br.readLine()) != null) {
                if (line.length() > 0) {
                    String content = line.trim();
                    // split drops trailing empty strings, so a record that ends in empty fields
                    // yields fewer parts, while empty fields in the middle are kept. Example:
                    // FORM;Log;;2;0;812 gives six parts with an empty description.
                    String[] parts = content.split(";");

                    // A line made only of semicolons, such as ";;;", splits into an empty array
                    // and is skipped here.
                    if (parts.length <= 0) continue;

                    // Record types are matched ignoring case; lines of any other type are ignored.
                    if (parts[0].equalsIgnoreCase("FORM")) {
                        String formName = "";

                        // FORM parts are name, description, order, flags and checksum, in that
                        // order after the type.
                        if (parts.length > 1) {
                            formName = parts[1];
                        }

                        String formDescription = "";

                        if (parts.length > 2) {
                            formDescription = parts[2];
                        }

                        int formOrder = 0;
                        int formFlags = 0;

                        // Order and flags share one try, so a bad order leaves flags at 0 even if
                        // its text was valid; the error is shown but the record is still used.
                        try {
                            if (parts.length > 3) {
                                formOrder = Integer.parseInt(parts[3]);
                            }

                            if (parts.length > 4) {
                                formFlags = Integer.parseInt(parts[4]);
                            }
                        } catch (NumberFormatException ex) {
                            Toast toastPerso = Toast.makeText(this, "Invalid number in form", Toast.LENGTH_SHORT);
                            toastPerso.show();
                        }

                        // Only a FORM line with a sixth part is checked and stored; shorter lines
                        // are ignored.
                        if (parts.length > 5) {
                            try {
                                // A checksum that does not parse becomes 0, which fails the
                                // comparison unless the computed value is also 0.
                                checksum = Integer.parseInt(parts[5]);
                            } catch (NumberFormatException ex) {
                                checksum = 0;
                                Toast toastPerso = Toast.makeText(this, "Invalid number in form", Toast.LENGTH_SHORT);
                                toastPerso.show();
                            }

                            // The checksum covers everything before the last semicolon of the
                            // trimmed line. Example: for FORM;Log;A log;2;0;812 the text
                            // FORM;Log;A log;2;0 is checksummed with the current lineNumber, and
                            // the result must equal 812.
                            int lastDelimPos = content.lastIndexOf(';');
                            String contentChecksum = content.substring(0, lastDelimPos);
                            int computedChecksum = Utils.ComputeChecksum(contentChecksum, lineNumber);

                            // Advanced before the comparison; a failure returns at once, so the
                            // count only matters for later records.
                            lineNumber++;

                            // Nothing from this line has been stored yet, so returning here leaves
                            // no half-made form.
                            if (computedChecksum != checksum) {
                                Toast toast = Toast.makeText(this, "This file is corrupt and cannot be imported.", Toast.LENGTH_LONG);
                                toast.show();
                                return;
                            }

                            Form form = new Form(newCategoryID, formName, formDescription, formOrder, formFlags);
                            // Later FIELD records attach to this ID until the next FORM record.
                            formID = db.addForm(form);
                        }
                    } else if (parts[0].equalsIgnoreCase("FIELD")) {
                        String fieldName = "";

                        if (parts.length > 1) {
                            fieldName = parts[1];
                        }

                        String fieldDescription = "";

                        if (parts.length > 2) {
                            fieldDescription = parts[2];
                        }

                        String typeString = "";

                        if (parts.length > 3) {
                            typeString = parts[3];
                        }

                        String subtypeString = "";

                        if (parts.length > 4) {
                            subtypeString = parts[4];
                        }

                        int isFormIdentifier = 0;
                        int order = 0;
                        int flags = 0;

                        // As with FORM, the identifier flag and order share one try; flags are
                        // parsed on their own below.
                        try {
                            if (parts.length > 5) {
                                isFormIdentifier = Integer.parseInt(parts[5]);
                            }
                            if (parts.length > 6) {
                                order = Integer.parseInt(parts[6]);
                            }
                        } catch (NumberFormatException ex) {
                            Toast toastPerso = Toast.makeText(this, "Invalid number in form", Toast.LENGTH_SHORT);
                            toastPerso.show();
                        }

                        String options = "";

                        if (parts.length > 7) {
                            options = parts[7];
                        }

                        try {
                            if (parts.length > 8) {
                                flags = Integer.parseInt(parts[8]);
                            }
                        } catch (NumberFormatException ex) {
                            Toast toastPerso = Toast.makeText(this, "Invalid number in form", Toast.LENGTH_SHORT);
                            toastPerso.show();
                        }

                        // Only FIELD lines with a tenth part are checked and stored.
                        if (parts.length > 9) {
                            try {
                                checksum = Integer.parseInt(parts[9]);
                            } catch (NumberFormatException ex) {
                                checksum = 0;
                                Toast toastPerso = Toast.makeText(this, "Invalid number in form", Toast.LENGTH_SHORT);
                                toastPerso.show();
                            }

                            // Same rule as for FORM: the text before the last semicolon is
                            // checksummed with the running record count.
                            int lastDelimPos = content.lastIndexOf(';');
                            String contentChecksum = content.substring(0, lastDelimPos);
                            int computedChecksum = Utils.ComputeChecksum(contentChecksum, lineNumber);

                            lineNumber++;

                            if (computedChecksum != checksum) {
                                Toast toast = Toast.makeText(this, "This file is corrupt and cannot be imported.", Toast.LENGTH_LONG);
                                toast.show();

                                // Removes the form being filled, using formID from the last
                                // accepted FORM record.
                                db.deleteForm(formID);

                                return;
                            }

                            FormField field = new FormField(formID, fieldName, fieldDescription, typeString, subtypeString, isFormIdentifier, order, options, flags);

                            db.addFormField(field);
                        }
                    }
                }
            }

            // These closes run before the resource close of fis; closing a FileInputStream that is
            // already closed has no effect.
            br.close();
            dis.close();
            fis.close();

            Toast toast = Toast.makeText(this, importFilename + " imported", Toast.LENGTH_LONG);
            toast.show();

            // Lists the forms of currentCategoryID; the imported forms show when newCategoryID is
            // the current category, as it is for both callers here, and the current form stays
            // selected.
            PopulateFormSpinner(this, currentFormID);
        } catch (FileNotFoundException ex) {
            Toast.makeText(this, "Could not import " + importFilename, Toast.LENGTH_LONG).show();
        } catch (IOException ex) {
            Toast.makeText(this, "Could not import " + importFilename, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Lists the files in the Forms directory, creating it if needed, and lets the user pick one to
     * import into newCategoryID. Directories are left out, and the picked name is also saved as
     * InputFilename in preferences.
     */
    public void ImportForm(final long newCategoryID, final MySQLiteHelper db) {
        final List<String> fileList = new ArrayList<String>();
        File directory;

        final File[] files;

        try {
            final File externalFilesDir = getExternalFilesDir(null);
            directory = new File(externalFilesDir.getAbsolutePath() + "/CustomDataRecorder/Forms/");

            if (!directory.exists()) {
                directory.mkdirs();
            }

            files = directory.listFiles();

            // listFiles returns null when the path cannot be listed, for example when storage
            // cannot be read.
            if (files == null) {
                Toast toast = Toast.makeText(this, "There are no files in " + directory.getPath(), Toast.LENGTH_LONG);
                toast.show();

                return;
            }

            // Sorted by full path ignoring case; as all entries share one directory this orders
            // them by name.
            Arrays.sort(files, new IgnoreFileCaseComparator());
        } catch (Exception ex) {
            if (m_bFilePermissionGranted) {
                Toast toast = Toast.makeText(getApplicationContext(), "Could not access storage!", Toast.LENGTH_LONG);
                toast.show();
            } else {
                Toast toast = Toast.makeText(getApplicationContext(), "Could not access storage!\nPlease re-start app and grant permission.", Toast.LENGTH_LONG);
                toast.show();
            }

            return;
        }

        fileList.clear();

        // fileList and names keep the same order, so the dialog index picks the matching file
        // name.
        for (File file : files) {
            if (!file.isDirectory()) {
                fileList.add(file.getName());
            }
        }

        int count = fileList.size();

        // A directory holding only subdirectories counts as empty.
        if (count == 0) {
            Toast toast = Toast.makeText(this, "There are no files in " + directory.getPath(), Toast.LENGTH_LONG);
            toast.show();
        } else {
            final CharSequence names[] = new CharSequence[count];

            for (int i = 0; i < count; i++) {
                names[i] = fileList.get(i);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
            builder.setTitle("Choose form design file");

            final MainActivity mainActivity = this;

            builder.setItems(names, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String filename = fileList.get(which);
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor editor = prefs.edit();

                    editor.putString("InputFilename", filename);
                    editor.commit();

                    final File externalFilesDir = getExternalFilesDir(null);
                    final String importFilename = filename;

                    // The path is built again inside the callback rather than taken from the
                    // listing.
                    final File directory = new File(externalFilesDir.getAbsolutePath() + "/CustomDataRecorder/Forms/");

                    if (!directory.exists()) {
                        directory.mkdirs();
                    }

                    final File file = new File(directory, importFilename);

                    // Checked again because the file may have gone between listing and choosing.
                    if (file.exists()) {
                        ImportFormFromFile(newCategoryID, file, filename, db);
                    } else {
                        Toast toast = Toast.makeText(mainActivity, importFilename + " does not exist", Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            });
            builder.create().show();
        }
    }

    /**
     * Offers the form actions. The index passed to onClick follows the items array: 0 Add, 1
     * Rename, 2 Edit description, 3 Edit form design, 4 Clone, 5 Import, 6 Export, 7 Email, 8
     * Delete. Under the free package name Add, Clone and Import show the upgrade prompt instead.
     */
    public void OnEditForm(final View v) {
        final Context context = v.getContext();
        final MySQLiteHelper db = new MySQLiteHelper(context);

        final CharSequence[] items = new CharSequence[]{"Add", "Rename", "Edit description", "Edit form design", "Clone", "Import", "Export", "Email", "Delete"};
        AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext(), AlertDialog.THEME_HOLO_LIGHT);

        builder.setTitle("Choose action");

        final MainActivity mainActivity = this;

        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // Read on each click to decide whether the free-build limits apply.
                String packageName = getApplicationContext().getPackageName();

                if (item == 0) {
                    if (packageName.equalsIgnoreCase("norvolin.customdatarecorderfree")) {
                        new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT).setIcon(R.drawable.ic_launcher).setTitle("Custom Data Recorder (free)")
                                .setMessage("Sorry, but the ability to add a new form is not available in the free version of this app.\n\nWould you like to upgrade to the paid version now ?")
                                .setPositiveButton("Upgrade", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        Upgrade();
                                    }
                                })
                                .setNegativeButton("No thanks", null).show();

                        return;
                    }

                    final LayoutInflater factory = LayoutInflater.from(context);
                    final View textEntryView = factory.inflate(R.layout.enter_name_layout, null);

                    EditText editText = textEntryView.findViewById(R.id.editTextName);

                    editText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                    editText.setText("");

                    AlertDialog.Builder builderInner = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
                    builderInner.setTitle("Enter form name");
                    builderInner.setView(textEntryView);
                    builderInner.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            EditText editText = textEntryView.findViewById(R.id.editTextName);

                            String sn = editText.getText().toString();

                            // New forms start in the current category with an empty description,
                            // order 0 and flags 0.
                            Form form = new Form(currentCategoryID, sn, "", 0, 0);

                            // The new ID is made current and saved before the design screen opens,
                            // so onResume reselects it on return.
                            currentFormID = db.addForm(form);

                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mainActivity.getApplicationContext());
                            Editor editor = prefs.edit();

                            editor.putLong("CurrentFormID", currentFormID);
                            editor.commit();

                            PopulateFormSpinner(mainActivity, currentFormID);

                            Intent intent = new Intent(context, EditFormActivity.class);

                            startActivityForResult(intent, 0);
                        }
                    });
                    builderInner.setNegativeButton("Cancel", null);

                    AlertDialog ad = builderInner.create();
                    ad.show();
                } else if (item == 1) {
                    final LayoutInflater factory = LayoutInflater.from(context);
                    final View textEntryView = factory.inflate(R.layout.enter_name_layout, null);

                    EditText editText = textEntryView.findViewById(R.id.editTextName);
                    editText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);

                    // Loaded before the dialog opens; OK writes the new name into this same object
                    // and saves it.
                    final Form form = db.getForm(currentFormID);

                    if (form == null) {
                        Toast toastPerso = Toast.makeText(mainActivity.getApplicationContext(), "Invalid form", Toast.LENGTH_LONG);
                        toastPerso.show();
                    } else {
                        editText.setText(form.getName());

                        AlertDialog.Builder builderInner = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
                        builderInner.setTitle("Enter new form name");
                        builderInner.setView(textEntryView);
                        builderInner.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                EditText editText = textEntryView.findViewById(R.id.editTextName);
                                String sn = editText.getText().toString();

                                form.setName(sn);

                                db.updateForm(form);

                                PopulateFormSpinner(mainActivity, currentFormID);
                            }
                        });
                        builderInner.setNegativeButton("Cancel", null);

                        AlertDialog ad = builderInner.create();
                        ad.show();
                    }
                } else if (item == 2) {
                    final LayoutInflater factory = LayoutInflater.from(context);
                    final View textEntryView = factory.inflate(R.layout.enter_description_layout, null);

                    EditText editText = textEntryView.findViewById(R.id.editTextDescription);

                    // Loaded up front so the dialog opens prefilled with the current description.
                    final Form form = db.getForm(currentFormID);

                    if (form == null) {
                        Toast toastPerso = Toast.makeText(mainActivity.getApplicationContext(), "Invalid form", Toast.LENGTH_LONG);
                        toastPerso.show();
                    } else {
                        editText.setText(form.getDescription());

                        AlertDialog.Builder builderInner = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
                        builderInner.setTitle("Enter new description");
                        builderInner.setView(textEntryView);
                        builderInner.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                EditText editText = textEntryView.findViewById(R.id.editTextDescription);
                                String sn = editText.getText().toString();

                                // Only the description changes; the spinner is rebuilt so the
                                // header row shows the new text.
                                form.setDescription(sn);

                                db.updateForm(form);

                                PopulateFormSpinner(mainActivity, currentFormID);
                            }
                        });
                        builderInner.setNegativeButton("Cancel", null);

                        AlertDialog ad = builderInner.create();
                        ad.show();
                    }
                } else if (item == 3) {
                    // Only -1 is checked here, not whether the form still loads.
                    if (currentFormID == -1) {
                        Toast toastPerso = Toast.makeText(mainActivity.getApplicationContext(), "Invalid form", Toast.LENGTH_LONG);
                        toastPerso.show();
                    } else {
                        Intent intent = new Intent(context, EditFormActivity.class);

                        startActivityForResult(intent, 0);
                    }
                } else if (item == 4) {
                    if (packageName.equalsIgnoreCase("norvolin.customdatarecorderfree")) {
                        new AlertDialog.Builder(mainActivity, AlertDialog.THEME_HOLO_LIGHT).setIcon(R.drawable.ic_launcher).setTitle("Custom Data Recorder (free)")
                                .setMessage("Sorry, but you can cannot clone a form in the free version of this app.\n\nWould you like to upgrade to the paid version now ?")
                                .setPositiveButton("Upgrade", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        Upgrade();
                                    }
                                })
                                .setNegativeButton("No thanks", null).show();

                        return;
                    }

                    final Form form = db.getForm(currentFormID);

                    if (form == null) {
                        Toast toastPerso = Toast.makeText(mainActivity.getApplicationContext(), "Invalid form", Toast.LENGTH_LONG);
                        toastPerso.show();
                    } else {
                        // The suggested name is the source name plus " cloned".
                        String name = form.getName() + " cloned";
                        final LayoutInflater factory = LayoutInflater.from(context);
                        final View textEntryView = factory.inflate(R.layout.enter_name_layout, null);
                        EditText editText = textEntryView.findViewById(R.id.editTextName);

                        editText.setText(name);
                        editText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);

                        AlertDialog.Builder builderInner = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);

                        builderInner.setTitle("Enter new name");
                        builderInner.setView(textEntryView);
                        builderInner.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                EditText editText = textEntryView.findViewById(R.id.editTextName);
                                String sn = editText.getText().toString();

                                // form is the object loaded when the rename dialog opened.
                                CloneForm(form, db, sn);
                            }
                        });

                        builderInner.setNegativeButton("Cancel", null);

                        AlertDialog ad = builderInner.create();
                        ad.show();
                    }
                } else if (item == 5) {
                    if (packageName.equalsIgnoreCase("norvolin.customdatarecorderfree")) {
                        new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT).setIcon(R.drawable.ic_launcher).setTitle("Custom Data Recorder (free)")
                                .setMessage("Sorry, but the ability to import a form is not available in the free version of this app.\n\nWould you like to upgrade to the paid version now ?")
                                .setPositiveButton("Upgrade", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        Upgrade();
                                    }
                                })
                                .setNegativeButton("No thanks", null).show();

                        return;
                    }

                    // Imports go into the current category.
                    ImportForm(currentCategoryID, db);
                } else if (item == 6) {
                    // ExportForm reports an ID that no longer loads with its own toast.
                    ExportForm(currentFormID, db);
                } else if (item == 7) {
                    EmailForm(currentFormID, db);
                } else if (item == 8) {
                    if (currentFormID == -1) {
                        Toast toastPerso = Toast.makeText(mainActivity.getApplicationContext(), "Invalid form", Toast.LENGTH_LONG);
                        toastPerso.show();
                    } else {
                        // A form with recorded entries cannot be deleted; the entries must be
                        // removed first from the entries screen.
                        List<FormData> formDatas = db.getAllFormsDataForForm(currentFormID);

                        int count = formDatas.size();

                        if (count > 0) {
                            new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT).setIcon(R.drawable.ic_launcher).setTitle("Cannot delete form")
                                    .setMessage("To delete this form, you first need to delete all the data stored for this form.\n\nTo do this, press the \"View entries\" button and select \"Delete\" from the menu.")
                                    .setPositiveButton("OK", null).show();
                        } else {
                            Form form = db.getForm(currentFormID);

                            if (form == null) {
                                Toast toastPerso = Toast.makeText(mainActivity.getApplicationContext(), "Invalid form", Toast.LENGTH_LONG);
                                toastPerso.show();
                            } else {
                                String name = form.getName();

                                new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT).setIcon(android.R.drawable.ic_dialog_alert).setTitle("Delete")
                                        .setMessage("Are you sure you want to delete \"" + name + "\" ?")
                                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                // Uses the ID that is current when Yes is pressed;
                                                // passing -1 afterwards selects the first remaining
                                                // form.
                                                db.deleteForm(currentFormID);

                                                PopulateFormSpinner(mainActivity, -1);
                                            }
                                        })
                                        .setNegativeButton("No", null).show();
                            }
                        }
                    }
                }
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * True only when there is an active network that reports itself connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private void DownloadFromWeb() {
        if (!isNetworkAvailable()) {
            Toast toast = Toast.makeText(this, "No network connection available", Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Seeds the database on first run with an Examples category holding four sample forms and an
     * empty My Forms category; the free build also gets one empty form there. Fields use the
     * constructor order form ID, name, description, type, subtype, identifier flag, order, options
     * and flags, and each form numbers its fields from 1.
     */
    public void AddDemoForms() {
        boolean bFreeVersion = false;
        String packageName = getApplicationContext().getPackageName();

        if (packageName.equalsIgnoreCase("norvolin.customdatarecorderfree")) bFreeVersion = true;

        MySQLiteHelper db = new MySQLiteHelper(this);

        Category category = new Category("Examples");
        // The returned ID is kept so that the sample forms below go into Examples.
        long insertCategoryID = db.addCategory(category);

        category = new Category("My Forms");

        long myFormsCategoryID = db.addCategory(category);

        // Only the free build adds a starter form to My Forms.
        if (bFreeVersion == true) {
            Form form = new Form(myFormsCategoryID, "My Form", "", 1, 0);

            db.addForm(form);
        }

        Form form = new Form(insertCategoryID, "Contacts", "A contact book", 1, 0);
        // The ID returned here is used for each field added below until the next form is created.
        long insertFormID = db.addForm(form);

        FormField formField = new FormField(insertFormID, "First name", "", "text", "stringwordcaps", 1, 1, "", 0);
        db.addFormField(formField);

        formField = new FormField(insertFormID, "Last name", "", "text", "stringwordcaps", 1, 2, "", 4);
        db.addFormField(formField);

        formField = new FormField(insertFormID, "Company", "", "text", "stringwordcaps", 0, 3, "", 1);
        db.addFormField(formField);

        formField = new FormField(insertFormID, "Phone number", "", "text", "int", 0, 4, "", 1);
        db.addFormField(formField);

        formField = new FormField(insertFormID, "Email", "", "text", "string", 0, 5, "", 1);
        db.addFormField(formField);

        formField = new FormField(insertFormID, "Address", "", "text", "string", 0, 6, "", 1);
        db.addFormField(formField);

        formField = new FormField(insertFormID, "Details", "", "text", "string", 0, 7, "", 1);
        db.addFormField(formField);

        form = new Form(insertCategoryID, "Driving log", "A driver experience logbook for learner drivers", 2, 0);
        insertFormID = db.addForm(form);

        formField = new FormField(insertFormID, "Date", "", "date", "", 1, 1, "", 4);
        db.addFormField(formField);

        formField = new FormField(insertFormID, "Vehicle registration", "", "text", "stringallcaps", 0, 2, "", 0);
        db.addFormField(formField);

        formField = new FormField(insertFormID, "Start odometer", "", "text", "int", 0, 3, "", 0);
        db.addFormField(formField);

        formField = new FormField(insertFormID, "End odometer", "", "text", "int", 0, 4, "", 0);
        db.addFormField(formField);

        formField = new FormField(insertFormID, "Location", "", "text", "stringwordcaps", 1, 5, "", 0);
        db.addFormField(formField);

        // Spinner fields list their choices in the options string, separated by '|'.
        formField = new FormField(insertFormID, "Road type", "", "spinner", "", 0, 6, "main roads|back streets", 0);
        db.addFormField(formField);

        formField = new FormField(insertFormID, "Weather", "", "spinner", "", 0, 7, "fine|raining", 0);
        db.addFormField(formField);

        formField = new FormField(insertFormID, "Traffic", "", "spinner", "", 0, 8, "light|medium|heavy", 0);
        db.addFormField(formField);

        formField = new FormField(insertFormID, "Supervisor licence", "", "text", "stringallcaps", 0, 9, "", 0);
        db.addFormField(formField);

        formField = new FormField(insertFormID, "Start time", "", "time", "", 0, 10, "", 0);
        db.addFormField(formField);

        formField = new FormField(insertFormID, "End time", "", "time", "", 0, 11, "", 0);
        db.addFormField(formField);

        formField = new FormField(insertFormID, "Hours (day)", "", "text", "double", 0, 12, "", 3);
        db.addFormField(formField);

        formField = new FormField(insertFormID, "Hours (night)", "", "text", "double", 0, 13, "", 3);
        db.addFormField(formField);

        form = new Form(insertCategoryID, "Field samples", "Samples collected at specific locations", 2, 0);
        insertFormID = db.addForm(form);

        formField = new FormField(insertFormID, "Sample ID", "", "autoindex", "", 1, 1, "ID,3,1,1", 4);
        db.addFormField(formField);

        formField = new FormField(insertFormID, "Date", "", "date", "", 0, 2, "", 0);
        db.addFormField(formField);

        formField = new FormField(insertFormID, "Time", "", "time", "", 0, 3, "", 0);
        db.addFormField(formField);

        formField = new FormField(insertFormID, "Location", "", "location", "", 0, 4, "", 0);
        db.addFormField(formField);

        formField = new FormField(insertFormID, "Description", "", "text", "", 0, 5, "", 1);
        db.addFormField(formField);

        formField = new FormField(insertFormID, "Photo", "", "photo", "", 0, 6, "", 1);
        db.addFormField(formField);

        form = new Form(insertCategoryID, "Questionnaire", "A customer satisfaction survey", 1, 0);
        insertFormID = db.addForm(form);

        formField = new FormField(insertFormID, "First name", "", "text", "stringwordcaps", 1, 1, "", 0);
        db.addFormField(formField);

        formField = new FormField(insertFormID, "Last name", "", "text", "stringwordcaps", 1, 2, "", 4);
        db.addFormField(formField);

        formField = new FormField(insertFormID, "Date", "", "date", "", 0, 3, "", 0);
        db.addFormField(formField);

        formField = new FormField(insertFormID, "Location", "", "text", "stringwordcaps", 0, 4, "", 0);
        db.addFormField(formField);

        formField = new FormField(insertFormID, "Job completed", "", "checkbox", "", 0, 5, "", 0);
        db.addFormField(formField);

        formField = new FormField(insertFormID, "Satisfaction", "1=poor, 3=average, 5=excellent", "spinner", "", 0, 6, "1|2|3|4|5", 0);
        db.addFormField(formField);

        formField = new FormField(insertFormID, "Comments", "", "text", "", 0, 7, "", 1);
        db.addFormField(formField);

        // Closes the helper once all demo rows are written.
        db.close();
    }

    /**
     * Copies the database file byte for byte between the app's database path and
     * CustomDataRecorder/Databases/CustomDataDB under the external files directory. bSwap false
     * backs up the internal database; true restores it from that backup. In both cases the target
     * is deleted first, and a missing source gives a toast and changes nothing.
     */
    public void CopyDatabase(boolean bSwap) {
        try {
            // The result is not used; a NameNotFoundException here gives the same failure toast as
            // a copy error.
            getPackageManager().getPackageInfo(getPackageName(), 0);

            try {
                String dbDirectoryName = getExternalFilesDir(null).getAbsolutePath() + "/CustomDataRecorder/Databases";
                File directory = new File(dbDirectoryName);

                if (!directory.exists()) {
                    directory.mkdirs();
                }

                File file = new File(directory, "CustomDataDB");

                // Path of the live database, resolved from the helper's DATABASE_NAME.
                File dbFile = getDatabasePath(MySQLiteHelper.DATABASE_NAME);

                File inFile;
                File outFile;

                if (bSwap) {
                    inFile = file;
                    outFile = dbFile;
                } else {
                    inFile = dbFile;
                    outFile = file;
                }

                // The source must exist; otherwise the target is left as it was.
                if (inFile.exists()) {
                    if (outFile.exists()) {
                        outFile.delete();
                    }

                    outFile.setWritable(true, false);

                    OutputStream output = new FileOutputStream(outFile);
                    byte[] buffer = new byte[1024];
                    int length;
                    FileInputStream fis = new FileInputStream(inFile);

                    // Stops at the end of the stream, where read returns -1.
                    while ((length = fis.read(buffer)) > 0) {
                        output.write(buffer, 0, length);
                    }

                    output.close();
                    fis.close();

                    Toast toast = Toast.makeText(this, "Database copied to " + outFile, Toast.LENGTH_LONG);
                    toast.show();
                } else {
                    Toast toast = Toast.makeText(this, "File does not exist!", Toast.LENGTH_LONG);
                    toast.show();
                }
            } catch (IOException ex) {
                Toast toast = Toast.makeText(this, "Could not copy database", Toast.LENGTH_LONG);
                toast.show();
            }
        } catch (PackageManager.NameNotFoundException e) {
            Toast toast = Toast.makeText(this, "Could not copy database", Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Offers backup or restore; restore asks a second time because it replaces all stored data.
     */
    public void PromptToCopyDatabase() {
        final MainActivity mainActivity = this;

        new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).setIcon(R.drawable.ic_launcher).setTitle(getString(R.string.app_name))
                .setMessage("Copy or restore internal database to/from app data folder")
                .setPositiveButton("Copy internal database", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        CopyDatabase(false);
                    }
                })
                .setNeutralButton("Restore internal database", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        new AlertDialog.Builder(mainActivity, AlertDialog.THEME_HOLO_LIGHT).setIcon(R.drawable.ic_launcher)
                                .setTitle("Custom Data Recorder").setIcon(R.drawable.ic_warning)
                                .setMessage("WARNING: This action will overwrite your existing database, replacing all data store in the app.\n\nDo you want to proceed?")
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        CopyDatabase(true);
                                        // Refill the spinners from the restored database, as onResume does.
                                        PopulateCategorySpinner(mainActivity, currentCategoryID);
                                        PopulateFormSpinner(mainActivity, currentFormID);
                                    }
                                })
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).show();
                    }
                }).show();
    }

    /**
     * Shows the app name, version, website and data location with links made tappable, plus a
     * button that leads to the database copy prompt. A failed package lookup leaves the title and
     * version empty.
     */
    public void About(View v) {
        String packageName = getApplicationContext().getPackageName();
        String version = "";
        String title = "";

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            title = getString(R.string.app_name);

            // The free build gets a suffix on the title.
            if (packageName.equalsIgnoreCase("norvolin.customdatarecorderfree")) title += " (free)";

            version = "Version " + pInfo.versionName + "\n";
        } catch (PackageManager.NameNotFoundException e) {
        }

        // Written with backslashes as a display path under Android/data.
        String warningText = "\n\nLocation of data files:\nAndroid\\data\\" + getPackageName();

        String msg = version + "\nwww.maker.example" + warningText;
        SpannableString ss = new SpannableString(msg);
        // Linkify marks web addresses and other link patterns in the text; they respond to taps
        // once the movement method is set.
        Linkify.addLinks(ss, Linkify.ALL);

        // The message TextView is looked up after show(), once the dialog has created its views,
        // and given LinkMovementMethod so the linked text can be tapped.
        AlertDialog d = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).setIcon(R.drawable.ic_launcher).setTitle(title).setMessage(ss)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setNeutralButton("Copy database", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        PromptToCopyDatabase();
                    }
                }).show();

        ((TextView) d.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Orders files by their full path string, ignoring case; used to sort the import list.
     */
    class IgnoreFileCaseComparator implements Comparator<File> {
        @Override
        public int compare(File file1, File file2) {
            return file1.toString().compareToIgnoreCase(file2.toString());
        }
    }
}
