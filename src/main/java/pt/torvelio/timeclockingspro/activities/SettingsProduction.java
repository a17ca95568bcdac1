/*
 * Builds the production settings screen: six switch-and-list pairs (employee, order, operation,
 * quantity, machine, product) whose defaults and list options come from the permission characters
 * that Initializations returns for Constants.PRODUCTION_WINDOW. onCreate checks the permission
 * list to decide whether anything may be edited. Each pair then reads its own position in the
 * character array: one switch character followed by a slice of list characters. A switch takes its
 * default only when its key is not yet stored, and a pair with no list entries is switched off.
 * Switch changes are saved by hand through one shared editor and flag MainActivity with
 * setFirstTime(true).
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

public class SettingsProduction extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupActionBar();
        getListView().setSelector(R.drawable.item_list_selector);

        // Becomes true if any Permission for PRODUCTION_WINDOW has its change flag; this single
        // flag gates all six pairs.
        boolean bCanChange = false;

        ArrayList<Permission> alPermissions = Initializations.getInstance(this).getAlPermissions();
        for (int i = 0; i < alPermissions.size(); i++) {
            if (alPermissions.get(i).getModule() == Constants.PRODUCTION_WINDOW && alPermissions.get(i).isChange())
                bCanChange = true;
        }

        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // The editor is shared by every listener below, and each listener applies its own write at
        // once.
        final SharedPreferences.Editor editor = sp.edit();

        char[] chValue = Initializations.getInstance(this).getLowLevelPermissions(Constants.PRODUCTION_WINDOW);
        int nLength = chValue.length;

        final SwitchPreference customSwitchFunc = (SwitchPreference) findPreference(getString(R.string.pref_key_producao_funcionario));
        final ListPreference customListFunc = (ListPreference) findPreference(getString(R.string.pref_key_lista_identificacao_funcionario_producao));
        final SwitchPreference customSwitchOrder = (SwitchPreference) findPreference(getString(R.string.pref_key_producao_ordem));
        final ListPreference customListOrder = (ListPreference) findPreference(getString(R.string.pref_key_lista_identificacao_ordem));
        final SwitchPreference customSwitchOp = (SwitchPreference) findPreference(getString(R.string.pref_key_producao_operacao));
        final ListPreference customListOp = (ListPreference) findPreference(getString(R.string.pref_key_lista_identificacao_operacao));
        final SwitchPreference customSwitchQty = (SwitchPreference) findPreference(getString(R.string.pref_key_producao_quantidade));
        final ListPreference customListQty = (ListPreference) findPreference(getString(R.string.pref_key_lista_identificacao_quantidade));
        final SwitchPreference customSwitchMac = (SwitchPreference) findPreference(getString(R.string.pref_key_producao_maquina));
        final ListPreference customListMac = (ListPreference) findPreference(getString(R.string.pref_key_lista_identificacao_maquina));
        final SwitchPreference customSwitchProd = (SwitchPreference) findPreference(getString(R.string.pref_key_producao_produto));
        final ListPreference customListProd = (ListPreference) findPreference(getString(R.string.pref_key_lista_identificacao_produto));

        CharSequence[] entries, entryValues;
        StringArrays sta = new StringArrays(this);

        // Offsets are counted back from the end. For length 26, nPos is 25 and the layout is
        // contiguous: employee switch 25, list 20–24; order switch 19, list 16–18; operation 15,
        // 12–14; quantity 11, 8–10; machine 7, 4–6; product 3, 0–2. A shorter array makes a
        // negative index throw. Characters below these positions in a longer array are not read.
        int nPos = nLength - 1;

        //Specific Prefs

        //Employee
        if (!sp.contains(getString(R.string.pref_key_producao_funcionario))) {
            // Applies only when the key is absent, so a stored choice wins; a non-digit character
            // makes parseInt throw.
            customSwitchFunc.setChecked(Integer.parseInt(String.valueOf(chValue[nPos])) > 0);
        }

        customSwitchFunc.setEnabled(bCanChange);

        // The employee slice is five characters and is passed with 0, while each later slice is
        // three characters and is passed with 1.
        entries = sta.getStringArray(Arrays.copyOfRange(chValue, nPos - 5, nPos), 0);
        // Each getValuesArray call follows its own getStringArray call, and every block keeps that
        // pairing before moving on.
        entryValues = sta.getValuesArray();

        customListFunc.setEntries(entries);
        customListFunc.setEntryValues(entryValues);
        customListFunc.setEnabled(bCanChange);

        // Each block re-reads szIndex with its own key; "-1" stands for never stored and must
        // parse as an integer.
        String szIndex = sp.getString(getString(R.string.pref_key_lista_identificacao_funcionario_producao), "-1");
        int nEntries = customListFunc.getEntries().length;

        // Without a stored value, the first entry is selected whenever the list has options.
        if (Integer.valueOf(szIndex) < 0 && nEntries > 0)
            customListFunc.setValueIndex(0);

        // Placed after setEnabled(bCanChange) so that an empty list disables and unchecks the
        // switch regardless of permissions.
        if (nEntries <= 0) {
            customSwitchFunc.setEnabled(false);
            customSwitchFunc.setChecked(false);
        }

        //Order
        if (!sp.contains(getString(R.string.pref_key_producao_ordem))) {
            // nPos - 6 is the order switch character, directly before the employee list slice.
            customSwitchOrder.setChecked(Integer.parseInt(String.valueOf(chValue[nPos - 6])) > 0);
        }

        customSwitchOrder.setEnabled(bCanChange);

        // Indices nPos - 9 to nPos - 7, the three characters just before the order switch; the
        // same switch-then-three pattern repeats for every pair below.
        entries = sta.getStringArray(Arrays.copyOfRange(chValue, nPos - 9, nPos - 6), 1);
        entryValues = sta.getValuesArray();

        customListOrder.setEntries(entries);
        customListOrder.setEntryValues(entryValues);
        customListOrder.setEnabled(bCanChange);

        szIndex = sp.getString(getString(R.string.pref_key_lista_identificacao_ordem), "-1");
        nEntries = customListOrder.getEntries().length;

        if (Integer.valueOf(szIndex) < 0 && nEntries > 0)
            customListOrder.setValueIndex(0);

        if (nEntries <= 0) {
            customSwitchOrder.setEnabled(false);
            customSwitchOrder.setChecked(false);
        }

        //Op
        if (!sp.contains(getString(R.string.pref_key_producao_operacao))) {
            // With length 26 this reads index 15, and its list uses indices 12 to 14.
            customSwitchOp.setChecked(Integer.parseInt(String.valueOf(chValue[nPos - 10])) > 0);
        }

        customSwitchOp.setEnabled(bCanChange);

        entries = sta.getStringArray(Arrays.copyOfRange(chValue, nPos - 13, nPos - 10), 1);
        entryValues = sta.getValuesArray();

        customListOp.setEntries(entries);
        customListOp.setEntryValues(entryValues);
        customListOp.setEnabled(bCanChange);

        szIndex = sp.getString(getString(R.string.pref_key_lista_identificacao_operacao), "-1");
        nEntries = customListOp.getEntries().length;

        if (Integer.valueOf(szIndex) < 0 && nEntries > 0)
            customListOp.setValueIndex(0);

        if (nEntries <= 0) {
            customSwitchOp.setEnabled(false);
            customSwitchOp.setChecked(false);
        }

        //Qty
        if (!sp.contains(getString(R.string.pref_key_producao_quantidade))) {
            // With length 26 this reads index 11, and its list uses indices 8 to 10.
            customSwitchQty.setChecked(Integer.parseInt(String.valueOf(chValue[nPos - 14])) > 0);
        }

        customSwitchQty.setEnabled(bCanChange);

        entries = sta.getStringArray(Arrays.copyOfRange(chValue, nPos - 17, nPos - 14), 1);
        entryValues = sta.getValuesArray();

        customListQty.setEntries(entries);
        customListQty.setEntryValues(entryValues);
        customListQty.setEnabled(bCanChange);

        szIndex = sp.getString(getString(R.string.pref_key_lista_identificacao_quantidade), "-1");
        nEntries = customListQty.getEntries().length;

        if (Integer.valueOf(szIndex) < 0 && nEntries > 0)
            customListQty.setValueIndex(0);

        if (nEntries <= 0) {
            customSwitchQty.setEnabled(false);
            customSwitchQty.setChecked(false);
        }

        //Mac
        if (!sp.contains(getString(R.string.pref_key_producao_maquina))) {
            // With length 26 this reads index 7, and its list uses indices 4 to 6.
            customSwitchMac.setChecked(Integer.parseInt(String.valueOf(chValue[nPos - 18])) > 0);
        }

        customSwitchMac.setEnabled(bCanChange);

        entries = sta.getStringArray(Arrays.copyOfRange(chValue, nPos - 21, nPos - 18), 1);
        entryValues = sta.getValuesArray();

        customListMac.setEntries(entries);
        customListMac.setEntryValues(entryValues);
        customListMac.setEnabled(bCanChange);

        szIndex = sp.getString(getString(R.string.pref_key_lista_identificacao_maquina), "-1");
        nEntries = customListMac.getEntries().length;

        if (Integer.valueOf(szIndex) < 0 && nEntries > 0)
            customListMac.setValueIndex(0);

        if (nEntries <= 0) {
            customSwitchMac.setEnabled(false);
            customSwitchMac.setChecked(false);
        }

        //Prod
        if (!sp.contains(getString(R.string.pref_key_producao_produto))) {
            // The product pair reaches furthest back: nPos - 25 must be at least 0, so the array
            // needs 26 or more characters.
            customSwitchProd.setChecked(Integer.parseInt(String.valueOf(chValue[nPos - 22])) > 0);
        }

        customSwitchProd.setEnabled(bCanChange);

        // With length 26 this copies indices 0 to 2.
        entries = sta.getStringArray(Arrays.copyOfRange(chValue, nPos - 25, nPos - 22), 1);
        entryValues = sta.getValuesArray();

        customListProd.setEntries(entries);
        customListProd.setEntryValues(entryValues);
        customListProd.setEnabled(bCanChange);

        szIndex = sp.getString(getString(R.string.pref_key_lista_identificacao_produto), "-1");
        nEntries = customListProd.getEntries().length;

        if (Integer.valueOf(szIndex) < 0 && nEntries > 0)
            customListProd.setValueIndex(0);

        if (nEntries <= 0) {
            customSwitchProd.setEnabled(false);
            customSwitchProd.setChecked(false);
        }

        //Listeners

        customSwitchFunc.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Each of the six listeners follows the same steps: parse the new value, set the
                // switch, write its own key, apply, and flag MainActivity.
                boolean bValue = Boolean.parseBoolean(newValue.toString());

                customSwitchFunc.setChecked(bValue);
                editor.putBoolean(getString(R.string.pref_key_producao_funcionario), bValue);
                editor.apply();

                MainActivity.setFirstTime(true);

                // Returning false keeps the framework from persisting the value a second time,
                // because the handler has already stored it.
                return false;
            }
        });
        // Registration order does not matter here: each listener is bound to its own switch and
        // key.
        customSwitchOp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean bValue = Boolean.parseBoolean(newValue.toString());

                customSwitchOp.setChecked(bValue);
                editor.putBoolean(getString(R.string.pref_key_producao_operacao), bValue);
                editor.apply();

                MainActivity.setFirstTime(true);

                return false;
            }
        });
        customSwitchQty.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean bValue = Boolean.parseBoolean(newValue.toString());

                customSwitchQty.setChecked(bValue);
                editor.putBoolean(getString(R.string.pref_key_producao_quantidade), bValue);
                editor.apply();

                MainActivity.setFirstTime(true);

                return false;
            }
        });
        customSwitchMac.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean bValue = Boolean.parseBoolean(newValue.toString());

                customSwitchMac.setChecked(bValue);
                editor.putBoolean(getString(R.string.pref_key_producao_maquina), bValue);
                editor.apply();

                MainActivity.setFirstTime(true);

                return false;
            }
        });
        customSwitchProd.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean bValue = Boolean.parseBoolean(newValue.toString());

                customSwitchProd.setChecked(bValue);
                editor.putBoolean(getString(R.string.pref_key_producao_produto), bValue);
                editor.apply();

                MainActivity.setFirstTime(true);

                return false;
            }
        });
        // The order listener is registered last but behaves like the others.
        customSwitchOrder.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean bValue = Boolean.parseBoolean(newValue.toString());

                customSwitchOrder.setChecked(bValue);
                editor.putBoolean(getString(R.string.pref_key_producao_ordem), bValue);
                editor.apply();

                MainActivity.setFirstTime(true);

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
        // The Up button closes the screen directly; all other items go to the base class.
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
        // Finishing on pause means the next visit rebuilds every pair from the current permissions
        // and stored values.
        finish();
    }

    @Override
    protected int getPreferencesXmlId() {
        // All twelve keys looked up in onCreate must exist in this resource.
        return R.xml.pref_producao;
    }
}
