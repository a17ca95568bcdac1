/*
 * Runs a repeating job on a Handler while the service lives: each tick checks the newest
 * ServiceSettings row against the current day and time and, when inside the active window, sends
 * the device's location through SettingsMyLocation.notifyLocation. onStartCommand is the only
 * place the loop is started and onDestroy the only place it is stopped. Each tick reschedules
 * itself whether or not it reported, so a tick outside the hours keeps the loop alive until the
 * window opens.
 */
package pt.torvelio.timeclockingspro.services;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import pt.torvelio.timeclockingspro.activities.SettingsMyLocation;
import pt.torvelio.timeclockingspro.classes.Constants;
import pt.torvelio.timeclockingspro.classes.DBOperations;

/**
 * While running, reports the device's position to the backend (op 20, type 1) every
 * REPORT_INTERVAL, inside the active hours and days of ServiceSettings. SettingsMyLocation starts
 * and stops it, and reports the stop (type 0).
 */
public class LocationService extends Service {

    /**
     * 5 × 60 × 1000 = 300000 ms, so one check every five minutes.
     */
    public static final long REPORT_INTERVAL = 5 * 60 * 1000;
    /**
     * Ordered Sunday first, so that Calendar.DAY_OF_WEEK (1 for Sunday to 7 for Saturday) minus
     * one indexes it directly, e.g. Wednesday 4 gives index 3, WED.
     */
    private static final String[] DAYS = {DBOperations.SUN, DBOperations.MON, DBOperations.TUE, DBOperations.WED,
            DBOperations.THU, DBOperations.FRI, DBOperations.SAT};

    /**
     * Created with no Looper argument, so it posts to the looper of the thread that builds the
     * service.
     */
    private final Handler handler = new Handler();
    private final Runnable report = new Runnable() {
        @Override
        public void run() {
            // The settings are read again on every tick, so changes to ServiceSettings apply from
            // the next tick without a restart.
            if (isActive(Calendar.getInstance())) reportLocation();
            handler.postDelayed(this, REPORT_INTERVAL);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Removing any pending tick first keeps a repeated start from running two interleaved
        // loops.
        handler.removeCallbacks(report);
        handler.post(report);
        // START_STICKY asks the system to recreate the service after killing it, which starts the
        // loop again through this method.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(report);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only: it cannot be bound.
        return null;
    }

    /**
     * Inside the hours Hour1 to Hour2 (HH:mm) of a day whose column is 1.
     */
    private boolean isActive(Calendar now) {
        // An empty second argument to getAll is used throughout the tests to mean all rows; only
        // the last one returned is used.
        ArrayList<ContentValues> alSettings = DBOperations.getInstance(this).getAll(DBOperations.TABLE_SERVICE, "");
        if (alSettings.isEmpty()) return false;
        ContentValues cv = alSettings.get(alSettings.size() - 1);
        Integer nDay = cv.getAsInteger(DAYS[now.get(Calendar.DAY_OF_WEEK) - 1]);
        // Both sides are zero-padded "HH:mm", so comparing the strings orders them like times:
        // with Hour1 "08:00" and Hour2 "17:00", "12:30" passes, "17:00" passes because the end is
        // inclusive, and "17:01" fails.
        String szHour = new SimpleDateFormat("HH:mm").format(now.getTime());
        String szHour1 = cv.getAsString(DBOperations.HOUR1), szHour2 = cv.getAsString(DBOperations.HOUR2);
        return nDay != null && nDay == 1 && szHour1 != null && szHour2 != null
                && szHour.compareTo(szHour1) >= 0 && szHour.compareTo(szHour2) <= 0;
    }

    private void reportLocation() {
        // A missing user id becomes 0; the "1" marks a running report, as opposed to the stop
        // report.
        int nIdFuncionario = getSharedPreferences(Constants.PREFERENCES, Context.MODE_PRIVATE).getInt(Constants.PREF_USER_ID, 0);
        SettingsMyLocation.notifyLocation(this, nIdFuncionario, "1");
    }
}
