/*
 * Exercises the app's fingerprint flows under Robolectric. Enrolment goes from the menu through
 * the employee list into BioActivity, whose result dialog saves the capture. Clocking goes from
 * the main screen's Ponto tile into BioActivity, which then starts a result screen or the next
 * identification step. BioMiniDevice.attach connects a reader and placeFinger sets the image it
 * returns, built by finger from a ridge angle; matching is tested by clocking with the enrolled
 * angle and with a different one. The helpers share the main and bio fields: enrol and clock
 * replace bio, so click or the test itself must destroy the current BioActivity before the next
 * helper builds another.
 */
package pt.torvelio.timeclockingspro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import biomini.BioMiniDevice;
import pt.torvelio.timeclockingspro.activities.BioActivity;
import pt.torvelio.timeclockingspro.activities.EmployeesActivity;
import pt.torvelio.timeclockingspro.activities.MainActivity;
import pt.torvelio.timeclockingspro.classes.Constants;
import pt.torvelio.timeclockingspro.classes.DBOperations;
import pt.torvelio.timeclockingspro.classes.DBParameters;
import pt.torvelio.timeclockingspro.classes.Initializations;

/** Fingerprint enrolment and clocking through the BioMini reader stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FingerprintTest {

    /**
     * The main screen every flow starts from; clockingFindsTheFingerAmongMoreThanFiftyTemplates
     * replaces it with a freshly started one.
     */
    private MainActivity main;
    /**
     * The BioActivity controller of the current flow, kept so that click and the tests can check
     * isFinishing and then drive it to destroy.
     */
    private ActivityController<BioActivity> bio;

    @Before
    public void setUp() throws Exception {
        // Resets the app's singletons through TestSupport before each test, before any activity is
        // created.
        TestSupport.resetSingletons();
        // Declares USB host support. clockingWithoutAReaderSaysSo still expects the
        // reader-not-found toast with this set, because that test makes no BioMiniDevice.attach
        // call.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        main = Robolectric.setupActivity(MainActivity.class);
        // Drops the activities MainActivity started during setup, so the next
        // getNextStartedActivity in a helper returns the one that helper triggered.
        shadowOf(main).clearNextStartedActivities();
    }

    /** A finger: parallel ridges 8 pixels apart at the given angle. */
    static byte[] finger(double degrees) {
        // Row-major, 64 pixels wide and 96 high, the same size the tests pass to placeFinger.
        byte[] image = new byte[64 * 96];
        double a = Math.toRadians(degrees);
        // A pixel is dark (40) where the sine of its position along the angle's direction is
        // positive and light (220, stored as the signed byte -36) otherwise, giving stripes with
        // an 8-pixel period; at 0 degrees x = 2 gives sin(pi/2) = 1, dark, and x = 6 gives
        // sin(3pi/2) = -1, light, for every y.
        for (int y = 0; y < 96; y++)
            for (int x = 0; x < 64; x++)
                image[y * 64 + x] = (byte) (Math.sin((x * Math.cos(a) + y * Math.sin(a)) * 2 * Math.PI / 8) > 0 ? 40 : 220);
        return image;
    }

    /** Menu → fingerprint enrolment → the employee in the given row → capture; returns the dialog. */
    private AlertDialog capture(int nRow) throws Exception {
        // Leaves the new BioActivity in bio; the dialog it shows is then found through
        // ShadowDialog.
        enrol(nRow);
        // The dialog appears only after the capture ends, so this polls until the latest dialog is
        // an AlertDialog that is showing.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private void enrol(int nRow) {
        // The menu item starts EmployeesActivity, and the assertion checks that it was asked for
        // the template operation before the list is used.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.nav_bio));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Constants.OP_BIO_TEMPLATE, intent.getSerializableExtra(Constants.OPERATION));
        EmployeesActivity employees = Robolectric.buildActivity(EmployeesActivity.class, intent).setup().get();
        ListView list = employees.findViewById(R.id.lvEmployees);
        // The row index picks the employee: row 0 is 1001 and row 1 is 1002, as the enrolment test
        // asserts.
        list.performItemClick(null, nRow, 0);
        // The clicked row starts BioActivity for that employee; setting it up here begins the
        // capture.
        bio = Robolectric.buildActivity(BioActivity.class, shadowOf(employees).getNextStartedActivity()).setup();
    }

    /** A dialog button; the reader screen then closes, as the system ends a finished activity. */
    private void click(AlertDialog dialog, int nButton) {
        dialog.getButton(nButton).performClick();
        // Runs the work the button posted on the main looper, so the activity has called finish
        // before the assertion.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertTrue(bio.get().isFinishing());
        // The controller is not reused: the next enrol or clock builds a new BioActivity and
        // overwrites bio.
        bio.pause().stop().destroy();
    }

    @Test
    public void enrolmentSavesTemplatesAndKeepsTheLastThree() throws Exception {
        BioMiniDevice.attach(main);
        BioMiniDevice.placeFinger(finger(30), 64, 96);

        AlertDialog dialog = capture(0);
        String szMessage = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The message must end with the word qualidade followed by digits; matches tests the whole
        // string, hence the leading .*.
        assertTrue(szMessage, szMessage.matches(".*qualidade \\d+"));
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        // Accepting stores the template, which the stGuardarTemplate toast confirms.
        assertEquals(main.getString(R.string.stGuardarTemplate), ShadowToast.getTextOfLatestToast());

        // In demo mode the templates live in EmployeesTemplatesDemo; an empty condition string
        // reads every row.
        ArrayList<ContentValues> rows = DBOperations.getInstance(main).getAll("EmployeesTemplatesDemo", "");
        assertEquals(1, rows.size());
        assertEquals("1001", rows.get(0).getAsString("IDEmployee"));
        // Without a restart, the saved template must reach the in-memory template list byte for
        // byte, and also the employee's own template list.
        assertEquals(1, Initializations.getInstance(main).getAlBioTemplates().size());
        assertArrayEquals(rows.get(0).getAsByteArray("Template"), Initializations.getInstance(main).getAlBioTemplates().get(0).getTemplate());
        assertEquals(1, Initializations.getInstance(main).getAlEmployees().get(0).getBioTemplates().size());

        // Three more accepted captures make four saved for employee 1001.
        for (int i = 0; i < 3; i++) click(capture(0), AlertDialog.BUTTON_POSITIVE);
        rows = DBOperations.getInstance(main).getAll("EmployeesTemplatesDemo", "");
        // Only three rows remain and the first has IDTemplate 2, so after the fourth save the
        // earliest row, 1, was deleted.
        assertEquals(3, rows.size());
        assertEquals("2", rows.get(0).getAsString("IDTemplate"));

        // Capture again: a new capture for the same employee.
        ShadowDialog.reset();
        // The reset above clears the recorded dialogs, so capture waits for this new capture's
        // dialog instead of finding the previous one. Row 1 is employee 1002.
        AlertDialog dialog1002 = capture(1);
        // The negative button ends this BioActivity and starts a new one for the same employee.
        // The test reads that intent from the application's shadow rather than from the finishing
        // activity.
        click(dialog1002, AlertDialog.BUTTON_NEGATIVE);
        Intent again = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BioActivity.class.getName(), again.getComponent().getClassName());
        assertEquals(1002, again.getIntExtra(Constants.FUNCIONARIO, 0));
    }

    @Test
    public void captureOnAnEmptyGlassTimesOut() throws Exception {
        // There is no placeFinger call, so the reader has no finger to return.
        BioMiniDevice.attach(main);
        enrol(0);
        // While the reader waits for a finger (it starts after 1 s), the screen is not held.
        Thread.sleep(1500);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // Half a second into the wait, the activity is still open.
        assertFalse(bio.get().isFinishing());
        // It finishes once the capture gives up, and the failure toast is the last one shown.
        TestSupport.waitFor(() -> bio.get().isFinishing());
        assertEquals(main.getString(R.string.stFalhaCapturaBio), ShadowToast.getTextOfLatestToast());
    }

    /** Taps Ponto with the fingerprint reader as its method; returns the result screen's intent. */
    private Intent clock() throws Exception {
        // With the value "4", Ponto uses the fingerprint reader. commit writes synchronously, so
        // the click below already reads the new value.
        android.preference.PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putString(main.getString(R.string.pref_key_lista_identificacao_funcionario_ponto), "4").commit();
        main.findViewById(R.id.rlPonto).performClick();
        // BioActivity begins matching as soon as it is set up.
        bio = Robolectric.buildActivity(BioActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        TestSupport.waitFor(() -> bio.get().isFinishing());
        // The screen BioActivity starts on finishing carries the clocking result and the
        // employee's name.
        return shadowOf(bio.get()).getNextStartedActivity();
    }

    @Test
    public void clockingMatchesTheEnrolledFingerOnly() throws Exception {
        BioMiniDevice.attach(main);
        BioMiniDevice.placeFinger(finger(30), 64, 96);
        // Enrols the 30-degree finger for row 1, Bruno Costa.
        click(capture(1), AlertDialog.BUTTON_POSITIVE);

        Intent result = clock();
        assertEquals(Constants.CLOCKING_OK, result.getSerializableExtra(Constants.RESULT));
        assertEquals("Bruno Costa", result.getStringExtra(Constants.NOME));
        // Ends this BioActivity before clock builds the next one.
        bio.pause().stop().destroy();

        // Ridges at 100 degrees instead of 30 must not match the enrolled template.
        BioMiniDevice.placeFinger(finger(100), 64, 96);
        result = clock();
        assertEquals(Constants.CLOCKING_FAILED, result.getSerializableExtra(Constants.RESULT));
    }

    @Test
    public void smallSensorEnrolsAndClocks() throws Exception {
        // Attaches through the two-argument overload with 0x0406; enrolment and clocking must
        // still succeed.
        BioMiniDevice.attach(main, 0x0406);
        BioMiniDevice.placeFinger(finger(30), 64, 96);
        click(capture(1), AlertDialog.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.stGuardarTemplate), ShadowToast.getTextOfLatestToast());

        Intent result = clock();
        assertEquals(Constants.CLOCKING_OK, result.getSerializableExtra(Constants.RESULT));
        assertEquals("Bruno Costa", result.getStringExtra(Constants.NOME));
    }

    @Test
    public void clockingFindsTheFingerAmongMoreThanFiftyTemplates() throws Exception {
        BioMiniDevice.attach(main);
        BioMiniDevice.placeFinger(finger(30), 64, 96);
        // Bruno Costa now has the 30-degree finger, and employee 1001 gets the 100-degree one.
        click(capture(1), AlertDialog.BUTTON_POSITIVE);
        BioMiniDevice.placeFinger(finger(100), 64, 96);
        click(capture(0), AlertDialog.BUTTON_POSITIVE);
        byte[] other = DBOperations.getInstance(main).getAll("EmployeesTemplatesDemo", "WHERE IDEmployee = 1001").get(0).getAsByteArray("Template");
        // Fifty copies of 1001's template take the table to 52 rows, 51 of them the wrong finger
        // for the clocking below.
        for (int i = 0; i < 50; i++) {
            ArrayList<DBParameters> params = new ArrayList<>();
            params.add(new DBParameters("IDEmployee", "1001"));
            DBOperations.getInstance(main).add(params, "Template", other, "EmployeesTemplatesDemo");
        }
        // Templates are loaded into Initializations at start, so the test marks a first start
        // again and starts a new MainActivity to reload them, as the count of 52 checks.
        MainActivity.setFirstTime(true);
        main = Robolectric.setupActivity(MainActivity.class);
        assertEquals(52, Initializations.getInstance(main).getAlBioTemplates().size());

        // Clocking with the 30-degree finger must still find Bruno Costa's single template among
        // the 52.
        BioMiniDevice.placeFinger(finger(30), 64, 96);
        Intent result = clock();
        assertEquals(Constants.CLOCKING_OK, result.getSerializableExtra(Constants.RESULT));
        assertEquals("Bruno Costa", result.getStringExtra(Constants.NOME));
    }

    @Test
    public void clockingWithoutAReaderSaysSo() {
        android.preference.PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putString(main.getString(R.string.pref_key_lista_identificacao_funcionario_ponto), "4").commit();
        main.findViewById(R.id.rlPonto).performClick();
        // Without BioMiniDevice.attach, setting up BioActivity shows the reader-not-found toast.
        Robolectric.buildActivity(BioActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        assertEquals(main.getString(R.string.stLeitorBioNotFound), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fingerprintStepHandsOnToTheNfcStep() throws Exception {
        // Declares NFC support for the hand-over below.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        BioMiniDevice.attach(main);
        BioMiniDevice.placeFinger(finger(30), 64, 96);
        // Row 2 is the third employee in the list.
        click(capture(2), AlertDialog.BUTTON_POSITIVE);

        // Incidents identify the employee by fingerprint ("4"), with the code preference set to
        // "1"; the assertions at the end expect the code step next.
        android.preference.PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putString(main.getString(R.string.pref_key_lista_identificacao_funcionario_incidentes), "4")
                .putString(main.getString(R.string.pref_key_lista_identificacao_incidentes_codigo), "1").commit();
        main.findViewById(R.id.rlIncident).performClick();
        bio = Robolectric.buildActivity(BioActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        TestSupport.waitFor(() -> bio.get().isFinishing());
        // After the fingerprint matches, BioActivity starts NFCActivity instead of a result
        // screen.
        Intent next = shadowOf(bio.get()).getNextStartedActivity();
        assertEquals(pt.torvelio.timeclockingspro.activities.NFCActivity.class.getName(), next.getComponent().getClassName());
        // The identifiers still to collect are passed in CIDENTIFIERS, and the first is labelled
        // with pref_header_codigo.
        assertEquals(main.getString(R.string.pref_header_codigo), ((ArrayList<?>) next.getSerializableExtra(Constants.CIDENTIFIERS)).get(0));
    }
}
