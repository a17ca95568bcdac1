/*
 * Checks the app's start: in a fresh test environment it runs in demo mode with three employees,
 * all four clocking tiles and the main menu items, and a version 1 database found on disk is
 * upgraded when the app starts.
 */
package pt.torvelio.timeclockingspro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;

import pt.torvelio.timeclockingspro.activities.MainActivity;
import pt.torvelio.timeclockingspro.classes.DBOperations;
import pt.torvelio.timeclockingspro.classes.Demo;
import pt.torvelio.timeclockingspro.classes.Initializations;

/**
 * Each test resets the singletons first, so its own MainActivity start loads state anew.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
    }

    @Test
    public void startsInDemoWithDemoClockingTypesAndMenu() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertTrue(Demo.getInstance().isDemo());
        // The demo data has three employees.
        assertEquals(3, Initializations.getInstance(activity).getAlEmployees().size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlPonto).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlProduction).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlAccess).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlIncident).getVisibility());

        RoboMenu menu = new RoboMenu(activity);
        // onCreateOptionsMenu inflates the items into the RoboMenu, whose visibility is then read.
        activity.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.nav_settings).isVisible());
        assertTrue(menu.findItem(R.id.nav_employees).isVisible());
        assertTrue(menu.findItem(R.id.nav_presences_absences).isVisible());
    }

    @Test
    public void startUpgradesADatabaseOfVersion1() throws Exception {
        // The database as version 1 left it: no service settings, keyboard codes, terminals' employees or templates.
        Context app = RuntimeEnvironment.getApplication();
        // The path the app opens for data.db, in a databases folder beside the files directory.
        File file = new File(app.getFilesDir().getParent(), "databases/data.db");
        file.getParentFile().mkdirs();
        // Starts from the asset data.db, then strips it back to version 1.
        try (InputStream in = app.getAssets().open("data.db")) {
            Files.copy(in, file.toPath());
        }
        SQLiteDatabase old = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Drops the tables version 1 lacked and both Keyboard columns, then sets version 1 so that
        // opening must run the upgrade.
        for (String szTable : new String[]{"ServiceSettings", "EmployeesTerminals", "EmployeesTerminalsDemo", "EmployeesTemplates", "EmployeesTemplatesDemo"})
            old.execSQL("DROP TABLE " + szTable);
        old.execSQL("ALTER TABLE Employees DROP COLUMN Keyboard");
        old.execSQL("ALTER TABLE EmployeesDemo DROP COLUMN Keyboard");
        old.setVersion(1);
        old.close();

        // Starting the app opens the database and upgrades it.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ArrayList<ContentValues> employees = DBOperations.getInstance(activity).getAll("EmployeesDemo", "");
        // Keyboard is back and filled: the third demo employee's code is "0003".
        assertEquals("0003", employees.get(2).getAsString("Keyboard"));
        // The terminals' employees table is recreated and loaded with three entries.
        assertEquals(3, Initializations.getInstance(activity).getAlEmployeesTerminals().size());
    }
}
