/*
 * Shows every saved entry of the current form as a list of tappable rows and runs bulk actions on
 * that data from the options menu: statistics, graphing, CSV export, viewing, emailing, import and
 * deletion. The current form ID is read from default shared preferences in onCreate. onResume
 * calls ShowLists, which rebuilds the whole layout and refills two parallel lists that map each
 * row's position to its entry ID. Row taps and long presses set m_nCurrentList from the row view's
 * ID before clickView or longPressView read that index. Export writes quoted CSV to the app's
 * external files folder, view and email reuse that writer under fixed file names, and import
 * parses the same column layout back, matching header columns to form fields.
 */
package norvolin.customdatarecorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * All data lives in the database helper and default shared preferences; the fields below only hold
 * the ID of the form in use and the state of the rows now on screen.
 */
public class ViewDataActivity extends Activity {

	/**
	 * The text view of each displayed row, in on-screen order; ShowLists replaces this list on
	 * every call.
	 */
	ArrayList<View> m_ListControls;
	/**
	 * The entry ID of each displayed row, at the same index as m_ListControls, so screen position
	 * i maps to m_ListFormDataIDs.get(i) after any sorting has been applied.
	 */
	ArrayList<Long> m_ListFormDataIDs;
	/**
	 * Zero-based index of the row last tapped or long-pressed; the row listeners set it from the
	 * view ID minus one just before calling the handler that reads it.
	 */
	int m_nCurrentList = 0;
	
	/**
	 * Both IDs are loaded in onCreate and stay 0 when the preference keys were never written;
	 * currentFormID selects the form that every query, export, import and delete in this activity
	 * works on.
	 */
	long currentCategoryID = 0;
	long currentFormID = 0;

	/**
	 * Orders files by their full path string, ignoring case; because import lists a single folder,
	 * this gives alphabetical order by file name.
	 */
	class IgnoreFileCaseComparator implements Comparator<File>{
	    @Override
	    public int compare(File object1, File object2) {
	        return object1.toString().compareToIgnoreCase(object2.toString());
	    }
	}	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_viewdata);
		
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		// Each key falls back to 0 if it has never been stored.
		currentCategoryID = sharedPref.getLong("CurrentCategoryID", 0);
		currentFormID = sharedPref.getLong("CurrentFormID", 0);
		
	}	
	
	/**
	 * The list is rebuilt on every resume, so returning from the edit or graph screen shows
	 * current data without any result handling.
	 */
	@Override 
	public void onResume()
	{
		ShowLists();
	    super.onResume();
	}	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu; this adds items to the action bar if it is present.
	    getMenuInflater().inflate(R.menu.viewdata, menu);
	    return true;
	}	

	/**
	 * Each menu item ID runs one action and reports the event as handled; any other ID goes to the
	 * platform handler.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

	    switch (item.getItemId()) {
	        case R.id.action_compute_stats:
	        	ComputeStats();
	            return true;
	        case R.id.action_delete_all_data:
	        	DeleteAllData();
	            return true;
	        case R.id.action_email_all_data:
	        	EmailAllData();
	            return true;
	        case R.id.action_export_all_data:
	        	ExportAllData();
	            return true;
	        case R.id.action_graph_field:
	        	GraphField();
	            return true;	            
	        case R.id.action_import_data:
	        	ImportData();
	            return true;
	        case R.id.action_view_all_data:
	        	ViewAllData();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}

	/**
	 * Sums and averages every field that has flag bit 2 set, across all entries of the current
	 * form, and shows the results in one dialog, one block per field.
	 */
	public void ComputeStats()
	{
		MySQLiteHelper db = new MySQLiteHelper(this);	
		
		List<FormField> listFormMasterFields = db.getAllFormFieldsForForm(currentFormID);
		
		// Parallel lists: position k holds the ID of a flagged field and its display name, and the
		// same k indexes the sum and count arrays below.
		ArrayList<Long> lstFieldsToUse = new ArrayList<Long>();
		ArrayList<String> lstFieldNames = new ArrayList<String>();
		
		for (int i=0; i<listFormMasterFields.size(); i++)
		{
			FormField ffmd = listFormMasterFields.get(i);
			// Flag 2 marks fields used for statistics
			if ((ffmd.getFlags() & 2) != 0)
			{
				lstFieldsToUse.add(ffmd.getFormFieldID());
				lstFieldNames.add(ffmd.getName());
			}			
		}
		
		int nFieldsToUse = lstFieldsToUse.size();
		// With no flagged fields, a toast is shown and no entries are read.
		if (nFieldsToUse == 0)
		{
			Toast.makeText(this, "There are no fields flagged for stats computations on this form", Toast.LENGTH_LONG).show();
			return;
		}
		
		double dbl_sums[] = new double[nFieldsToUse];
		int n_counts[] = new int[nFieldsToUse];
		
		for (int i=0; i<nFieldsToUse; i++)
		{
			dbl_sums[i] = 0;
			n_counts[i] = 0;
		}

		List<FormData>formDatas = db.getAllFormsDataForForm(currentFormID);
		
		
		for (int j=0; j < formDatas.size(); j++)
		{
			FormData fd = formDatas.get(j);
			List<FormDataValue> listFormDataValues = db.getAllFormDataValuesForFormData(fd.getFormDataID());
			
			for (int i=0; i < listFormDataValues.size(); i++)
			{
				// Each stored value is checked against every flagged field. A match whose text
				// does not parse as a double is skipped and adds to neither the sum nor the count,
				// so for values "4", "6" and "x" the sum is 10 and the count is 2, giving an
				// average of 5.
				for (int k=0; k<nFieldsToUse; k++)
				{
					if (listFormDataValues.get(i).getFormFieldID() == lstFieldsToUse.get(k))
					{
						try {
							double d_value = Double.parseDouble(listFormDataValues.get(i).getValue());
							dbl_sums[k] += d_value;
							n_counts[k]++;
						} catch (NumberFormatException nfe) {
							
						}					
					}
				}
			}
		}
		
		// Shows at most two decimal places and drops trailing zeros, so 3.14159 prints as "3.14"
		// and 5.0 as "5".
		DecimalFormat df = new DecimalFormat("#.##");
		
		String str_msg = "";
		
		for (int i=0; i<nFieldsToUse; i++)
		{
			// A field with no numeric values at all reports an average of 0 rather than dividing
			// by zero.
			double d_average = 0;
			if (n_counts[i] != 0)
				d_average = dbl_sums[i]/n_counts[i];
			
			double d_total = dbl_sums[i];
			
			String str = lstFieldNames.get(i) + ":\n";
			
			str += "\t\tAverage = " + df.format(d_average) + "\n";

			str += "\t\tTotal = " + df.format(d_total) + "\n";
			
			// A blank line separates each field's block from the one before it.
			if (!str_msg.isEmpty())
				str_msg += "\n";
			str_msg += str;
		}

        new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
        .setIcon(android.R.drawable.ic_dialog_info)
        .setTitle("Statistics")
        .setMessage(str_msg)
        .setPositiveButton("OK", null)
        .show();
		
	}
	
	
	/**
	 * Opens the graph screen; when it closes, onResume rebuilds this list.
	 */
	public void GraphField()
	{
		Intent graphIntent = new Intent(this, GraphActivity.class);
		startActivityForResult(graphIntent, 0);		
	}
	
	
	/**
	 * Splits one CSV line into fields on commas that lie outside double quotes. Tracing "a",b: the
	 * quote at 0 opens a quoted span and the quote at 2 closes it, so only the comma at 3 is
	 * recorded, giving split points 0 and 3. Slicing gives "a" (with its quotes) and ,b, which are
	 * trimmed to a and b. An empty line yields a zero-length array. A trailing comma yields a
	 * final empty field.
	 */
	String[] TokeniseCSVRow(String str_row_data)
	{
		int len = str_row_data.length();
		
		ArrayList<Integer> arr_indices = new ArrayList<Integer>(0);
		
		// If there are any characters at all, then there is at least one field !
		if (len > 0)
			arr_indices.add(0);

		boolean b_inside_quotes = false;
		
		for (int i=0; i<len; i++)
		{
			char c = str_row_data.charAt(i);
			
			// A comma inside a quoted span is data, not a separator. The recorded position is the
			// comma itself, so each later field begins with that comma until it is stripped below.
			if (!b_inside_quotes && c == ',')
			{
				arr_indices.add(i);
			}
			
			// Every quote character flips the state, so a doubled quote inside a field opens a
			// span and closes it again right away.
			if (c == '"')
				b_inside_quotes = !b_inside_quotes;
		}
		
		int nsz = arr_indices.size();
		
		// Now allocate a string for each field
		
		String[] retvals = new String[nsz];
		
		int start_index;
		int end_index;
		for (int i=0; i<nsz; i++)
		{
			start_index = arr_indices.get(i);
			// Each field runs from its own split point up to the next one; the last field runs to
			// the end of the line.
			if (i+1 < nsz)
			{
				end_index = arr_indices.get(i+1);
				retvals[i] = str_row_data.substring(start_index, end_index);
			}
			else
			{
				retvals[i] = str_row_data.substring(start_index);				
			}
			
			// Now strip off any leading comma or " characters
			if (retvals[i].startsWith(","))
				retvals[i] = retvals[i].substring(1);

			if (retvals[i].startsWith("\""))
				retvals[i] = retvals[i].substring(1);
			
			if (retvals[i].endsWith("\""))
				retvals[i] = retvals[i].substring(0, retvals[i].length()-1);
		}
		
		return retvals;
	}
	
	
	/**
	 * Reads a CSV file laid out the way ExportAllDataInternal writes it and adds one new entry per
	 * non-empty data line to the current form. The header line must name form fields, or location
	 * triples, in any order. If any column fails to match, the whole file is rejected before a
	 * single row is added. Finishes with a toast giving the row count and a rebuilt list.
	 */
	public void ImportDataFromFile(File file, String str_filename, MySQLiteHelper db)
	{
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Each imported entry is attributed to the stored user name, or "me" if none has been
		// saved.
		String str_user_name = sharedPref.getString("UserName", "me");

		try {
	        InputStream instream = new FileInputStream(file);

            // Get the object of DataInputStream
            DataInputStream in = new DataInputStream(instream);
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String strLine;

            int nRowsAdded = 0;
            
            // First read lines from the file to ensure field names match what we expect
            // File on disk should correspond exactly to what we export !
            
            strLine = br.readLine();
            
            // A missing or empty header line skips matching and reading, closes the file and
            // reports 0 rows imported.
            if (strLine != null && strLine.length() > 0)
            {
            	boolean bFieldFound = true;
            	
            	String[] field_names = TokeniseCSVRow(strLine.trim());
            	List<FormField> listFormFields = db.getAllFormFieldsForForm(currentFormID);

            	int nFields = listFormFields.size();
            	int nRowFields = field_names.length;
            	
            	// For each header column, the ID of the matched field (or -1) and its type; a
            	// location field fills three consecutive slots with the same ID.
            	long[] ids = new long[nRowFields];
            	String[] types = new String[nRowFields];
            	
            	for (int i=0; i<nRowFields; i++)
            		ids[i] = -1;
            	
            	// Try and match all fields in the input file with fields in the database
                for (int index = 0; index < nRowFields; index++)
                {
                	String current_field_name = field_names[index];
                	
            		// Each header column must find its own match; matching is exact and
            		// case-sensitive against the field name.
            		bFieldFound = false;
            	
            		for (int j=0; j<nFields; j++)
            		{
            			FormField ff = listFormFields.get(j);
            			// Location fields are dealt with differently on export since they span 3 columns,
            			// so special case them here
            			if (ff.getType().compareToIgnoreCase("location") == 0)
            			{
                            // The _lon and _alt columns must follow the _lat column
                            if (current_field_name.equals(listFormFields.get(j).getName() + "_lat") && index + 2 < nRowFields
                            	&& field_names[index+1].equals(listFormFields.get(j).getName() + "_lon")
                            	&& field_names[index+2].equals(listFormFields.get(j).getName() + "_alt"))
                            {
                            	// For example, a location field named Pos matches the columns
                            	// Pos_lat, Pos_lon and Pos_alt only when they appear in that
                            	// order, and all three slots get its ID and the type "location".
                            	ids[index] = listFormFields.get(j).getFormFieldID();
                            	types[index] = "location";
                            	
                            	ids[index+1] = listFormFields.get(j).getFormFieldID();
                            	types[index+1] = "location";
                            	
                            	ids[index+2] = listFormFields.get(j).getFormFieldID();
                            	types[index+2] = "location";

                            	// Skip the longitude and altitude columns
                            	index += 2;

                                bFieldFound = true;
                                break;
                            }
            			}
            			else
            			{
                            if (current_field_name.equals(listFormFields.get(j).getName()))
                            {
                            	ids[index] = listFormFields.get(j).getFormFieldID();
                            	types[index] = listFormFields.get(j).getType();
                                bFieldFound = true;
                                break;
                            }
            			}
            		}
            		
            		// The first header column without a match stops the scan, and bFieldFound
            		// stays false for the rejection branch below.
            		if (!bFieldFound)
            		{
            			break;
            		}
                }
            	
            	if (bFieldFound)
            	{
                    // Each non-empty line becomes a new entry stamped with the current time as
                    // both of its dates, and the entry is created before its values so they can
                    // refer to its ID.
                    while ((strLine = br.readLine()) != null)
                    {
                    	if (strLine.length() > 0)
                    	{
                        	String[] str_data = TokeniseCSVRow(strLine.trim());
                            
                            String form_data_action_date = Utils.getCurrentTimestamp();
                            
                    		FormData fd = new FormData(currentFormID, form_data_action_date, form_data_action_date, str_user_name);
                    		long form_data_id = db.addFormData(fd);
                    	
                    		int nTotalDataRecords = str_data.length;
                    	
                    		// Columns past the header's have no field and are left out
                    		for (int i=0; i<nTotalDataRecords && i<nRowFields; i++)
                    		{
                    			FormDataValue fdv;
                    			
                    			// When the first of a location's three columns is reached, its
                    			// three cells are joined into one value and the loop moves past
                    			// the other two; for example, cells 51.5, -0.1 and 20 are stored
                    			// as "51.5,-0.1,20", the same form that export splits apart.
                    			if (types[i].compareToIgnoreCase("location") == 0)
                    			{
                    				String str_latlon_combo;
                    				str_latlon_combo = str_data[i] + "," + str_data[i+1] + "," + str_data[i+2];
                    				
                    				fdv = new FormDataValue(form_data_id, ids[i], str_latlon_combo);
                    				i += 2;
                    			}
                    			else
                    			{
                    				fdv = new FormDataValue(form_data_id, ids[i], str_data[i]);
                    			}
                        		db.addFormDataValue(fdv);
                    		}
                    		// Counts lines turned into entries, whatever number of values each one
                    		// carried.
                    		nRowsAdded++;
                    	}
                    }
            	}
            	else
            	{
                    // Rejection leaves the database untouched, because this branch is reached
                    // before any data line is read.
                    Toast.makeText(this, "The CSV file you have selected does not contain the correct fields for this form", Toast.LENGTH_LONG).show();
                    
                    br.close();
                    in.close();
                    instream.close();
                    
                    return;
            	}
            }

            // Close the input stream
            br.close();
            in.close();
            instream.close();

            // The message reports only the rows added by this call.
            Toast.makeText(this, Integer.toString(nRowsAdded) + " rows imported from " + str_filename, Toast.LENGTH_LONG).show();
            
            ShowLists();
		} catch (FileNotFoundException e) {
		    // A read failure ends the import with no message; any rows already added stay in the
		    // database.
		    return;
		} catch (IOException e) {
	            return;
		}
	}

	/**
	 * Asks for confirmation and then opens the app's store page with a view intent; Cancel does
	 * nothing.
	 */
	public void Upgrade()     
	{
		new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
        .setIcon(R.drawable.ic_launcher)
        .setTitle("Thanks for choosing to upgrade !")
        .setMessage("Once you install the paid version of the app from Google Play, we recommend that you uninstall the free version.")
         .setPositiveButton("Proceed", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) { 
	        	
	    	    Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
	    	    // Open the paid version's Google Play page
	    	    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=norvolin.customdatarecorder"));
	    	    startActivity(intent);
	    	    
	        }
	     })
         .setNegativeButton("Cancel", null)
	    .show();
	}
	
	/**
	 * Lets the user pick a file from the app's CustomDataRecorder/Data folder on external storage
	 * and imports it into the current form, unless the app is running as its free build.
	 */
	public void ImportData()     
	{
		// The free build is recognised by its package name; it is offered the upgrade dialog and
		// never reaches the file list.
		if (getApplicationContext().getPackageName().equalsIgnoreCase("norvolin.customdatarecorderfree"))
		{
			new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
	        .setIcon(R.drawable.ic_launcher)
	        .setTitle("Custom Data Recorder (free)")
	        .setMessage("Sorry, but you cannot import data into the free version of this app.\n\nWould you like to upgrade to the paid version now ?")
	         .setPositiveButton("Upgrade", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) { 
		        	
		        	Upgrade();
		        	
		        }
		     })
	         .setNegativeButton("No thanks", null)
		    .show();			
		    
			return;
		}
		
		final MySQLiteHelper db = new MySQLiteHelper(this);		
		final List<String> list_to_view = new ArrayList<String>();				
		File[] files_in_folder;
		File dir;
		
        try {
			// getExternalFilesDir can return null when storage is unavailable; the exception that
			// follows is caught below and shows the storage message instead of crashing.
			File folder = getExternalFilesDir( null );
	        dir = new File( folder.getAbsolutePath() + "/CustomDataRecorder/Data/" );
			if (! dir.exists())
	        	dir.mkdirs();
	        
	        // listFiles returns null when the path is not a readable directory, which is reported
	        // here the same way as an empty folder.
	        files_in_folder = dir.listFiles();

	        if (files_in_folder == null)
	        {
				Toast.makeText(this, "There are no files in " + dir.getPath(), Toast.LENGTH_LONG).show();
				return;
	        }
	        
	        Arrays.sort(files_in_folder, new IgnoreFileCaseComparator());
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "Could not access storage!", Toast.LENGTH_LONG).show();
			
			return;
		}
        
        list_to_view.clear();
                
        // Subdirectories are left out, so only plain files are offered, in the case-insensitive
        // order set above.
        for (File file_in_folder : files_in_folder)
	    {
	        if (!file_in_folder.isDirectory())
	        {
	        	list_to_view.add(file_in_folder.getName());
	        }
	    }
        
        if (list_to_view.size() == 0)
        {
			Toast.makeText(this, "There are no files in " + dir.getPath(), Toast.LENGTH_LONG).show();
			return;
        }        	      
        
	    // The dialog needs an array, and its positions match list_to_view, so the tapped index
	    // maps straight back to the file name.
	    final CharSequence[] items = new CharSequence[list_to_view.size()];
	    for (int i=0; i<list_to_view.size(); i++)
	    {
	        items[i] = list_to_view.get(i);
	    }
	    
		// Let the user choose the file to import

		AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
		builder.setTitle("Choose CSV data file");
	    
	    final Activity activity = this;
	    		
	    builder.setItems(items, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int item) {
	        	
	    		String chosenFile = list_to_view.get(item);

	    		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	            SharedPreferences.Editor editor = sharedPref.edit();
	        
	            // The chosen name is also kept under InputFilename in default preferences.
	            editor.putString("InputFilename", chosenFile);
	            editor.commit();

				// The folder path is worked out again here because this callback runs later, after
				// the dialog item is tapped.
				File folder = getExternalFilesDir( null );
		        File data_dir = new File( folder.getAbsolutePath() + "/CustomDataRecorder/Data/" );
				if (! data_dir.exists())
		        	data_dir.mkdirs();
	    		
	    		File file = new File(data_dir, chosenFile);
	    		
	    		// The existence check covers a file that was removed while the dialog was open.
	    		if (file.exists())
	    		{
		    		// Now open an input stream on this file to read and parse the data !
		    		ImportDataFromFile(file, chosenFile, db);
	    		}
	    		else
	    		{
					Toast.makeText(activity, chosenFile + " does not exist", Toast.LENGTH_LONG).show();
	    		}
	        }
	    });
	    
	    AlertDialog alert = builder.create();
	    
	    alert.show();
	}
	
	/**
	 * Writes every entry of the current form as quoted CSV to the named file in
	 * CustomDataRecorder/Data, replacing any file of that name. It returns false only if opening
	 * or writing the file throws IOException. The b_send_email flag only decides whether the
	 * confirmation toast is shown.
	 */
	public boolean ExportAllDataInternal(String str_filename, boolean b_send_email)
	{
		File dir;
		
		//Get the files/folder
		File folder = getExternalFilesDir( null );
        dir = new File( folder.getAbsolutePath() + "/CustomDataRecorder/Data/" );
		if (! dir.exists())
        	dir.mkdirs();
        
        File file = new File(dir, str_filename);
        
        try
        {
            FileOutputStream fOut = new FileOutputStream(file);
            PrintStream ps = new PrintStream(fOut);
            
    		MySQLiteHelper db = new MySQLiteHelper(this); 
            		
    		List<FormField> listFormFields = db.getAllFormFieldsForForm(currentFormID);
        		
    		// Every header cell is quoted, and a location field expands to three columns; fields
    		// Name and Pos give "Name","Pos_lat","Pos_lon","Pos_alt".
    		String str_header_row = "";
    		for (int i=0; i<listFormFields.size(); i++)
    		{
    			if (listFormFields.get(i).getType().compareToIgnoreCase("location") == 0)
    			{
    				str_header_row += (i > 0 ? "," : "") + "\"" + listFormFields.get(i).getName() + "_lat\"";
    				str_header_row += ",\"" + listFormFields.get(i).getName() + "_lon\"";
    				str_header_row += ",\"" + listFormFields.get(i).getName() + "_alt\"";
    			}
    			else
    				str_header_row += (i > 0 ? "," : "") + "\"" + listFormFields.get(i).getName() + "\"";
    		}
            
    		ps.println(str_header_row);
            
            // One CSV line is written per entry, in the order the database helper returns them.
            List<FormData>formDatas = db.getAllFormsDataForForm(currentFormID);
        		
            for (int j=0; j < formDatas.size(); j++)
            {
            	FormData fd = formDatas.get(j);
            	List<FormDataValue> listFormDataValues = db.getAllFormDataValuesForFormData(fd.getFormDataID());


            	String str_row = "";
    			// Values are paired with fields by position, so the i-th stored value of an entry
    			// goes under the i-th form field's column or columns.
    			for (int i=0; i<listFormDataValues.size(); i++)
    			{
    				String str_latlon_pair;
    				String[] split_data;
    				
    				// Check if we are dealing with a location here !
    				
    				if (listFormFields.get(i).getType().compareToIgnoreCase("location") == 0)
    				{
        				str_latlon_pair = listFormDataValues.get(i).getValue();
        				
        				// A stored location such as "51.5,-0.1,20" becomes three quoted cells.
        				// With only two parts the altitude cell is written empty, and with fewer
        				// than two the raw value fills a single cell.
        				split_data = str_latlon_pair.split(",");
        				if (split_data.length >= 2)
        				{
        				
            	    		str_row += (i > 0 ? "," : "") + "\"" + split_data[0] + "\"";
            	    		str_row += ",\"" + split_data[1] + "\"";
            	    		if (split_data.length >= 3)
            	    			str_row += ",\"" + split_data[2] + "\"";
            	    		else
            	    			str_row += ",\"" + "\"";
        				}
        				else
        				{
        					str_row += (i > 0 ? "," : "") + "\"" + listFormDataValues.get(i).getValue() + "\"";
        				}
    					
    				}
    				else
    				{
    					str_row += (i > 0 ? "," : "") + "\"" + listFormDataValues.get(i).getValue() + "\"";
    				}
    			}

            	ps.println(str_row);
            }
            
            // Closing the stream here makes the file complete before the media scanner or another
            // app reads it.
            ps.flush();
            ps.close();
                        
            try
            {
            	// Registers the file with the media scanner so that other apps and USB file
            	// browsers can see it; any failure here is ignored because the file has already
            	// been written.
            	MediaScannerConnection.scanFile(this, new String[]{file.getAbsolutePath()}, null, null);        
            }
            catch (Exception e)
            {
            }
        }
        catch (IOException e)
        {
        	return false;
        }
        
        // The view and email paths pass true and skip this toast because they go straight on to
        // another app.
        if (!b_send_email)
			Toast.makeText(this, "\"" + str_filename + "\" has been written to the CustomDataRecorder folder.", Toast.LENGTH_LONG).show();
        
        return true;		
		
	}


	/**
	 * Hands the CSV file to whichever app handles text/csv, through a content URI with temporary
	 * read permission.
	 */
	public void ViewCSVFile(File file, String str_filename)
	{
		file.setReadable(true, false);
        
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
        
        // The FileProvider authority is the package name plus ".provider" and must match the
        // provider declared in the app's manifest, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(this, this.getPackageName() + ".provider", file);

        intent.setDataAndType(uri, "text/csv");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        startActivity(intent);	    
	}
	
	/**
	 * Attaches an existing file to a send intent and lets the user pick the mail app; a missing
	 * file only produces an error toast.
	 */
	public void EmailTextFile(File output_file, String str_filename_for_email, String file_type, String str_subject)
	{
        if (!output_file.exists())
		{
			Toast.makeText(this, "Error: " + str_filename_for_email + " does not exist", Toast.LENGTH_LONG).show();
		}
		else
		{
        	String file_type_caption = file_type.toUpperCase();
        
			output_file.setReadable(true, false);

            Uri uri = FileProvider.getUriForFile(this, this.getApplicationContext().getPackageName() + ".provider", output_file);

            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The recipient list is a single empty address, so the user fills in the address in
            // the mail app.
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {""});
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, str_subject);
            String strBody = file_type_caption + " file attached.\n\nSent from Custom Data Recorder\nhttp://www.datarecorder.example\n";
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, strBody);
            emailIntent.setType("text/plain");
            // The attachment goes as a FileProvider content URI, and the read grant flag added
            // above lets the chosen app open it.
            emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
            Intent intentChooser = Intent.createChooser(emailIntent, "Choose an Email client:");
            startActivity(intentChooser);			
		}
	}
	
	/**
	 * Reports whether a file of that name already exists in CustomDataRecorder/<str_folder> under
	 * the app's external files folder; if the folder itself does not exist, the answer is false.
	 */
	public boolean FileAlreadyExists(String str_filename, String str_folder)
	{
		File dir;
		File folder = getExternalFilesDir( null );
		dir = new File(folder.getAbsolutePath() + "/CustomDataRecorder/" + str_folder + "/");
		boolean dir_exists = dir.exists();
		if (!dir_exists)
			return false;
		
		File my_file = new File(dir, str_filename);

		return my_file.exists();
	}	
	
	/**
	 * Asks for a file name, suggesting the form's name plus ".csv", and then exports; an existing
	 * file is overwritten only after a second confirmation.
	 */
	public void ExportAllData()
	{
		final MySQLiteHelper db = new MySQLiteHelper(this); 		
	
		Form fm = db.getForm(currentFormID);
		
		String str_form_master_name = fm.getName() + ".csv";
		
        LayoutInflater factory = LayoutInflater.from(this);
        final View textEntryView = factory.inflate(R.layout.enter_name_layout, null);
        
        EditText txName = textEntryView.findViewById(R.id.editTextName);
        txName.setText(str_form_master_name);
        
        final Activity activity = this; 
        AlertDialog d = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
        .setTitle("Enter CSV data file name")
        .setView(textEntryView)
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int whichButton) 
               {
   	            	/* Read values from the "View" */
            	   EditText txName = textEntryView.findViewById(R.id.editTextName);
   	            	// The name is read when OK is pressed, so any change made to the suggested
   	            	// name is the one used.
   	            	final String sFilename = txName.getText().toString();
   	            	
   	            	if (FileAlreadyExists(sFilename, "Data"))
   	               {
   	               	AlertDialog d = new AlertDialog.Builder(activity)
   	                 .setIcon(android.R.drawable.ic_dialog_alert)
   	                 .setTitle("Export All Data")
   	                 .setMessage("\"" + sFilename + "\"" + " already exists. Would you like to overwrite it ?")
   	                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
   	                            public void onClick(DialogInterface dialog, int whichButton) 
   	                            {
   	                            	ExportAllDataInternal(sFilename, false);
   	                            }
   	                        })
   	                        .setNegativeButton("No", null)
   	                        .create();
   	               	d.show();	        		     
   	               }
   	               else
   	               {
   	            	   ExportAllDataInternal(sFilename, false);
   	               }
   	            	
          }
        })

       .setNegativeButton("Cancel", null)	
        
       .create();
       d.show();    	
	}
	
	/**
	 * Exports the current form to the fixed file viewed.csv, replacing any earlier copy, and then
	 * opens that file in an external CSV viewer.
	 */
	public void ViewAllData()
	{
		String str_filename_for_view = "viewed.csv";
		ExportAllDataInternal(str_filename_for_view, true);
		
		File dir;
		File folder = getExternalFilesDir( null );		
        dir = new File( folder.getAbsolutePath() + "/CustomDataRecorder/Data/" );
		if (! dir.exists())
        	dir.mkdirs();
        
		File my_file = new File(dir, str_filename_for_view);
		
		ViewCSVFile(my_file, str_filename_for_view);
				
	}	
	
	/**
	 * Exports the current form to the fixed file emailed.csv and attaches it to an email whose
	 * subject names the form.
	 */
	public void EmailActualData(String str_form_name)
	{
		String str_filename_for_email = "emailed.csv";
		ExportAllDataInternal(str_filename_for_email, true);
		
		File dir;
		File folder = getExternalFilesDir( null );		
        dir = new File( folder.getAbsolutePath() + "/CustomDataRecorder/Data/" );
		if (! dir.exists())
        	dir.mkdirs();
        
		File my_file = new File(dir, str_filename_for_email);
		
		EmailTextFile(my_file, str_filename_for_email, "CSV", "Emailing " + "\"" + str_form_name + "\"");
	
	}	
	
	/**
	 * Emails the current form's data as CSV. If the form has a photo field and the warning has not
	 * been turned off, it first explains that photos are not sent.
	 */
	public void EmailAllData()
	{
		final MySQLiteHelper db = new MySQLiteHelper(this); 

		Form fm = db.getForm(currentFormID);
		
		String str_form_master_name = fm.getName();
		
		List<FormField> listFormFields = db.getAllFormFieldsForForm(currentFormID);
		
		boolean b_has_photo_fields = false;
		
		if (listFormFields.size() > 0)
		{
			for (int i=0; i<listFormFields.size(); i++)
			{
				if (listFormFields.get(i).getType().compareToIgnoreCase("photo") == 0)
				{
					b_has_photo_fields = true;
					break;
				}
			}
		}

		final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		// The key defaults to true, so the warning keeps appearing until "Don't tell me again" is
		// chosen.
		boolean b_show_photo_warning = sharedPref.getBoolean("ShowPhotoWarning", true);

		if (b_has_photo_fields && b_show_photo_warning)
		{
			new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
	        .setIcon(android.R.drawable.ic_dialog_info)
	        .setTitle("Email data")
	        .setMessage("Any photos recorded for this form will not be emailed. You will need to copy them to your PC using a USB cable.")
	        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) { 
	        	
		        	EmailActualData(str_form_master_name);
	        	
		        }
		     })
	        .setNegativeButton("Don't tell me again", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) { 
		        	
		        	// Turning the warning off is saved before sending, and both buttons go on to
		        	// send the email.
		        	SharedPreferences.Editor editor = sharedPref.edit();
		        	editor.putBoolean("ShowPhotoWarning", false);
		        	editor.commit();
		        	
		        	EmailActualData(str_form_master_name);
		        	
		        }
		     })
		    .show();
		}
		else
			EmailActualData(str_form_master_name);
		
	}
	
	/**
	 * After a confirmation, deletes every entry of the current form and then every file in the
	 * form's photo folder; the prompt mentions photos only when the form has a photo field.
	 */
	public void DeleteAllData() 
	{

		final MySQLiteHelper db = new MySQLiteHelper(this); 

		boolean b_has_photo_fields = false;
		
		List<FormField>listFormFields = db.getAllFormFieldsForForm(currentFormID);
		
		if (listFormFields != null && listFormFields.size() > 0)
		{
			for (int i=0; i<listFormFields.size(); i++)
			{
				if (listFormFields.get(i).getType().compareToIgnoreCase("photo") == 0)
				{
					b_has_photo_fields = true;
					break;
				}
			}
		}		
		
		String str_message = "Are you sure you want to delete all data for this form?" + (b_has_photo_fields ? "\n\nAny photos stored for this form will also be deleted." : "");

		final Activity activity = this; 
		new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
		 .setIcon(android.R.drawable.ic_dialog_alert)
		 .setTitle("Delete all data")
		 .setMessage(str_message)
        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) 
        {
       		MySQLiteHelper db = new MySQLiteHelper(activity); 
       		
       		// Entries are deleted one at a time by ID, and the list is rebuilt before the photo
       		// files are removed.
       		List<FormData>formDatas = db.getAllFormsDataForForm(currentFormID);
       		for (int i=0; i<formDatas.size(); i++)
       			{
       				db.deleteFormData(formDatas.get(i).getFormDataID());
       			}
       		
       		ShowLists();
       		
       		String photo_directory = Utils.getPhotoDir(activity, currentFormID);
       		// An empty photo path skips photo deletion entirely.
       		if (!photo_directory.isEmpty())
       		{
       		File fdir = new File(photo_directory);
       		if (fdir.isDirectory())
           	{
       		// Only the direct children of the photo folder are deleted; the folder itself is kept.
       		String[] children = fdir.list();
           	for (int i=0; i<children.length; i++) {
           		new File(fdir, children[i]).delete();
           	}
           	}
           	}
       		
       		Toast.makeText(activity, "All data and photos for this form have been deleted", Toast.LENGTH_LONG).show();
        }

        })
         .setNegativeButton("No", null)
         .show();
        
	}	
	
	
	/**
	 * Rebuilds the whole screen for the current form: it applies the background colour, sorts
	 * entries by the sort field if one is set, and adds one row per entry captioned with its
	 * position and its identifier fields. It also refills m_ListControls and m_ListFormDataIDs in
	 * the same order as the rows.
	 */
	public void ShowLists()
	{
		// Replacing the content view discards every row added before, so each call starts from an
		// empty layout.
		setContentView(R.layout.activity_viewdata);

		m_ListControls = new ArrayList<View>();
		m_ListFormDataIDs = new ArrayList<Long>();
		
		m_ListControls.clear();
		m_ListFormDataIDs.clear();

		
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		boolean b_dark_mode = sharedPref.getBoolean("DarkMode", false);
		// ShowHighPriority defaults to true and only controls whether the extra leading strip is
		// added to each row.
		boolean b_show_high_priority = sharedPref.getBoolean("ShowHighPriority", true);

		int bg_colour;
		
		if (b_dark_mode)
		{
			bg_colour = Color.BLACK;
		}
		else
		{
			bg_colour = Color.WHITE;
		}
		
		ViewGroup vg = findViewById(R.id.activityMain);

		if(vg!=null) 
			vg.setBackgroundColor(bg_colour); 
		

		
		int i;
		 
		final MySQLiteHelper db = new MySQLiteHelper(this); 

		Form fm = db.getForm(currentFormID);
		
		if (fm == null)
			finish();
		
		List<FormData>formDatas = null;
		
		// A database error while loading entries is shown as a toast and leaves the screen without
		// rows.
		try {
		    formDatas = db.getAllFormsDataForForm(currentFormID);
		} catch (Exception ex) {
			Toast.makeText(this, "An error occurred: " + ex.toString(), Toast.LENGTH_LONG).show();
			return;
		}
		
		if (formDatas == null)
			return;
			

		List<FormField> listFormFields = db.getAllFormFieldsForForm(currentFormID);			
						
		int nTotalViews = formDatas.size();
		if (nTotalViews > 0)
		{
			// The title counts every entry, for example "12 saved forms", or says "No data" when
			// there are none.
			setTitle(Integer.toString(nTotalViews) + " saved forms");
		}
		else
		{
			setTitle("No data");
		}
		
		// The first field with flag bit 4 set decides the order; without one, entries keep the
		// order the database returned.
		long n_sort_field_id = -1;
		boolean b_sort_by_date = false; 
		
		// Find a field to sort on (flag 4), if any
		for (i=0; i<listFormFields.size(); i++)
		{
			if ((listFormFields.get(i).getFlags() & 4) != 0)
			{
				n_sort_field_id = listFormFields.get(i).getFormFieldID();
				b_sort_by_date = listFormFields.get(i).getType().compareToIgnoreCase("date") == 0;
				break;
			}
		}
		
		FormData[] arrFormDatas = new FormData[formDatas.size()];
		
		for (int j=0; j<formDatas.size(); j++)
			arrFormDatas[j] = formDatas.get(j);
		
		if (n_sort_field_id != -1)
		{
			final long n_final_sort_field_id = n_sort_field_id;
			final boolean b_final_sort_by_date = b_sort_by_date;
			// A date stored in day, short month name, year form is rewritten as eight digits, year
			// then month then day, so plain string comparison puts earlier dates first.
			final SimpleDateFormat fromdateformat = new SimpleDateFormat("dd MMM yyyy");
			final SimpleDateFormat todateformat = new SimpleDateFormat("yyyyMMdd");
			Arrays.sort(arrFormDatas, new Comparator<FormData>() {
			public int compare(FormData o1, FormData o2) {
				long n1 = o1.getFormDataID();
				long n2 = o2.getFormDataID();
				
	            // The sort value is fetched from the database on every comparison, so sorting
	            // costs extra queries for each pair compared.
	            String str_1 = db.getFormDataValueForFormDataAndField(n1, n_final_sort_field_id);
	            String str_2 = db.getFormDataValueForFormDataAndField(n2, n_final_sort_field_id);

	            if (b_final_sort_by_date)
	            {
	            	// Convert dates to a sortable form before comparing

	            	Date dateObj;
	                // A date that cannot be parsed sorts as "", before every date, so that the
	                // order stays the same whichever pair is compared.
	                try {
	            	dateObj = fromdateformat.parse(str_1);
					str_1 = todateformat.format(dateObj);
	                } catch (ParseException ex) {
	                	str_1 = "";
	                } catch (IllegalArgumentException iae) {
	                	str_1 = "";
	                }
	                try {
	            	dateObj = fromdateformat.parse(str_2);
					str_2 = todateformat.format(dateObj);
	                } catch (ParseException ex) {
	                	str_2 = "";
	                } catch (IllegalArgumentException iae) {
	                	str_2 = "";
	                }
	            	
	            }
            
            
	            // Fields that are not dates compare as plain strings, so "10" sorts before "9".
	            return str_1.compareTo(str_2);
	        }
		});		
		}
		
		LinearLayout linearLayout = findViewById(R.id.VerticalLinearLayout);
		if (null == linearLayout)
		{
			Toast.makeText(getApplicationContext(), "Could not get linear layout", Toast.LENGTH_LONG).show();
			return;
		}		
		linearLayout.setBackgroundColor(bg_colour);
		
		Resources res = getResources();
		// Width in pixels of each of the two spacer strips at the start of a row.
		final int STRIP_WIDTH = 9;
		
		for (i=0; i<nTotalViews; i++)
		{
			
			// v1 and v2 are blank strips in the background colour; v1 is added only when
			// ShowHighPriority is on, and v2 is always added.
			View v1 = new View(getApplicationContext());
			v1.setBackgroundColor(bg_colour);
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(STRIP_WIDTH, ViewGroup.LayoutParams.MATCH_PARENT);
			v1.setLayoutParams(lp);			

			View v2 = new View(getApplicationContext());
			v2.setBackgroundColor(bg_colour);
			lp = new ViewGroup.LayoutParams(STRIP_WIDTH, ViewGroup.LayoutParams.MATCH_PARENT);
			v2.setLayoutParams(lp);			
			
			LinearLayout layout = new LinearLayout(getApplicationContext());
			layout.setOrientation(LinearLayout.HORIZONTAL);
			layout.setGravity(Gravity.CENTER_VERTICAL);
			layout.setPadding(5, 7, 5, 7);
			
			TextView textView = new TextView(getApplicationContext());
			
			// The caption starts with the 1-based row number, and the values of identifier fields
			// are appended in field order, separated by spaces; the third row with identifiers Oak
			// and 12 reads "3: Oak 12".
			String str_to_show = Integer.toString(i+1);
			
			List<FormDataValue> listFormDataValues = db.getAllFormDataValuesForFormData(arrFormDatas[i].getFormDataID());			
			
			String str_temp_value = "";
			
			if (null != listFormDataValues)
			{
				for (int j=0; j<listFormFields.size(); j++)
				{
					if (listFormFields.get(j).getIsFormIdentifier() != 0)
					{
						long n_form_field_id = listFormFields.get(j).getFormFieldID();
						
						// A space is added for each identifier field after the first, even if that
						// field then has no stored value.
						if (str_temp_value.length() > 0)
							str_temp_value += " ";
						
						// Field to be added to caption for this item
						for (int k=0; k<listFormDataValues.size(); k++)
						{
							if (listFormDataValues.get(k) != null)
							{
								if (listFormDataValues.get(k).getFormFieldID() == n_form_field_id)
								{
									str_temp_value += listFormDataValues.get(k).getValue();
								}
							}
						}
					}
				}
				
				if (str_temp_value.length() > 0)
				{
					if (str_to_show.length() > 0)
						str_to_show += ": " + str_temp_value;
					else
						str_to_show = str_temp_value;
				}
			}
			
			textView.setText(str_to_show);
			
			// The view ID holds the row's 1-based position, and the listeners subtract one to get
			// the index into m_ListFormDataIDs.
			textView.setId(i+1);

			if (b_dark_mode)
				textView.setTextColor(Color.WHITE);
			else
				textView.setTextColor(Color.BLACK);
			
			textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			textView.setTypeface(null, Typeface.BOLD);

			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            // The select drawable gives the row its touch feedback.
            textView.setBackgroundDrawable(res.getDrawable(R.drawable.select));
            
			textView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					m_nCurrentList = (v.getId()) - 1;
					clickView(v);
				}
			});
			
			textView.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					m_nCurrentList = (v.getId()) - 1;
					longPressView(v);
					return true;
				}
			});			
			
			// A one-pixel separator line below each row, light grey on a light background and dark
			// grey in dark mode.
			View v = new View(getApplicationContext());
			int gray_level = 208;
			if (b_dark_mode)
				gray_level = 96;
			v.setBackgroundColor(Color.rgb(gray_level, gray_level, gray_level));
			v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
			
			if (b_show_high_priority)
				layout.addView(v1);
			layout.addView(v2);
			layout.addView(textView);
			
			linearLayout.addView(layout);
			linearLayout.addView(v);
			
			// Both lists are appended in the same step, which keeps them at matching indices.
			m_ListControls.add(textView);
			m_ListFormDataIDs.add(arrFormDatas[i].getFormDataID());

		}

	}

	// Opens the selected entry for editing
	public void clickView(View v)
	{
		Long nFormDataID = m_ListFormDataIDs.get(m_nCurrentList);
		if (nFormDataID >= 0)
		{
			
	        if (nFormDataID >= 0)
	        {
	            //Save preference so next activity can work out what to show.
	        	SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	            SharedPreferences.Editor editor = sharedPref.edit();
	            // The entry ID is passed through default preferences rather than intent extras.
	            editor.putLong("CurrentFormDataID", nFormDataID);
	            editor.commit();
	            // go to edit data activity
	    		Intent editDataIntent = new Intent(v.getContext(), EnterDataActivity.class);
	    		startActivityForResult(editDataIntent, 0);
        	}
		}
	}

    /**
     * Offers Delete, Clone or Cancel for the long-pressed entry. Delete asks again, naming the
     * entry by its creation text, and Clone is refused in the free build.
     */
    public void longPressView(View v) {

    	// create a dialog for delete confirmation
		final MySQLiteHelper db = new MySQLiteHelper(this); 
        Long nFormDataID = m_ListFormDataIDs.get(m_nCurrentList); 

        if (nFormDataID >= 0)
        {
        
        	FormData fd = db.getFormData(nFormDataID);
		
        	// The creation text is captured now because the dialogs read it later.
        	final String createdText = fd.getCreated();
        
        	final Activity activity = this; 
        	
            //show dialog prompting delete confirmation
            AlertDialog deleteDialog = new AlertDialog.Builder(this)
             .setIcon(android.R.drawable.ic_dialog_alert)
             .setTitle("Action")
            
            .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	// delete the item
                	AlertDialog d = new AlertDialog.Builder(activity)
                     .setIcon(android.R.drawable.ic_dialog_alert)
                     .setTitle("Delete")
                     .setMessage("Are you sure you want to delete \"" + createdText + "\" ?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                	// After the delete, the list is rebuilt so row indices and
                                	// m_ListFormDataIDs match the remaining entries.
                                	db.deleteFormData(nFormDataID);
		                    		ShowLists();
                                }
                            })
                            .setNegativeButton("No", null)
                            .create();
                    d.show();
                }
                }) 
                  .setNeutralButton("Clone", new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int whichButton) 
                      {
                      	// The same package-name check as ImportData decides whether cloning is
                      	// allowed.
                      	if (getApplicationContext().getPackageName().equalsIgnoreCase("norvolin.customdatarecorderfree"))
                      	{
                    		new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT)
                            .setIcon(R.drawable.ic_launcher)
                            .setTitle("Custom Data Recorder (free)")
                            .setMessage("Sorry, but you can cannot clone an entry in the free version of this app.\n\nWould you like to upgrade to the paid version now ?")
                             .setPositiveButton("Upgrade", new DialogInterface.OnClickListener() {
                    	        public void onClick(DialogInterface dialog, int which) { 
                    	        	
                    	        	Upgrade();
                    	        	
                    	        }
                    	     })
                             .setNegativeButton("No thanks", null)
                    	    .show();
                    		
                      		return;
                      	}
                      	else
                      	{                      		
	                    	// Copies the entry through the database helper and then rebuilds the
	                    	// list so the copy appears.
	                    	db.cloneFormData(nFormDataID);
	                    	// Refresh the list
	                    	
	                    	ShowLists();
                      	}
                      }
                  })                 
            
             .setNegativeButton("Cancel", null)
             .create();
            deleteDialog.show();  	
    	
		}

    	
    }
	
    
}
