/*
 * Settings screen for the location service. It has a switch that starts or stops LocationService
 * and a preference that opens a dialog showing the stored active hours and weekdays. Turning the
 * switch on saves the choice, starts the service and shows a disclaimer. Turning it off stops a
 * running service and sends the backend a stop notice through notifyLocation. The dialogs and the
 * pending request are kept in fields so onPause can close them before the screen finishes.
 */
package pt.torvelio.timeclockingspro.activities;

import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.lb.material_preferences_library.PreferenceActivity;
import com.lb.material_preferences_library.custom_preferences.SwitchPreference;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import pt.torvelio.timeclockingspro.R;
import pt.torvelio.timeclockingspro.classes.BackendRequest;
import pt.torvelio.timeclockingspro.classes.BackendResponse;
import pt.torvelio.timeclockingspro.classes.DBOperations;
import pt.torvelio.timeclockingspro.classes.Parameter;
import pt.torvelio.timeclockingspro.services.LocationService;

public class SettingsMyLocation extends PreferenceActivity {

    /**
     * Database helper; showPrefHours reads the service settings through it and closes it
     * afterwards.
     */
    private DBOperations dbo;
    private AppCompatDialog DRActiveHours;
    /**
     * The last stop notice sent by stopServiceNotifier, kept so onPause can cancel it while it is
     * still pending.
     */
    private BackendRequest mServerTask;
    private AlertDialog alertDialog;
    /**
     * Read once in onCreate and sent with the stop notice; it is 0 when nothing is stored.
     */
    private int nIdFuncionario;
    /**
     * One Intent for LocationService, reused for both startService and stopService.
     */
    private Intent service;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
        getListView().setSelector(R.drawable.item_list_selector);
        service = new Intent(this, LocationService.class);
        dbo = DBOperations.getInstance(this);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences prefs = this.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // Read from the private "prefs" file, separate from the default preferences that hold the
        // switch state.
        nIdFuncionario = prefs.getInt("pt.torvelio.timeclockingspro.PREFERENCE_USER_ID", 0);
        final SharedPreferences.Editor editor = sp.edit();

        final boolean bServiceStatus = sp.getBoolean(getString(R.string.pref_key_mylocation_service), false);
        final SwitchPreference customSwitchPref = (SwitchPreference) findPreference(getString(R.string.pref_key_mylocation_service));

        // The title mirrors the stored state: the enabled text when on, the disabled text when
        // off.
        if(bServiceStatus) {
            customSwitchPref.setChecked(true);
            customSwitchPref.setTitle(getString(R.string.stServiceEnabled));
        } else {
            customSwitchPref.setChecked(false);
            customSwitchPref.setTitle(getString(R.string.stServiceDisabled));
        }
        customSwitchPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean bValue = Boolean.parseBoolean(newValue.toString());
                if(bValue) {
                    customSwitchPref.setTitle(getString(R.string.stServiceEnabled));
                } else {
                    customSwitchPref.setTitle(getString(R.string.stServiceDisabled));
                }
                customSwitchPref.setChecked(bValue);
                editor.putBoolean(getString(R.string.pref_key_mylocation_service), bValue);
                editor.apply();
                MainActivity.setFirstTime(true);
                // On: start the service and show the disclaimer every time. Off: stop it only if
                // the system lists it as running, so a stop notice is sent only for a service that
                // was up.
                if(bValue) {
                    startService(service);
                    CustomDialog(getString(R.string.stAviso), getString(R.string.stDisclaimer));
                } else {
                    if(isMyServiceRunning(LocationService.class)) {
                        stopService(service);
                        stopServiceNotifier();
                    }
                }
                // Returning false keeps the framework from applying the change again, because the
                // check state and the saved value are already set above.
                return false;
            }
        });

        Preference prefActiveHours = findPreference(getString(R.string.pref_key_mylocation_activehours));
        prefActiveHours.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showPrefHours();
                return false;
            }
        });
    }

    /**
     * Set's the back button on the action bar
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
        // Dismissing the dialogs before finish keeps their windows from outliving the activity. A
        // stop notification still pending is cancelled when the screen is left.
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        if (DRActiveHours != null) {
            DRActiveHours.dismiss();
        }
        if (mServerTask != null) {
            mServerTask.cancel(true);
        }
        finish();
    }

    /**
     * Retrieves the settings XML file
     *
     * @return Resource int
     */
    @Override
    protected int getPreferencesXmlId() {
        return R.xml.pref_mylocation;
    }

    /**
     * Show the dialog with the stored active hours and days of the service
     */
    public void showPrefHours() {
        // Kept in a field so onPause can dismiss it if the screen is left while it is open.
        DRActiveHours = new AppCompatDialog(this);
        DRActiveHours.setTitle(getString(R.string.pref_header_mylocation_activehours));
        DRActiveHours.setContentView(R.layout.dialog_service);
        DRActiveHours.show();
        EditText etHour1 = DRActiveHours.findViewById(R.id.etHour1);
        EditText etHour2 = DRActiveHours.findViewById(R.id.etHour2);
        CheckBox chkMon = DRActiveHours.findViewById(R.id.checkboxMonday);
        CheckBox chkTue = DRActiveHours.findViewById(R.id.checkboxTuesday);
        CheckBox chkWed = DRActiveHours.findViewById(R.id.checkboxWednesday);
        CheckBox chkThu = DRActiveHours.findViewById(R.id.checkboxThursday);
        CheckBox chkFri = DRActiveHours.findViewById(R.id.checkboxFriday);
        CheckBox chkSat = DRActiveHours.findViewById(R.id.checkboxSaturday);
        CheckBox chkSun = DRActiveHours.findViewById(R.id.checkboxSunday);

        // Every ServiceSettings row is read, and each row overwrites the views, so the last row
        // wins. A null hour blanks that hour, while a null weekday leaves its box as it was.
        ArrayList<ContentValues> alSettings = dbo.getAll("ServiceSettings", "");
        String szHour1 = "";
        String szHour2 = "";
        for (int i = 0; i < alSettings.size(); i++) {
            if(alSettings.get(i).getAsString("Hour1") != null) {
                szHour1 = alSettings.get(i).getAsString("Hour1");
            } else {
                szHour1 = "";
            }
            if(alSettings.get(i).getAsString("Hour2") != null) {
                szHour2 = alSettings.get(i).getAsString("Hour2");
            } else {
                szHour2 = "";
            }

            etHour1.setText(szHour1);
            etHour2.setText(szHour2);

            if(alSettings.get(i).getAsInteger("Mon") != null) {
                chkMon.setChecked(alSettings.get(i).getAsInteger("Mon") == 1);
            }
            if(alSettings.get(i).getAsInteger("Tue") != null) {
                chkTue.setChecked(alSettings.get(i).getAsInteger("Tue") == 1);
            }
            if(alSettings.get(i).getAsInteger("Wed") != null) {
                chkWed.setChecked(alSettings.get(i).getAsInteger("Wed") == 1);
            }
            if(alSettings.get(i).getAsInteger("Thu") != null) {
                chkThu.setChecked(alSettings.get(i).getAsInteger("Thu") == 1);
            }
            if(alSettings.get(i).getAsInteger("Fri") != null) {
                chkFri.setChecked(alSettings.get(i).getAsInteger("Fri") == 1);
            }
            if(alSettings.get(i).getAsInteger("Sat") != null) {
                chkSat.setChecked(alSettings.get(i).getAsInteger("Sat") == 1);
            }
            if(alSettings.get(i).getAsInteger("Sun") != null) {
                chkSun.setChecked(alSettings.get(i).getAsInteger("Sun") == 1);
            }
        }
        // With no rows, or with an empty or null hour in the last row, the field shows "00:00".
        if(szHour1.isEmpty()) {
            etHour1.setText("00:00");
        }
        if(szHour2.isEmpty()) {
            etHour2.setText("00:00");
        }
        // OK only dismisses the dialog.
        Button btOk = DRActiveHours.findViewById(R.id.btOK);
        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DRActiveHours.dismiss();
            }
        });
        // The helper is closed once the rows are in the views; each later call reads through dbo
        // again.
        dbo.close();
    }

    /**
     * Show an alert dialog with the given title and message
     */
    private void CustomDialog(String stTitle, String stMessage) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this)
                .setTitle(stTitle)
                .setMessage(stMessage)
                .setPositiveButton(getString(R.string.stOK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        // show builds and displays the dialog, and the result is stored so onPause can dismiss it.
        // The buttons exist only after show, so the colour and bold face are set afterwards.
        alertDialog = alertDialogBuilder.show();
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    }

    private void stopServiceNotifier() {
        // The returned task is kept so onPause can cancel the request if it is still running.
        mServerTask = notifyLocation(this, nIdFuncionario, "0");
    }

    /**
     * Sends the device's position to the backend (op 20) with the type tp: 1 from LocationService
     * while it runs, 0 when the service stops.
     */
    public static BackendRequest notifyLocation(Context context, int nIdFuncionario, String szType) {
        // The last location held by MainActivity; without one, latitude and longitude are sent as
        // 0.0.
        Location location = MainActivity.getLocation();

        // Both callbacks are empty, so the reply and any cancellation are ignored; callers only
        // get the task back so they can cancel it.
        BackendRequest task = new BackendRequest(context, "TRANSCEIVE", new BackendResponse() {
            @Override
            public void processFinish(Object output) {
            }

            @Override
            public void processCancelled() {
            }
        });
        // The date and time come from one reading of the device clock, in the default time zone,
        // as yyyy-MM-dd and 24-hour HH:mm:ss.
        DateFormat dfDate = new SimpleDateFormat("yyyy-MM-dd");
        DateFormat dfHour = new SimpleDateFormat("HH:mm:ss");
        Date dtAtual = Calendar.getInstance().getTime();

        task.execute(new Parameter("op", BackendRequest.OP_LOCATIONREQUEST),
                new Parameter("fnc", String.valueOf(nIdFuncionario)),
                new Parameter("lat", String.valueOf(location!=null ? location.getLatitude():0.0)),
                new Parameter("lng", String.valueOf(location!=null ? location.getLongitude():0.0)),
                new Parameter("dat", dfDate.format(dtAtual)),
                new Parameter("hr", dfHour.format(dtAtual)),
                new Parameter("tp", szType));
        return task;
    }

    /**
     * Determine if a given service is running in the system
     *
     * @param serviceClass Class
     * @return boolean
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for the whole list. Any listed service whose class name equals
        // the given class's full name counts as a match.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
