/*
 * Builds the clocking-window settings screen: a switch and a list of identification choices, both
 * filled from the permission characters that Initializations returns for
 * Constants.CLOCKING_WINDOW. onCreate first checks the permission list to decide whether the user
 * may edit. It then fills the list from a five-character slice and sets defaults only where
 * nothing is stored yet. Switch changes are saved to the default SharedPreferences by hand and
 * flag MainActivity through setFirstTime(true).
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

public class SettingsPonto extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupActionBar();
        getListView().setSelector(R.drawable.item_list_selector);
        // Stays false unless at least one Permission for CLOCKING_WINDOW has its change flag set;
        // duplicate entries for the module only set it true again.
        boolean bCanChange = false;

        ArrayList<Permission> alPermissions = Initializations.getInstance(this).getAlPermissions();
        for (int i = 0; i < alPermissions.size(); i++) {
            if (alPermissions.get(i).getModule() == Constants.CLOCKING_WINDOW && alPermissions.get(i).isChange())
                bCanChange = true;
        }

        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor editor = sp.edit();
        // "-1" marks a list value that was never stored; Integer.valueOf parses it further down,
        // so the stored value must be numeric.
        String szIndex = sp.getString(getString(R.string.pref_key_lista_identificacao_funcionario_ponto), "-1");

        char[] chValue = Initializations.getInstance(this).getLowLevelPermissions(Constants.CLOCKING_WINDOW);
        int nLength = chValue.length;

        final SwitchPreference customSwitchPref = (SwitchPreference) findPreference(getString(R.string.pref_key_ponto_funcionario));
        ListPreference customListPref = (ListPreference) findPreference(getString(R.string.pref_key_lista_identificacao_funcionario_ponto));

        // nPos is the last index, so the array needs at least six characters for nPos - 5 to stay
        // non-negative.
        int nPos = nLength - 1;

        if (!sp.contains(getString(R.string.pref_key_ponto_funcionario))) {
            // Only a missing key takes this default, so a saved choice survives reopening; '1'
            // gives checked, '0' unchecked, and a non-digit makes parseInt throw.
            customSwitchPref.setChecked(Integer.parseInt(String.valueOf(chValue[nPos])) > 0);
        }

        customSwitchPref.setEnabled(bCanChange);

        StringArrays sta = new StringArrays(this);
        // The end index of copyOfRange is exclusive: for length 10, nPos is 9 and the slice is
        // indices 4 to 8, the five characters just before the switch character.
        CharSequence[] entries = sta.getStringArray(Arrays.copyOfRange(chValue, nPos - 5, nPos), 0);
        CharSequence[] entryValues = sta.getValuesArray();

        customListPref.setEntries(entries);
        customListPref.setEntryValues(entryValues);
        customListPref.setEnabled(bCanChange);

        int nEntries = customListPref.getEntries().length;

        // With no stored value, the first entry becomes the selection, so the list is never left
        // without a value while it has options.
        if (Integer.valueOf(szIndex) < 0 && nEntries > 0)
            customListPref.setValueIndex(0);

        // This runs after setEnabled(bCanChange), so an empty list forces the switch off and
        // disabled even for a user with change rights.
        if (nEntries <= 0) {
            customSwitchPref.setEnabled(false);
            customSwitchPref.setChecked(false);
        }

        customSwitchPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean bValue = Boolean.parseBoolean(newValue.toString());

                customSwitchPref.setChecked(bValue);
                editor.putBoolean(getString(R.string.pref_key_ponto_funcionario), bValue);
                editor.apply();

                MainActivity.setFirstTime(true);

                // Returning false stops the framework from storing the value itself, because the
                // handler has already set the switch and written the key through the shared
                // editor.
                return false;
            }
        });
    }

    /**
     * Set up the {@link android.app.ActionBar}, if the API is available.
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen finishes it, so each visit rebuilds the state in onCreate.
        finish();
    }

    @Override
    protected int getPreferencesXmlId() {
        // Every key looked up with findPreference in onCreate must be declared in this resource.
        return R.xml.pref_ponto;
    }
}
