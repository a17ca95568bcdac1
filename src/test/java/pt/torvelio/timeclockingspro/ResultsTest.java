/*
 * Opens the results, clockings and presences screens and compares their list rows with expected
 * texts, first on demo data and then on data from a local backend that the app fills by sending
 * keypad clockings. start builds MainActivity through a controller kept for a later pause and
 * resume. open walks from the menu through the employee list to a screen and asserts which screen
 * opened. pickDate sets a date through the date dialog, and rows flattens the list into one
 * comparable string.
 */
package pt.torvelio.timeclockingspro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import backend.BackendServer;
import pt.torvelio.timeclockingspro.activities.AttendancesActivity;
import pt.torvelio.timeclockingspro.activities.ClockingsActivity;
import pt.torvelio.timeclockingspro.activities.DailyResultsActivity;
import pt.torvelio.timeclockingspro.activities.EmployeesActivity;
import pt.torvelio.timeclockingspro.activities.FlexibleResultsActivity;
import pt.torvelio.timeclockingspro.activities.KeypadActivity;
import pt.torvelio.timeclockingspro.activities.MainActivity;
import pt.torvelio.timeclockingspro.classes.Constants;
import pt.torvelio.timeclockingspro.classes.DBOperations;
import pt.torvelio.timeclockingspro.classes.Utils;

/** Results, clockings and presences screens, in demo and from the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ResultsTest {

    private MainActivity main;
    /**
     * Kept so resultsFromTheBackend can pause and resume the main screen.
     */
    private org.robolectric.android.controller.ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
    }

    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // Clears the activities started during setup, so open and presences read the intent their
        // own click started.
        shadowOf(main).clearNextStartedActivities();
    }

    /** Menu item → employees list → the employee in the given row; returns the screen opened. */
    private <T extends Activity> T open(int nItem, int nRow, Class<T> screen) {
        // The menu item opens the employees list, and the clicked row starts the screen that
        // belongs to the item.
        main.onOptionsItemSelected(new RoboMenuItem(nItem));
        EmployeesActivity employees = Robolectric.buildActivity(EmployeesActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((ListView) employees.findViewById(R.id.lvEmployees)).performItemClick(null, nRow, 0);
        Intent intent = shadowOf(employees).getNextStartedActivity();
        // Fails at once if the row opened a different screen than the caller expects.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private AttendancesActivity presences() {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.nav_presences_absences));
        return Robolectric.buildActivity(AttendancesActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static void pickDate(Activity activity, int nField, int nYear, int nMonth, int nDay) {
        // The field opens a DatePickerDialog; idling lets it show before the test takes it.
        activity.findViewById(nField).performClick();
        ShadowLooper.idleMainLooper();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is zero-based, so 11 is December, matching 16/12 in the presences rows.
        dialog.updateDate(nYear, nMonth, nDay);
        dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // Runs the reload that the chosen date triggers before rows reads the list.
        ShadowLooper.idleMainLooper();
    }

    /** The rows of the screen's list, as "left|right" texts. */
    private static String rows(Activity activity) throws InterruptedException {
        ListView list = activity.findViewById(R.id.lvResults);
        // The adapter may be set only after loading finishes, so the test waits for it.
        TestSupport.waitFor(() -> list.getAdapter() != null);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with no view to recycle inflates each row; its first two children are the
            // left and right TextViews.
            android.view.ViewGroup row = (android.view.ViewGroup) list.getAdapter().getView(i, null, list);
            // For example, a row showing "HN - Horas normais" and "07:45" becomes "HN - Horas
            // normais|07:45;".
            rows.append(((TextView) row.getChildAt(0)).getText()).append('|').append(((TextView) row.getChildAt(1)).getText()).append(';');
        }
        return rows.toString();
    }

    @Test
    public void demoDailyAndFlexibleResults() throws Exception {
        start();
        // Row 1 on 16 December shows 07:45 normal hours plus 00:15 late, on a plan starting at
        // 08:00.
        DailyResultsActivity daily = open(R.id.nav_daily_results, 1, DailyResultsActivity.class);
        pickDate(daily, R.id.tvData, 2026, 11, 16);
        assertEquals("HN - Horas normais|07:45;AT - Atraso|00:15;Presença|07:45;", rows(daily));
        assertEquals(main.getString(R.string.stPlano) + ": N1 - Normal 08:00-17:30", ((TextView) daily.findViewById(R.id.tvInfo)).getText().toString());

        // Row 0 over 15 and 16 December sums to 16:30.
        FlexibleResultsActivity flexible = open(R.id.nav_flexible_results, 0, FlexibleResultsActivity.class);
        pickDate(flexible, R.id.tvData, 2026, 11, 15);
        pickDate(flexible, R.id.tvDataFin, 2026, 11, 16);
        assertEquals("HN - Horas normais|16:30;Presença|16:30;", rows(flexible));
    }

    @Test
    public void hoursThatRoundIntoTheNextHourShowItsFirstMinute() {
        // After the 7 whole hours, the rest is just under 60 minutes and rounds to 60; the
        // expected "08:00" means the minute carries into the hour instead of showing 07:60.
        assertEquals("08:00", Utils.convertDecimalToHours(7.999999999999999));
    }

    @Test
    public void demoClockingsAndPresences() throws Exception {
        start();
        ClockingsActivity clockings = open(R.id.nav_clockings, 0, ClockingsActivity.class);
        pickDate(clockings, R.id.tvData, 2026, 11, 16);
        // Clockings alternate between Entrada and Saída and show seconds.
        assertEquals("08:02:11|Entrada;12:30:00|Saída;13:30:00|Entrada;17:31:20|Saída;", rows(clockings));

        // Each of the three demo employees appears with a state and a time on 16/12.
        assertEquals("Ana Martins|Presente 16/12 13:30;Bruno Costa|Ausente 16/12 17:00;Carla Sousa|Presente 16/12 09:01;", rows(presences()));
    }

    /**
     * With no identification preference set, Ponto opens the keypad, and the typed code identifies
     * the employee.
     */
    private void keypadClocking(String szCode) {
        main.findViewById(R.id.rlPonto).performClick();
        Activity keypad = Robolectric.buildActivity(KeypadActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((EditText) keypad.findViewById(R.id.etCodigo)).setText(szCode);
        keypad.findViewById(R.id.btOK).performClick();
        // The result screen started by OK is not checked and is dropped.
        shadowOf(keypad).clearNextStartedActivities();
    }

    @Test
    public void resultsFromTheBackend() throws Exception {
        BackendServer backend = TestSupport.startBackend();
        // Logs in with the ADMIN role, which goes through the employee list to any employee's
        // screens.
        TestSupport.configure(backend, "admin", "chave~>1", 10, Constants.ADMIN);
        start();
        DBOperations dbo = DBOperations.getInstance(main);
        // Waits for the settings row before clocking, as LocationServiceTest does.
        TestSupport.waitFor(() -> dbo.getAll("ServiceSettings", "").size() == 1);
        // Employee 2001 clocks twice and 2002 clocks once.
        keypadClocking("2001");
        keypadClocking("2001");
        keypadClocking("2002");
        // After the main screen pauses and resumes, the backend must receive all three clockings.
        controller.pause().resume();
        TestSupport.waitFor(() -> backend.getReceived(15).length() == 3);

        String szRows = rows(open(R.id.nav_clockings, 0, ClockingsActivity.class));
        // Row 0 shows two clockings for the day, the first an Entrada.
        assertEquals(szRows, 2, szRows.split(";").length);
        assertEquals(main.getString(R.string.stEntrada), szRows.split(";")[0].split("\\|")[1]);
        // Both result screens show 00:00 worked hours, since the clockings were made seconds
        // apart.
        assertEquals("HT - Horas trabalhadas|00:00;Presença|00:00;", rows(open(R.id.nav_daily_results, 0, DailyResultsActivity.class)));
        assertEquals("HT - Horas trabalhadas|00:00;Presença|00:00;", rows(open(R.id.nav_flexible_results, 0, FlexibleResultsActivity.class)));

        String szPresences = rows(presences());
        // Employee 2001 went in and out, so Rita Alves is absent; 2002 went in once, so Paulo Reis
        // is present.
        assertEquals(szPresences, true, szPresences.startsWith("Rita Alves|Ausente") && szPresences.contains("Paulo Reis|Presente"));
        backend.stop();
    }

    @Test
    public void employeeSeesTheirOwnDataStraightFromTheMenu() throws Exception {
        BackendServer backend = TestSupport.startBackend();
        TestSupport.configure(backend, "rita", "rita123", 2001, Constants.FUNC);
        // Stores the user's name, which ClockingsActivity shows in its header.
        TestSupport.prefs().edit().putString(Constants.PREF_USER_NAME, "Rita Alves").commit();
        start();
        // An employee has no list to choose from: the menu opens their own clockings directly,
        // with FUNCIONARIO set to 2001.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.nav_clockings));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ClockingsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(2001, intent.getIntExtra(Constants.FUNCIONARIO, 0));
        ClockingsActivity clockings = Robolectric.buildActivity(ClockingsActivity.class, intent).setup().get();
        assertEquals(main.getString(R.string.stFuncionario) + ": Rita Alves", ((TextView) clockings.findViewById(R.id.tvInfoMarcacao)).getText().toString());
        backend.stop();
    }
}
