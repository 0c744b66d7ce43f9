/*
 * Shows one stored form as a column of input controls built at runtime, lets the user fill in a
 * new record or edit a saved one, and writes the entries through MySQLiteHelper. onCreate reads
 * the form and record IDs from the default shared preferences, asks for location or camera
 * permission when the form has such fields, starts GPS updates and calls PopulateForm.
 * PopulateForm rebuilds the layout and fills lists indexed by field position, and OnSubmit reads
 * those controls back through getFieldValue in the order getAllFormFieldsForForm returns, so the
 * controls and the field list must stay aligned. Photo buttons hand off to other apps, and
 * onActivityResult writes the resulting filename into the EditText kept in etPhoto. m_bDirty
 * records edits and decides whether onBackPressed asks before leaving.
 */
package norvolin.customdatarecorder;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.format.Time;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class EnterDataActivity extends Activity implements
		MultiSpinner.MultiSpinnerListener
{
	// Objects for specifying attachments to form data
	private Uri photoFileUri;
	/**
	 * Request codes that onActivityResult uses to tell a camera capture from a gallery pick; they
	 * need to differ from each other.
	 */
	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
	/**
	 * Code passed to requestPermissions and matched again in onRequestPermissionsResult for the
	 * combined location and camera request.
	 */
	static final int MY_PERMISSIONS_REQUEST_ALL = 5010;
	static final int REQUEST_BROWSE_PHOTO = 5011;
	private Object[] variables;
	private HashMap values = new HashMap();
	long firstFormFieldID = 0;
	/**
	 * Form being entered, read from the "CurrentFormID" preference; it keys every form and field
	 * lookup and the photo directory.
	 */
	long currentFormID = 0;
	/**
	 * -1 means a new record that has not been saved; any value of 0 or more is a saved record,
	 * which switches the button to "Update" and the save path to update mode.
	 */
	long currentFormDataID = -1;
	/**
	 * Set by the date and time pickers, the GPS button, a generated autoindex value and the photo
	 * buttons; onBackPressed asks for confirmation while it is set.
	 */
	boolean m_bDirty = false;
	String m_formName = "";
	/**
	 * Controls for the fields in field order, one per field, including fields hidden by a "!"
	 * rule, so index i always matches formFields index i.
	 */
	ArrayList<View> m_ListInputControls;
	ArrayList<Long> m_ListFormDataValueIDs;	// Used for updating
	ArrayList<View> m_ListOutputControls;
	ArrayList<String> m_ListOutputValues;
	/**
	 * Form field IDs in the same order as m_ListInputControls.
	 */
	ArrayList<Long> m_ListInputVariableIDs;
	ArrayList<Long> m_ListOutputVariableIDs;
	LocationManager m_locationProvider;
	LocationListener m_locationListener;
	/**
	 * Latest fix, written by the location listener and refreshed by the GPS button from the last
	 * known location.
	 */
	Location m_lastLocation = null;
	boolean m_bLocationPermissionGranted = false;
	boolean m_bCameraPermissionGranted = false;
	/**
	 * EditText that waits for a photo result; set before the camera or picker starts and cleared
	 * once its text is filled in.
	 */
	private EditText etPhoto = null;

	/**
	 * Sets up the screen for the current form: background colour, IDs from preferences,
	 * permissions, GPS updates, and then the first PopulateForm call with no forced spinner
	 * position.
	 */
	@SuppressLint("NewApi")
	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_enterdata);
		// Get the appropriate dark mode color
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		Boolean bDarkMode = prefs.getBoolean("DarkMode", false);
		// The dark mode preference gives a black background; otherwise the background is white.
		int bkColor = bDarkMode ? Color.BLACK : Color.WHITE;
		// Get whether to indicate required fields by star (*)
		boolean bIndicateRequiredFields = prefs.getBoolean("IndicateRequiredFields", false);
		//
		View viewContent = findViewById(android.R.id.content);
		if(viewContent != null)
			viewContent.setBackgroundColor(bkColor);
		//
		MySQLiteHelper db = new MySQLiteHelper(this);
		// Get the current form id
		currentFormID = prefs.getLong("CurrentFormID", 0);
		// Get the data id of the form data (if any)
		currentFormDataID = prefs.getLong("CurrentFormDataID", -1);
		// Clear the row selections
		SharedPreferences rowsPrefs = this.getApplicationContext().getSharedPreferences("RowsPref", Context.MODE_PRIVATE);
		// Sets "RowCount" in the separate "RowsPref" file to 0; commit writes it at once instead
		// of in the background.
		SharedPreferences.Editor rowsEditor = rowsPrefs.edit();
		rowsEditor.putInt("RowCount", 0);
		rowsEditor.commit();
		// Get the form
		Form frm = db.getForm(currentFormID);
		// A form ID with no stored form closes the screen at once, and the return keeps the code
		// below from using a null form.
		if(frm == null)
		{
			finish();
			return;
		}
		m_formName = frm.getName();
		setTitle(m_formName);
		// Get the form fields
		List<FormField> formFields = db.getAllFormFieldsForForm(currentFormID);
		// We need to determine if we're going to use the GPS and/or camera
		boolean bLocationDependent = false;
		boolean bPhotoDependent = false;
		// With no fields, firstFormFieldID keeps its default of 0.
		if(formFields.size() > 0)
			firstFormFieldID = formFields.get(0).getFormFieldID();
		// Types are compared without regard to case, so one "location" or "photo" field is enough
		// to ask for the matching permission.
		for(int i = 0; i < formFields.size(); i++)
		{
			String fieldType = formFields.get(i).getType();
			if(fieldType.compareToIgnoreCase("location") == 0)
				bLocationDependent = true;
			else if(fieldType.compareToIgnoreCase("photo") == 0)
				bPhotoDependent = true;
		}
		// If this form is location dependent or dependent on the camera, request permission to use the location
		// services and/or the camera
		if(bLocationDependent || bPhotoDependent)
		{
			List<String> permissions = new ArrayList<String>();
			if(bLocationDependent)
			{
				// A permission already granted is not asked for again, and its flag is already
				// true for the GPS setup below.
				m_bLocationPermissionGranted = ContextCompat.checkSelfPermission(this,
						Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
				//
				if(!m_bLocationPermissionGranted)
					permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
			}
			if(bPhotoDependent)
			{
				m_bCameraPermissionGranted = ContextCompat.checkSelfPermission(this,
						Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
				//
				if(!m_bCameraPermissionGranted)
					permissions.add(Manifest.permission.CAMERA);
			}
			// Only missing permissions are requested. The answer comes later in
			// onRequestPermissionsResult, so GPS updates start here only when location was already
			// granted and start there otherwise.
			if(permissions.size() > 0)
			{
				// requestPermissions takes an array, so the list is copied into one of the same
				// length.
				String[] permissionNames = new String[permissions.size()];
				for(int j = 0; j < permissions.size(); j++)
					permissionNames[j] = permissions.get(j);
				requestPermissions(permissionNames, MY_PERMISSIONS_REQUEST_ALL);
			}
		}
		//
		if(bLocationDependent && m_bLocationPermissionGranted)
		{
			m_locationProvider = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
			// The listener only keeps the newest fix; the provider callbacks are left empty.
			m_locationListener = new LocationListener()
			{
				public void onLocationChanged(Location location)
				{
					m_lastLocation = location;
				}

				public void onStatusChanged(String provider, int status, Bundle extras)
				{
				}

				public void onProviderEnabled(String provider)
				{
				}

				public void onProviderDisabled(String provider)
				{
				}
			};
			// Asks the GPS provider for updates at most every 5000 ms with no minimum distance
			// between them.
			m_locationProvider.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0, m_locationListener);
		}
		//
		PopulateForm(db, frm, formFields, bIndicateRequiredFields, 0, -1);
	}

	/**
	 * Stops GPS updates while the screen is paused and nulls the provider, so the next press of a
	 * GPS button takes its branch that registers a new listener.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		//
		if(m_locationProvider != null && m_locationListener != null)
		{
			m_locationProvider.removeUpdates(m_locationListener);
			m_locationProvider = null;
		}
	}

	/**
	 * Handles the combined permission request; permissions[i] and grantResults[i] are paired by
	 * index, and the loop runs over the results array.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode)
		{
			case MY_PERMISSIONS_REQUEST_ALL:
			{	int nMaxCount = grantResults.length;
				for(int i = 0; i < nMaxCount; i++)
				{
					int grantResult = grantResults[i];
					//
					if(permissions[i].compareTo(Manifest.permission.ACCESS_FINE_LOCATION) == 0)
					{
						m_bLocationPermissionGranted = grantResult == PackageManager.PERMISSION_GRANTED;
						//
						if (m_bLocationPermissionGranted && m_locationProvider == null)
						{
							m_locationProvider = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
							m_locationListener = new LocationListener()
							{
								public void onLocationChanged(Location location)
								{
									m_lastLocation = location;
								}

								public void onStatusChanged(String provider, int status, Bundle extras)
								{
								}

								public void onProviderEnabled(String provider)
								{
								}

								public void onProviderDisabled(String provider)
								{
								}
							};
							m_locationProvider.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0, m_locationListener);
						}
					}
					else if(permissions[i].compareTo(Manifest.permission.CAMERA) == 0)
					{
						// Only records the camera answer; TakePhoto checks for a camera and a
						// camera app when the button is pressed.
						m_bCameraPermissionGranted = grantResult == PackageManager.PERMISSION_GRANTED;
					}
				}
			}
		}
	}

	/**
	 * Asks before leaving while the record is new, even if nothing was typed, or while m_bDirty is
	 * set; a saved and unchanged record closes without asking.
	 */
	@Override
	public void onBackPressed()
	{
		if(currentFormDataID < 0 || m_bDirty)
		{
			// Same label that PopulateForm puts on the save button, so the message names the
			// button the user sees.
			String strSubmit = currentFormDataID >= 0 ? "Update" : "Submit";
			new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle("Discard entered data?")
			.setMessage("Are you sure you want to leave this page without saving the data you have entered?\n\n" + "Press the \""
			+ strSubmit + "\" button to save your changes.").setPositiveButton("Discard", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Calls the Activity version directly; calling this class's onBackPressed
					// would just show the dialog again.
					EnterDataActivity.super.onBackPressed();
				}
			}).setNegativeButton("Cancel", null).show();
		}
		else
			super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.compute, menu);
		// Returning true makes the inflated menu show.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		int itemid = item.getItemId();
		// Opens the calculator tool with an empty start value.
		if(itemid == R.id.action_calc)
		{
			SimpleCalculator.ShowCalculatorTool(this, "", null);
			return true;
		}
		else if(itemid == R.id.action_show_mandatory_fields)
		{	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// When the preference already shows stars, the form already has them and is not
			// rebuilt; otherwise the form is rebuilt with stars forced on. In both cases control
			// falls through to the superclass call.
			boolean bIndicateRequiredFields = prefs.getBoolean("IndicateRequiredFields", false);
			if(!bIndicateRequiredFields)
			{	MySQLiteHelper db = new MySQLiteHelper(this);
				List<FormField> formFields = db.getAllFormFieldsForForm(currentFormID);
				Form frm = db.getForm(currentFormID);
				// The rebuild passes true for stars and the chaining spinners capture it, so later
				// chain rebuilds keep the stars.
				PopulateForm(db, frm, formFields, true, 0, -1);
			}
		}
		else if(itemid == R.id.action_view_metadata)
		{
			ViewMetaData();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Rebuilds the whole field list from scratch. It runs on creation, from the menu, and again
	 * whenever a chaining spinner changes. Every control is created anew from the stored values of
	 * currentFormDataID, or from defaults for a new record; a rebuild takes the values the controls
	 * hold instead. nPreferredSpinnerSelection is the
	 * position to force on chaining spinners, or -1 for none.
	 */
	public void PopulateForm(MySQLiteHelper db, Form frm, List<FormField> formFields, boolean bIndicateRequiredFields, int nCount,
	int nPreferredSpinnerSelection)
	{
		int i;
		int nTextColour;
		int nFlags = 0, nSelectedOption;
		String strRequiredStar, strEntry;
		//
		// Get the appropriate dark mode colors
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean bDarkMode = prefs.getBoolean("DarkMode", false);
		// Text colour for labels and checkboxes: light grey in dark mode, black otherwise.
		nTextColour = bDarkMode ? Color.LTGRAY : Color.BLACK;
		// Get the form data values(s) if we are updating
		List<FormDataValue> formDataValues;
		// A new record starts with an empty list, so each control takes its default value.
		if(currentFormDataID >= 0)
			formDataValues = db.getAllFormDataValuesForFormData(currentFormDataID);
		else
			formDataValues = new ArrayList<FormDataValue>(0);
		// A rebuild keeps what has been entered so far, with the IDs of the stored values.
		if(m_ListInputControls != null)
		{
			formDataValues = new ArrayList<FormDataValue>();
			// Reads each existing control through getFieldValue with the type of the field at the
			// same index; this is why the control list must match the field order.
			for(i = 0; i < m_ListInputControls.size() && i < formFields.size(); i++)
			{
				FormDataValue formDataValue = new FormDataValue(currentFormDataID, formFields.get(i).getFormFieldID(),
				getFieldValue(formFields.get(i).getType(), m_ListInputControls.get(i)));
				// Keeps the stored row ID of each value, or -1 for one not yet stored, so OnSubmit
				// updates the same rows after a rebuild.
				formDataValue.setFormDataValueID(m_ListFormDataValueIDs.get(i));
				formDataValues.add(formDataValue);
			}
		}
		// Every list is created anew on each call; the old views are dropped by removeAllViews
		// below.
		m_ListInputControls = new ArrayList<View>();
		m_ListFormDataValueIDs = new ArrayList<Long>();
		m_ListOutputControls = new ArrayList<View>();
		m_ListOutputValues = new ArrayList<String>();
		m_ListInputVariableIDs = new ArrayList<Long>();
		m_ListOutputVariableIDs = new ArrayList<Long>();
		Resources res = getResources();
		LinearLayout ll = this.findViewById(R.id.VerticalLinearLayout);
		// Without the container layout the method stops after the toast, leaving the new lists
		// empty.
		if(ll == null)
		{
			Toast.makeText(this.getApplicationContext(), "Could not get linear layout", Toast.LENGTH_LONG).show();
			return;
		}
		ll.removeAllViews();
		//
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean bShowDescriptionOnComputePage = sharedPrefs.getBoolean("ShowDescriptionOnComputePage", false);
		boolean bShowFieldDescriptionsOnComputePage = sharedPrefs.getBoolean("ShowFieldDescriptionsOnComputePage", false);
		// Form description header, shown only when the preference is on and the description is not
		// empty.
		if(bShowDescriptionOnComputePage && frm.getDescription().length() > 0)
		{
			TextView tv = new TextView(this.getApplicationContext());
			tv.setText(frm.getDescription());
			int nDescriptionColor = bDarkMode ? Color.rgb(0x03, 0x9b, 0xe5) : Color.BLUE;
			tv.setTextColor(nDescriptionColor);
			tv.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			tv.setTypeface(null, bDarkMode ? Typeface.NORMAL : Typeface.BOLD);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			tv.setPadding(10, 5, 10, 5);
			ll.addView(tv);
			// An empty row with only padding and a background in the text colour, which draws a
			// thin bar under the description.
			LinearLayout linearlayout_label = new LinearLayout(this.getApplicationContext());
			linearlayout_label.setOrientation(LinearLayout.HORIZONTAL);
			linearlayout_label.setGravity(Gravity.CENTER_VERTICAL);
			linearlayout_label.setPadding(10, 1, 10, 5);
			int nMetaDataColor = nTextColour;
			linearlayout_label.setBackgroundColor(nMetaDataColor);
			ll.addView(linearlayout_label);
		}
		// nInputID gives each input control its own view ID counting up from 0 in field order.
		nSelectedOption = 0;
		int nInputID = 0;
		int nMaxCount = formFields.size();
		for(i = 0; i < nMaxCount; i++)
		{
			// Set a boolean to show the field (depending on its dependency on another field/value)
			boolean bShowField = true;
			String fieldDescription = formFields.get(i).getDescription();
			// A description beginning with "!" is a visibility rule of the form "!Name=Value" and
			// is never shown as text. For example "!Status=Done" shows this field only while the
			// spinner named Status shows "Done".
			if(fieldDescription.startsWith("!"))
			{	String strSubDescription = fieldDescription.substring(1);
				String[] parts = strSubDescription.split("[=]");	// Split by equal sign
				// A rule that does not split into exactly two parts, such as "!A=B=C", is ignored
				// and the field is shown.
				if(parts.length == 2)
				{
					String strDependentField = parts[0];
					String strDependentValue = parts[1];
					// Now search for form field with the dependent name
					int nDependent = -1;
					for(int j = 0; j < nMaxCount; j++)
					{	if(formFields.get(j).getName().compareTo(strDependentField) == 0)
						{
							nDependent = j;
							break;
						}
					}
					// Only controls already built in this pass can be checked, so the named field
					// must come earlier in the form; a later field, an unknown name or a control
					// that is not a Spinner leaves the field shown.
					if(nDependent >= 0 && m_ListInputControls.size() > nDependent)
					{	View view = m_ListInputControls.get(nDependent);
						if(view instanceof Spinner)
						{	String strValue = ((Spinner)view).getSelectedItem().toString();
							bShowField = (strValue.compareTo(strDependentValue) == 0);		// Only show the view if the dependent value is the selected one
						}
					}
				}
			}
			LinearLayout linearlayout_label = new LinearLayout(this.getApplicationContext());
			linearlayout_label.setOrientation(LinearLayout.HORIZONTAL);
			linearlayout_label.setGravity(Gravity.CENTER_VERTICAL);
			linearlayout_label.setPadding(5, 1, 5, 1);
			// Form Field Name
			TextView tv_formfieldname = new TextView(this.getApplicationContext());
			nFlags = formFields.get(i).getFlags();
			// Bit 0x01 marks a field as optional, the same bit OnSubmit tests; for example flags
			// 0x10 get a star and 0x11 do not.
			if(bIndicateRequiredFields && (nFlags & 0x01) == 0)
				strRequiredStar = "*";
			else
				strRequiredStar = "";
			tv_formfieldname.setText(formFields.get(i).getName() + strRequiredStar);
			tv_formfieldname.setTextColor(nTextColour);
			tv_formfieldname.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			tv_formfieldname.setTypeface(null, bDarkMode ? Typeface.NORMAL : Typeface.BOLD);
			tv_formfieldname.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			Drawable select = res.getDrawable(R.drawable.select);
			tv_formfieldname.setBackgroundDrawable(select);
			// Form Field Value
			LinearLayout linearlayout_value = new LinearLayout(this.getApplicationContext());
			linearlayout_value.setOrientation(LinearLayout.HORIZONTAL);
			linearlayout_value.setGravity(Gravity.CENTER_VERTICAL);
			linearlayout_value.setPadding(5, 3, 5, 3);
			//
			FormField field = formFields.get(i);
			//
			String fieldType = field.getType();
			// Text field: its subtype picks the keyboard, and an unknown subtype keeps the
			// EditText default input type.
			if(fieldType.compareToIgnoreCase("text") == 0)
			{
				EditText et = new EditText(this);
				et.setId(nInputID++);
				String strSubtype = formFields.get(i).getSubtype();
				if(strSubtype.equalsIgnoreCase("string"))
					et.setInputType(InputType.TYPE_CLASS_TEXT);
				if(strSubtype.equalsIgnoreCase("stringmultiline"))
					et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
				if(strSubtype.equalsIgnoreCase("stringallcaps"))
					et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
				// The first three subtype checks stand alone, while "stringwordcaps", "int" and
				// "double" form one if-else chain; "int" allows signed whole numbers and "double"
				// adds a decimal point.
				if(strSubtype.equalsIgnoreCase("stringwordcaps"))
					et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
				else if(strSubtype.equalsIgnoreCase("int"))
					et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
				else if(strSubtype.equalsIgnoreCase("double"))
					et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
				// Input text stays black in both modes because it is drawn on the
				// edit_text_background drawable.
				et.setTextColor(Color.BLACK);
				Drawable background = getResources().getDrawable(R.drawable.edit_text_background);
				et.setBackgroundDrawable(background);
				// Set the value from the form data values(s)
				if(formDataValues.size() > i)
				{
					FormDataValue formDataValue = formDataValues.get(i);
					String strValue = formDataValue.getValue();
					et.setText(strValue);
				}
				et.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				linearlayout_value.addView(et);
				m_ListInputControls.add(et);
			}
			else if(fieldType.compareToIgnoreCase("date") == 0)
			{	final EnterDataActivity host = this;
				final EditText et = new EditText(this);
				// Not focusable in touch mode, so a tap fires the click listener instead of
				// bringing up the keyboard.
				et.setFocusableInTouchMode(false);
				et.setId(nInputID++);
				et.setOnClickListener(new View.OnClickListener()
				{	public void onClick(View v)
					{	LayoutInflater li = LayoutInflater.from(host);
						View view_dialog = li.inflate(R.layout.pick_date_layout, null);
						final DatePicker datePicker = view_dialog.findViewById(R.id.datePicker);
						// The current text is parsed by Utils.StringToDateInfo to seed the picker.
						Utils.DateInfo dateInfo = Utils.StringToDateInfo(et.getText().toString());
						// DatePicker counts months from 0 while DateInfo counts from 1, so the
						// stored month is lowered by one; a stored month 3 opens the picker at
						// index 2.
						datePicker.init(dateInfo.year, dateInfo.month - 1, dateInfo.day, null);
						new AlertDialog.Builder(host, AlertDialog.THEME_HOLO_LIGHT).setTitle("Select date")
								.setView(view_dialog).setPositiveButton("OK", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								Utils.DateInfo dateInfo = new Utils.DateInfo();
								dateInfo.year = datePicker.getYear();
								// The picker's month is raised by one again before formatting, so
								// index 2 is saved as month 3.
								dateInfo.month = datePicker.getMonth() + 1;
								dateInfo.day = datePicker.getDayOfMonth();
								String strDate = Utils.DateInfoToString(dateInfo);
								et.setText(strDate);
								// Only a confirmed choice marks the record changed; Cancel leaves
								// the text and the flag as they were.
								m_bDirty = true;
							}
						}).setNegativeButton("Cancel", null).show();
					}
				});
				et.setTextColor(Color.BLACK);
				Drawable background = getResources().getDrawable(R.drawable.edit_text_background);
				et.setBackgroundDrawable(background);
				// Set the value from the form data values(s)
				if(formDataValues.size() > i)
				{
					FormDataValue formDataValue = formDataValues.get(i);
					String strValue = formDataValue.getValue();
					et.setText(strValue);
				}
				et.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				linearlayout_value.addView(et);
				m_ListInputControls.add(et);
			}
			else if(fieldType.compareToIgnoreCase("time") == 0)
			{	final EnterDataActivity host = this;
				final EditText et = new EditText(this);
				et.setFocusableInTouchMode(false);
				et.setId(nInputID++);
				et.setOnClickListener(new View.OnClickListener()
				{	public void onClick(View v)
					{	LayoutInflater li = LayoutInflater.from(host);
						View view_dialog = li.inflate(R.layout.pick_time_layout, null);
						final TimePicker timePicker = view_dialog.findViewById(R.id.timePicker);
						Utils.TimeInfo timeInfo = Utils.StringToTimeInfo(et.getText().toString());
						timePicker.setHour(timeInfo.hour);
						timePicker.setMinute(timeInfo.minute);
						new AlertDialog.Builder(host, AlertDialog.THEME_HOLO_LIGHT).setTitle("Select time")
								.setView(view_dialog).setPositiveButton("OK", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								Utils.TimeInfo timeInfo = new Utils.TimeInfo();
								timeInfo.hour = timePicker.getHour();
								timeInfo.minute = timePicker.getMinute();
								String strTime = Utils.TimeInfoToString(timeInfo);
								et.setText(strTime);
								// Only OK marks the record changed.
								m_bDirty = true;
							}
						}).setNegativeButton("Cancel", null).show();
					}
				});
				et.setTextColor(Color.BLACK);
				Drawable background = getResources().getDrawable(R.drawable.edit_text_background);
				et.setBackgroundDrawable(background);
				// Set the value from the form data values(s)
				if(formDataValues.size() > i)
				{
					FormDataValue formDataValue = formDataValues.get(i);
					String strValue = formDataValue.getValue();
					et.setText(strValue);
				}
				et.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				linearlayout_value.addView(et);
				m_ListInputControls.add(et);
			}
			else if(fieldType.compareToIgnoreCase("checkbox") == 0)
			{
				CheckBox cb = new CheckBox(this);
				cb.setId(nInputID++);
				cb.setTextColor(nTextColour);
				cb.setText(field.getName());
				cb.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				linearlayout_value.addView(cb);
				// Set the value from the form data values(s)
				if(formDataValues.size() > i)
				{
					FormDataValue formDataValue = formDataValues.get(i);
					String strValue = formDataValue.getValue();
					// Any case of "yes" checks the box and any other stored text clears it;
					// getFieldValue writes back "Yes" or "No".
					if(strValue.compareToIgnoreCase("yes") == 0)
						cb.setChecked(true);
					else
						cb.setChecked(false);
				}
				m_ListInputControls.add(cb);
			}
			else if(fieldType.compareToIgnoreCase("spinner") == 0)
			{
				String strSubtype = formFields.get(i).getSubtype();
				// An empty subtype builds a single-choice spinner and "multi" builds a
				// MultiSpinner.
				if(strSubtype.length() == 0)	// Regular spinner
				{
					Spinner sp = new Spinner(this);
					sp.setId(nInputID++);
					List<String> items = new ArrayList<String>();
					// Options are separated by "|" (a regex character class holding a literal
					// pipe), so "Red|Green|Blue" gives three items.
					String[] split = field.getOptions().split("[|]");
					for(int j = 0; j < split.length; j++)
						items.add(split[j]);
					ArrayAdapter<String> adp;
					adp = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
					adp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					sp.setAdapter(adp);
					sp.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
					linearlayout_value.addView(sp);
					nFlags = formFields.get(i).getFlags();
					boolean bChaining = false;
					nSelectedOption = 0;
					// Flag bit 0x10 marks a chaining spinner, whose changes rebuild the whole
					// form.
					if((nFlags & 0x10) != 0)
						bChaining = true;
					// Set the value from the form data values(s)
					if(formDataValues.size() > i)
					{
						FormDataValue formDataValue = formDataValues.get(i);
						strEntry = formDataValue.getValue();
						// The stored value must match an item exactly, case included; with no
						// match the first item, position 0, is selected.
						for(int j = 0; j < items.size(); j++)
						{
							if(items.get(j).compareTo(strEntry) == 0)
							{
								nSelectedOption = j;
								break;
							}
						}
					}
					// The forced position goes to every chaining spinner in the form, not only the
					// one that changed.
					if(bChaining && nPreferredSpinnerSelection >= 0)
						nSelectedOption = nPreferredSpinnerSelection;
					// The initial position is set without animation, and the selection listener is
					// attached after it.
					sp.setSelection(nSelectedOption, false);
					if(bChaining)	// Used for chaining spinners
					{
						final EnterDataActivity host = this;
						sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
						{
							public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
							{
								// A new choice rebuilds the form from this call's db, form and
								// field list with nCount one higher and the chosen position, so
								// "!" rules are checked again against the new value.
								host.PopulateForm(db, frm, formFields, bIndicateRequiredFields,
								nCount + 1, position);
							}

							public void onNothingSelected(AdapterView<?> parent)
							{

							}
						});
					}
					m_ListInputControls.add(sp);
				}
				else if(strSubtype.compareTo("multi") == 0)	// MultiSpinner
				{
					MultiSpinner sp = new MultiSpinner(this);
					sp.setId(nInputID++);
					List<String> items = new ArrayList<String>();
					String[] split = field.getOptions().split("[|]");
					for(int j = 0; j < split.length; j++)
						items.add(split[j]);
					// Set the value from the form data values(s)
					if(formDataValues.size() > i)
					{
						FormDataValue formDataValue = formDataValues.get(i);
						strEntry = formDataValue.getValue();
						// A stored multi-choice value is a comma list; "Red,Blue" selects those
						// two items.
						String[] strings = strEntry.split(",");	// Split by comma
						int nDivCount = strings.length;
						// split(",") gives an empty array only for text made of commas alone, such
						// as ",,"; an empty string still gives one empty part.
						if(nDivCount <= 0)	// Empty string
							strEntry = "";
						// The activity is passed as the MultiSpinner listener, and its
						// onItemsSelected does nothing.
						sp.setItems(items, strEntry, this);
						// Select the appropriate options
						List<String> options = sp.getItems();
						int nOptionCount = options.size();
						// Every option is cleared first and then selected if it equals one stored
						// part exactly, so "Red, Blue" with a space does not match the item
						// "Blue".
						for(int j = 0; j < nOptionCount; j++)
						{
							sp.setSelected(j, false);
							for(int k = 0; k < nDivCount; k++)
							{
								if(options.get(j).compareTo(strings[k]) == 0)
								{
									sp.setSelected(j, true);
									break;
								}
							}
						}
					}
					else
						sp.setItems(items, "", this);
					sp.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
					linearlayout_value.addView(sp);
					m_ListInputControls.add(sp);
				}
			}
			else if(fieldType.compareToIgnoreCase("location") == 0)
			{
				final EnterDataActivity host = this;
				LinearLayout ll_gps = new LinearLayout(this);
				ll_gps.setOrientation(LinearLayout.HORIZONTAL);
				final EditText et = new EditText(this);
				et.setId(nInputID++);
				et.setTextColor(Color.BLACK);
				Drawable background = getResources().getDrawable(R.drawable.edit_text_background);
				et.setBackgroundDrawable(background);
				// Set the value from the form data values(s)
				if(formDataValues.size() > i)
				{
					FormDataValue formDataValue = formDataValues.get(i);
					String strValue = formDataValue.getValue();
					et.setText(strValue);
				}
				// Weights of 0.9 for the text and 0.05 for each button share the row width.
				et.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 0.9f));
				ImageButton ibMap = new ImageButton(this);
				ibMap.setImageResource(R.drawable.ic_map);
				LinearLayout.LayoutParams lpMap = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.MATCH_PARENT, 0.05f);
				lpMap.setMargins(0, 3, 0, -8);
				ibMap.setLayoutParams(lpMap);
				ibMap.setOnClickListener(new View.OnClickListener()
				{	public void onClick(View v)
					{	String text = et.getText().toString();
						// Only the first two comma parts are used, as latitude and longitude;
						// "-33.8688197,151.2092955,58" opens a map query for
						// "-33.8688197,151.2092955".
						String[] coordinates = text.split(",");
						if(coordinates.length >= 2)
						{
							try
							{
								double lat = Double.parseDouble(coordinates[0]);
								double lng = Double.parseDouble(coordinates[1]);
								String strLatLong = Double.toString(lat) + "," + Double.toString(lng);
								String url = "https://maps.google.com/maps?q=" + strLatLong;
								Intent i = new Intent(Intent.ACTION_VIEW);
								i.setData(Uri.parse(url));
								host.startActivity(i);
							}
							catch(NumberFormatException ex)
							{
								// A part that is not a number shows "Invalid coordinates"; fewer
								// than two parts shows "No coordinates".
								Toast.makeText(host, "Invalid coordinates", Toast.LENGTH_LONG).show();
							}
						}
						else
							Toast.makeText(host, "No coordinates", Toast.LENGTH_LONG).show();
					}
				});
				ImageButton ibGps = new ImageButton(this);
				ibGps.setImageResource(R.drawable.ic_gps);	// Requires permission
				// android.permission.ACCESS_FINE_LOCATION
				LinearLayout.LayoutParams lpGps = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.MATCH_PARENT, 0.05f);
				lpGps.setMargins(0, 3, 0, -8);
				ibGps.setLayoutParams(lpGps);
				ibGps.setOnClickListener(new View.OnClickListener()
				{	public void onClick(View v)
					{	boolean bLocationValid = false;
						// Permission is checked again at the moment of the press; without it the
						// field is left unchanged and the toast below is shown.
						if(ContextCompat.checkSelfPermission(host, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
						{
							if(m_locationProvider != null)
							{
								// Takes the GPS provider's last known fix instead of waiting for a
								// new one, so it can be null before any fix has arrived.
								m_lastLocation = m_locationProvider.getLastKnownLocation(LocationManager.GPS_PROVIDER);
								if(m_lastLocation != null)	// May return a null last known location
								{
									bLocationValid = true;
									double dLatitude = m_lastLocation.getLatitude();
									double dLongitude = m_lastLocation.getLongitude();
									double dAltitude = m_lastLocation.getAltitude();
									// Latitude and longitude keep up to seven decimals, with
									// trailing zeros dropped, and altitude is rounded to whole
									// units. For example, -33.86881972, 151.2092955 and altitude
									// 58.4 give "-33.8688197,151.2092955,58". The point is used
									// whatever the locale, since the parts are joined by commas.
									DecimalFormat decimalFormat9 = new DecimalFormat("#.#######", DecimalFormatSymbols.getInstance(Locale.US));
									String strLatitude = decimalFormat9.format(dLatitude);
									String strLongitude = decimalFormat9.format(dLongitude);
									DecimalFormat decimalFormat0 = new DecimalFormat("#", DecimalFormatSymbols.getInstance(Locale.US));
									String strAltitude = decimalFormat0.format(dAltitude);
									String strLocation = strLatitude + "," + strLongitude + "," + strAltitude;
									// This updates the text in the edit text box
									et.setText(strLocation);
									m_bDirty = true;
								}
							}
							else			// Try to reacquire
							{	m_locationProvider = (LocationManager)host.getSystemService(Context.LOCATION_SERVICE);
								// Define a listener that responds to location updates
								m_locationListener = new LocationListener()
								{
									public void onLocationChanged(Location location)
									{
										m_lastLocation = location;
									}

									public void onStatusChanged(String provider, int status, Bundle extras)
									{
									}

									public void onProviderEnabled(String provider)
									{
									}

									public void onProviderDisabled(String provider)
									{
									}
								};
								m_locationProvider.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0, m_locationListener);
							}
						}
						if (!bLocationValid)
							Toast.makeText(host, "Location not available", Toast.LENGTH_LONG).show();
					}
				});
				ll_gps.addView(et);
				ll_gps.addView(ibMap);
				ll_gps.addView(ibGps);
				ll_gps.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				linearlayout_value.addView(ll_gps);
				m_ListInputControls.add(et);
			}
			else if(fieldType.compareToIgnoreCase("autoindex") == 0)
			{	String strPrefix = "";
				int nFieldWidth = 1;
				int nDefaultVal = 1;
				int nIncrement = 1;
				String[] parts = field.getOptions().split("[,]");		// Note that parts[0] is the prefix
				if(parts.length >= 1)
				{	strPrefix = parts[0];
					if(parts.length >= 2)
					{
						try
						{
							nFieldWidth = Integer.parseInt(parts[1]);
						}
						catch(NumberFormatException ex)
						{
						}
						if(parts.length >= 3)
						{
							try
							{
								nDefaultVal = Integer.parseInt(parts[2]);
							}
							catch(NumberFormatException ex)
							{
							}
							if(parts.length >= 4)
							{
								try
								{
									nIncrement = Integer.parseInt(parts[3]);
								}
								catch(NumberFormatException ex)
								{
								}
							}
						}
					}
				}
				EditText et = new EditText(this);
				et.setId(nInputID++);
				// Typed text is shown in capitals.
				et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
				et.setTextColor(Color.BLACK);
				Drawable background = getResources().getDrawable(R.drawable.edit_text_background);
				et.setBackgroundDrawable(background);
				// Set the value from the form data values(s)
				if(formDataValues.size() > i)
				{
					FormDataValue formDataValue = formDataValues.get(i);
					String strValue = formDataValue.getValue();
					et.setText(strValue);
				}
				else
				{
					// Get the highest value of this auto index for this form
					int nHighestIndex = db.getLargestNumericValueForFieldInAllFormDataForForm(currentFormID, field.getFormFieldID());
					String strIndex;
					int nNumberToAppend;
					if(nHighestIndex >= 0)
						nNumberToAppend = nHighestIndex + nIncrement;
					else
						nNumberToAppend = nDefaultVal;
					// Width 0 gives no padding, so 8 becomes "S8".
					if(nFieldWidth == 0)
						strIndex = strPrefix + String.format("%d", nNumberToAppend);
					else
						strIndex = strPrefix + String.format("%0" + Integer.toString(nFieldWidth) + "d", nNumberToAppend);
					et.setText(strIndex);
					// A generated value marks the record changed. A rebuild fills this field from
					// its control, so the index is not worked out again.
					m_bDirty = true;
				}
				et.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				linearlayout_value.addView(et);
				m_ListInputControls.add(et);
			}
			else if(fieldType.compareToIgnoreCase("photo") == 0)
			{
				final EnterDataActivity host = this;
				LinearLayout ll_photo = new LinearLayout(this);
				ll_photo.setOrientation(LinearLayout.HORIZONTAL);
				final EditText editTextPhoto = new EditText(this);
				editTextPhoto.setId(nInputID++);
				editTextPhoto.setTextColor(Color.BLACK);
				Drawable background = getResources().getDrawable(R.drawable.edit_text_background);
				editTextPhoto.setBackgroundDrawable(background);
				// Set the value from the form data values(s)
				if(formDataValues.size() > i)
				{
					FormDataValue formDataValue = formDataValues.get(i);
					String strValue = formDataValue.getValue();
					editTextPhoto.setText(strValue);
				}
				editTextPhoto.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 0.9f));
				ImageButton ibPhoto = new ImageButton(this);
				ibPhoto.setImageResource(R.drawable.ic_photo);
				LinearLayout.LayoutParams lpPhoto = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.MATCH_PARENT, 0.05f);
				lpPhoto.setMargins(0, 3, 0, -8);
				ibPhoto.setLayoutParams(lpPhoto);
				ibPhoto.setOnClickListener(new View.OnClickListener()
				{	public void onClick(View v)
					{	ViewPhoto(editTextPhoto.getText().toString());
					}
				});
				ImageButton ibBrowse = new ImageButton(this);
				ibBrowse.setImageResource(R.drawable.ic_open);
				LinearLayout.LayoutParams lpBrowse = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.MATCH_PARENT, 0.05f);
				lpBrowse.setMargins(0, 3, 0, -8);
				ibBrowse.setLayoutParams(lpBrowse);
				ibBrowse.setOnClickListener(new View.OnClickListener()
				{	public void onClick(View v)
					{	m_bDirty = true;
						BrowseForPhoto(editTextPhoto);
					}
				});
				ImageButton ibCamera = new ImageButton(this);
				ibCamera.setImageResource(R.drawable.ic_camera);
				LinearLayout.LayoutParams lpCamera = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.MATCH_PARENT, 0.05f);
				lpCamera.setMargins(0, 3, 0, -8);
				ibCamera.setLayoutParams(lpCamera);
				ibCamera.setOnClickListener(new View.OnClickListener()
				{	public void onClick(View v)
				   {   m_bDirty = true;
				   	TakePhoto(editTextPhoto);
				   }
				});
				ll_photo.addView(editTextPhoto);
				ll_photo.addView(ibPhoto);
				ll_photo.addView(ibBrowse);
				ll_photo.addView(ibCamera);
				ll_photo.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				linearlayout_value.addView(ll_photo);
				m_ListInputControls.add(editTextPhoto);
			}
			if(fieldType.compareToIgnoreCase("checkbox") != 0)
				linearlayout_label.addView(tv_formfieldname);
			LinearLayout linearlayout_metadata = null;
			// Field descriptions are shown only when the preference is on, the text is not empty
			// and it is not a "!" rule.
			if(bShowFieldDescriptionsOnComputePage && (!fieldDescription.startsWith("!")) && fieldDescription.length() > 0)
			{
				TextView tv_metadata = new TextView(this.getApplicationContext());
				tv_metadata.setText(fieldDescription);
				int nMetaDataColor = bDarkMode ? Color.rgb(0x03, 0x9b, 0xe5) : Color.BLUE;
				tv_metadata.setTextColor(nMetaDataColor);
				tv_metadata.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				tv_metadata.setTypeface(null, Typeface.ITALIC);
				tv_metadata.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				linearlayout_metadata = new LinearLayout(this.getApplicationContext());
				linearlayout_metadata.setOrientation(LinearLayout.HORIZONTAL);
				linearlayout_metadata.setGravity(Gravity.CENTER_VERTICAL);
				linearlayout_metadata.setPadding(10, 1, 10, 5);
				linearlayout_metadata.addView(tv_metadata);
			}
			// A hidden field adds none of its views to the layout, but its control and IDs are
			// still appended to the lists, so positions stay aligned with formFields.
			if(bShowField)
			{
				ll.addView(linearlayout_label);
				if(linearlayout_metadata != null)
					ll.addView(linearlayout_metadata);
				ll.addView(linearlayout_value);
			}
			// Records the stored row ID for each field, or -1 when this field has no stored value
			// yet.
			if(formDataValues.size() > i)
			{
				FormDataValue formDataValue = formDataValues.get(i);
				m_ListFormDataValueIDs.add(formDataValue.getFormDataValueID());
			}
			else
				m_ListFormDataValueIDs.add(Long.valueOf(-1));
			m_ListInputVariableIDs.add(formFields.get(i).getFormFieldID());
		}
		// Either submit or update button
		String strButton = currentFormDataID >= 0 ? "Update" : "Submit";
		Button btnSubmit = new Button(this.getApplicationContext());
		btnSubmit.setText(strButton);
		btnSubmit.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		btnSubmit.setTextColor(Color.BLACK);
		Drawable green_round_action_drawable = res.getDrawable(R.drawable.green_round_button);
		btnSubmit.setBackgroundDrawable(green_round_action_drawable);
		btnSubmit.setPadding(0, 10, 0, 10);
		// The click listener calls OnSubmit on the activity through this alias.
		final EnterDataActivity parent = this;
		btnSubmit.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Perform action on click
				parent.OnSubmit(v);
			}
		});
		// Add the button to the linear layout
		LinearLayout ll_submit = new LinearLayout(this.getApplicationContext());
		ll_submit.setOrientation(LinearLayout.HORIZONTAL);
		ll_submit.setGravity(Gravity.CENTER_VERTICAL);
		ll_submit.setPadding(5, 15, 5, 1);
		ll_submit.addView(btnSubmit);
		ll.addView(ll_submit);
	}

	/**
	 * Opens a stored photo in another app: the file name is joined to the form's photo directory
	 * and shared as a FileProvider content URI.
	 */
	public void ViewPhoto(String strFilename)
	{
		if(strFilename.isEmpty())
		{
			Toast.makeText(this, "No photo to view", Toast.LENGTH_LONG).show();
			return;
		}
		String strDataDirectory = Utils.getPhotoDir(this, currentFormID);
		// An empty photo directory from Utils.getPhotoDir stops here without any message.
		if(strDataDirectory.isEmpty())
			return;
		File fileLocation = new File(strDataDirectory + "/" + strFilename);
		try
		{   
			Intent intent = new Intent();
			intent.setAction(android.content.Intent.ACTION_VIEW);
			// The authority is the package name plus ".provider", which has to match the
			// FileProvider the app declares.
			Uri path = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", fileLocation);
			intent.setDataAndType(path, "image/*");
			// The viewer app gets temporary read access to the URI.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			// Any exception, such as one from FileProvider or a missing viewer, ends in the toast
			// below.
			startActivity(intent);
		}
		catch(Exception ex)
		{   Toast.makeText(this, "An error ocurred viewing the photo", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Starts the gallery picker; etPhoto keeps the target box because onActivityResult receives
	 * only the request code and the result.
	 */
	public void BrowseForPhoto(EditText editTextPhoto)
	{	this.etPhoto = editTextPhoto;
		try
		{   Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			// The pick comes back in onActivityResult under REQUEST_BROWSE_PHOTO, which copies the
			// file into the photo directory.
			startActivityForResult(photoPickerIntent, REQUEST_BROWSE_PHOTO);
		}
		catch(ActivityNotFoundException ex)
		{
			Toast.makeText(this, "An error occurred while trying to browse for a photo", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Starts the camera app writing a new JPEG straight into the form's photo directory, and keeps
	 * the target box and the output URI for onActivityResult.
	 */
	@SuppressLint("NewApi")
	public void TakePhoto(EditText editTextPhoto)
	{	this.etPhoto = editTextPhoto;
		PackageManager pm = this.getPackageManager();
		// Devices without a camera feature, or with no package manager, stop here with a message.
		if(pm == null || !pm.hasSystemFeature(PackageManager.FEATURE_CAMERA))
		{   Toast.makeText(this, "No camera found on this device", Toast.LENGTH_LONG).show();
			return;
		}
		try
		{
			Time now = new Time();
			now.setToNow();
			String strDataDirectory = Utils.getPhotoDir(this, currentFormID);
			// An empty photo directory stops here without any message.
			if(strDataDirectory.isEmpty())
				return;
			// The photo filename is made from the local timestamp
			String strFilename = "IMG_" + now.format("%Y%m%d_%H%M%S") + ".jpg";
			// The name follows "IMG_" plus year, month, day, "_" and hour, minute, second, plus
			// ".jpg", so two photos taken in the same second get the same name.
			File fileLocation = new File(strDataDirectory, strFilename);
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			photoFileUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", fileLocation);
			if(photoFileUri != null)
			{
				try
				{
					// resolveActivity returns null when no app can capture an image, and that case
					// shows a message instead.
					if(intent.resolveActivity(getPackageManager()) != null)
					{
						List<ResolveInfo> resInfoList = getApplicationContext().getPackageManager().queryIntentActivities(intent,
						PackageManager.MATCH_DEFAULT_ONLY);
						// Each app that can handle the capture gets read and write access to the
						// URI so it can write the image file.
						for(ResolveInfo resolveInfo : resInfoList)
						{
							String packageName = resolveInfo.activityInfo.packageName;
							grantUriPermission(packageName, photoFileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION
							| Intent.FLAG_GRANT_READ_URI_PERMISSION);
						}
					}
					else
					{
						Toast.makeText(this, "No camera app is available", Toast.LENGTH_LONG).show();
						return;
					}
					// EXTRA_OUTPUT tells the camera app where to save the full image, so
					// onActivityResult uses photoFileUri rather than the returned intent.
					intent.putExtra(MediaStore.EXTRA_OUTPUT, photoFileUri);
					startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
				}
				catch(Exception ex)
				{
					Toast.makeText(this, "A problem occurred when taking a photo", Toast.LENGTH_LONG).show();
				}
			}
			else
				Toast.makeText(this, "Invalid location for photo", Toast.LENGTH_LONG).show();
		}
		catch(Exception e)
		{   Toast.makeText(this, "Could not start camera", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns the text after the last "/" in the URI path: "/a/b.jpg" gives "b.jpg", while a path
	 * that ends in "/" or has no "/" gives "".
	 */
	public static String getFilenameFromUri(Uri uri)
	{
		String strFilename = "";
		String strPath = uri.getPath();
		int nCharLen = strPath.length();
		for(int i = nCharLen - 1; i >= 0; i--)
		{
			if(strPath.charAt(i) == '/')	// The filename starts after the last slash
			{
				// Steps past the slash; the bounds check leaves the result empty when the slash is
				// the last character.
				i++;
				if(i < nCharLen)
					strFilename = strPath.substring(i);
				break;
			}
		}
		return strFilename;
	}

	/**
	 * Finishes both photo flows: a capture stores the chosen file name and scans the file, and a
	 * pick copies the picked image into the photo directory and stores its new name.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{	super.onActivityResult(requestCode, resultCode, data);
		//
		if(requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE)
		{	if(resultCode == RESULT_OK)
			{
				// The output URI set in TakePhoto identifies the capture, because the camera
				// writes to that file.
				if(photoFileUri != null)
				{
					String strDataDirectory = Utils.getPhotoDir(this, currentFormID);
					// The last part of the FileProvider URI path is the file name chosen in
					// TakePhoto.
					String strFilename = getFilenameFromUri(photoFileUri);
					// Assign the photo filename to the edit text
					if(this.etPhoto != null)
					{
						etPhoto.setText(strFilename);
						// etPhoto is cleared so a later result cannot overwrite this field.
						this.etPhoto = null;
					}
					// Scan the new photo
					try
					{   if (!strDataDirectory.isEmpty())
					    MediaScannerConnection.scanFile(this,
					    new String[]{strDataDirectory + "/" + strFilename}, null, null);
					}
					catch(Exception ex)
					{   Toast.makeText(this, "Could not scan photo and/or photo kml file", Toast.LENGTH_SHORT).show();
					}
				}
			}
			else if(resultCode != RESULT_CANCELED)
			{	new AlertDialog.Builder(this).setTitle("Take photo").setMessage("Image capture failed!")
					.setPositiveButton("OK", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
					}
				}).show();
			}
		}
		else if(requestCode == REQUEST_BROWSE_PHOTO)
		{	if(resultCode == RESULT_OK)
			{   // Make a copy of the picked photo in the data directory
				// The picked image comes back as a content URI in the result intent.
				Uri photoUri = data.getData();
				if(photoUri != null)
				{   // Read the data from the photo and write it out to the data directory
					ContentResolver cr = getContentResolver();
					String strType = cr.getType(photoUri);
					String strDataDirectory = Utils.getPhotoDir(this, currentFormID);
					// The last URI segment becomes the base name, and the MIME type adds the
					// extension; a segment "42" with type image/jpeg gives "42.jpg", and other
					// types get no extension.
					String strFilename = photoUri.getLastPathSegment();
					if(strType.compareToIgnoreCase("image/jpeg") == 0)
						strFilename += ".jpg";
					else if(strType.compareToIgnoreCase("image/png") == 0)
						strFilename += ".png";
					String strPhotoPath = strDataDirectory + "/" + strFilename;
					OutputStream fos;
					try
					{
						File f = new File(strPhotoPath);
						// Both paths are made canonical, and the copy must sit directly in the
						// photo directory; a name holding ".." or a separator that points
						// elsewhere is refused with a toast.
						File baseDir = new File(strDataDirectory + "/").getCanonicalFile();
						File parentDir = f.getCanonicalFile().getParentFile();
						if(parentDir == null || !parentDir.equals(baseDir))
						{
							Toast.makeText(this, "Could not copy photo", Toast.LENGTH_LONG).show();
							return;
						}
						// The new file is made writable for all users, not only the owner.
						f.setWritable(true, false);
						fos = new FileOutputStream(f);
						// Copies in 1024-byte chunks until read returns no more data.
						byte[] buf = new byte[1024];
						int len;
						// Both streams are closed however the copy ends.
						try(fos; InputStream in = cr.openInputStream(photoUri))
						{
							while((len = in.read(buf)) > 0)
							{
								fos.write(buf, 0, len);
							}
						}
						// Assign the photo filename to the edit text
						if(this.etPhoto != null)
						{
							// The name is filled in only after the copy finishes; a failed copy
							// leaves the field unchanged and shows a toast.
							etPhoto.setText(strFilename);
							this.etPhoto = null;
						}
					}
					catch(IOException e)
					{
						Toast.makeText(this, "Could not copy photo", Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Shows the created and modified times and user of a saved record; a record that has not been
	 * saved only gets a toast.
	 */
	public void ViewMetaData()
	{
		if(currentFormDataID < 0)
		{
			Toast.makeText(this, "You can only view the metadata after the form data has been submitted", Toast.LENGTH_LONG)
			.show();
			return;
		}
		MySQLiteHelper db = new MySQLiteHelper(this);
		FormData formData = db.getFormData(currentFormDataID);
		String strCreated = "Created: " + formData.getCreated();
		String strModified = "Modified: " + formData.getModified();
		String strUser = "User: " + formData.getUser();
		String strAll = strCreated + "\n" + strModified + "\n" + strUser;
		new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).setTitle("Metadata").setMessage(strAll)
				.setPositiveButton("OK", null).show();
	}

	// Utility function to get the value
	public static String getFieldValue(String fieldType, View view)
	{
		// Turns a control back into its stored text according to the field type. The cast must
		// match the control PopulateForm built for that type; checkboxes give "Yes" or "No",
		// spinners give the selected item's text, and an unknown type gives "".
		String strValue = "";
		if(fieldType.compareToIgnoreCase("text") == 0)
			strValue = ((EditText)view).getText().toString();
		else if(fieldType.compareToIgnoreCase("date") == 0)
			strValue = ((EditText)view).getText().toString();
		else if(fieldType.compareToIgnoreCase("time") == 0)
			strValue = ((EditText)view).getText().toString();
		else if(fieldType.compareToIgnoreCase("checkbox") == 0)
		{
			if(((CheckBox)view).isChecked())
				strValue = "Yes";
			else
				strValue = "No";
		}
		else if(fieldType.compareToIgnoreCase("spinner") == 0)
			strValue = ((Spinner)view).getSelectedItem().toString();
		else if(fieldType.compareToIgnoreCase("location") == 0)
			strValue = ((EditText)view).getText().toString();
		else if(fieldType.compareToIgnoreCase("autoindex") == 0)
			strValue = ((EditText)view).getText().toString();
		else if(fieldType.compareToIgnoreCase("photo") == 0)
			strValue = ((EditText)view).getText().toString();
		return strValue;
	}

	/**
	 * Checks the required fields, then updates the saved record or inserts a new one with all its
	 * values, and closes the screen.
	 */
	public void OnSubmit(View v)
	{
		int i;
		String strTimestamp, strFieldEntry;
		// Get the user name
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Records are stamped with the "UserName" preference, or "me" when it is not set.
		String strUserName = prefs.getString("UserName", "me");
		// Check that all non-optional fields are non-empty
		MySQLiteHelper db = new MySQLiteHelper(this);
		// The field list is read again and indexed against the controls built earlier, so it must
		// come back in the same order and count.
		List<FormField> formFields = db.getAllFormFieldsForForm(currentFormID);
		int nMaxCount = formFields.size();
		for(i = 0; i < nMaxCount; i++)
		{
			FormField field = formFields.get(i);
			int nFlags = field.getFlags();
			// Bit 0x01 means optional; a required field with empty text stops the save, while text
			// made only of spaces counts as filled.
			boolean bOptional = ((nFlags & 0x01) == 0x01);
			String fieldType = field.getType();
			View viewInput = m_ListInputControls.get(i);
			strFieldEntry = getFieldValue(fieldType, viewInput);
			if(bOptional == false && strFieldEntry.isEmpty())
			{
				Toast.makeText(this.getApplicationContext(), "You must enter values for all non-optional fields", Toast.LENGTH_LONG)
				.show();
				// Returning before any write means a failed check saves nothing.
				return;
			}
		}
		// Update mode: stamps the modified time on the record, then writes each field's current
		// value.
		if(currentFormDataID >= 0)		// Form already submitted -- we are in update mode
		{	// Get the form data
			FormData formData = db.getFormData(currentFormDataID);
			formData.setModified(Utils.getCurrentTimestamp());
			db.updateFormData(formData);
			// Get the previous form data values so we can update them
			List<FormDataValue> previousFormDataValues = db.getAllFormDataValuesForFormData(currentFormDataID);
			// Update all of the form data values
			for(i = 0; i < nMaxCount; i++)
			{	FormField field = formFields.get(i);
				String fieldType = field.getType();
				View viewInput = m_ListInputControls.get(i);
				String strValue = getFieldValue(fieldType, viewInput);
				FormDataValue formDataValue = new FormDataValue(currentFormDataID, field.getFormFieldID(), strValue);
				// The stored row ID comes from the list PopulateForm kept, or -1 for a field with
				// no stored value.
				formDataValue.setFormDataValueID(m_ListFormDataValueIDs.get(i));
				// Check if we need to add the value rather than update it
				boolean bExists = false;
				for(int n = 0; n < previousFormDataValues.size(); n++)
				{	FormDataValue previousFormDataValue = previousFormDataValues.get(n);
					// Whether to update or insert is decided by finding a stored value with the
					// same form field ID.
					if(previousFormDataValue.getFormFieldID() == field.getFormFieldID())
					{	bExists = true;
						break;
					}
				}
				if(bExists)
					db.updateFormDataValue(formDataValue);
				else
					db.addFormDataValue(formDataValue);
        	}
			Toast.makeText(this.getApplicationContext(), "Data updated", Toast.LENGTH_LONG).show();
			// The screen closes after an update.
			finish();
			return;
		}
		strTimestamp = Utils.getCurrentTimestamp();
		// A new record gets the same timestamp as both created and modified time.
		FormData formData = new FormData(currentFormID, strTimestamp, strTimestamp, strUserName);
		// Add the form data
		long formDataID = db.addFormData(formData);
		// A negative ID from addFormData counts as a failed insert, and then no values are
		// written.
		if(formDataID < 0)
		{
			Toast.makeText(this.getApplicationContext(), "Could not save form data", Toast.LENGTH_LONG).show();
			return;
		}
		// The new ID is kept, so the record counts as saved from here on.
		currentFormDataID = formDataID;
		for(i = 0; i < nMaxCount; i++)
		{
			FormField field = formFields.get(i);
			String fieldType = field.getType();
			View viewInput = m_ListInputControls.get(i);
			String strValue = getFieldValue(fieldType, viewInput);
			// Each value is linked to the new record ID and its form field ID; the order of
			// inserts follows the field order.
			FormDataValue formDataValue = new FormDataValue(formDataID, field.getFormFieldID(), strValue);
			// Add the form data value
			db.addFormDataValue(formDataValue);
		}
		Toast.makeText(this.getApplicationContext(), "Data saved", Toast.LENGTH_LONG).show();
		finish();
	}

	/**
	 * Multi-choice selections are not tracked here; OnSubmit reads them from the control through
	 * getFieldValue.
	 */
	@Override
	public void onItemsSelected(boolean[] selected)
	{
	}
}
