/*
 * Checks the clocking-type settings screens and the main settings list: which identification
 * methods each step offers, which switches are on, and when preferences are enabled according to
 * the permission rows, the user type and whether a server is set. MainActivity is started before
 * each settings screen because the screens read state that the main screen sets up. Several tests
 * change the Permissions or PermissionsDemo tables and then set the first-time flag and start
 * MainActivity again, since the stored permissions are only re-read on a first-time start.
 */
package pt.torvelio.timeclockingspro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;

import pt.torvelio.timeclockingspro.activities.MainActivity;
import pt.torvelio.timeclockingspro.activities.SettingsAccess;
import pt.torvelio.timeclockingspro.activities.SettingsActivity;
import pt.torvelio.timeclockingspro.activities.SettingsIncidents;
import pt.torvelio.timeclockingspro.activities.SettingsPonto;
import pt.torvelio.timeclockingspro.activities.SettingsProduction;
import pt.torvelio.timeclockingspro.classes.Constants;
import pt.torvelio.timeclockingspro.classes.DBOperations;
import pt.torvelio.timeclockingspro.classes.DBParameters;

/** The clocking-type settings screens and which settings entries are open. */
@RunWith(RobolectricTestRunner.class)
public class ClockingSettingsTest {

    @Before
    public void setUp() throws Exception {
        // Clears singletons so each test begins from fresh demo data.
        TestSupport.resetSingletons();
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // All three hardware features are reported present, so every identification method is
        // offered and the lists below have their full length.
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
    }

    private static Preference pref(PreferenceActivity activity, int nKey) {
        return activity.findPreference(activity.getString(nKey));
    }

    private static boolean firstTime() throws Exception {
        // Reads the private static flag by reflection, since the tests need to see whether a
        // settings change requests a reinitialisation of the main screen.
        Field field = MainActivity.class.getDeclaredField("bFirstTime");
        field.setAccessible(true);
        return field.getBoolean(null);
    }

    @Test
    public void pointSettingsFollowThePermissionBitsAndStoreTheSwitch() throws Exception {
        Robolectric.setupActivity(MainActivity.class);
        SettingsPonto activity = Robolectric.setupActivity(SettingsPonto.class);

        ListPreference list = (ListPreference) pref(activity, R.string.pref_key_lista_identificacao_funcionario_ponto);
        // Five entry values, 0 to 4, one per identification method; "0" is the default.
        assertArrayEquals(new CharSequence[]{"0", "1", "2", "3", "4"}, list.getEntryValues());
        assertEquals("0", list.getValue());
        assertTrue(list.isEnabled());
        SwitchPreference switcher = (SwitchPreference) pref(activity, R.string.pref_key_ponto_funcionario);
        assertTrue(switcher.isChecked());

        assertFalse(firstTime());
        // The listener is invoked directly, as a click on the switch would, so that its side
        // effects can be checked.
        switcher.getOnPreferenceChangeListener().onPreferenceChange(switcher, false);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        assertFalse(sp.getBoolean(activity.getString(R.string.pref_key_ponto_funcionario), true));
        // Turning the switch off both stores false and marks the main screen for a fresh start,
        // which is how the change reaches it.
        assertTrue(firstTime());
    }

    @Test
    public void productionAndIncidentStepsOfferTheirMethods() {
        Robolectric.setupActivity(MainActivity.class);
        SettingsProduction production = Robolectric.setupActivity(SettingsProduction.class);
        // The production order step and the incident code step each offer three methods, 1 to 3,
        // and their switches start on.
        assertArrayEquals(new CharSequence[]{"1", "2", "3"},
                ((ListPreference) pref(production, R.string.pref_key_lista_identificacao_ordem)).getEntryValues());
        assertTrue(((SwitchPreference) pref(production, R.string.pref_key_producao_produto)).isChecked());

        SettingsIncidents incidents = Robolectric.setupActivity(SettingsIncidents.class);
        assertArrayEquals(new CharSequence[]{"1", "2", "3"},
                ((ListPreference) pref(incidents, R.string.pref_key_lista_identificacao_incidentes_codigo)).getEntryValues());
        assertTrue(((SwitchPreference) pref(incidents, R.string.pref_key_incidentes_codigo)).isChecked());
    }

    @Test
    public void settingsAreLockedWithoutTheChangePermission() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ArrayList<DBParameters> params = new ArrayList<>();
        params.add(new DBParameters("Change", "0"));
        // Removes the change right from the access module and deletes the clocking module's
        // permission row entirely, in the demo table.
        DBOperations.getInstance(main).update(Constants.ACCESS_WINDOW, params, "PermissionsDemo", "IDModule");
        DBOperations.getInstance(main).delete(Constants.CLOCKING_WINDOW, "PermissionsDemo", "IDModule");
        // The edited permissions are read only on a first-time start, so the flag is set and
        // MainActivity started again before the settings screens are opened.
        MainActivity.setFirstTime(true);
        Robolectric.setupActivity(MainActivity.class);

        SettingsAccess activity = Robolectric.setupActivity(SettingsAccess.class);
        // With Change at 0 the module's preferences show but are disabled.
        assertFalse(pref(activity, R.string.pref_key_acessos_funcionario).isEnabled());
        assertFalse(pref(activity, R.string.pref_key_lista_identificacao_funcionario_acessos).isEnabled());

        // Without the module's permission at all, the switch is off and locked.
        SettingsPonto ponto = Robolectric.setupActivity(SettingsPonto.class);
        SwitchPreference switcher = (SwitchPreference) pref(ponto, R.string.pref_key_ponto_funcionario);
        assertFalse(switcher.isEnabled());
        assertFalse(switcher.isChecked());
    }

    @Test
    public void settingsEntriesFollowPermissionsUserAndRegistration() {
        // Demo: every window is permitted, but without a user the clocking entries stay closed.
        Robolectric.setupActivity(MainActivity.class);
        SettingsActivity demo = Robolectric.setupActivity(SettingsActivity.class);
        // In demo the server entry opens while the user and point entries stay disabled; the
        // location entry is absent, not just disabled, so findPreference returns null.
        assertTrue(pref(demo, R.string.pref_key_servidor).isEnabled());
        assertFalse(pref(demo, R.string.pref_key_utilizador).isEnabled());
        assertFalse(pref(demo, R.string.pref_key_ponto).isEnabled());
        assertEquals(null, pref(demo, R.string.pref_key_mylocation));

        // An employee (FUNC) with a server: modules the employee lacks are closed, the services
        // category shows, and the refused registration keeps the clocking entries closed.
        TestSupport.prefs().edit().putString(Constants.PREF_SERVER, "127.0.0.1").putInt(Constants.PREF_PORT, 1)
                .putString(Constants.PREF_USERNAME, "rita").putString(Constants.PREF_PASSWORD, "cml0YTEyMw==")
                .putInt(Constants.PREF_USER_TYPE, Constants.FUNC).putInt(Constants.PREF_ENTERPRISE, 1).commit();
        // The new preferences take effect only after a first-time start of MainActivity.
        MainActivity.setFirstTime(true);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Grants change and value on the settings, server, user and clocking windows only; every
        // other module has no row and so counts as missing for this employee.
        for (int nModule : new int[]{Constants.SETTINGS_WINDOW, Constants.SERVER_WINDOW, Constants.USER_WINDOW, Constants.CLOCKING_WINDOW}) {
            ArrayList<DBParameters> params = new ArrayList<>();
            params.add(new DBParameters("IDModule", String.valueOf(nModule)));
            params.add(new DBParameters("Change", "1"));
            params.add(new DBParameters("Value", "1"));
            DBOperations.getInstance(main).add(params, "Permissions");
        }
        // A second reinitialisation picks up the rows inserted after the previous start.
        MainActivity.setFirstTime(true);
        Robolectric.setupActivity(MainActivity.class);
        SettingsActivity func = Robolectric.setupActivity(SettingsActivity.class);
        assertTrue(pref(func, R.string.pref_key_utilizador).isEnabled());
        // Production has no permission row, so it is disabled; point, despite its clocking
        // permission, stays closed, as does the location entry.
        assertFalse(pref(func, R.string.pref_key_producao).isEnabled());
        assertFalse(pref(func, R.string.pref_key_ponto).isEnabled());
        assertFalse(pref(func, R.string.pref_key_mylocation).isEnabled());
    }
}
