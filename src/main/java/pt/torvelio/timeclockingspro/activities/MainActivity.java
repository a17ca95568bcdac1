/*
 * Launch screen that sets demo mode from the stored connection settings and fills the
 * Initializations cache. It shows only the clocking buttons and menu entries that module
 * permissions and settings allow. Each creation marks a full reload; onResume then runs load once,
 * rebuilds the buttons and menu on every resume, and uploads pending data when not in demo. A
 * clocking button calls startClocking, which turns settings into parallel step lists and hands
 * them to the first reader screen. getLocation is static and backed by the field set in onCreate,
 * so other screens can read a position without an instance.
 */
package pt.torvelio.timeclockingspro.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseIntArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;

import pt.torvelio.timeclockingspro.R;
import pt.torvelio.timeclockingspro.classes.Constants;
import pt.torvelio.timeclockingspro.classes.DataExchange;
import pt.torvelio.timeclockingspro.classes.Demo;
import pt.torvelio.timeclockingspro.classes.Initializations;
import pt.torvelio.timeclockingspro.classes.Registration;

/**
 * The launcher: decides demo or not, loads the Initializations cache and shows the clocking types
 * and the menu items that the user's permissions allow.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * True when the next resume must reload everything (first start, new user, changed settings).
     */
    private static boolean bFirstTime = true;
    /**
     * Static so the static getLocation can reach it; until the first onCreate it is null and
     * getLocation returns null.
     */
    private static LocationManager locationManager;
    private SharedPreferences sharedPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Connection, user and registration settings live here; the clocking switches and reader
        // choices are read from the default preferences instead.
        sharedPref = getSharedPreferences(Constants.PREFERENCES, Context.MODE_PRIVATE);
        locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        // Set on every creation, not only the first, so a recreated launcher reloads the cache.
        bFirstTime = true;
        // Phone state, fine location and camera are asked for together; the answer isn't handled
        // in this class, and getLocation copes with a refusal by catching SecurityException.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA}, 0);

        SparseIntArray clockings = Constants.clockingsAccess;
        for (int i = 0; i < clockings.size(); i++) {
            // Copied into a final local so each listener keeps its own window, not the loop's last
            // one.
            final int nWindow = clockings.keyAt(i);
            findViewById(clockings.valueAt(i)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startClocking(nWindow);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared first, so later resumes skip the reload until setFirstTime(true) or a new
        // onCreate sets the flag again.
        if (bFirstTime) {
            bFirstTime = false;
            load();
        }
        // Runs on every resume, so settings changed in other screens show up on return.
        refresh();
        // Checked after load, so the first resume already sees the demo flag that load has just
        // set; outside demo, pending data is uploaded on every resume.
        if (!Demo.getInstance().isDemo()) new DataExchange(this).upload();
    }

    private void refresh() {
        showClockings();
        invalidateOptionsMenu();
    }

    public static void setFirstTime(boolean bValue) {
        bFirstTime = bValue;
    }

    /**
     * The newest last known position of the enabled providers, or null without one or without
     * the location permission.
     */
    public static Location getLocation() {
        Location best = null;
        if (locationManager != null) {
            try {
                for (String szProvider : locationManager.getProviders(true)) {
                    Location location = locationManager.getLastKnownLocation(szProvider);
                    // Keeps the newest fix: a network fix at time 2000 beats a gps fix at time
                    // 1500, whatever the provider order.
                    if (location != null && (best == null || location.getTime() > best.getTime()))
                        best = location;
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
        return best;
    }

    /**
     * Demo mode is the reverse of SettingsActivity.checkDemo: no server or no user configured.
     */
    private void load() {
        String szURL = sharedPref.getString(Constants.PREF_SERVER, "");
        int nPorto = sharedPref.getInt(Constants.PREF_PORT, Constants.DEFAULT_WEB_PORT);
        String szUser = sharedPref.getString(Constants.PREF_USERNAME, "");
        String szPwd = sharedPref.getString(Constants.PREF_PASSWORD, "");
        int nEnt = sharedPref.getInt(Constants.PREF_ENTERPRISE, 0);
        // Any one missing part forces demo: a port of 0 or an empty password means demo even when
        // the server URL is set.
        Demo.getInstance().setDemo(szUser.isEmpty() || szPwd.isEmpty() || nEnt <= 0 || nPorto <= 0 || szURL.isEmpty());

        // Runs after setDemo, so the initializers see the demo flag of this start.
        Initializations init = Initializations.getInstance(this);
        init.initializePermissions();
        init.initializeEmployees();
        init.initializeBioTemplates();
        init.initializeEmployeesTerminals();
        init.initializeRestrictions();
        Registration.getInstance().setRegistered(sharedPref.getBoolean(Constants.PREF_REGISTERED, false));

        // Outside demo, what is stored serves until the backend's answers replace it.
        if (!Demo.getInstance().isDemo()) {
            // refresh is the callback, so the buttons and menu are rebuilt from the downloaded
            // data.
            new DataExchange(this).download(new Runnable() {
                @Override
                public void run() {
                    refresh();
                }
            });
        }
    }

    /**
     * A clocking type shows when its window is permitted and its employee switch is on.
     */
    private void showClockings() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SparseIntArray clockings = Constants.clockingsAccess;
        for (int i = 0; i < clockings.size(); i++) {
            int nWindow = clockings.keyAt(i);
            // Both must hold: the window's module permission from the cache, and its switch, which
            // counts as off when it was never set.
            boolean bEnabled = Initializations.getInstance(this).hasModule(nWindow) && sp.getBoolean(getString(Constants.clockingsEnabled.get(nWindow)), false);
            // GONE rather than INVISIBLE, so hidden buttons leave no gap.
            findViewById(clockings.get(nWindow)).setVisibility(bEnabled ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Starts the identification chain of a clocking type: one step for each enabled field, read by
     * the method its list setting names, unless a Wi-Fi or location restriction refuses it.
     */
    private void startClocking(int nWindow) {
        // Checked against the current best position, which is null when there is no fix or no
        // permission.
        Constants.Restriction restriction = Initializations.getInstance(this).getRestrictions().checkRestrictions(getLocation());
        if (restriction != Constants.Restriction.RESTRICTION_NONE) {
            Toast.makeText(this, getString(restriction == Constants.Restriction.RESTRICTION_WIFI
                    ? R.string.stRestricaoWifi : R.string.stRestricaoLocalizacao), Toast.LENGTH_LONG).show();
            return;
        }

        // Filled in step order; addStep adds to alIndexes, alIdentifications and alIdentifiers
        // together or not at all, so the three stay the same length and index i of each describes
        // step i.
        ArrayList<Integer> alPunchType = new ArrayList<>(), alIndexes = new ArrayList<>(), alIdentifications = new ArrayList<>();
        ArrayList<String> alIdentifiers = new ArrayList<>();
        // Production can chain up to six steps and incident up to two; every other window gets one
        // employee step.
        if (nWindow == Constants.PRODUCTION_WINDOW) {
            alPunchType.add(Constants.CLOCKING_PRODUCTION);
            // The production chain's first step uses CLOCKING_PRODUCTION_EMPLOYEE, not
            // CLOCKING_EMPLOYEE as the incident and plain chains do.
            addStep(Constants.productionClockingsEnabled, Constants.productionLowLevelAccess, Constants.PRODUCTION_WINDOW_1, Constants.CLOCKING_PRODUCTION_EMPLOYEE, R.string.stFuncionario, alIndexes, alIdentifications, alIdentifiers);
            addStep(Constants.productionClockingsEnabled, Constants.productionLowLevelAccess, Constants.PRODUCTION_WINDOW_2, Constants.CLOCKING_ORDER, R.string.pref_header_ordem, alIndexes, alIdentifications, alIdentifiers);
            addStep(Constants.productionClockingsEnabled, Constants.productionLowLevelAccess, Constants.PRODUCTION_WINDOW_3, Constants.CLOCKING_OPERATION, R.string.pref_header_operacao, alIndexes, alIdentifications, alIdentifiers);
            addStep(Constants.productionClockingsEnabled, Constants.productionLowLevelAccess, Constants.PRODUCTION_WINDOW_4, Constants.CLOCKING_QUANTITY, R.string.pref_header_quantidade, alIndexes, alIdentifications, alIdentifiers);
            addStep(Constants.productionClockingsEnabled, Constants.productionLowLevelAccess, Constants.PRODUCTION_WINDOW_5, Constants.CLOCKING_MACHINE, R.string.pref_header_maquina, alIndexes, alIdentifications, alIdentifiers);
            addStep(Constants.productionClockingsEnabled, Constants.productionLowLevelAccess, Constants.PRODUCTION_WINDOW_6, Constants.CLOCKING_PRODUCT, R.string.pref_header_produto, alIndexes, alIdentifications, alIdentifiers);
        } else if (nWindow == Constants.INCIDENT_WINDOW) {
            alPunchType.add(Constants.CLOCKING_INCIDENT);
            addStep(Constants.incidentsClockingsEnabled, Constants.incidentsLowLevelAccess, Constants.INCIDENT_WINDOW_1, Constants.CLOCKING_EMPLOYEE, R.string.stFuncionario, alIndexes, alIdentifications, alIdentifiers);
            addStep(Constants.incidentsClockingsEnabled, Constants.incidentsLowLevelAccess, Constants.INCIDENT_WINDOW_2, Constants.CLOCKING_INCIDENT_CODE, R.string.pref_header_codigo, alIndexes, alIdentifications, alIdentifiers);
        } else {
            // alPunchType holds one value here: access for the access window, point for any other
            // window reaching this branch.
            alPunchType.add(nWindow == Constants.ACCESS_WINDOW ? Constants.CLOCKING_ACCESS : Constants.CLOCKING_POINT);
            addStep(Constants.clockingsEnabled, Constants.clockingsLowLevelAccess, nWindow, Constants.CLOCKING_EMPLOYEE, R.string.stFuncionario, alIndexes, alIdentifications, alIdentifiers);
        }
        // When every step is switched off or has no method, the button does nothing.
        if (alIndexes.isEmpty()) return;

        // The first step's method index chooses the reader screen; the full lists travel along so
        // that screen can take its step and pass the rest on.
        Intent intent = USBActivity.setNextClocking(this, alIndexes.get(0));
        intent.putExtra(Constants.CTYPE, alPunchType);
        intent.putExtra(Constants.CINDEXES, alIndexes);
        intent.putExtra(Constants.CIDENTIFIERS, alIdentifiers);
        intent.putExtra(Constants.CIDENTIFICATION, alIdentifications);
        startActivity(intent);
    }

    /**
     * Adds a step when its switch is on and its list names an identification method.
     */
    private void addStep(SparseIntArray enabled, SparseIntArray methods, int nStep, Integer nIdentification, int nCaption,
                         ArrayList<Integer> alIndexes, ArrayList<Integer> alIdentifications, ArrayList<String> alIdentifiers) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // The method list stores its choice as a numeric string; "-1", also the default when
        // unset, means no method. Example: a stored "2" gives index 2.
        int nIndex = Integer.parseInt(sp.getString(getString(methods.get(nStep)), "-1"));
        // The enabled switch defaults to off, so a step needs both an explicit switch and a method
        // to be added.
        if (sp.getBoolean(getString(enabled.get(nStep)), false) && nIndex >= 0) {
            alIndexes.add(nIndex);
            alIdentifications.add(nIdentification);
            alIdentifiers.add(getString(nCaption));
        }
    }

    private SparseIntArray getMenuPermissions() {
        // Only FUNC gets the employee permission map; every other stored type gets the admin one.
        Integer nUserType = sharedPref.getInt(Constants.PREF_USER_TYPE, 0);
        return nUserType.equals(Constants.FUNC) ? Constants.funcPermissions : Constants.adminPermissions;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        SparseIntArray menuPermissions = getMenuPermissions();
        for (int i = 0; i < menuPermissions.size(); i++) {
            // Each entry maps a module to a menu item id; the item shows only when that module is
            // permitted.
            menu.findItem(menuPermissions.valueAt(i)).setVisible(Initializations.getInstance(this).hasModule(menuPermissions.keyAt(i)));
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Intent intent;
        if (id == R.id.nav_settings) {
            intent = new Intent(this, SettingsActivity.class);
        } else if (id == R.id.nav_employees) {
            // The employees, face template and biometric template entries all open the employee
            // list, differing only in the operation passed.
            intent = employeesIntent(Constants.OP_NONE);
        } else if (id == R.id.nav_presences_absences) {
            intent = new Intent(this, AttendancesActivity.class);
        } else if (id == R.id.nav_template) {
            intent = employeesIntent(Constants.OP_TEMPLATE);
        } else if (id == R.id.nav_bio) {
            intent = employeesIntent(Constants.OP_BIO_TEMPLATE);
        } else if (id == R.id.nav_daily_results) {
            intent = resultsIntent(Constants.OP_DAILY_RESULTS, DailyResultsActivity.class);
        } else if (id == R.id.nav_flexible_results) {
            intent = resultsIntent(Constants.OP_FLEXIBLE_RESULTS, FlexibleResultsActivity.class);
        } else if (id == R.id.nav_clockings) {
            intent = resultsIntent(Constants.OP_CLOCKINGS, ClockingsActivity.class);
        } else {
            return super.onOptionsItemSelected(item);
        }
        startActivity(intent);
        return true;
    }

    private Intent employeesIntent(Integer nOperation) {
        Intent intent = new Intent(this, EmployeesActivity.class);
        intent.putExtra(Constants.OPERATION, nOperation);
        // The enterprise id is sent as a String, and as 0 when none is stored.
        intent.putExtra(Constants.EMPRESA, String.valueOf(sharedPref.getInt(Constants.PREF_ENTERPRISE, 0)));
        return intent;
    }

    /**
     * An employee (FUNC) sees their own results at once; an admin picks the employee first.
     */
    private Intent resultsIntent(Integer nOperation, Class<?> activity) {
        Integer nUserType = sharedPref.getInt(Constants.PREF_USER_TYPE, 0);
        if (!nUserType.equals(Constants.FUNC)) return employeesIntent(nOperation);
        Intent intent = new Intent(this, activity);
        intent.putExtra(Constants.OPERATION, nOperation);
        intent.putExtra(Constants.NOME, sharedPref.getString(Constants.PREF_USER_NAME, ""));
        // Id, name, number and enterprise come from the logged user's stored settings, so the
        // results screen needs no employee list.
        intent.putExtra(Constants.FUNCIONARIO, sharedPref.getInt(Constants.PREF_USER_ID, 0));
        intent.putExtra(Constants.NUMERO, sharedPref.getString(Constants.PREF_USER_NUMBER, ""));
        intent.putExtra(Constants.EMPRESA, String.valueOf(sharedPref.getInt(Constants.PREF_ENTERPRISE, 0)));
        return intent;
    }
}
