/*
 * Builds the incidents settings screen with two switch-and-list pairs: one for identifying the
 * employee and one for the incident code. Both pairs are enabled only when the user holds change
 * permission for INCIDENT_WINDOW. Their defaults come from positions counted back from the end of
 * that window's low-level permission characters. Each pair follows the same steps: seed the switch
 * when nothing is stored, fill the list from StringArrays, select the first entry when no index is
 * stored, and lock the switch off when the list is empty. Switch changes are saved by hand and
 * make MainActivity redo its first-time setup.
 */
package pt.torvelio.timeclockingspro.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.lb.material_preferences_library.PreferenceActivity;
import com.lb.material_preferences_library.custom_preferences.ListPreference;
import com.lb.material_preferences_library.custom_preferences.SwitchPreference;

import java.util.ArrayList;
import java.util.Arrays;

import pt.torvelio.timeclockingspro.R;
import pt.torvelio.timeclockingspro.classes.Constants;
import pt.torvelio.timeclockingspro.classes.Initializations;
import pt.torvelio.timeclockingspro.classes.Permission;
import pt.torvelio.timeclockingspro.classes.StringArrays;

public class SettingsIncidents extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
        getListView().setSelector(R.drawable.item_list_selector);
        //set permissions for this window
        boolean bCanChange = false;
        ArrayList <Permission> alPermissions = Initializations.getInstance(this).getAlPermissions();
        for (int i = 0; i < alPermissions.size(); i++) {
            if(alPermissions.get(i).getModule() == Constants.INCIDENT_WINDOW.intValue() && alPermissions.get(i).isChange()) {
                bCanChange = true;
            }
        }
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor editor = sp.edit();

        char[] chValue = Initializations.getInstance(this).getLowLevelPermissions(Constants.INCIDENT_WINDOW);
        int nLength = chValue.length;

        final SwitchPreference customSwitchPrefFunc = (SwitchPreference) findPreference(getString(R.string.pref_key_incidentes_funcionario));
        final ListPreference customListPrefFunc = (ListPreference) findPreference(getString(R.string.pref_key_lista_identificacao_funcionario_incidentes));
        final SwitchPreference customSwitchPrefInc = (SwitchPreference) findPreference(getString(R.string.pref_key_incidentes_codigo));
        final ListPreference customListPrefInc = (ListPreference) findPreference(getString(R.string.pref_key_lista_identificacao_incidentes_codigo));
        StringArrays sta = new StringArrays(this);
        CharSequence[] entries;
        CharSequence[] entryValues;
        // Positions counted from the end: nPos holds the employee switch digit, nPos-5 to nPos-1
        // the employee list, nPos-6 the code switch digit, and nPos-9 to nPos-7 the code list. The
        // array therefore needs at least ten characters. With length 12 these are index 11,
        // indices 6 to 10, index 5 and indices 2 to 4.
        int nPos = nLength - 1;
        int nEntries;

        if (!sp.contains(getString(R.string.pref_key_incidentes_funcionario))) {
            // Used only while no choice is stored; a digit above 0 seeds the switch on.
            customSwitchPrefFunc.setChecked((Integer.parseInt(String.valueOf(chValue[nPos]))) > 0);
        }
        customSwitchPrefFunc.setEnabled(bCanChange);
        entries = sta.getStringArray(Arrays.copyOfRange(chValue, nPos - 5, nPos), 0);
        // The values are read right after their entries, before sta builds the incident-code list
        // below.
        entryValues = sta.getValuesArray();
        customListPrefFunc.setEntries(entries);
        customListPrefFunc.setEntryValues(entryValues);
        customListPrefFunc.setEnabled(bCanChange);
        String szIndex = sp.getString(getString(R.string.pref_key_lista_identificacao_funcionario_incidentes), "-1");
        nEntries = customListPrefFunc.getEntries().length;
        // The "-1" fallback means nothing is stored yet, so the first employee entry is selected.
        if ((Integer.valueOf(szIndex) < 0) && (nEntries > 0)) {
            customListPrefFunc.setValueIndex(0);
        }
        // With no employee entries, the employee switch stays off and locked regardless of
        // permission.
        if(nEntries <= 0) {
            customSwitchPrefFunc.setEnabled(false);
            customSwitchPrefFunc.setChecked(false);
        }

        if (!sp.contains(getString(R.string.pref_key_incidentes_codigo))) {
            // Six places before the end: the incident-code switch digit, again used only while no
            // choice is stored.
            customSwitchPrefInc.setChecked((Integer.parseInt(String.valueOf(chValue[nPos - 6]))) > 0);
        }
        customSwitchPrefInc.setEnabled(bCanChange);
        // The same StringArrays call with a second argument of 1 instead of 0, over the three
        // characters just before the code switch digit.
        entries = sta.getStringArray(Arrays.copyOfRange(chValue, nPos - 9, nPos - 6), 1);
        entryValues = sta.getValuesArray();
        customListPrefInc.setEntries(entries);
        customListPrefInc.setEntryValues(entryValues);
        customListPrefInc.setEnabled(bCanChange);
        // szIndex is reused for the code list's stored index, with the same "-1" fallback.
        szIndex = sp.getString(getString(R.string.pref_key_lista_identificacao_incidentes_codigo), "-1");
        nEntries = customListPrefInc.getEntries().length;
        if ((Integer.valueOf(szIndex) < 0) && (nEntries > 0)) {
            customListPrefInc.setValueIndex(0);
        }
        // The same empty-list rule applies to the incident-code switch.
        if(nEntries <= 0) {
            customSwitchPrefInc.setEnabled(false);
            customSwitchPrefInc.setChecked(false);
        }

        customSwitchPrefFunc.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean bValue = Boolean.parseBoolean(newValue.toString());
                customSwitchPrefFunc.setChecked(bValue);
                editor.putBoolean(getString(R.string.pref_key_incidentes_funcionario), bValue);
                editor.apply();
                MainActivity.setFirstTime(true);
                // Returning false keeps the framework from applying the value again, because the
                // check state and the stored value are already set above.
                return false;
            }
        });
        // The same handling as the employee listener, but saved under the incident-code key.
        customSwitchPrefInc.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean bValue = Boolean.parseBoolean(newValue.toString());
                customSwitchPrefInc.setChecked(bValue);
                editor.putBoolean(getString(R.string.pref_key_incidentes_codigo), bValue);
                editor.apply();
                MainActivity.setFirstTime(true);
                return false;
            }
        });
    }

    /**
     * Show the Up button in the action bar
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Show the Up button in the action bar
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        if (item.getItemId() == android.R.id.home) {
            finish();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Destroy the activity
     * and close screen
     */
    @Override
    public void onPause() {
        super.onPause();
        // Any departure ends the screen, so the next visit runs onCreate again with the current
        // permissions.
        finish();
    }


    /**
     * Retrieves the settings XML file
     *
     * @return Resource int
     */
    @Override
    protected int getPreferencesXmlId() {
        return R.xml.pref_incidentes;
    }
}
