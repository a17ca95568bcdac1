/*
 * Shows the app's settings screen and keeps it in step with the values stored in the private
 * "prefs" SharedPreferences file. onCreate loads the stored server, credentials, enterprise and
 * restriction flags into fields. It then disables items the user's permissions, user type or
 * registration do not allow. The server and user dialogs check their input and send a
 * BackendRequest. Only on a positive reply do they write the new values to SharedPreferences and
 * the fields, which then enables the next step: a saved server unlocks the user item, and a
 * complete setup can leave demo mode through checkDemo. The enterprise list alEmpresas is shared
 * by the startup request, the server dialog and the user dialog's spinner. onPause closes any open
 * dialog and cancels the last request.
 */
package pt.torvelio.timeclockingspro.activities;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.SwitchCompat;
import android.util.SparseIntArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import pt.torvelio.timeclockingspro.R;
import pt.torvelio.timeclockingspro.adapters.AdapterDictionary;
import pt.torvelio.timeclockingspro.classes.BackendRequest;
import pt.torvelio.timeclockingspro.classes.BackendResponse;
import pt.torvelio.timeclockingspro.classes.CBase64;
import pt.torvelio.timeclockingspro.classes.Constants;
import pt.torvelio.timeclockingspro.classes.DBOperations;
import pt.torvelio.timeclockingspro.classes.Demo;
import pt.torvelio.timeclockingspro.classes.Initializations;
import pt.torvelio.timeclockingspro.classes.Parameter;
import pt.torvelio.timeclockingspro.classes.Permission;
import pt.torvelio.timeclockingspro.classes.Registration;

public class SettingsActivity extends AppCompatPreferenceActivity{

    /**
     * Dialogs are kept in fields so that onPause can dismiss whichever ones were opened; each show
     * method replaces its field with a new dialog.
     */
    private AppCompatDialog DServerConfig, DUserConfig, DRWireless, DRLocation;
    /**
     * Maps a module id to the string resource that holds a preference key; blockItems disables the
     * preferences whose module has no permission.
     */
    private SparseIntArray sparseIntArray;
    /**
     * These point at the views of the dialog opened most recently and are reassigned each time a
     * dialog is shown.
     */
    private EditText etServer, etPorto, etUsername, etPassword;
    /**
     * Stays null until the user dialog is first opened, so the startup request's callback fills it
     * only if that dialog already exists.
     */
    private Spinner spiEmpresa;
    /**
     * Holds the last request started by any path, so onPause cancels only that one.
     */
    private BackendRequest mServerTask;
    private String szURL, szEnterprise;
    /**
     * szPwd holds the password as stored, in CBase64-encoded form, not as typed.
     */
    public String szUser, szPwd;
    /**
     * nEnt is the stored enterprise id, with 0 meaning none chosen; nEnterprise is scratch used
     * only while a login reply is handled.
     */
    private Integer nPorto, nEnt, nEnterprise;
    private Boolean bLocation, bWifiRes, bLocationRes, bAutoLogin;
    private CheckBox chkAutoLogin;
    private Preference prefUser;
    private AlertDialog alertDialog;
    private DBOperations dbo;
    private ArrayList<Permission> alPermissions;
    private SharedPreferences sharedPref;
    /**
     * Starts empty, may be seeded with the stored enterprise in onCreate, and is replaced whenever
     * a server returns a non-empty enterprise list.
     */
    private ArrayList<AdapterDictionary> alEmpresas = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
        // The preference hierarchy must be inflated before any findPreference call below, or those
        // calls would return null.
        addPreferencesFromResource(R.xml.prefs);

        getListView().setSelector(R.drawable.item_list_selector);
        PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference(getString(R.string.preferenceScreen));
        PreferenceCategory preferenceCategory = (PreferenceCategory) findPreference(getString(R.string.preferenceCategoryServices));
        dbo = DBOperations.getInstance(this);
        // Connection and user settings live in this named file, while checkDemo edits the default
        // preferences of the screens, which are a separate store.
        sharedPref = getSharedPreferences("prefs", Context.MODE_PRIVATE);
        szURL = sharedPref.getString("pt.torvelio.timeclockingspro.PREFERENCE_SERVER", "");
        // With no stored port, Constants.DEFAULT_WEB_PORT is used, so nPorto is never null here.
        nPorto = sharedPref.getInt("pt.torvelio.timeclockingspro.PREFERENCE_PORT", Constants.DEFAULT_WEB_PORT);
        szUser = sharedPref.getString("pt.torvelio.timeclockingspro.PREFERENCE_USERNAME", "");
        szPwd = sharedPref.getString("pt.torvelio.timeclockingspro.PREFERENCE_PASSWORD", "");
        nEnt = sharedPref.getInt("pt.torvelio.timeclockingspro.PREFERENCE_ENTERPRISE", 0);
        szEnterprise = sharedPref.getString("pt.torvelio.timeclockingspro.PREFERENCE_ENTERPRISE_NAME", "");
        bAutoLogin = sharedPref.getBoolean("pt.torvelio.timeclockingspro.PREFERENCE_USER_AUTOLOGIN", false);
        bWifiRes = sharedPref.getBoolean("pt.torvelio.timeclockingspro.PREFERENCE_RWIFI", false);
        bLocationRes = sharedPref.getBoolean("pt.torvelio.timeclockingspro.PREFERENCE_RLOCATION", false);
        bLocation = sharedPref.getBoolean("pt.torvelio.timeclockingspro.PREFERENCE_LOCATION", false);
        // User type is only read here, to decide whether the services category is kept; a
        // successful login rewrites it for the next time the screen opens.
        Integer nUserType = sharedPref.getInt("pt.torvelio.timeclockingspro.PREFERENCE_USER_TYPE", 0);
        alPermissions = Initializations.getInstance(this).getAlPermissions();
        // This is the shared Constants map itself, used read-only by blockItems.
        sparseIntArray = Constants.settingsAccess;

        // With a saved server, the enterprise list is refreshed in the background; if this fails,
        // the seeded list from below stays in use.
        if (!szURL.isEmpty()) attemptServerConnection();

        Preference prefServer = findPreference(getString(R.string.pref_key_servidor));
        // Each listener opens a dialog or a sub-screen and returns false, so the click is not
        // reported as consumed.
        prefServer.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showServerConfig();
                return false;
            }
        });

        prefUser = findPreference(getString(R.string.pref_key_utilizador));
        prefUser.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showUserConfig();
                return false;
            }
        });

        //Ponto
        Preference prefClocking = findPreference(getString(R.string.pref_key_ponto));
        prefClocking.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The sub-screens are started from the application context and read their own
                // settings; nothing is passed in the intent.
                Intent intent = new Intent(getApplication(), SettingsPonto.class);
                startActivity(intent);
                return false;
            }
        });

        //Produção
        Preference prefProduction = findPreference(getString(R.string.pref_key_producao));
        prefProduction.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getApplication(), SettingsProduction.class);
                startActivity(intent);
                return false;
            }
        });

        //Incidentes
        Preference prefIncident = findPreference(getString(R.string.pref_key_incidentes));
        prefIncident.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getApplication(), SettingsIncidents.class);
                startActivity(intent);
                return false;
            }
        });

        //Acessos
        Preference prefAccess = findPreference(getString(R.string.pref_key_acessos));
        prefAccess.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getApplication(), SettingsAccess.class);
                startActivity(intent);
                return false;
            }
        });

        // Wireless
        Preference prefWifi = findPreference(getString(R.string.pref_key_wireless));
        prefWifi.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showWIFIConfig();
                return false;
            }
        });

        // Configurar Localização
        Preference prefLocation = findPreference(getString(R.string.pref_key_location));
        prefLocation.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showLocationConfig();
                return false;
            }
        });

        // Minha Localização
        Preference prefMyLocation = findPreference(getString(R.string.pref_key_mylocation));
        prefMyLocation.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getApplication(), SettingsMyLocation.class);
                startActivity(intent);
                return false;
            }
        });

        // Remoção da categoria de serviços para utilizadores que não são do tipo FUNC
        if (!nUserType.equals(Constants.FUNC)) {
            // Once the category is removed, findPreference can no longer find its keys, which is
            // why blockItems checks for null.
            preferenceScreen.removePreference(preferenceCategory);
        }

        // Each disabling step here only turns items off and none turns them back on, so
        // blockItems, the server check and the credential check add up.
        blockItems();

        // The user item stays off until a server is known; a successful server dialog turns it on
        // again without reopening the screen.
        if (szURL.isEmpty()) prefUser.setEnabled(false);

        // Seeding the list with the stored enterprise lets the user dialog's spinner show it even
        // when the server cannot be reached.
        if (!szUser.isEmpty() && !szPwd.isEmpty()) {
            alEmpresas.add(new AdapterDictionary(nEnt, szEnterprise));
        }

        // The condition reduces to "credentials missing or not registered"; for example, a saved
        // user and password with isRegistered false still disables all seven items.
        if (szUser.isEmpty() || szPwd.isEmpty() ||
                (!szUser.isEmpty() && !szPwd.isEmpty() &&
                        !Registration.getInstance().isRegistered())) {
            prefClocking.setEnabled(false);
            prefIncident.setEnabled(false);
            prefProduction.setEnabled(false);
            prefAccess.setEnabled(false);
            prefWifi.setEnabled(false);
            prefLocation.setEnabled(false);
            prefMyLocation.setEnabled(false);
        }
    }

    /**
     * First collects the module ids of all granted permissions, then disables each mapped
     * preference whose module is absent. For example, permissions for modules {1, 3} and a map {1,
     * 2, 3} disable only module 2's preference. With no permissions at all, every mapped
     * preference is disabled.
     */
    private void blockItems(){
        int i;
        ArrayList<Integer> alModules = new ArrayList<>();
        // The list holds boxed Integers, so contains below compares module ids by value.
        for (i = 0; i < alPermissions.size(); i++) alModules.add(alPermissions.get(i).getModule());
        for (i = 0; i < sparseIntArray.size(); i++) {
            int nKey = sparseIntArray.keyAt(i);
            if (!alModules.contains(nKey)) {
                Preference pref = findPreference(getString(sparseIntArray.get(nKey)));
                if (pref != null) pref.setEnabled(false);
            }
        }
    }

    /**
     * Scans every permission entry without stopping early and returns true if any entry for this
     * module has the change flag. It returns false when the module has no entry at all, so
     * duplicate entries are harmless.
     */
    private boolean setChangePermission(int window) {
        boolean bCanChange = false;
        for (int i = 0; i < alPermissions.size(); i++) {
            if (alPermissions.get(i).getModule() == window && alPermissions.get(i).isChange()) {
                bCanChange = true;
            }
        }
        return bCanChange;
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The up arrow reaches onOptionsItemSelected as android.R.id.home, where the screen is
            // closed.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Closing returns to the previous screen; the other item ids go to the default
            // handling.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // Opção pref - Servidor
    public void showServerConfig() {

        // A new dialog is built on every click, so the field values and listeners reflect the
        // state at that moment.
        DServerConfig = new AppCompatDialog(this);
        DServerConfig.setTitle(getString(R.string.stServidorTitulo));
        //noinspection ConstantConditions
        DServerConfig.setContentView(R.layout.dialog_server);
        DServerConfig.show();
        etServer = DServerConfig.findViewById(R.id.etEnderecoIP);
        etPorto = DServerConfig.findViewById(R.id.etPorto);
        etServer.setText(szURL);
        etPorto.setText(String.valueOf(nPorto));
        Button btOk = DServerConfig.findViewById(R.id.btOK);
        Button btCancelar = DServerConfig.findViewById(R.id.btCancelar);

        // Without change permission, the fields are shown read-only and OK just closes the dialog.
        final boolean bCanChange = setChangePermission(Constants.SERVER_WINDOW);
        etServer.setEnabled(bCanChange);
        etPorto.setEnabled(bCanChange);

        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                boolean cancel = false;
                View focusView = null;
                final String szIPAddress = etServer.getText().toString();
                final String szPorto = etPorto.getText().toString();

                // The port is checked before the address, so when both are empty both fields show
                // an error but focus goes to the address, the last one assigned.
                if (szPorto.isEmpty()) {
                    etPorto.setError(getString(R.string.error_field_required));
                    focusView = etPorto;
                    cancel = true;
                }

                if (szIPAddress.isEmpty()) {
                    etServer.setError(getString(R.string.error_field_required));
                    focusView = etServer;
                    cancel = true;
                }

                if (cancel) {
                    focusView.requestFocus();
                } else {
                    // Values are tested by asking the entered server for its enterprises; nothing
                    // is saved until that reply arrives.
                    if (bCanChange) {
                        mServerTask = new BackendRequest(SettingsActivity.this, szIPAddress, Integer.parseInt(szPorto), "TRANSCEIVE",
                                new BackendResponse() {
                                    @Override
                                    public void processFinish(Object output) {
                                        // A null reply means the request failed and the address
                                        // field gets the error. A non-null empty list leaves the
                                        // dialog open with nothing saved.
                                        if (output != null) {
                                            ArrayList<AdapterDictionary> alDictionary = (ArrayList<AdapterDictionary>) output;
                                            if (alDictionary.size() > 0) {
                                                // Saving happens only after a non-empty reply, so an
                                                // address that never answered is not written to the
                                                // preferences.
                                                SharedPreferences.Editor editor = sharedPref.edit();
                                                editor.putString("pt.torvelio.timeclockingspro.PREFERENCE_SERVER", szIPAddress);
                                                editor.putInt("pt.torvelio.timeclockingspro.PREFERENCE_PORT", Integer.parseInt(szPorto));
                                                editor.apply();
                                                nPorto = Integer.parseInt(szPorto);
                                                szURL = szIPAddress;
                                                // The fetched list replaces the shared one, so the
                                                // user dialog offers this server's enterprises.
                                                alEmpresas = alDictionary;
                                                DServerConfig.dismiss();
                                                // Changing the server may complete the setup, so
                                                // checkDemo runs here as well as after login.
                                                checkDemo();
                                                prefUser.setEnabled(true);
                                            }
                                        } else {
                                            etServer.setError(getString(R.string.stErroServidor));
                                            etServer.requestFocus();
                                        }
                                    }

                                    @Override
                                    public void processCancelled() {
                                    }
                                });
                        // OP_ENTERPRISES asks for the enterprise list, which comes back as a list
                        // of AdapterDictionary items.
                        mServerTask.execute(new Parameter("op", BackendRequest.OP_ENTERPRISES));
                    } else {
                        DServerConfig.dismiss();
                    }
                }
            }
        });
        btCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DServerConfig.dismiss();
            }
        });
    }

    /**
     * Uses the stored szURL and nPorto at startup. If the reply is a non-empty list, it replaces
     * alEmpresas. When the user dialog is already open, it also rebuilds that spinner and selects
     * the stored enterprise. A null or empty reply leaves everything as it was and shows no error.
     */
    public void attemptServerConnection() {

        mServerTask = new BackendRequest(this, szURL, nPorto, "TRANSCEIVE", new BackendResponse() {
            @Override
            public void processFinish(Object output) {
                if (output != null) {
                    ArrayList<AdapterDictionary> alDictionary = (ArrayList<AdapterDictionary>) output;
                    if (alDictionary.size() > 0) {
                        alEmpresas = alDictionary;
                        // The adapter must be rebuilt because the spinner's old adapter still
                        // wraps the list object that was just replaced.
                        if (spiEmpresa != null) {
                            @SuppressWarnings("unchecked")
                            ArrayAdapter adapter = new ArrayAdapter(SettingsActivity.this,
                                    android.R.layout.simple_spinner_dropdown_item, alEmpresas);
                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            spiEmpresa.setAdapter(adapter);
                            // The stored id is matched by value; for example, nEnt 7 against ids
                            // [3, 7] selects position 1. With nEnt 0, or no match, the spinner
                            // stays on its first item.
                            if (nEnt > 0) {
                                for (int i = 0; i < alEmpresas.size(); i++) {
                                    if (alEmpresas.get(i).getID().equals(nEnt)) {
                                        spiEmpresa.setSelection(i);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void processCancelled() {
            }
        });
        mServerTask.execute(new Parameter("op", BackendRequest.OP_ENTERPRISES));
    }

    // Opção pref - Utilizador
    public void showUserConfig() {

        // Fresh views are bound on every opening, and spiEmpresa stays set afterwards so the
        // startup request can update it.
        DUserConfig = new AppCompatDialog(this);
        DUserConfig.setTitle(getString(R.string.stUtilizadorTitulo));
        //noinspection ConstantConditions
        DUserConfig.setContentView(R.layout.dialog_user);
        DUserConfig.show();
        etUsername = DUserConfig.findViewById(R.id.etUsername);
        etPassword = DUserConfig.findViewById(R.id.etPassword);
        spiEmpresa = DUserConfig.findViewById(R.id.spinnerEmpresa);
        chkAutoLogin = DUserConfig.findViewById(R.id.checkboxAutoLogin);
        @SuppressWarnings("unchecked")
        ArrayAdapter arrayAdapter = new ArrayAdapter(this,
                android.R.layout.simple_spinner_dropdown_item, alEmpresas);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spiEmpresa.setAdapter(arrayAdapter);
        if (nEnt > 0) {
            for (int i = 0; i < alEmpresas.size(); i++) {
                if (alEmpresas.get(i).getID().equals(nEnt)) {
                    spiEmpresa.setSelection(i);
                    break;
                }
            }
        }
        etUsername.setText(szUser);
        // The stored password is decoded so the field shows the text the user typed; it is encoded
        // again before saving and sending.
        etPassword.setText(CBase64.decode(szPwd));
        chkAutoLogin.setChecked(bAutoLogin);
        Button btOk = DUserConfig.findViewById(R.id.btOK);
        Button btCancelar = DUserConfig.findViewById(R.id.btCancelar);
        // Without change permission, only the auto-login checkbox can be edited.
        final boolean bCanChange = setChangePermission(Constants.USER_WINDOW);
        etUsername.setEnabled(bCanChange);
        etPassword.setEnabled(bCanChange);
        spiEmpresa.setEnabled(bCanChange);

        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                boolean cancel = false;
                View focusView = null;
                final String szUsername = etUsername.getText().toString();
                final String szPassword = etPassword.getText().toString();

                // As in the server dialog, the later check wins the focus, so the password field
                // gets focus when both are empty.
                if (szUsername.isEmpty()) {
                    etUsername.setError(getString(R.string.error_field_required));
                    focusView = etUsername;
                    cancel = true;
                }

                if (szPassword.isEmpty()) {
                    etPassword.setError(getString(R.string.error_field_required));
                    focusView = etPassword;
                    cancel = true;
                }

                if (cancel) {
                    focusView.requestFocus();
                } else {

                    if (bCanChange) {
                        // Login goes to the saved server fields, not the ones being edited, which
                        // is why this item is disabled until a server has been accepted.
                        mServerTask = new BackendRequest(SettingsActivity.this, szURL, nPorto, "TRANSCEIVE",
                                new BackendResponse() {
                                    @Override
                                    public void processFinish(Object output) {
                                        if (output != null) {
                                            ContentValues contentValues = (ContentValues) output;
                                            // The reply's id selects the outcome: above 0 is the
                                            // user id and a success, exactly 0 is an unknown
                                            // username, and below 0 is a wrong password.
                                            int nResult = contentValues.getAsInteger("id");
                                            if (nResult > 0) {
                                                boolean bNewUser = false;
                                                // Name and number are written only when the reply
                                                // carries them, so missing values keep what was
                                                // stored before.
                                                SharedPreferences.Editor editor = sharedPref.edit();
                                                editor.putString("pt.torvelio.timeclockingspro.PREFERENCE_USERNAME", szUsername);
                                                editor.putString("pt.torvelio.timeclockingspro.PREFERENCE_PASSWORD", CBase64.encode(szPassword.getBytes()));
                                                if (contentValues.getAsString("name") != null) {
                                                    editor.putString("pt.torvelio.timeclockingspro.PREFERENCE_USER_NAME", contentValues.getAsString("name"));
                                                }
                                                if (contentValues.getAsString("number") != null) {
                                                    editor.putString("pt.torvelio.timeclockingspro.PREFERENCE_USER_NUMBER", contentValues.getAsString("number"));
                                                }
                                                editor.putInt("pt.torvelio.timeclockingspro.PREFERENCE_USER_ID", nResult);
                                                editor.putInt("pt.torvelio.timeclockingspro.PREFERENCE_USER_TYPE", contentValues.getAsInteger("type"));
                                                // Sem empresa escolhida (lista vazia) fica a que estava guardada
                                                AdapterDictionary dc = ((AdapterDictionary) spiEmpresa.getSelectedItem());
                                                // When the list is empty, szEnterprise also keeps
                                                // its current value, so the name stored before is
                                                // written back unchanged.
                                                if (dc != null) {
                                                    nEnterprise = dc.getID();
                                                    szEnterprise = dc.getValue();
                                                } else {
                                                    nEnterprise = nEnt;
                                                }
                                                editor.putInt("pt.torvelio.timeclockingspro.PREFERENCE_ENTERPRISE", nEnterprise);
                                                editor.putString("pt.torvelio.timeclockingspro.PREFERENCE_ENTERPRISE_NAME", szEnterprise);
                                                bAutoLogin = chkAutoLogin.isChecked();
                                                editor.putBoolean("pt.torvelio.timeclockingspro.PREFERENCE_USER_AUTOLOGIN", bAutoLogin);
                                                editor.apply();
                                                // This must compare with szUser before it is
                                                // overwritten below, or a change of user would never
                                                // be detected.
                                                if (!szUser.equals(szUsername)) {
                                                    bNewUser = true;
                                                }
                                                // The fields are updated to match what was just
                                                // saved, so checkDemo sees the new credentials and
                                                // enterprise.
                                                szUser = szUsername;
                                                szPwd = CBase64.encode(szPassword.getBytes());
                                                nEnt = nEnterprise;
                                                DUserConfig.dismiss();
                                                checkDemo();
                                                if (bNewUser) {
                                                    // After a user change, the main screen is flagged
                                                    // for first-time handling and this screen closes
                                                    // instead of staying open with the old state.
                                                    MainActivity.setFirstTime(true);
                                                    finish();
                                                }
                                            } else if (nResult == 0) {
                                                etUsername.setError(getString(R.string.error_invalid_username));
                                                etUsername.requestFocus();
                                            } else {
                                                etPassword.setError(getString(R.string.error_incorrect_password));
                                                etPassword.requestFocus();
                                            }
                                        } else {
                                            // A null reply means the server could not be used, so
                                            // a dialog is shown instead of a field error.
                                            CustomDialog(getString(R.string.stErro), getString(R.string.stErroServidor) + ".");
                                        }
                                    }

                                    @Override
                                    public void processCancelled() {
                                    }
                                });
                        // The password is sent in the same encoded form that is stored.
                        mServerTask.execute(new Parameter("op", BackendRequest.OP_LOGIN), new Parameter("usr", szUsername),
                                new Parameter("pwd", CBase64.encode(szPassword.getBytes())));
                    } else {
                        // On the read-only path, only the auto-login choice is saved and the
                        // credentials are left as they were.
                        SharedPreferences.Editor editor = sharedPref.edit();
                        bAutoLogin = chkAutoLogin.isChecked();
                        editor.putBoolean("pt.torvelio.timeclockingspro.PREFERENCE_USER_AUTOLOGIN", bAutoLogin);
                        editor.apply();
                        DUserConfig.dismiss();
                    }
                }
            }
        });
        btCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DUserConfig.dismiss();
            }
        });

    }

    /**
     * Acts only when server, port, credentials and an enterprise (nEnt above 0) are all set and
     * demo mode is on; for example, nEnt 0 leaves it with nothing done. It then turns demo mode
     * off, resets the identification list settings to "-1", removes the saved per-screen
     * selections and deletes the training files. Because demo mode is now off, later calls do
     * nothing.
     */
    private void checkDemo() {
        Demo demo = Demo.getInstance();
        if (!szUser.isEmpty() && !szPwd.isEmpty() && nEnt > 0 && nPorto > 0 && !szURL.isEmpty() && demo.isDemo()) {
            demo.setDemo(false);
            // These keys belong to the default preferences used by the sub-screens, not to the
            // "prefs" file.
            SharedPreferences dSharedPrefs = PreferenceManager
                    .getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = dSharedPrefs.edit();
            editor.putString(getString(R.string.pref_key_lista_identificacao_funcionario_acessos), "-1");
            editor.putString(getString(R.string.pref_key_lista_identificacao_funcionario_incidentes), "-1");
            editor.putString(getString(R.string.pref_key_lista_identificacao_funcionario_ponto), "-1");
            editor.putString(getString(R.string.pref_key_lista_identificacao_funcionario_producao), "-1");
            editor.putString(getString(R.string.pref_key_lista_identificacao_incidentes_codigo), "-1");
            editor.putString(getString(R.string.pref_key_lista_identificacao_maquina), "-1");
            editor.putString(getString(R.string.pref_key_lista_identificacao_operacao), "-1");
            editor.putString(getString(R.string.pref_key_lista_identificacao_ordem), "-1");
            editor.putString(getString(R.string.pref_key_lista_identificacao_produto), "-1");
            editor.putString(getString(R.string.pref_key_lista_identificacao_quantidade), "-1");
            editor.remove(getString(R.string.pref_key_ponto_funcionario));
            editor.remove(getString(R.string.pref_key_acessos_funcionario));
            editor.remove(getString(R.string.pref_key_incidentes_funcionario));
            editor.remove(getString(R.string.pref_key_incidentes_codigo));
            editor.remove(getString(R.string.pref_key_producao_funcionario));
            editor.remove(getString(R.string.pref_key_producao_operacao));
            editor.remove(getString(R.string.pref_key_producao_ordem));
            editor.remove(getString(R.string.pref_key_producao_maquina));
            editor.remove(getString(R.string.pref_key_producao_produto));
            editor.remove(getString(R.string.pref_key_producao_quantidade));
            editor.apply();
            // Only files stored directly in the app's private "training" directory are removed.
            File dir = new File(this.getFilesDir(), "training");
            if (dir.isDirectory()) {
                String[] children = dir.list();
                // File.delete does not remove a directory that still has content, so a nested
                // folder with files would survive, and so would its parent.
                for (String child : children) {
                    new File(dir, child).delete();
                }
            }
            // The directory is now empty so delete it
            //noinspection ResultOfMethodCallIgnored
            dir.delete();
        }
    }

    /**
     * Read-only view: the switch shows the stored Wi-Fi restriction and is disabled, and below it
     * lists the MAC addresses stored in the local database.
     */
    public void showWIFIConfig() {
        DRWireless = new AppCompatDialog(this);
        DRWireless.setTitle(getString(R.string.stWirelessTitulo));
        //noinspection ConstantConditions
        DRWireless.setContentView(R.layout.dialog_wireless);
        DRWireless.show();
        SwitchCompat switcher = DRWireless.findViewById(R.id.swMAC);
        Button btOk = DRWireless.findViewById(R.id.btOK);
        TextView tvMACList = DRWireless.findViewById(R.id.tvMACList);
        switcher.setChecked(bWifiRes);
        switcher.setEnabled(false);
        // The rows are joined one per line with a trailing newline; an empty table gives an empty
        // text view.
        ArrayList<ContentValues> alMACList = dbo.getAll("MACAddress", "");
        String szMAC = "";
        for (int i = 0; i < alMACList.size(); i++) {
            szMAC += alMACList.get(i).getAsString("MACAddress") + "\n";
        }
        tvMACList.setText(szMAC);
        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DRWireless.dismiss();
            }
        });
        // The list is already turned into text, so the database is closed while the dialog is
        // still showing.
        dbo.close();
    }

    /**
     * Read-only view of the two stored location flags; both switches are disabled and OK only
     * closes the dialog.
     */
    public void showLocationConfig() {
        DRLocation = new AppCompatDialog(this);
        DRLocation.setTitle(getString(R.string.stLocalizacaoTitulo));
        //noinspection ConstantConditions
        DRLocation.setContentView(R.layout.dialog_location);
        DRLocation.show();
        SwitchCompat switcherLocalizacao = DRLocation.findViewById(R.id.swRecolherLocalizacao);
        SwitchCompat switcherRLocalizacao = DRLocation.findViewById(R.id.swLocalizacao);
        switcherLocalizacao.setChecked(bLocation);
        switcherRLocalizacao.setChecked(bLocationRes);
        switcherLocalizacao.setEnabled(false);
        switcherRLocalizacao.setEnabled(false);
        Button btOk = DRLocation.findViewById(R.id.btOK);
        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DRLocation.dismiss();
            }
        });
    }

    // Dialog Personalizado
    private void CustomDialog(String stTitle, String stMessage) {
        // The dialog is stored in alertDialog so that onPause can dismiss it.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this)
                .setTitle(stTitle)
                .setMessage(stMessage)
                .setPositiveButton(getString(R.string.stOK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        // The buttons exist only after the dialog is shown, so the positive button is colored and
        // set to bold after show.
        alertDialog = alertDialogBuilder.show();
        //noinspection deprecation
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    }

    @Override
    public void onPause() {
        // Every dialog that was ever created is dismissed, and dismissing one that is already
        // closed has no effect. Only the last request started is asked to cancel, and its
        // processCancelled does nothing.
        super.onPause();
        if (alertDialog != null) alertDialog.dismiss();
        if (DRLocation != null) DRLocation.dismiss();
        if (DRWireless != null) DRWireless.dismiss();
        if (DUserConfig != null) DUserConfig.dismiss();
        if (DServerConfig != null) DServerConfig.dismiss();
        if (mServerTask != null) mServerTask.cancel(true);
    }
}
