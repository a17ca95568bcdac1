/*
 * Checks the location service against a local backend. setUp configures the app as employee 2001,
 * waits until the ServiceSettings table holds one row, and feeds the location manager a GPS fix at
 * 41.15, -8.61. activeHours overwrites that row so a test can choose when the service may report,
 * and the tests then read the JSON reports the backend received. The settings screen is covered
 * too: its switch starts and stops LocationService, and its active-hours dialog shows the saved
 * row.
 */
package pt.torvelio.timeclockingspro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.widget.CheckBox;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;

import backend.BackendServer;
import pt.torvelio.timeclockingspro.activities.MainActivity;
import pt.torvelio.timeclockingspro.activities.SettingsMyLocation;
import pt.torvelio.timeclockingspro.classes.Constants;
import pt.torvelio.timeclockingspro.classes.DBOperations;
import pt.torvelio.timeclockingspro.classes.DBParameters;
import pt.torvelio.timeclockingspro.services.LocationService;

/** My location: the service's reports, the switch that starts and stops it, the active hours. */
@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

    /**
     * Started fresh for each test and stopped in tearDown; getReceived returns what it recorded as
     * a JSON array.
     */
    private BackendServer backend;
    private DBOperations dbo;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        backend = TestSupport.startBackend();
        // Logs in as employee 2001 with the FUNC role; 2001 is the fnc value a report must carry.
        TestSupport.configure(backend, "rita", "rita123", 2001, Constants.FUNC);
        // The wait below lets the settings row appear before any test reads or replaces it.
        Robolectric.setupActivity(MainActivity.class);
        dbo = DBOperations.getInstance(RuntimeEnvironment.getApplication());
        TestSupport.waitFor(() -> dbo.getAll("ServiceSettings", "").size() == 1);

        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(41.15);
        location.setLongitude(-8.61);
        location.setTime(System.currentTimeMillis());
        // The fix is recorded in the shadow location manager before any service starts, so the
        // service has a position to report.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Replaces the single settings row with a window from szHour1 to szHour2 and puts the same
     * szDay flag in all seven day columns, so "0" turns every day off and "1" turns every day on.
     */
    private void activeHours(String szHour1, String szHour2, String szDay) {
        dbo.delete("ServiceSettings");
        ArrayList<DBParameters> params = new ArrayList<>();
        params.add(new DBParameters("Hour1", szHour1));
        params.add(new DBParameters("Hour2", szHour2));
        for (String szColumn : new String[]{"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"}) params.add(new DBParameters(szColumn, szDay));
        dbo.add(params, "ServiceSettings");
    }

    @Test
    public void reportsThePositionInsideItsHoursOnly() throws Exception {
        activeHours("00:00", "23:59", "0");
        // Creates the service and delivers one start command, as a system start would.
        Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        // Thirty looper turns with 10 ms pauses give the service time to report, and no report may
        // arrive while every day is off.
        for (int i = 0; i < 30; i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertEquals(0, backend.getReceived(20).length());

        // The same full-day window, now active every day, so a report is expected.
        activeHours("00:00", "23:59", "1");
        Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        TestSupport.waitFor(() -> backend.getReceived(20).length() > 0);
        JSONObject report = backend.getReceived(20).getJSONObject(0);
        // A report sent while running has tp "1"; switching off in the next test produces tp "0".
        assertEquals("1", report.getString("tp"));
        assertEquals("2001", report.getString("fnc"));
        assertEquals("41.15", report.getString("lat"));
    }

    @Test
    public void switchStartsAndStopsTheServiceAndHoursShowTheSettings() throws Exception {
        SettingsMyLocation activity = Robolectric.setupActivity(SettingsMyLocation.class);
        SwitchPreference switcher = (SwitchPreference) activity.findPreference(activity.getString(R.string.pref_key_mylocation_service));
        // Calls the listener directly, as a user toggling the switch would.
        switcher.getOnPreferenceChangeListener().onPreferenceChange(switcher, true);
        assertEquals(LocationService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        assertEquals(activity.getString(R.string.stServiceEnabled), switcher.getTitle().toString());

        // Lists LocationService among the ActivityManager's running services before switching off,
        // so the off path runs with the service seen as running.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(activity, LocationService.class);
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        switcher.getOnPreferenceChangeListener().onPreferenceChange(switcher, false);
        assertEquals(LocationService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        // Switching off also sends a report to the backend.
        TestSupport.waitFor(() -> backend.getReceived(20).length() > 0);
        assertEquals("0", backend.getReceived(20).getJSONObject(0).getString("tp"));

        // A new settings screen reads the ServiceSettings row from setUp, which this test never
        // replaces.
        SettingsMyLocation hours = Robolectric.setupActivity(SettingsMyLocation.class);
        Preference pref = hours.findPreference(hours.getString(R.string.pref_key_mylocation_activehours));
        pref.getOnPreferenceClickListener().onPreferenceClick(pref);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("08:00", ((EditText) dialog.findViewById(R.id.etHour1)).getText().toString());
        assertEquals("18:00", ((EditText) dialog.findViewById(R.id.etHour2)).getText().toString());
        // Monday checked and Sunday unchecked reflect that row's day columns.
        assertTrue(((CheckBox) dialog.findViewById(R.id.checkboxMonday)).isChecked());
        assertTrue(!((CheckBox) dialog.findViewById(R.id.checkboxSunday)).isChecked());
    }
}
