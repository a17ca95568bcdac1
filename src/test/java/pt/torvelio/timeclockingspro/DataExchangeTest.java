/*
 * Runs the app outside demo against BackendServer: setUp configures it as an administrator and
 * waits until the first reload has stored its service settings, and the tests then check what was
 * downloaded into the tables and the screen, or what pending records are sent back. Sending
 * happens when MainActivity resumes, so the tests pause and resume the shared controller and wait
 * for the Collected or Uploaded flags to change. The backend records each request by operation
 * number, and the tests read those through getReceived.
 */
package pt.torvelio.timeclockingspro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import backend.BackendServer;
import biomini.BioMiniDevice;
import pt.torvelio.timeclockingspro.activities.BioActivity;
import pt.torvelio.timeclockingspro.activities.EmployeesActivity;
import pt.torvelio.timeclockingspro.activities.MainActivity;
import pt.torvelio.timeclockingspro.activities.USBActivity;
import pt.torvelio.timeclockingspro.classes.Constants;
import pt.torvelio.timeclockingspro.classes.DBOperations;
import pt.torvelio.timeclockingspro.classes.Demo;
import pt.torvelio.timeclockingspro.classes.Initializations;
import pt.torvelio.timeclockingspro.classes.Registration;

/** Outside demo: what the terminal downloads from the backend stand-in and what it sends to it. */
@RunWith(RobolectricTestRunner.class)
public class DataExchangeTest {

    private BackendServer backend;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        // A fresh backend per test; tearDown stops it.
        backend = TestSupport.startBackend();
        TestSupport.configure(backend, "admin", "chave~>1", 10, Constants.ADMIN);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // The download runs asynchronously; the ServiceSettings row appearing is the sign that the
        // reload has got that far, so the tests start only after it.
        TestSupport.waitFor(() -> rows("ServiceSettings").size() == 1);
        shadowOf(main.get()).clearNextStartedActivities();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private ArrayList<ContentValues> rows(String szTable) {
        return DBOperations.getInstance(RuntimeEnvironment.getApplication()).getAll(szTable, "");
    }

    /** The user comes back to the main screen, which sends what is pending. */
    private void backToMain() {
        // Pausing and resuming the same controller triggers the main screen's send of pending
        // records without recreating it.
        main.pause().resume();
    }

    @Test
    public void reloadFillsTheTablesFromTheBackend() {
        assertFalse(Demo.getInstance().isDemo());
        // Two employees come down from the backend, with Rita Alves first, and both also reach the
        // in-memory employee list.
        assertEquals(2, rows("Employees").size());
        assertEquals("Rita Alves", rows("Employees").get(0).getAsString("Name"));
        assertEquals(2, Initializations.getInstance(main.get()).getAlEmployeesTerminals().size());
        assertEquals(16, rows("Permissions").size());
        assertEquals("00:11:22:33:44:55", rows("MACAddress").get(0).getAsString("MACAddress"));
        assertEquals(1, rows("GeoFence").size());
        // The single GeoFence row and the location preference go together with the location
        // restriction being on.
        assertTrue(TestSupport.prefs().getBoolean(Constants.PREF_LOCATION, false));
        assertTrue(Initializations.getInstance(main.get()).getRestrictions().isRecLocation());
        assertEquals("08:00", rows("ServiceSettings").get(0).getAsString("Hour1"));
        // The device is not registered, although the clocking tiles are still shown.
        assertFalse(Registration.getInstance().isRegistered());

        assertEquals(View.VISIBLE, main.get().findViewById(R.id.rlPonto).getVisibility());
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.rlIncident).getVisibility());
        // Point and incident tiles show, production is hidden, and the administrator sees the
        // employees menu entry.
        assertEquals(View.GONE, main.get().findViewById(R.id.rlProduction).getVisibility());
        RoboMenu menu = new RoboMenu(main.get());
        main.get().onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.nav_employees).isVisible());

        // Offline, the next start uses what is stored.
        backend.stop();
        // With the backend stopped, a first-time start has to fall back on the tables already
        // stored; the two employees are still found.
        MainActivity.setFirstTime(true);
        MainActivity again = Robolectric.setupActivity(MainActivity.class);
        assertEquals(2, Initializations.getInstance(again).getAlEmployees().size());
    }

    @Test
    @Config(qualifiers = "qwerty")
    public void cardReaderClockingReachesTheBackendAndIsMarkedCollected() throws Exception {
        main.get().findViewById(R.id.rlPonto).performClick();
        USBActivity usb = Robolectric.buildActivity(USBActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
        ((EditText) usb.findViewById(R.id.editText)).setText("2002");
        TestSupport.waitFor(usb::isFinishing);
        // A new clocking is stored with Collected 0 until it has been sent.
        assertEquals("0", rows("Clockings").get(0).getAsString("Collected"));

        backToMain();
        // After the resume sends it, the row is marked collected and the backend holds exactly one
        // clocking under operation 15, for employee 2002.
        TestSupport.waitFor(() -> "1".equals(rows("Clockings").get(0).getAsString("Collected")));
        assertEquals("1", rows("Clockings").get(0).getAsString("Collected"));
        assertEquals(1, backend.getReceived(15).length());
        assertEquals("2002", backend.getReceived(15).getJSONObject(0).getString("IDEmployee"));
    }

    @Test
    public void enrolledFingerprintIsUploadedAndClocksOutsideDemo() throws Exception {
        // The fingerprint device is attached and a finger placed before the enrolment screen
        // opens, so that capture finds it at once.
        BioMiniDevice.attach(main.get());
        BioMiniDevice.placeFinger(FingerprintTest.finger(60), 64, 96);
        main.get().onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.nav_bio));
        EmployeesActivity employees = Robolectric.buildActivity(EmployeesActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
        ((android.widget.ListView) employees.findViewById(R.id.lvEmployees)).performItemClick(null, 0, 0);
        ActivityController<BioActivity> bio = Robolectric.buildActivity(BioActivity.class, shadowOf(employees).getNextStartedActivity()).setup();
        // The capture ends in an AlertDialog, possibly after background work, so the test waits
        // for it; the positive button confirms the enrolment.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        bio.pause().stop().destroy();
        // The enrolled template is stored with Uploaded 0 until the next send.
        assertEquals("0", rows("EmployeesTemplates").get(0).getAsString("Uploaded"));

        backToMain();
        TestSupport.waitFor(() -> "1".equals(rows("EmployeesTemplates").get(0).getAsString("Uploaded")));
        // Operation 22 carries the template, for employee 2001, the first in the list.
        assertEquals("2001", backend.getReceived(22).getJSONObject(0).getString("IDEmployee"));

        // A reload replaces it by the backend's copy (op 23), which must still be the enrolled finger.
        MainActivity.setFirstTime(true);
        backToMain();
        // The reload replaces the local template rather than adding one: still one row, now with
        // the backend's id 2.
        TestSupport.waitFor(() -> "2".equals(rows("EmployeesTemplates").get(0).getAsString("IDTemplate")));
        assertEquals("2", rows("EmployeesTemplates").get(0).getAsString("IDTemplate"));
        assertEquals(1, rows("EmployeesTemplates").size());

        // The fingerprint step of a point clocking writes the clocking for that employee.
        android.preference.PreferenceManager.getDefaultSharedPreferences(main.get()).edit()
                .putString(main.get().getString(R.string.pref_key_lista_identificacao_funcionario_ponto), "4").commit();
        main.get().findViewById(R.id.rlPonto).performClick();
        bio = Robolectric.buildActivity(BioActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        final BioActivity clocking = bio.get();
        // The finger placed before enrolment is still on the device, so the clocking screen
        // identifies it and finishes by itself.
        TestSupport.waitFor(clocking::isFinishing);
        Intent result = shadowOf(clocking).getNextStartedActivity();
        assertEquals("Rita Alves", result.getStringExtra(Constants.NOME));
        ContentValues row = rows("Clockings").get(0);
        assertEquals("2001", row.getAsString("IDEmployee"));
        // The result names Rita Alves, and the row stores employee 2001 with ReaderType 4, the
        // fingerprint reader.
        assertEquals("4", row.getAsString("ReaderType"));
    }
}
