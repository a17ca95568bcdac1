/*
 * Provides the app's single SQLite access point. On first use it makes sure a database file exists
 * under the app's databases directory, copying a prebuilt file out of the assets when needed, and
 * then opens it. After that it serves generic table-level reads and writes, driven by table and
 * column names passed in by callers. Callers go through getInstance, build rows as lists of
 * DBParameters name/value pairs, and take table names and key columns from the constants declared
 * here. Schema changes between stored versions are applied in onUpgrade, while onCreate does
 * nothing because the tables arrive with the copied file. Many of the read and write helpers
 * obtain a helper-managed handle per call and close it before returning.
 */
package pt.torvelio.timeclockingspro.classes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

@SuppressWarnings("ALL")
public class DBOperations extends SQLiteOpenHelper
{
    // Database Version
    public static final int DATABASE_VERSION = 5;

    //Singleton
    private static DBOperations mInstance = null;

    // Database Path and Name
    public static String DATABASE_FILENAME = "data.db";
    /**
     * Name used by copyDataBase for both the asset it reads and the file it writes in DB_PATH,
     * whereas the helper, checkDataBase, openDataBase and copyDatabase all use DATABASE_FILENAME.
     */
    public static String DATABASE_NAME = "data";

    public static final String DATABASE_FOLDER = "/databases/";

    // DATABASE Tables
    public static final String TABLE_GEOFENCE = "GeoFence";
    /**
     * Table names are concatenated straight into SQL text by getCount, getID, getFirstID and
     * getAll, so each passed value must be an exact table identifier.
     */
    public static final String TABLE_SERVICE = "ServiceSettings";
    public static final String TABLE_CLOCKINGS = "Clockings";
    public static final String TABLE_MACADDRESS = "MACAddress";
    public static final String TABLE_FACETEMPLATES = "FaceTemplates";
    public static final String TABLE_PRODUCTION_CLOCKINGS = "ProductionClockings";
    public static final String TABLE_FACETEMPLATES_DEMO = "FaceTemplatesDemo";
    public static final String TABLE_EMPLOYEES = "Employees";
    public static final String TABLE_EMPLOYEES_TERMINALS = "EmployeesTerminals";
    public static final String TABLE_EMPLOYEES_TEMPLATES = "EmployeesTemplates";
    public static final String TABLE_EMPLOYEES_TERMINALS_DEMO = "EmployeesTerminalsDemo";
    public static final String TABLE_EMPLOYEES_TEMPLATES_DEMO = "EmployeesTemplatesDemo";
    public static final String TABLE_CLOCKINGS_DEMO = "ClockingsDemo";
    public static final String TABLE_PERMISSIONS = "Permissions";
    public static final String TABLE_EMPLOYEES_DEMO = "EmployeesDemo";
    public static final String TABLE_PERMISSIONS_DEMO = "PermissionsDemo";
    public static final String TABLE_FLEXIBLERESULTS_DEMO = "FlexibleResultsDemo";
    public static final String TABLE_DAILYPLANS_DEMO = "DailyPlansDemo";
    public static final String TABLE_ATTENDANCES_DEMO = "AttendancesDemo";
    public static final String TABLE_DAILYRESULTS_DEMO = "ResultsDemo";

    // Column names
    public static final String IDMODULE = "IDModule";
    public static final String TERMINALSERIALNUMBER = "TerminalSerialNumber";
    public static final String VALUE = "Value";
    public static final String TYPE = "Type";
    public static final String DESCRIPTION = "Description";

    /**
     * Column names serve both as DBParameters names for inserts and updates and as the szWhere key
     * column that get, update, delete and getAll compare against id.
     */
    public static final String IDEMPLOYEE = "IDEmployee";
    public static final String NAME = "Name";
    public static final String CODE = "Code";
    public static final String STATE = "State";
    public static final String CLOCKINGTYPE = "ClockingType";
    public static final String READER = "Reader";
    public static final String READERTYPE = "ReaderType";
    public static final String USERTYPE = "UserType";
    public static final String KEYBOARD = "Keyboard";

    public static final String IDENTITY = "IDEntity";
    public static final String LASTCLOCKING = "LastClocking";

    public static final String IDTEMPLATE = "IDTemplate";
    public static final String TEMPLATE = "Template";
    public static final String FILENAME = "Filename";

    public static final String IDCLOCKING = "IDClocking";
    public static final String IDPERMISSION = "IDPermission";
    public static final String DATE = "Date";
    public static final String HOUR = "Hour";
    public static final String NUMBER = "Number";
    public static final String MACADDRESS = "MACAddress";
    public static final String INCIDENT = "Incident";
    public static final String PUNCHTYPE = "PunchType";
    public static final String UPLOADED = "Uploaded";
    public static final String LATITUDE = "Latitude";
    public static final String LONGITUDE = "Longitude";
    public static final String LOCAL = "Local";
    public static final String RADIUS = "Radius";

    public static final String IDPRODUCTIONCLOCKING = "IDProductionClocking";

    public static final String IDUSER = "IDUser";
    public static final String PERMISSION = "Permission";
    public static final String COLLECTED = "Collected";

    public static final String RESULTTYPE = "ResultType";
    public static final String CHANGE = "Change";
    public static final String COLOR = "Color";

    public static final String DAILYPLAN = "DailyPlan";

    // ServiceSettings Table
    public static final String HOUR1 = "Hour1";
    /**
     * Hour1 and Hour2 are TEXT and the seven day flags INTEGER in the ServiceSettings table that
     * onUpgrade creates for stored version 1.
     */
    public static final String HOUR2 = "Hour2";
    public static final String MON = "Mon";
    public static final String TUE = "Tue";
    public static final String WED = "Wed";
    public static final String THU = "Thu";
    public static final String FRI = "Fri";
    public static final String SAT = "Sat";
    public static final String SUN = "Sun";

    // Buffer Size
    public static Integer BUFFER_SIZE = 1024;

    /**
     * Private so that callers reach the helper through getInstance; runs the whole setup sequence
     * of locating the file, copying it if absent and opening it.
     */
    private DBOperations(Context context)
    {
        super(context, DATABASE_FILENAME, null, DATABASE_VERSION);

        mContext = context;
        // DB_PATH is the sibling of the files directory: a files directory of /data/data/app/files
        // gives /data/data/app/databases/, so checkDataBase, openDataBase and copyDatabase all
        // address DB_PATH plus the file name.
        DB_PATH = mContext.getFilesDir().getParent() + "/databases/";

        if(db!=null && db.isOpen()==true)
        {
            close();
        }

        try
        {
            // Order matters: createDataBase must have put the file in place before openDataBase
            // opens it read-write, otherwise the open throws SQLException.
            createDataBase();
            openDataBase();
        }
        catch(IOException ioe)
        {
            ioe.printStackTrace();
        }

        //We will check to see if the databases directory exists and if not will create it:
        File destFile = new File(DB_PATH);
        // This branch copies DATABASE_NAME only when the databases directory is absent and mkdir
        // succeeds in creating it.
        if(destFile.exists()==false && destFile.isDirectory()==false)
        {
            try
            {
                if (destFile.mkdir()) {
                    copyDataBase();
                }
            }
            catch(IOException ioe)
            {
                ioe.printStackTrace();
            }
        }
    }

    /**
     * Lazily creates the one shared helper; the Context passed on the first call is the one kept
     * for asset and path lookups, and contexts passed later are ignored.
     */
    public static DBOperations getInstance(Context context)
    {
        if(mInstance == null) {
            mInstance = new DBOperations(context);
        }

        return mInstance;
    }

    /**
     * Copies the bundled database into DB_PATH only when checkDataBase cannot open an existing
     * file; otherwise the file on disk is left as is, including any rows it already holds.
     */
    public void createDataBase() throws IOException
    {
        boolean mDataBaseExist = checkDataBase();
        if(!mDataBaseExist)
        {
            // The helper's handle on the new empty file is closed before the copy replaces it
            this.getReadableDatabase().close();
            try
            {
                copyDatabase();
            }
            catch (IOException mIOException)
            {
                // The IOException is rewrapped as an Error, so callers catching IOException, such
                // as the constructor, do not intercept a failed copy.
                throw new Error("Error copying database");
            }
        }
    }

    /**
     * Probes for an existing database by opening DB_PATH + DATABASE_FILENAME read-write; any
     * failure, such as the file not existing, is printed and counted as absent. The probe handle
     * is closed straight away, so the result is true only when that open succeeded.
     */
    private boolean checkDataBase()
    {
        SQLiteDatabase checkDB = null;

        try
        {
            checkDB = SQLiteDatabase.openDatabase(DB_PATH + DATABASE_FILENAME, null, SQLiteDatabase.OPEN_READWRITE);

        }

        catch(Exception e)
        {
            e.printStackTrace();
        }

        if(checkDB != null)
        {
            checkDB.close();
        }

        return checkDB != null ? true : false;
    }

    /**
     * Keeps this read-write handle in the db field; the read and write helpers below instead ask
     * SQLiteOpenHelper for their own handle.
     */
    public void openDataBase() throws SQLException
    {
        String myPath = DB_PATH + DATABASE_FILENAME;
        db = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
    }

    /**
     * Streams the asset named DATABASE_FILENAME over the file at DB_PATH, overwriting whatever the
     * helper's earlier getReadableDatabase call created there.
     */
    private void copyDatabase() throws IOException
    {
        //Open your local db as the input stream
        InputStream myInput = mContext.getAssets().open(DATABASE_FILENAME);

        // Path to the just created empty db
        String outFileName = DB_PATH + DATABASE_FILENAME;

        //Open the empty db as the output stream
        OutputStream myOutput = new FileOutputStream(outFileName);

        //transfer bytes from the inputfile to the outputfile
        byte[] buffer = new byte[BUFFER_SIZE];
        int length;
        // Copies in BUFFER_SIZE chunks until read reports end of stream; with 1024-byte chunks a
        // 2500-byte asset is written as 1024, 1024 and 452 bytes, then read returns -1 and the
        // loop ends.
        while ((length = myInput.read(buffer))>0)
        {
            myOutput.write(buffer, 0, length);
        }

        //Close the streams
        myOutput.flush();
        myOutput.close();
        myInput.close();
    }

    /**
     * Context from the first getInstance call, used for the assets and the files directory.
     */
    private Context mContext;

    /**
     * Directory, ending in a slash, that holds the database file; set once in the constructor.
     */
    private String DB_PATH;

    private SQLiteDatabase db;

    /**
     * Left empty because the tables come from the database file copied out of the assets, not from
     * SQL run here.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {

    }

    /**
     * Brings a stored schema up to version 5 in a single step chosen by oldVersion. Each case ends
     * in break, so there is no fall-through: every case repeats in full the statements of the
     * cases after it. For example, oldVersion 3 runs only case 3, which creates
     * EmployeesTerminals, EmployeesTerminalsDemo with its three demo rows, EmployeesTemplates and
     * EmployeesTemplatesDemo. An oldVersion with no case changes nothing.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // When newVersion is not larger than oldVersion, no statement runs.
        if (newVersion > oldVersion) {
            switch(oldVersion)
            {
                // From version 1: everything in case 2 plus the ServiceSettings table.
                case 1:
                    db.execSQL(
                            "CREATE TABLE `ServiceSettings` (\n" +
                                    "\t`IdServiceSettings`\tINTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE,\n" +
                                    "\t`Hour1`\tTEXT,\n" +
                                    "\t`Hour2`\tTEXT,\n" +
                                    "\t`Mon`\tINTEGER,\n" +
                                    "\t`Tue`\tINTEGER,\n" +
                                    "\t`Wed`\tINTEGER,\n" +
                                    "\t`Thu`\tINTEGER,\n" +
                                    "\t`Fri`\tINTEGER,\n" +
                                    "\t`Sat`\tINTEGER,\n" +
                                    "\t`Sun`\tINTEGER\n" +
                                    ");"
                    );
                    // Keyboard is added to both the live and the demo employee tables; only the
                    // demo employees 1001 to 1003 receive values, 0001 to 0003.
                    db.execSQL("ALTER TABLE Employees ADD COLUMN Keyboard TEXT;");
                    db.execSQL("ALTER TABLE EmployeesDemo ADD COLUMN Keyboard TEXT;");
                    db.execSQL("UPDATE EmployeesDemo SET Keyboard='0001' WHERE IDEmployee = 1001");
                    db.execSQL("UPDATE EmployeesDemo SET Keyboard='0002' WHERE IDEmployee = 1002");
                    db.execSQL("UPDATE EmployeesDemo SET Keyboard='0003' WHERE IDEmployee = 1003");
                    // EmployeesTerminals and its demo copy each hold an auto-increment key and an
                    // IDEmployee; the demo copy is filled with the same three demo employees just
                    // below.
                    db.execSQL(
                            "CREATE TABLE `EmployeesTerminals` (\n" +
                                    "\t`IDTerminalEmployees`\tINTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE,\n" +
                                    "\t`IDEmployee`\tINTEGER,\n" +
                                    "\tFOREIGN KEY(`IDEmployee`) REFERENCES `Employees`(`IDEmployee`)\n" +
                                    ");"
                    );

                    db.execSQL(
                            "CREATE TABLE `EmployeesTerminalsDemo` (\n" +
                                    "\t`IDTerminalEmployees`\tINTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE,\n" +
                                    "\t`IDEmployee`\tINTEGER,\n" +
                                    "\tFOREIGN KEY(`IDEmployee`) REFERENCES `Employees`(`IDEmployee`)\n" +
                                    ");"
                    );

                    db.execSQL("INSERT INTO EmployeesTerminalsDemo (IDEmployee) VALUES (1001);");
                    db.execSQL("INSERT INTO EmployeesTerminalsDemo (IDEmployee) VALUES (1002);");
                    db.execSQL("INSERT INTO EmployeesTerminalsDemo (IDEmployee) VALUES (1003);");

                    // EmployeesTemplates stores a BLOB Template per IDEmployee plus Uploaded and
                    // Local INTEGER columns. EmployeesTemplatesDemo has only the BLOB, so writes
                    // to the demo table must not include those two columns.
                    db.execSQL(
                            "CREATE TABLE `EmployeesTemplates` (\n" +
                                    "\t`IDTemplate`\tINTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE,\n" +
                                    "\t`IDEmployee`\tINTEGER,\n" +
                                    "\t`Template`\tBLOB,\n" +
                                    "\t`Uploaded`\tINTEGER,\n" +
                                    "\t`Local`\tINTEGER,\n" +
                                    "\tFOREIGN KEY(`IDEmployee`) REFERENCES `EmployeesDemo`(`IDEmployee`)\n" +
                                    ");"
                    );

                    db.execSQL(
                            "CREATE TABLE `EmployeesTemplatesDemo` (\n" +
                                    "\t`IDTemplate`\tINTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE,\n" +
                                    "\t`IDEmployee`\tINTEGER,\n" +
                                    "\t`Template`\tBLOB,\n" +
                                    "\tFOREIGN KEY(`IDEmployee`) REFERENCES `EmployeesDemo`(`IDEmployee`)\n" +
                                    ");"
                    );
                    break;
                // From version 2: the Keyboard columns and values plus everything in case 3.
                case 2:
                    db.execSQL("ALTER TABLE Employees ADD COLUMN Keyboard TEXT;");
                    db.execSQL("ALTER TABLE EmployeesDemo ADD COLUMN Keyboard TEXT;");
                    db.execSQL("UPDATE EmployeesDemo SET Keyboard='0001' WHERE IDEmployee = 1001");
                    db.execSQL("UPDATE EmployeesDemo SET Keyboard='0002' WHERE IDEmployee = 1002");
                    db.execSQL("UPDATE EmployeesDemo SET Keyboard='0003' WHERE IDEmployee = 1003");

                    db.execSQL(
                            "CREATE TABLE `EmployeesTerminals` (\n" +
                            "\t`IDTerminalEmployees`\tINTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE,\n" +
                            "\t`IDEmployee`\tINTEGER,\n" +
                            "\tFOREIGN KEY(`IDEmployee`) REFERENCES `Employees`(`IDEmployee`)\n" +
                            ");"
                    );

                    db.execSQL(
                    "CREATE TABLE `EmployeesTerminalsDemo` (\n" +
                            "\t`IDTerminalEmployees`\tINTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE,\n" +
                            "\t`IDEmployee`\tINTEGER,\n" +
                            "\tFOREIGN KEY(`IDEmployee`) REFERENCES `Employees`(`IDEmployee`)\n" +
                            ");"
                    );

                    db.execSQL("INSERT INTO EmployeesTerminalsDemo (IDEmployee) VALUES (1001);");
                    db.execSQL("INSERT INTO EmployeesTerminalsDemo (IDEmployee) VALUES (1002);");
                    db.execSQL("INSERT INTO EmployeesTerminalsDemo (IDEmployee) VALUES (1003);");

                    db.execSQL(
                    "CREATE TABLE `EmployeesTemplates` (\n" +
                            "\t`IDTemplate`\tINTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE,\n" +
                            "\t`IDEmployee`\tINTEGER,\n" +
                            "\t`Template`\tBLOB,\n" +
                            "\t`Uploaded`\tINTEGER,\n" +
                            "\t`Local`\tINTEGER,\n" +
                            "\tFOREIGN KEY(`IDEmployee`) REFERENCES `EmployeesDemo`(`IDEmployee`)\n" +
                            ");"
                    );

                    db.execSQL(
                    "CREATE TABLE `EmployeesTemplatesDemo` (\n" +
                            "\t`IDTemplate`\tINTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE,\n" +
                            "\t`IDEmployee`\tINTEGER,\n" +
                            "\t`Template`\tBLOB,\n" +
                            "\tFOREIGN KEY(`IDEmployee`) REFERENCES `EmployeesDemo`(`IDEmployee`)\n" +
                            ");"
                    );
                    break;
                // From version 3: the terminal tables with their demo rows plus everything in case
                // 4.
                case 3:
                    db.execSQL(
                            "CREATE TABLE `EmployeesTerminals` (\n" +
                                    "\t`IDTerminalEmployees`\tINTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE,\n" +
                                    "\t`IDEmployee`\tINTEGER,\n" +
                                    "\tFOREIGN KEY(`IDEmployee`) REFERENCES `Employees`(`IDEmployee`)\n" +
                                    ");"
                    );

                    db.execSQL(
                            "CREATE TABLE `EmployeesTerminalsDemo` (\n" +
                                    "\t`IDTerminalEmployees`\tINTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE,\n" +
                                    "\t`IDEmployee`\tINTEGER,\n" +
                                    "\tFOREIGN KEY(`IDEmployee`) REFERENCES `Employees`(`IDEmployee`)\n" +
                                    ");"
                    );

                    db.execSQL("INSERT INTO EmployeesTerminalsDemo (IDEmployee) VALUES (1001);");
                    db.execSQL("INSERT INTO EmployeesTerminalsDemo (IDEmployee) VALUES (1002);");
                    db.execSQL("INSERT INTO EmployeesTerminalsDemo (IDEmployee) VALUES (1003);");

                    db.execSQL(
                            "CREATE TABLE `EmployeesTemplates` (\n" +
                                    "\t`IDTemplate`\tINTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE,\n" +
                                    "\t`IDEmployee`\tINTEGER,\n" +
                                    "\t`Template`\tBLOB,\n" +
                                    "\t`Uploaded`\tINTEGER,\n" +
                                    "\t`Local`\tINTEGER,\n" +
                                    "\tFOREIGN KEY(`IDEmployee`) REFERENCES `EmployeesDemo`(`IDEmployee`)\n" +
                                    ");"
                    );

                    db.execSQL(
                            "CREATE TABLE `EmployeesTemplatesDemo` (\n" +
                                    "\t`IDTemplate`\tINTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE,\n" +
                                    "\t`IDEmployee`\tINTEGER,\n" +
                                    "\t`Template`\tBLOB,\n" +
                                    "\tFOREIGN KEY(`IDEmployee`) REFERENCES `EmployeesDemo`(`IDEmployee`)\n" +
                                    ");"
                    );
                    break;
                // From version 4: only the two template tables.
                case 4:
                    db.execSQL(
                            "CREATE TABLE `EmployeesTemplates` (\n" +
                                    "\t`IDTemplate`\tINTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE,\n" +
                                    "\t`IDEmployee`\tINTEGER,\n" +
                                    "\t`Template`\tBLOB,\n" +
                                    "\t`Uploaded`\tINTEGER,\n" +
                                    "\t`Local`\tINTEGER,\n" +
                                    "\tFOREIGN KEY(`IDEmployee`) REFERENCES `EmployeesDemo`(`IDEmployee`)\n" +
                                    ");"
                    );

                    db.execSQL(
                            "CREATE TABLE `EmployeesTemplatesDemo` (\n" +
                                    "\t`IDTemplate`\tINTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE,\n" +
                                    "\t`IDEmployee`\tINTEGER,\n" +
                                    "\t`Template`\tBLOB,\n" +
                                    "\tFOREIGN KEY(`IDEmployee`) REFERENCES `EmployeesDemo`(`IDEmployee`)\n" +
                                    ");"
                    );
                    break;
            }
        }
    }

    /**
     * Copies the asset named DATABASE_NAME to DB_PATH + DATABASE_NAME, a different path from the
     * one copyDatabase writes; the constructor calls it only right after creating the databases
     * directory.
     */
    private void copyDataBase() throws IOException
    {
        byte[] buffer = new byte[BUFFER_SIZE];
        OutputStream myOutput = new FileOutputStream(DB_PATH + DATABASE_NAME);

        //Open your local db as the input stream
        InputStream myInput = mContext.getAssets().open(DATABASE_NAME);

        //transfer bytes from the inputfile to the outputfile
        int length;
        while ((length = myInput.read(buffer))>0){
            myOutput.write(buffer, 0, length);
        }

        //Close the streams
        myOutput.close();
        myOutput.flush();
        myInput.close();
    }

    /**
     * Returns the number of rows in the table by running SELECT * and reading the cursor's count;
     * an empty table gives 0.
     */
    public int getCount(String szTableName)
    {
        String countQuery = "SELECT  * FROM " + szTableName;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int nCount = cursor.getCount();
        cursor.close();

        return nCount;
    }

    /**
     * Suggests the next id by taking the largest stIDName value and adding one. With ids 3, 7 and
     * 5 the query returns 7 and the result is 8; an empty table returns 1. Because of LIMIT 1, the
     * loop reads at most one row.
     */
    public int getID(String stTable, String stIDName)
    {
        int i = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT " + stIDName + " FROM " + stTable + " ORDER BY " + stIDName + " DESC LIMIT 1", null);
        if (c.moveToFirst()) {
            do {
                i = c.getInt(c.getColumnIndex(stIDName));
            } while (c.moveToNext());
        }
        c.close();
        return i + 1;
    }

    /**
     * Returns the smallest stIDName value in the table, such as 3 for ids 3, 7 and 5, or 0 when
     * the table is empty, so 0 cannot be told apart from a real id of 0.
     */
    public int getFirstID(String stTable, String stIDName)
    {
        int i = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT " + stIDName + " FROM " + stTable + " ORDER BY " + stIDName + " ASC LIMIT 1", null);
        if (c.moveToFirst()) {
            do {
                i = c.getInt(c.getColumnIndex(stIDName));
            } while (c.moveToNext());
        }
        c.close();
        return i;
    }

    /**
     * Inserts one row built from the name/value pairs, with every value stored as a string, and
     * returns the table's SQLITE_SEQUENCE value through getLastInsertedRowID.
     */
    public int add(ArrayList<DBParameters> alParameters, String szTableName)
    {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        for(int i=0; i<alParameters.size(); i++){
            values.put(alParameters.get(i).getName(), alParameters.get(i).getValue());
        }

        // The id returned below comes from SQLITE_SEQUENCE rather than from this insert call.
        db.insert(szTableName, null, values);
        db.close();
        // Runs after db.close(); getLastInsertedRowID obtains its own readable handle.
        return getLastInsertedRowID(szTableName);
    }

    /**
     * Same as the other add, plus one byte-array column named szImage, so a Template BLOB can be
     * written alongside string columns.
     */
    public int add(ArrayList<DBParameters> alParameters, String szImage, byte[] image, String szTableName)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        for(int i=0; i<alParameters.size(); i++){
            values.put(alParameters.get(i).getName(), alParameters.get(i).getValue());
        }

        // Put after the loop, so this BLOB replaces any string pair that has the same name.
        values.put(szImage, image);

        db.insert(szTableName, null, values);
        db.close();
        return getLastInsertedRowID(szTableName);
    }

    /**
     * Inserts one row and reports success instead of an id: SQLiteDatabase.insert returns -1 on
     * failure, so any row id of 0 or more counts as added.
     */
    public boolean insert(ArrayList<DBParameters> alParameters, String szTableName)
    {
        boolean bAdded = false;
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        for(int i=0; i<alParameters.size(); i++){
            values.put(alParameters.get(i).getName(), alParameters.get(i).getValue());
        }

        if(db.insert(szTableName, null, values) > -1)
            bAdded = true;

        db.close();
        return bAdded;
    }

    /**
     * Reads the first row whose szWhere column equals id, returning only the szParameters columns,
     * each read as a string and keyed by its requested name. szWhere must be a bare column name
     * because =? is appended to it.
     */
    public ContentValues get(int id, String szTableName, String[] szParameters, String szWhere)
    {
        SQLiteDatabase db = this.getReadableDatabase();

        ContentValues values = new ContentValues();

        Cursor cursor = db.query(szTableName, szParameters, szWhere + "=?", new String[]{String.valueOf(id)}, null, null, null, null);
        // With no matching row the values stay empty
        if (cursor != null && cursor.moveToFirst())
            for(int i=0; i<szParameters.length; i++)
                values.put(szParameters[i], cursor.getString(i));

        cursor.close();
        db.close();

        return values;
    }

    /**
     * Sets the given columns on every row whose szWhere column equals id; when no row matches,
     * nothing changes, and the number of updated rows is not reported.
     */
    public void update(int id, ArrayList<DBParameters> alParameters, String szTableName, String szWhere)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        for(int i=0; i<alParameters.size(); i++){
            values.put(alParameters.get(i).getName(), alParameters.get(i).getValue());
        }

        db.update(szTableName, values, szWhere + " = ?", new String[] {String.valueOf(id)});
        db.close();
    }

    /**
     * Removes every row of the table, since a null where clause matches all rows; the table itself
     * stays.
     */
    public void delete(String szTableName)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        db.delete(szTableName, null, new String[] {});
        db.close();
    }

    /**
     * Removes every row whose szWhere column equals id.
     */
    public void delete(int id, String szTableName, String szWhere)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        db.delete(szTableName, szWhere + " = ?", new String[] {String.valueOf(id)});
        db.close();
    }

    /**
     * Unlike the other readers, szWhere here is raw SQL appended after the table name, so it must
     * carry its own keyword, such as WHERE or ORDER BY. Every column of each row is returned, with
     * BLOB columns as byte arrays and all others as strings.
     */
    public ArrayList<ContentValues> getAll(String szTableName, String szWhere)
    {
        ArrayList<ContentValues> alValues = new ArrayList<>();

        // For example, getAll("Clockings", "WHERE Uploaded = 0") builds SELECT * FROM Clockings
        // WHERE Uploaded = 0.
        String selectQuery = String.format("SELECT * FROM %s %s", szTableName, szWhere);

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                ContentValues values = new ContentValues();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // Checking the type per cell keeps template BLOBs as byte arrays; reading them
                    // with getString would not give their bytes.
                    if (cursor.getType(i) == Cursor.FIELD_TYPE_BLOB) {
                        values.put(cursor.getColumnName(i), cursor.getBlob(i));
                    } else {
                        values.put(cursor.getColumnName(i), cursor.getString(i));
                    }
                }
                alValues.add(values);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return alValues;
    }

    /**
     * Returns every row whose szWhere column equals id, limited to the szParameters columns, with
     * the same BLOB-or-string conversion as the other getAll; when nothing matches, the list is
     * empty.
     */
    public ArrayList<ContentValues> getAll(int id, String szTableName, String[] szParameters, String szWhere)
   {
       SQLiteDatabase db = this.getReadableDatabase();

       ArrayList<ContentValues> alValues = new ArrayList<>();

       Cursor cursor = db.query(szTableName, szParameters, szWhere + "=?", new String[]{String.valueOf(id)}, null, null, null, null);

       if (cursor.moveToFirst()) {
           do {
               ContentValues values = new ContentValues();
               for (int i = 0; i < cursor.getColumnCount(); i++) {
                   if (cursor.getType(i) == Cursor.FIELD_TYPE_BLOB) {
                       values.put(cursor.getColumnName(i), cursor.getBlob(i));
                   } else {
                       values.put(cursor.getColumnName(i), cursor.getString(i));
                   }
               }
               alValues.add(values);
           } while (cursor.moveToNext());
       }

       cursor.close();
       db.close();

       return alValues;
   }

    /**
     * Reads the seq value SQLite keeps in SQLITE_SEQUENCE for AUTOINCREMENT tables, which is the
     * largest key ever issued for szTable. A table with no entry there, such as one without
     * AUTOINCREMENT or one never inserted into, gives 0. The value matches the row just added by
     * add only while no other insert into that table comes in between.
     */
    public Integer getLastInsertedRowID(String szTable)
    {

        Integer nLastRowID = 0;

        String szQuery = "SELECT seq from SQLITE_SEQUENCE WHERE name = ?";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(szQuery, new String[]{String.valueOf(szTable)});

        if (c.moveToFirst()) {
            nLastRowID = c.getInt(c.getColumnIndex("seq"));
        }
        c.close();

        return nLastRowID;
    }
}
