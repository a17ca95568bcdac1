/*
 * Builds the access-window settings screen: a switch and an identification-method list. Both are
 * enabled only when the user holds change permission for ACCESS_WINDOW. Their defaults come from
 * that window's low-level permission characters: the last digit seeds the switch, and the five
 * characters before it pick the list entries through StringArrays. Switch changes are written to
 * the default SharedPreferences by hand and make MainActivity redo its first-time setup. Leaving
 * the screen always finishes it.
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

/**
 * Settings Access activity
 * Settings for the access window
 */
public class SettingsAccess extends PreferenceActivity {

    /**
     * Instantiate the activity
     *
     * @param savedInstanceState Bundle savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
        getListView().setSelector(R.drawable.item_list_selector);
        //set permissions for this window
        boolean bCanChange = false;
        ArrayList <Permission> alPermissions = Initializations.getInstance(this).getAlPermissions();
        for (int i = 0; i < alPermissions.size(); i++) {
            // One matching Permission with the change flag set is enough. The loop keeps scanning
            // but never resets the flag.
            if(alPermissions.get(i).getModule() == Constants.ACCESS_WINDOW.intValue() && alPermissions.get(i).isChange()) {
                bCanChange = true;
            }
        }
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor editor = sp.edit();
        String szIndex = sp.getString(getString(R.string.pref_key_lista_identificacao_funcionario_acessos), "-1");
        // Positions are read from the end of the array, so it needs at least six characters. With
        // length 8, nPos is 7: the switch reads index 7 and copyOfRange(2, 7) passes indices 2 to
        // 6.
        char[] chValue = Initializations.getInstance(this).getLowLevelPermissions(Constants.ACCESS_WINDOW);
        int nLength = chValue.length;

        final SwitchPreference customSwitchPref = (SwitchPreference) findPreference(getString(R.string.pref_key_acessos_funcionario));
        final ListPreference customListPref = (ListPreference) findPreference(getString(R.string.pref_key_lista_identificacao_funcionario_acessos));
        int nPos = nLength - 1;
        // The permission digit is only a default, used until the user has stored a choice; a digit
        // above 0 means checked.
        if (!sp.contains(getString(R.string.pref_key_acessos_funcionario))) {
            customSwitchPref.setChecked(Integer.parseInt(String.valueOf(chValue[nPos])) > 0);
        }
        customSwitchPref.setEnabled(bCanChange);
        StringArrays sta = new StringArrays(this);
        CharSequence[] entries = sta.getStringArray(Arrays.copyOfRange(chValue, nPos - 5, nPos), 0);
        CharSequence[] entryValues = sta.getValuesArray();
        customListPref.setEntries(entries);
        customListPref.setEntryValues(entryValues);
        customListPref.setEnabled(bCanChange);
        int nEntries = customListPref.getEntries().length;
        // The "-1" fallback means no index is stored yet. The first entry is then selected, so the
        // list shows a value whenever it has entries.
        if ((Integer.valueOf(szIndex) < 0) && (nEntries > 0)) {
            customListPref.setValueIndex(0);
        }
        // With no entries the switch is forced off and locked, even when the permission allows
        // changes.
        if(nEntries <= 0) {
            customSwitchPref.setEnabled(false);
            customSwitchPref.setChecked(false);
        }
        customSwitchPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean bValue = Boolean.parseBoolean(newValue.toString());
                customSwitchPref.setChecked(bValue);
                editor.putBoolean(getString(R.string.pref_key_acessos_funcionario), bValue);
                editor.apply();
                MainActivity.setFirstTime(true);
                // Returning false keeps the framework from applying the value itself, because the
                // check state and the stored value are already set above.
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
        // Any departure ends the screen, so the next visit runs onCreate again and re-reads the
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
        return R.xml.pref_acessos;
    }

}
