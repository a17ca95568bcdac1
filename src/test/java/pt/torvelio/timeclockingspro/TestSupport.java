/*
 * Helpers for the Robolectric tests: they clear static singletons by reflection, start a backend
 * on a free port, run the main looper until a condition holds, and read or write the app's private
 * preference file.
 */
package pt.torvelio.timeclockingspro;

import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import pt.torvelio.timeclockingspro.classes.Constants;
import pt.torvelio.timeclockingspro.classes.DBOperations;
import pt.torvelio.timeclockingspro.classes.Demo;
import pt.torvelio.timeclockingspro.classes.Initializations;
import pt.torvelio.timeclockingspro.classes.Registration;
import pt.torvelio.timeclockingspro.classes.Validations;

/** Shared set-up: fresh singletons for each test's new application, the backend stand-in, waiting. */
public class TestSupport {

    /**
     * Static fields are cleared by reflection; a renamed field throws NoSuchFieldException and
     * fails the test's setUp.
     */
    public static void resetSingletons() throws Exception {
        for (Class<?> c : new Class<?>[]{DBOperations.class, Initializations.class, Validations.class, Demo.class, Registration.class}) {
            Field field = c.getDeclaredField("mInstance");
            field.setAccessible(true);
            field.set(null, null);
        }
        // BioActivity's static handle is cleared too, so no handle from an earlier test is kept.
        Field bio = pt.torvelio.timeclockingspro.activities.BioActivity.class.getDeclaredField("mBioMiniHandle");
        bio.setAccessible(true);
        bio.set(null, null);
    }

    public static BackendServer startBackend() throws Exception {
        // The seed path is relative to the working directory.
        return new BackendServer(0, "stubs/backend-seed.json");
    }

    /** Runs the main looper until the condition holds (background tasks post their results to it). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of 10 ms, about 10 s; on timeout it returns quietly, and the
        // caller's assertion reports the failure.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // One more idle runs anything posted after the condition became true.
        ShadowLooper.idleMainLooper();
    }

    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(Constants.PREFERENCES, Context.MODE_PRIVATE);
    }

    /** A configured server and user, as the settings dialogs save them: the app leaves demo mode. */
    public static void configure(BackendServer backend, String szUser, String szPassword, int nUserId, int nType) {
        // The password is stored in Base64 with NO_WRAP, so it has no line breaks; enterprise 1
        // and its name are fixed.
        prefs().edit().putString(Constants.PREF_SERVER, "http://127.0.0.1").putInt(Constants.PREF_PORT, backend.getPort())
                .putString(Constants.PREF_USERNAME, szUser)
                .putString(Constants.PREF_PASSWORD, android.util.Base64.encodeToString(szPassword.getBytes(), android.util.Base64.NO_WRAP))
                .putInt(Constants.PREF_USER_ID, nUserId).putInt(Constants.PREF_USER_TYPE, nType)
                .putInt(Constants.PREF_ENTERPRISE, 1).putString(Constants.PREF_ENTERPRISE_NAME, "Metalúrgica do Norte").commit();
    }
}
