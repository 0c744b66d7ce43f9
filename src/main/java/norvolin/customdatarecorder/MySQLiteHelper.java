/*
 * Stores categories, forms, form fields, recorded form data and per-field values in five SQLite
 * tables, and converts rows to and from the Category, Form, FormField, FormData and FormDataValue
 * objects. The tables are linked only by id columns: a category owns forms, a form owns fields and
 * data records, and a data record owns values keyed by field id. The schema declares no foreign
 * keys, so the delete methods walk this hierarchy themselves, removing children before parents.
 * Each add, update and delete method opens the writable database, runs one statement and closes
 * it, so compound operations such as deleteCategory, cloneFormData and the field-reordering
 * methods are chains of separate calls with no enclosing transaction. exportForm writes a form and
 * its fields as semicolon-separated text lines, each ending with a checksum that depends on its
 * line number.
 */
package norvolin.customdatarecorder;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.PrintStream;
import java.util.LinkedList;
import java.util.List;

/**
 * As a SQLiteOpenHelper, the framework calls onCreate the first time the database file is opened
 * and onUpgrade when DATABASE_VERSION is higher than the version stored in the file.
 */
public class MySQLiteHelper extends SQLiteOpenHelper {

    /**
     * Raising this value makes the next open run onUpgrade, which here drops every table and all
     * stored data.
     */
    private static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "CustomDataDB";

    /**
     * The null cursor factory selects the default cursors; the database file is not opened until
     * the first getReadableDatabase or getWritableDatabase call.
     */
    public MySQLiteHelper( Context context ) {
        super( context, DATABASE_NAME, null, DATABASE_VERSION );
    }

    private static final String TABLE_CATEGORIES = "Categories";

    /**
     * These column names are shared across tables: CategoryID links Forms to Categories, FormID
     * links FormFields and FormData to Forms, and FormFieldID and FormDataID link FormDataValues
     * to its parents, so one constant keeps each link column spelled the same on both sides.
     */
    private static final String KEY_CATEGORYID = "CategoryID";
    private static final String KEY_NAME       = "Name";
    private static final String KEY_FORMID     = "FormID";
    private static final String KEY_FORMFIELDID= "FormFieldID";
    private static final String KEY_DESCRIPTION= "Description";
    private static final String KEY_ORDER      = "_Order";          // ORDER is an SQLite reserved word so the column is named "_Order"

    /**
     * Projection used by getCategory; its order fixes the cursor indexes 0 and 1 read there.
     */
    private static final String[] CATEGORIES_COLUMNS = { KEY_CATEGORYID, KEY_NAME };

    private static final String TABLE_FORMS = "Forms";

    private static final String KEY_FLAGS = "Flags";

    /**
     * This order matches the CREATE TABLE column order, so the projected query in getForm and the
     * SELECT * in getAllFormsForCategory can both read the same indexes 0 to 5.
     */
    private static final String[] FORMS_COLUMNS = { KEY_FORMID, KEY_CATEGORYID, KEY_NAME, KEY_DESCRIPTION, KEY_ORDER, KEY_FLAGS };

    private static final String TABLE_FORMFIELDS = "FormFields";

    private static final String KEY_TYPE            = "Type";
    private static final String KEY_SUBTYPE         = "Subtype";
    private static final String KEY_ISFORMIDENTIFIER= "IsFormIdentifier";
    private static final String KEY_OPTIONS         = "Options";

    /**
     * Matches the FormFields CREATE TABLE order, so index 6 is IsFormIdentifier and index 9 is
     * Flags both here and in SELECT * results.
     */
    private static final String[] FORMFIELDS_COLUMNS = { KEY_FORMFIELDID, KEY_FORMID, KEY_NAME, KEY_DESCRIPTION,
                                                          KEY_TYPE, KEY_SUBTYPE, KEY_ISFORMIDENTIFIER, KEY_ORDER, KEY_OPTIONS, KEY_FLAGS };

    private static final String TABLE_FORMDATA = "FormData";

    private static final String KEY_FORMDATAID  = "FormDataID";
    private static final String KEY_CREATED     = "Created";
    private static final String KEY_MODIFIED    = "Modified";
    private static final String KEY_USER        = "User";

    /**
     * Created and Modified are TEXT columns holding whatever strings the FormData object carries;
     * this class never generates them.
     */
    private static final String[] FORMDATA_COLUMNS = { KEY_FORMDATAID, KEY_FORMID, KEY_CREATED, KEY_MODIFIED, KEY_USER };

    private static final String TABLE_FORMDATAVALUES = "FormDataValues";

    private static final String KEY_FORMDATAVALUEID = "FormDataValueID";
    private static final String KEY_VALUE           = "Value";

    /**
     * Value is the last column (index 3), which getFormDataValueForFormDataAndField reads by
     * position from a SELECT * query.
     */
    private static final String[] FORMDATAVALUES_COLUMNS = { KEY_FORMDATAVALUEID, KEY_FORMDATAID, KEY_FORMFIELDID, KEY_VALUE };

    @Override
    public void onCreate( SQLiteDatabase db ) {
        // Every id column uses INTEGER PRIMARY KEY AUTOINCREMENT, so SQLite assigns ids on insert
        // and does not reuse the ids of deleted rows.
        String categories_query = "CREATE TABLE " + TABLE_CATEGORIES + " ( " +
                KEY_CATEGORYID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                KEY_NAME + " TEXT )";
        db.execSQL( categories_query );

        // CategoryID is a plain INTEGER with no constraint, so the link to Categories is kept only
        // by the code in deleteCategory.
        String forms_query = "CREATE TABLE " + TABLE_FORMS + " ( " +
                KEY_FORMID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                KEY_CATEGORYID + " INTEGER, " +
                KEY_NAME + " TEXT, " +
                KEY_DESCRIPTION + " TEXT, " +
                KEY_ORDER + " INTEGER," +
                KEY_FLAGS + " INTEGER" +
                " )";
        db.execSQL( forms_query );

        // IsFormIdentifier, _Order and Flags are INTEGER columns that the readers parse from their
        // text form, so they are expected to be non-null.
        String formfields_query = "CREATE TABLE " + TABLE_FORMFIELDS + " ( " +
                KEY_FORMFIELDID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                KEY_FORMID + " INTEGER, " +
                KEY_NAME + " TEXT, " +
                KEY_DESCRIPTION + " TEXT, " +
                KEY_TYPE + " TEXT, " +
                KEY_SUBTYPE + " TEXT, " +
                KEY_ISFORMIDENTIFIER + " INTEGER, " +
                KEY_ORDER + " INTEGER, " +
                KEY_OPTIONS + " TEXT, " +
                KEY_FLAGS + " INTEGER" +
                " )";
        db.execSQL( formfields_query );

        // One row per recorded entry of a form; its field values live in FormDataValues rows
        // pointing back at FormDataID.
        String formdata_query = "CREATE TABLE " + TABLE_FORMDATA + " ( " +
                KEY_FORMDATAID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                KEY_FORMID + " INTEGER, " +
                KEY_CREATED + " TEXT, " +
                KEY_MODIFIED + " TEXT, " +
                KEY_USER + " TEXT" +
                " )";
        db.execSQL( formdata_query );

        // Nothing enforces one value per FormDataID and FormFieldID pair;
        // getFormDataValueForFormDataAndField returns the first matching row it gets.
        String formdatafields_query = "CREATE TABLE " + TABLE_FORMDATAVALUES + " ( " +
                KEY_FORMDATAVALUEID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                KEY_FORMDATAID + " INTEGER, " +
                KEY_FORMFIELDID + " INTEGER, " +
                KEY_VALUE + " TEXT" +
                " )";
        db.execSQL( formdatafields_query );
    }


    /**
     * Discards every stored row and recreates empty tables by calling onCreate directly, since
     * SQLiteOpenHelper only calls it on first creation.
     */
    public void dropAllTables( ) {
        Log.d( "dropAllTables", "" );
        SQLiteDatabase db = getWritableDatabase( );
        String drop_query = "DROP TABLE IF EXISTS " + TABLE_CATEGORIES;
        db.execSQL( drop_query );
        drop_query = "DROP TABLE IF EXISTS " + TABLE_FORMS;
        db.execSQL( drop_query );
        drop_query = "DROP TABLE IF EXISTS " + TABLE_FORMFIELDS;
        db.execSQL( drop_query );
        drop_query = "DROP TABLE IF EXISTS " + TABLE_FORMDATA;
        db.execSQL( drop_query );
        drop_query = "DROP TABLE IF EXISTS " + TABLE_FORMDATAVALUES;
        db.execSQL( drop_query );
        // Without this call the tables would stay dropped and every later query would fail on a
        // missing table.
        onCreate( db );
    }


    /**
     * Any version change drops all five tables and rebuilds them, so upgrading loses all data
     * rather than migrating it.
     */
    @Override
    public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion ) {
        db.execSQL( "DROP TABLE IF EXISTS " + TABLE_CATEGORIES );
        db.execSQL( "DROP TABLE IF EXISTS " + TABLE_FORMS );
        db.execSQL( "DROP TABLE IF EXISTS " + TABLE_FORMFIELDS );
        db.execSQL( "DROP TABLE IF EXISTS " + TABLE_FORMDATA );
        db.execSQL( "DROP TABLE IF EXISTS " + TABLE_FORMDATAVALUES );
        onCreate( db );
    }


    // ==================================================================================================
    // Categories table methods
    // ==================================================================================================

    // Save Category
    public long addCategory( Category category ) {
        // The category is logged before the insert, so a null category throws here before the
        // database is touched.
        Log.d( "addCategory", category.toString( ) );
        SQLiteDatabase db = this.getWritableDatabase( );

        ContentValues values = new ContentValues( );
        // Only Name is written; CategoryID is left out so SQLite assigns the id, which insert
        // returns, or -1 if the insert fails.
        values.put( KEY_NAME, category.getName( ) );

        long id = db.insert( TABLE_CATEGORIES, null, values );

        // Closing here means the next method call reopens the database through getWritableDatabase
        // or getReadableDatabase.
        db.close( );

        return id;
    }


    // Get Category
    public Category getCategory( long id ) {
        SQLiteDatabase db = this.getReadableDatabase( );

        // The selection names the column literally instead of using KEY_CATEGORYID, so both must
        // change together if the column is renamed.
        Cursor cursor = db.query( TABLE_CATEGORIES, CATEGORIES_COLUMNS, " CategoryID = ?", new String[] { String.valueOf( id ) }, null, null, null, null );

        // The moveToFirst result is not checked; callers are expected to pass an id that exists,
        // since the reads below use the first row directly.
        if ( cursor != null ) {
            cursor.moveToFirst( );
        }

        Category category = new Category( );

        // The id is read as text and parsed into an int.
        category.setCategoryID( Integer.parseInt( cursor.getString( 0 ) ) );
        category.setName( cursor.getString( 1 ) );

        Log.d( "getCategory(" + id + ")", category.toString( ) );

        if ( cursor != null ) {
            cursor.close( );
        }
        return category;
    }


    // Get all Categories
    public List<Category> getAllCategories( ) {
        List<Category> categories_list = new LinkedList<>();

        String query = "SELECT * FROM " + TABLE_CATEGORIES;

        // Only reads, but opens the writable database; the list is rebuilt from every row of the
        // table.
        SQLiteDatabase db = this.getWritableDatabase( );
        Cursor cursor = db.rawQuery( query, null );

        // moveToFirst returns false for an empty table, so the loop is skipped and an empty list
        // is returned.
        if ( cursor.moveToFirst( ) ) {
            do {
                Category category = new Category( );
                category.setCategoryID( Integer.parseInt( cursor.getString( 0 ) ) );
                category.setName( cursor.getString( 1 ) );

                // Add category to categories
                categories_list.add( category );
            } while ( cursor.moveToNext( ) );
        }

        Log.d( "getAllCategories()", categories_list.toString( ) );

        if ( cursor != null ) {
            cursor.close( );
        }
        // The query has no ORDER BY, so list order is whatever order SQLite returns the rows in.
        return categories_list;
    }


    // Update Category
    public int updateCategory( Category category ) {
        SQLiteDatabase db = this.getWritableDatabase( );

        ContentValues values = new ContentValues( );
        values.put( KEY_NAME, category.getName( ) );

        // Returns the number of rows changed, which is 0 when no category has this id.
        int i = db.update( TABLE_CATEGORIES, values, KEY_CATEGORYID + " = ?", new String[] { String.valueOf( category.getCategoryID( ) ) } );

        db.close( );

        return i;
    }


    // Delete Category
    public void deleteCategory( long id ) {
        // Cascade order: each form is removed through deleteForm, which also removes its data
        // records, their values and its fields, and the category row goes last; each call opens
        // and closes its own connection, so an exception midway leaves the earlier deletions in
        // place.
        List<Form> forms = this.getAllFormsForCategory( id );
        for ( int i = 0; i < forms.size( ); i++ ) {
            long form_id = forms.get( i ).getFormID( );
            this.deleteForm( form_id );
        }
        SQLiteDatabase db = this.getWritableDatabase( );

        db.delete( TABLE_CATEGORIES, KEY_CATEGORYID + " = ?", new String[] { String.valueOf( id ) } );
        db.close( );
        Log.d( "deleteCategory", Long.toString( id ) );
    }


    // ==================================================================================================
    // Forms table methods
    // ==================================================================================================


    // Save Form
    public long addForm( Form form ) {
        // Form fields and data are stored separately; this inserts only the Forms row and returns
        // its new id, or -1 if the insert fails.
        Log.d( "addForm", form.toString( ) );
        SQLiteDatabase db = this.getWritableDatabase( );

        ContentValues values = new ContentValues( );
        values.put( KEY_CATEGORYID, form.getCategoryID( ) );
        values.put( KEY_NAME, form.getName( ) );
        values.put( KEY_DESCRIPTION, form.getDescription( ) );
        values.put( KEY_ORDER, form.getOrder( ) );
        values.put( KEY_FLAGS, form.getFlags( ) );

        long id = db.insert( TABLE_FORMS, null, values );
        db.close( );

        return id;
    }


    // Get Form
    public Form getForm( long id ) {
        SQLiteDatabase db = this.getReadableDatabase( );

        // Same literal-column caveat as getCategory: " FormID = ?" must match KEY_FORMID.
        Cursor cursor = db.query( TABLE_FORMS, FORMS_COLUMNS, " FormID = ?", new String[] { String.valueOf( id ) }, null, null, null, null );

        if ( cursor != null ) {
            cursor.moveToFirst( );
        }

        Form form = null;
        // Any exception while reading, such as the empty cursor left when no form has this id,
        // makes the method return null; exportForm relies on that null to report a missing form.
        try {

            form = new Form( );

            form.setFormID( Integer.parseInt( cursor.getString( 0 ) ) );
            form.setCategoryID( Integer.parseInt( cursor.getString( 1 ) ) );
            form.setName( cursor.getString( 2 ) );
            form.setDescription( cursor.getString( 3 ) );
            // Order and Flags are read with getInt, while the id columns are read as text and
            // parsed.
            form.setOrder( cursor.getInt( 4 ) );
            form.setFlags( cursor.getInt( 5 ) );

            Log.d( "getForm(" + id + ")", form.toString( ) );

        } catch ( Exception e ) {
            form = null;
            Log.d( "getForm(" + id + ")", "Failed!" );
        }

        if ( cursor != null ) {
            cursor.close( );
        }
        return form;
    }


    // Get all Forms for a category
    public List<Form> getAllFormsForCategory( long category_id ) {
        List<Form> forms = new LinkedList<>();

        // The id is concatenated into the SQL; Long.toString yields only digits and an optional
        // minus sign.
        String query = "SELECT * FROM " + TABLE_FORMS +
                " WHERE " + KEY_CATEGORYID + " = " + Long.toString( category_id );

        SQLiteDatabase db = this.getWritableDatabase( );
        Cursor cursor = db.rawQuery( query, null );

        // An id with no forms gives an empty list, so deleteCategory then removes only the
        // category row.
        if ( cursor.moveToFirst( ) ) {
            do {
                Form form = new Form( );
                form.setFormID( Integer.parseInt( cursor.getString( 0 ) ) );
                form.setCategoryID( Integer.parseInt( cursor.getString( 1 ) ) );
                form.setName( cursor.getString( 2 ) );
                form.setDescription( cursor.getString( 3 ) );
                form.setOrder( cursor.getInt( 4 ) );
                form.setFlags( cursor.getInt( 5 ) );

                // Add form to forms
                forms.add( form );
            } while ( cursor.moveToNext( ) );
        }

        Log.d( "getAllFormsForCat()", forms.toString( ) );

        if ( cursor != null ) {
            cursor.close( );
        }
        return forms;
    }


    // Update Form
    public int updateForm( Form form ) {
        // Every column except FormID is rewritten, including CategoryID, so this can also move a
        // form to another category.
        SQLiteDatabase db = this.getWritableDatabase( );

        ContentValues values = new ContentValues( );
        values.put( KEY_CATEGORYID, form.getCategoryID( ) );
        values.put( KEY_NAME, form.getName( ) );
        values.put( KEY_DESCRIPTION, form.getDescription( ) );
        values.put( KEY_ORDER, form.getOrder( ) );
        values.put( KEY_FLAGS, form.getFlags( ) );

        int i = db.update( TABLE_FORMS, values, KEY_FORMID + " = ?", new String[] { String.valueOf( form.getFormID( ) ) } );

        db.close( );

        return i;
    }

    /**
     * Returns the input itself when it has no ';', otherwise a copy built character by character;
     * for example "a;b;c" becomes "a_b_c", so the number of separators per exported line stays
     * fixed.
     */
    public String replaceSemicolons( String string ) {
        // ";" is the field separator in exported forms so replace any with "_"
        if ( string.indexOf( ';' ) < 0 ) return string;
        int ix = 0, n = string.length( );
        String result = "";
        for ( ; ix < n; ix++ ) {
            char ch = string.charAt( ix );
            if ( ch == ';' ) ch = '_';
            result += ch;
        }
        return result;
    }

    /**
     * Writes one FORM line followed by one tab-indented FIELD line per field in ascending _Order;
     * for a form with two fields the FORM line uses line number 1 in its checksum and the fields
     * use 2 and 3.
     */
    public boolean exportForm( long formID, PrintStream ps ) {
        // Get the form
        Form form = this.getForm( formID );
        if ( form == null ) return false;       // No form

        // Export the form
        /*
         * FORM data format is:
         *
         *     "FORM;" + Form.getName( ) + ";" + Form.getDescription( ) + ";" + Form.getOrder( ) + ";" +
                Form.getFlags( ) + ";" + Checksum
         */

        String data = "FORM;" + replaceSemicolons( form.getName( ) ) + ";" +
                replaceSemicolons( form.getDescription( ) ) + ";" +
                form.getOrder( ) + ";" + form.getFlags( );

        // Each line's checksum includes its line number; the FORM line is line 1
        int lineNumber = 2;
        // The checksum is computed on the line text without its own ";checksum" suffix, then
        // appended.
        int checksum = Utils.ComputeChecksum( data, 1 );
        ps.println( data + ";" + Integer.toString( checksum ) );

        // Export all form fields
        //   FormField data format is:
        //       "\tFIELD;" + Name + ";" + Description + ";" + Type + ";" + Subtype + ";" + IsFormIdentifier + ";" + Order + ";" + Options + ";" + Flags + ";" + Checksum
        List<FormField> formFields = this.getAllFormFieldsForForm( formID );
        for ( int i = 0; i < formFields.size( ); i++ ) {
            FormField field = formFields.get( i );
            // The leading tab is part of the checksummed text, so any change to the line layout
            // changes every checksum.
            data = "\tFIELD;" + replaceSemicolons( field.getName( ) ) + ";" +
                    replaceSemicolons( field.getDescription( ) ) + ";" +
                    replaceSemicolons( field.getType( ) ) + ";" +
                    replaceSemicolons( field.getSubtype( ) ) + ";" +
                    field.getIsFormIdentifier( ) + ";" + field.getOrder( ) + ";" + replaceSemicolons( field.getOptions( ) ) + ";" +
                    field.getFlags( );
            // Post-increment passes the current number and then advances it, so the first field
            // uses 2, the next 3, and so on.
            checksum = Utils.ComputeChecksum( data, lineNumber++ );
            ps.println( data + ";" + Integer.toString( checksum ) );
        }
        Log.d( "exportForm", Long.toString( formID ) );
        return true;
    }

    // Delete Form
    public void deleteForm( long id ) {
        // Data records go first; each deleteFormData removes that record's values, so the
        // deleteFormField calls below find no records left to scan.
        List<FormData> formsData = this.getAllFormsDataForForm( id );
        for ( int i = 0; i < formsData.size( ); i++ ) {
            long formData_id = formsData.get( i ).getFormDataID( );
            this.deleteFormData( formData_id );
        }
        // The fields are deleted one by one through deleteFormField rather than with a single
        // delete on FormID.
        List<FormField> formFields = this.getAllFormFieldsForForm( id );
        for ( int i = 0; i < formFields.size( ); i++ ) {
            long formField_id = formFields.get( i ).getFormFieldID( );
            this.deleteFormField( formField_id );
        }
        SQLiteDatabase db = this.getWritableDatabase( );

        // The form row is removed last, after everything that refers to its id.
        db.delete( TABLE_FORMS, KEY_FORMID + " = ?", new String[] { String.valueOf( id ) } );
        db.close( );
        Log.d( "deleteForm", Long.toString( id ) );
    }


    // ==================================================================================================
    // FormFields table methods
    // ==================================================================================================

    // Save FormField
    public long addFormField( FormField form_field ) {
        // Inserts only the FormFields row; existing data records gain no value row for the new
        // field.
        Log.d( "addFormField", form_field.toString( ) );
        SQLiteDatabase db = this.getWritableDatabase( );

        ContentValues values = new ContentValues( );
        values.put( KEY_FORMID, form_field.getFormID( ) );
        values.put( KEY_NAME, form_field.getName( ) );
        values.put( KEY_DESCRIPTION, form_field.getDescription( ) );
        values.put( KEY_TYPE, form_field.getType( ) );
        values.put( KEY_SUBTYPE, form_field.getSubtype( ) );
        // IsFormIdentifier is stored as an INTEGER, the same number the export writes.
        values.put( KEY_ISFORMIDENTIFIER, form_field.getIsFormIdentifier( ) );
        values.put( KEY_ORDER, form_field.getOrder( ) );
        values.put( KEY_OPTIONS, form_field.getOptions( ) );
        values.put( KEY_FLAGS, form_field.getFlags( ) );

        long id = db.insert( TABLE_FORMFIELDS, null, values );
        db.close( );

        return id;
    }


    // Get FormField
    public FormField getFormField( long id ) {
        SQLiteDatabase db = this.getReadableDatabase( );

        // Unlike getForm and getFormData this has no try/catch, so callers are expected to pass
        // the id of an existing field.
        Cursor cursor = db.query( TABLE_FORMFIELDS, FORMFIELDS_COLUMNS, " FormFieldID = ?", new String[] { String.valueOf( id ) }, null, null, null, null );

        if ( cursor != null ) {
            cursor.moveToFirst( );
        }

        FormField field = new FormField( );
        field.setFormFieldID( Integer.parseInt( cursor.getString( 0 ) ) );
        field.setFormID( Integer.parseInt( cursor.getString( 1 ) ) );
        field.setName( cursor.getString( 2 ) );
        field.setDescription( cursor.getString( 3 ) );
        field.setType( cursor.getString( 4 ) );
        field.setSubtype( cursor.getString( 5 ) );
        // These integer columns are read as text and parsed with Integer.parseInt, so they are
        // expected to hold numbers.
        field.setIsFormIdentifier( Integer.parseInt( cursor.getString( 6 ) ) );
        field.setOrder( Integer.parseInt( cursor.getString( 7 ) ) );
        field.setOptions( cursor.getString( 8 ) );
        field.setFlags( Integer.parseInt( cursor.getString( 9 ) ) );

        Log.d( "getFormField(" + id + ")", field.toString( ) );

        if ( cursor != null ) {
            cursor.close( );
        }
        return field;
    }


    // Get all FormFields for a form
    public List<FormField> getAllFormFieldsForForm( long form_id ) {
        List<FormField> formFields = new LinkedList<>();

        // ORDER BY _Order sorts the fields ascending; fields with equal orders come back in no set
        // order, which is why the move methods check for duplicates.
        String query = "SELECT * FROM " + TABLE_FORMFIELDS +
                " WHERE " + KEY_FORMID + " = " + Long.toString( form_id ) + " ORDER by " + KEY_ORDER;

        SQLiteDatabase db = this.getWritableDatabase( );
        Cursor cursor = db.rawQuery( query, null );

        // A form with no fields gives an empty list.
        if ( cursor.moveToFirst( ) ) {
            do {
                FormField field = new FormField( );
                field.setFormFieldID( Integer.parseInt( cursor.getString( 0 ) ) );
                field.setFormID( Integer.parseInt( cursor.getString( 1 ) ) );
                field.setName( cursor.getString( 2 ) );
                field.setDescription( cursor.getString( 3 ) );
                field.setType( cursor.getString( 4 ) );
                field.setSubtype( cursor.getString( 5 ) );
                field.setIsFormIdentifier( Integer.parseInt( cursor.getString( 6 ) ) );
                field.setOrder( Integer.parseInt( cursor.getString( 7 ) ) );
                field.setOptions( cursor.getString( 8 ) );
                field.setFlags( Integer.parseInt( cursor.getString( 9 ) ) );

                // Add form field to formFields
                formFields.add( field );
            } while ( cursor.moveToNext( ) );
        }

        Log.d( "getAllFormFields()", formFields.toString( ) );

        if ( cursor != null ) {
            cursor.close( );
        }
        return formFields;
    }


    // Update FormField
    public int updateFormField( FormField form_field ) {
        SQLiteDatabase db = this.getWritableDatabase( );

        ContentValues values = new ContentValues( );
        values.put( KEY_FORMID, form_field.getFormID( ) );
        values.put( KEY_NAME, form_field.getName( ) );
        values.put( KEY_DESCRIPTION, form_field.getDescription( ) );
        values.put( KEY_TYPE, form_field.getType( ) );
        values.put( KEY_SUBTYPE, form_field.getSubtype( ) );
        values.put( KEY_ISFORMIDENTIFIER, form_field.getIsFormIdentifier( ) );
        values.put( KEY_ORDER, form_field.getOrder( ) );
        values.put( KEY_OPTIONS, form_field.getOptions( ) );
        values.put( KEY_FLAGS, form_field.getFlags( ) );

        // Rewrites FormID too, so this can move a field to another form; the reordering methods
        // call it once per changed field.
        int i = db.update( TABLE_FORMFIELDS, values, KEY_FORMFIELDID + " = ?", new String[] { String.valueOf( form_field.getFormFieldID( ) ) } );

        db.close( );

        return i;
    }


    // Delete FormField
    public void deleteFormField( long id ) {
        // The field is looked up first to learn its form, which is needed to find the data records
        // that may hold values for it.
        long form_id = this.getFormField( id ).getFormID( );
        // Remove the values stored for this field in every data record of the form
        List<FormData> formsData = this.getAllFormsDataForForm( form_id );
        // One query per data record of the form; each record's values are filtered in memory for
        // this field id and deleted one at a time.
        for ( int j = 0; j < formsData.size( ); j++ ) {
            List<FormDataValue> formDataValues = this.getAllFormDataValuesForFormData( formsData.get( j ).getFormDataID( ) );
            int n = formDataValues.size( );
            for ( int i = 0; i < n; i++ ) {
                if ( formDataValues.get( i ).getFormFieldID( ) == id ) {
                    this.deleteFormDataValue( formDataValues.get( i ).getFormDataValueID( ) );
                }
            }
        }
        SQLiteDatabase db = this.getWritableDatabase( );

        // The field row goes last, once no value rows refer to it.
        db.delete( TABLE_FORMFIELDS, KEY_FORMFIELDID + " = ?", new String[] { String.valueOf( id ) } );
        db.close( );
        Log.d( "deleteFormField", Long.toString( id ) );
    }


    // Utility functions to move order of form fields within a form
    public void ReAssignAllFieldOrders( long field_id ) {
        // Renumbers every field of the given field's form to 1..n in current sort order and writes
        // each one back; for example orders 1, 3, 3, 7 become 1, 2, 3, 4, with the tied pair
        // keeping whatever order the query returned.
        FormField field = this.getFormField( field_id );
        long form_id = field.getFormID( );
        List<FormField> form_fields = this.getAllFormFieldsForForm( form_id );
        if ( form_fields == null ) return;
        for ( int i = 0; i < form_fields.size( ); i++ ) {
            field = form_fields.get( i );
            field.setOrder( i + 1 );
            this.updateFormField( field );
        }
    }


    /**
     * Relies on the list being sorted by order, so a duplicate must sit next to its twin; for
     * orders 1, 2, 2, 5 it stops at index 2 and returns true.
     */
    public boolean HasDuplicateOrders( List<FormField> form_fields ) {
        // Check for any duplicate order values (the list is sorted by order, so duplicates are adjacent).
        // The re-ordering functions assume each field has a distinct order
        boolean has_duplicates = false;
        int last_order = -1;
        for ( int i = 0; i < form_fields.size( ); i++ ) {
            FormField field = form_fields.get( i );
            int order = field.getOrder( );
            if ( last_order == order ) {
                has_duplicates = true;
                break;
            }
            last_order = order;
        }

        return has_duplicates;
    }


    public boolean MoveFormFieldUp( long field_id ) {
        FormField field = this.getFormField( field_id );
        long form_id = field.getFormID( );
        List<FormField> form_fields = this.getAllFormFieldsForForm( form_id );
        if ( form_fields == null ) return false;

        // Swapping two equal order values would change nothing, so orders are first made distinct
        // by renumbering and the list is read again.
        if ( this.HasDuplicateOrders( form_fields ) ) {
            this.ReAssignAllFieldOrders( field_id );
            form_fields = this.getAllFormFieldsForForm( form_id );
        }

        int n = form_fields.size( );
        int pos = -1;
        // The position is looked up in the freshly sorted list, not taken from the field's own
        // order value.
        for ( int i = 0; i < n; i++ ) {
            if ( form_fields.get( i ).getFormFieldID( ) == field_id ) {
                pos = i;
                break;
            }
        }
        if ( pos <= 0 ) return false;       // Can't move because either field is not found or is already at top of fields in this form

        // Swap example: with orders 1, 2, 3 and the field at position 2, the field above gets 3
        // and this field gets 2; the same set of values is reused, so any gaps in the numbering
        // stay.
        int order1 = form_fields.get( pos - 1 ).getOrder( );
        int order2 = form_fields.get( pos ).getOrder( );
        // swap them over
        form_fields.get( pos - 1 ).setOrder( order2 );
        // Both rows are written in separate updates; between them the two fields briefly share an
        // order value.
        this.updateFormField( form_fields.get( pos - 1 ) );
        form_fields.get( pos ).setOrder( order1 );
        this.updateFormField( form_fields.get( pos ) );

        return true;
    }


    public boolean MoveFormFieldDown( long field_id ) {
        FormField field = this.getFormField( field_id );
        long form_id = field.getFormID( );
        List<FormField> form_fields = this.getAllFormFieldsForForm( form_id );
        if ( form_fields == null ) return false;

        // Same renumbering as in MoveFormFieldUp, for the same reason.
        if ( this.HasDuplicateOrders( form_fields ) ) {
            this.ReAssignAllFieldOrders( field_id );
            form_fields = this.getAllFormFieldsForForm( form_id );
        }

        int n = form_fields.size( );
        int pos = -1;
        for ( int i = 0; i < n; i++ ) {
            if ( form_fields.get( i ).getFormFieldID( ) == field_id ) {
                pos = i;
                break;
            }
        }
        if ( pos < 0 || pos == n - 1 ) return false;       // Can't move since field is not found or is already at bottom of fields in this form

        // Mirror of MoveFormFieldUp: this field takes the lower neighbour's order and the
        // neighbour takes this field's.
        int order1 = form_fields.get( pos + 1 ).getOrder( );
        int order2 = form_fields.get( pos ).getOrder( );
        // swap them over
        form_fields.get( pos + 1 ).setOrder( order2 );
        this.updateFormField( form_fields.get( pos + 1 ) );
        form_fields.get( pos ).setOrder( order1 );
        this.updateFormField( form_fields.get( pos ) );

        return true;
    }


    /**
     * Moves the field up one step at a time, each MoveFormFieldUp call re-reading the list, until
     * a call returns false at the top; for the third of four fields two calls succeed and the
     * third fails.
     */
    public boolean MoveFormFieldToTop( long field_id ) {
        FormField field = this.getFormField( field_id );
        long form_id = field.getFormID( );
        List<FormField> form_fields = this.getAllFormFieldsForForm( form_id );
        if ( form_fields == null ) return false;

        int n = form_fields.size( );
        // n is only used to cap the loop below; an empty list returns false.
        if ( n <= 0 ) return false;

        boolean worked;
        int i = 0;
        do {
            worked = this.MoveFormFieldUp( field_id );
            if ( worked == false ) break;
            i++;
        } while ( i <= n + 1 );         // just in case we don't exit when it hits top...

        // Returns true once the loop ends, including when the field was already at the top and
        // nothing moved.
        return true;
    }


    /**
     * Same loop as MoveFormFieldToTop but with MoveFormFieldDown, stopping when the field is last.
     */
    public boolean MoveFormFieldToBottom( long field_id ) {
        FormField field = this.getFormField( field_id );
        long form_id = field.getFormID( );
        List<FormField> form_fields = this.getAllFormFieldsForForm( form_id );
        if ( form_fields == null ) return false;

        int n = form_fields.size( );
        if ( n <= 0 ) return false;

        boolean worked;
        int i = 0;
        do {
            worked = this.MoveFormFieldDown( field_id );
            if ( worked == false ) break;
            i++;
        } while ( i <= n + 1 );         // just in case we don't exit when it hits bottom...

        return true;
    }


    // ==================================================================================================
    // FormData table methods
    // ==================================================================================================

    // Save FormData
    public long addFormData( FormData formData ) {
        // Inserts only the FormData row; its values are added separately with addFormDataValue
        // using the id returned here.
        Log.d( "addFormData", formData.toString( ) );
        SQLiteDatabase db = this.getWritableDatabase( );

        ContentValues values = new ContentValues( );
        values.put( KEY_FORMID, formData.getFormID( ) );
        // Created and Modified are stored exactly as the object holds them; no timestamp is set
        // here.
        values.put( KEY_CREATED, formData.getCreated( ) );
        values.put( KEY_MODIFIED, formData.getModified( ) );
        values.put( KEY_USER, formData.getUser( ) );

        long id = db.insert( TABLE_FORMDATA, null, values );
        db.close( );

        return id;
    }


    // Get FormData
    public FormData getFormData( long id ) {
        SQLiteDatabase db = this.getReadableDatabase( );

        // Like getForm, returns null instead of throwing when no record has this id or a column
        // cannot be read.
        Cursor cursor = db.query( TABLE_FORMDATA, FORMDATA_COLUMNS, " FormDataID = ?", new String[] { String.valueOf( id ) }, null, null, null, null );

        if ( cursor != null ) {
            cursor.moveToFirst( );
        }

        FormData formData = null;
        try {

            formData = new FormData( );

            formData.setFormDataID( Integer.parseInt( cursor.getString( 0 ) ) );
            formData.setFormID( Integer.parseInt( cursor.getString( 1 ) ) );
            formData.setCreated( cursor.getString( 2 ) );
            formData.setModified( cursor.getString( 3 ) );
            formData.setUser( cursor.getString( 4 ) );

            Log.d( "getFormData(" + id + ")", formData.toString( ) );

        } catch ( Exception e ) {
            formData = null;
            Log.d( "getFormData(" + id + ")", "Failed!" );
        }

        if ( cursor != null ) {
            cursor.close( );
        }
        return formData;
    }


    // Get all FormsData for a form
    public List<FormData> getAllFormsDataForForm( long form_id ) {
        List<FormData> formsData = new LinkedList<>();

        // No ORDER BY, so records come back in whatever order SQLite returns them.
        String query = "SELECT * FROM " + TABLE_FORMDATA +
                " WHERE " + KEY_FORMID + " = " + Long.toString( form_id );

        SQLiteDatabase db = this.getWritableDatabase( );
        Cursor cursor = db.rawQuery( query, null );

        if ( cursor.moveToFirst( ) ) {
            do {
                FormData formData = new FormData( );
                formData.setFormDataID( Integer.parseInt( cursor.getString( 0 ) ) );
                formData.setFormID( Integer.parseInt( cursor.getString( 1 ) ) );
                formData.setCreated( cursor.getString( 2 ) );
                formData.setModified( cursor.getString( 3 ) );
                formData.setUser( cursor.getString( 4 ) );

                // Add formData to formsData
                formsData.add( formData );
            } while ( cursor.moveToNext( ) );
        }

        Log.d( "getAllFormDataForForm()", formsData.toString( ) );

        if ( cursor != null ) {
            cursor.close( );
        }
        return formsData;
    }


    /**
     * Looks up this field's value in every data record of the form and keeps the largest integer
     * found after skipping any leading non-digits; for example "INV0042" gives 42, while "A12B"
     * leaves "12B", which fails to parse and is skipped.
     */
    public int getLargestNumericValueForFieldInAllFormDataForForm( long formID, long fieldID ) {
        // Finds the largest numeric value in the given field.
        // A value may have a non-numeric prefix, so parsing starts at the first digit in the string

        // Get all the formsdata
        List<FormData> formsData = this.getAllFormsDataForForm( formID );
        int numFormsData = formsData.size( );
        // Starting at -1 means the result is -1 when no record of the form has a parsable value
        // for this field.
        int id = -1;
        for ( int i = 0; i < numFormsData; i++ ) {
            FormData formData = formsData.get( i );
            long formDataID = formData.getFormDataID( );
            // Get the value for the specific field ID for this form data
            String fdv = this.getFormDataValueForFormDataAndField( formDataID, fieldID );
            // Extract the numeric part
            char[] fdv_chars = fdv.toCharArray( );
            int fdv_len = fdv_chars.length;
            int pos       = -1;
            for ( int j = 0; j < fdv_len; j++ ) {
                if ( fdv_chars[j] >= '0' && fdv_chars[j] <= '9' ) {
                    // Digit found
                    pos = j;
                    break;
                }
            }
            // pos stays -1 when there is no digit, and the whole string is then parsed, which
            // fails for digit-free text; pos 0 already starts with a digit, so no cut is needed.
            if ( pos > 0 ) fdv = fdv.substring( pos );
            try {
                // Integer.parseInt also fails on text past the leading digits or on numbers beyond
                // the int range, and such values are skipped.
                int value = Integer.parseInt( fdv );
                if ( value > id ) {
                    id = value;
                }
            } catch ( NumberFormatException ex ) {
                continue;
            }
        }
        return id;
    }


    // Update FormData
    public int updateFormData( FormData formData ) {
        SQLiteDatabase db = this.getWritableDatabase( );

        ContentValues values = new ContentValues( );
        values.put( KEY_FORMID, formData.getFormID( ) );
        values.put( KEY_CREATED, formData.getCreated( ) );
        values.put( KEY_MODIFIED, formData.getModified( ) );
        values.put( KEY_USER, formData.getUser( ) );

        // Returns the number of rows changed; values are not touched, so the record keeps its
        // existing FormDataValues rows.
        int i = db.update( TABLE_FORMDATA, values, KEY_FORMDATAID + " = ?", new String[] { String.valueOf( formData.getFormDataID( ) ) } );

        db.close( );

        return i;
    }


    // Delete FormData
    public void deleteFormData( long id ) {
        // Values are deleted first, one row per call, then the record itself, so no value rows are
        // left pointing at a removed record id.
        List<FormDataValue> formDataValues = this.getAllFormDataValuesForFormData( id );
        for ( int i = 0; i < formDataValues.size( ); i++ ) {
            long formDataValue_id = formDataValues.get( i ).getFormDataValueID( );
            this.deleteFormDataValue( formDataValue_id );
        }
        SQLiteDatabase db = this.getWritableDatabase( );

        db.delete( TABLE_FORMDATA, KEY_FORMDATAID + " = ?", new String[] { String.valueOf( id ) } );
        db.close( );
        Log.d( "deleteForm", Long.toString( id ) );
    }


    /**
     * Creates a new record with the same Created, Modified and User strings and a copy of each
     * value row pointed at the new record; the id must belong to an existing record.
     */
    public void cloneFormData( long id ) {
        // Create a clone in the form data table and a child for each child in the form data values table
        FormData old_formData = this.getFormData( id );
        // addFormData does not write the id column, so this -1 only changes the in-memory object;
        // SQLite assigns the new id.
        old_formData.setFormDataID( -1 );               // Obviously clone doesn't keep original IDs
        long formData_id = this.addFormData( old_formData );
        // The original values are read after the new record is inserted; they still point at the
        // old id until they are re-pointed below.
        List<FormDataValue> old_formDataValues = this.getAllFormDataValuesForFormData( id );
        for ( int i = 0; i < old_formDataValues.size( ); i++ ) {
            FormDataValue old_formDataValue = old_formDataValues.get( i );
            old_formDataValue.setFormDataValueID( -1 );
            // Re-pointing each value at the new record before inserting makes the copy
            // independent; the original rows are left unchanged.
            old_formDataValue.setFormDataID( formData_id );
            this.addFormDataValue( old_formDataValue );
        }
        Log.d( "cloneForm", Long.toString( id ) );
    }


    // ==================================================================================================
    // FormDataValues table methods
    // ==================================================================================================

    // Save FormDataValue
    public long addFormDataValue( FormDataValue formDataValue ) {
        // Inserts one value row and returns its new id, or -1 if the insert fails.
        Log.d( "addFormDataValue", formDataValue.toString( ) );
        SQLiteDatabase db = this.getWritableDatabase( );

        ContentValues values = new ContentValues( );
        values.put( KEY_FORMDATAID, formDataValue.getFormDataID( ) );
        values.put( KEY_FORMFIELDID, formDataValue.getFormFieldID( ) );
        values.put( KEY_VALUE, formDataValue.getValue( ) );

        long id = db.insert( TABLE_FORMDATAVALUES, null, values );
        db.close( );

        return id;
    }


    // Get FormDataValue
    public FormDataValue getFormDataValue( long id ) {
        SQLiteDatabase db = this.getReadableDatabase( );

        // Returns null instead of throwing when no value row has this id.
        Cursor cursor = db.query( TABLE_FORMDATAVALUES, FORMDATAVALUES_COLUMNS, " FormDataValueID = ?", new String[] { String.valueOf( id ) }, null, null, null, null );

        if ( cursor != null ) {
            cursor.moveToFirst( );
        }

        FormDataValue formDataValue = null;
        try {
            formDataValue = new FormDataValue( );

            formDataValue.setFormDataValueID( Integer.parseInt( cursor.getString( 0 ) ) );
            formDataValue.setFormDataID( Integer.parseInt( cursor.getString( 1 ) ) );
            formDataValue.setFormFieldID( Integer.parseInt( cursor.getString( 2 ) ) );
            formDataValue.setValue( cursor.getString( 3 ) );

            Log.d( "getFormDataValue(" + id + ")", formDataValue.toString( ) );

        } catch ( Exception e ) {
            formDataValue = null;
            Log.d( "getFormData(" + id + ")", "Failed!" );
        }

        if ( cursor != null ) {
            cursor.close( );
        }
        return formDataValue;
    }


    // Get all FormDataValues for a form data record
    public List<FormDataValue> getAllFormDataValuesForFormData( long formData_id ) {
        List<FormDataValue> formDataValues = new LinkedList<>();

        // Returns every value row of one data record, in no set order.
        String query = "SELECT * FROM " + TABLE_FORMDATAVALUES +
                " WHERE " + KEY_FORMDATAID + " = " + Long.toString( formData_id );

        SQLiteDatabase db = this.getWritableDatabase( );
        Cursor cursor = db.rawQuery( query, null );
        // An exception while reading is logged and the rows collected so far are returned, so the
        // list can be partial.
        try {
            if ( cursor != null ) {
                if ( cursor.moveToFirst( ) ) {
                    do {
                        FormDataValue formDataValue = new FormDataValue( );
                        formDataValue.setFormDataValueID( Integer.parseInt( cursor.getString( 0 ) ) );
                        formDataValue.setFormDataID( Integer.parseInt( cursor.getString( 1 ) ) );
                        formDataValue.setFormFieldID( Integer.parseInt( cursor.getString( 2 ) ) );
                        formDataValue.setValue( cursor.getString( 3 ) );

                        // Add formDataValue to formDataValues
                        formDataValues.add( formDataValue );
                    } while ( cursor.moveToNext( ) );
                }
            }
        } catch ( Exception e ) {
            Log.d( "getAllFormDataValues()", e.toString( ) );
        }

        Log.d( "getAllFormDataValues()", formDataValues.toString( ) );

        if ( cursor != null ) {
            cursor.close( );
        }
        return formDataValues;
    }


    /**
     * Returns the Value column of the first row matching both ids; a missing row or a read failure
     * gives "", while a stored NULL comes back as null.
     */
    public String getFormDataValueForFormDataAndField( long formData_id, long formField_id ) {
        String query = "SELECT * FROM " + TABLE_FORMDATAVALUES +
                " WHERE " + KEY_FORMDATAID + " = " + Long.toString( formData_id ) + " AND " + KEY_FORMFIELDID + " = " + Long.toString( formField_id );

        SQLiteDatabase db = this.getWritableDatabase( );
        Cursor cursor = db.rawQuery( query, null );
        try {
            if ( cursor != null ) {
                if ( cursor.moveToFirst( ) ) {
                    // The cursor is closed before returning, because the return skips the close at
                    // the end of the method.
                    String formDataValue_value = cursor.getString( 3 );
                    cursor.close( );
                    return formDataValue_value;
                }
            }
        } catch ( Exception e ) {
            cursor.close( );
            return "";
        }

        if ( cursor != null ) {
            cursor.close( );
        }
        return "";
    }


    // Update FormDataValue
    public int updateFormDataValue( FormDataValue formDataValue ) {
        SQLiteDatabase db = this.getWritableDatabase( );

        ContentValues values = new ContentValues( );
        values.put( KEY_FORMDATAID, formDataValue.getFormDataID( ) );
        values.put( KEY_FORMFIELDID, formDataValue.getFormFieldID( ) );
        values.put( KEY_VALUE, formDataValue.getValue( ) );

        // Returns the number of rows changed, which is 0 when no value row has this id.
        int i = db.update( TABLE_FORMDATAVALUES, values, KEY_FORMDATAVALUEID + " = ?", new String[] { String.valueOf( formDataValue.getFormDataValueID( ) ) } );

        db.close( );

        return i;
    }


    // Delete FormDataValue
    public void deleteFormDataValue( long id ) {
        SQLiteDatabase db = this.getWritableDatabase( );

        // Deletes by primary key only; an id with no row deletes nothing and raises no error.
        db.delete( TABLE_FORMDATAVALUES, KEY_FORMDATAVALUEID + " = ?", new String[] { String.valueOf( id ) } );
        db.close( );
        Log.d( "deleteFormDataValue", Long.toString( id ) );
    }

}
