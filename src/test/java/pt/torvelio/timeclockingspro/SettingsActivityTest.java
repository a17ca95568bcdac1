package pt.torvelio.timeclockingspro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.preference.Preference;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

import backend.BackendServer;
import pt.torvelio.timeclockingspro.activities.MainActivity;
import pt.torvelio.timeclockingspro.activities.SettingsActivity;
import pt.torvelio.timeclockingspro.classes.Constants;
import pt.torvelio.timeclockingspro.classes.DBOperations;
import pt.torvelio.timeclockingspro.classes.DBParameters;
import pt.torvelio.timeclockingspro.classes.Demo;
import pt.torvelio.timeclockingspro.classes.Initializations;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * One test replaces this with a new server on the same port, so tearDown stops whichever
     * server the field holds last.
     */
    private BackendServer backend;
    /**
     * Set by userDialog so that a test can reopen the user dialog on the same activity.
     */
    private SettingsActivity settings;
    /**
     * Its context gives the tests their files folder, strings and database, and one test pauses
     * and resumes it to make the main screen reload.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        // Cleared before any activity is built, so each getInstance call in this test makes a new
        // instance for this test's application.
        TestSupport.resetSingletons();
        // Port 0 lets the system choose a free port; tests read it back with getPort.
        backend = TestSupport.startBackend();
        main = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * nKey is a string resource id whose text is the preference key. The listener is called
     * directly, so the preference must have one, and the dialog returned is whichever was shown
     * last.
     */
    private Dialog click(SettingsActivity activity, int nKey) {
        Preference pref = activity.findPreference(activity.getString(nKey));
        pref.getOnPreferenceClickListener().onPreferenceClick(pref);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The dialog is returned straight after OK; it can still be showing while the server check
     * runs.
     */
    private Dialog serverDialog(SettingsActivity activity, String szAddress, String szPort) {
        Dialog dialog = click(activity, R.string.pref_key_servidor);
        ((EditText) dialog.findViewById(R.id.etEnderecoIP)).setText(szAddress);
        ((EditText) dialog.findViewById(R.id.etPorto)).setText(szPort);
        dialog.findViewById(R.id.btOK).performClick();
        return dialog;
    }

    @Test
    public void serverDialogChecksTheServerAndSavesIt() throws Exception {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        assertFalse(activity.findPreference(activity.getString(R.string.pref_key_utilizador)).isEnabled());

        // An empty address gets the required-field error at once, with no wait, and the port is
        // not looked at.
        Dialog dialog = serverDialog(activity, "", "8080");
        EditText etServer = dialog.findViewById(R.id.etEnderecoIP);
        assertEquals(activity.getString(R.string.error_field_required), etServer.getError().toString());

        // An address without its scheme is reached over TLS: the first byte sent is a handshake record.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // accept gives up after 10 s instead of blocking if the app never connects.
            server.setSoTimeout(10000);
            // The result of this dialog is not waited on; this socket never answers, so only the
            // first byte matters.
            serverDialog(activity, "127.0.0.1", String.valueOf(server.getLocalPort()));
            try (Socket client = server.accept()) {
                assertEquals(0x16, client.getInputStream().read());
            }
        }

        // With the http scheme the check reaches the backend; on success the dialog closes and
        // address and port are saved under separate keys.
        dialog = serverDialog(activity, "http://127.0.0.1", String.valueOf(backend.getPort()));
        // dialog is reassigned above, so the lambda needs this final copy.
        final Dialog shown = dialog;
        TestSupport.waitFor(() -> !shown.isShowing());
        assertFalse(dialog.isShowing());
        assertEquals("http://127.0.0.1", TestSupport.prefs().getString(Constants.PREF_SERVER, ""));
        assertEquals(backend.getPort(), TestSupport.prefs().getInt(Constants.PREF_PORT, 0));
        // Saving a server is what enables the user preference that was disabled at the start.
        assertTrue(activity.findPreference(activity.getString(R.string.pref_key_utilizador)).isEnabled());

        Dialog user = click(activity, R.string.pref_key_utilizador);
        assertEquals(2, ((Spinner) user.findViewById(R.id.spinnerEmpresa)).getAdapter().getCount());
    }

    @Test
    public void serverDialogShowsUnreachableServer() throws Exception {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        // The port is read before stopping, so the dialog connects to a port with nothing
        // listening.
        int nPort = backend.getPort();
        backend.stop();
        Dialog dialog = serverDialog(activity, "http://127.0.0.1", String.valueOf(nPort));
        EditText etServer = dialog.findViewById(R.id.etEnderecoIP);
        // The error is set only after the background attempt fails.
        TestSupport.waitFor(() -> etServer.getError() != null);
        assertEquals(activity.getString(R.string.stErroServidor), etServer.getError().toString());
        // A failed check leaves the server preference unsaved.
        assertEquals("", TestSupport.prefs().getString(Constants.PREF_SERVER, ""));
    }

    private Dialog userDialog(String szUser, String szPassword) throws Exception {
        // The server is saved before the activity is built, so the user preference is enabled and
        // the company list can be fetched.
        TestSupport.prefs().edit().putString(Constants.PREF_SERVER, "http://127.0.0.1").putInt(Constants.PREF_PORT, backend.getPort()).commit();
        settings = Robolectric.setupActivity(SettingsActivity.class);
        Dialog dialog = click(settings, R.string.pref_key_utilizador);
        Spinner spinner = dialog.findViewById(R.id.spinnerEmpresa);
        // Waits for both companies, so the selected company comes from the list and not from an
        // empty spinner.
        TestSupport.waitFor(() -> spinner.getAdapter().getCount() == 2);
        ((EditText) dialog.findViewById(R.id.etUsername)).setText(szUser);
        ((EditText) dialog.findViewById(R.id.etPassword)).setText(szPassword);
        dialog.findViewById(R.id.btOK).performClick();
        return dialog;
    }

    @Test
    public void loginSavesTheUserAndLeavesDemo() throws Exception {
        File training = new File(main.get().getFilesDir(), Constants.TRAINING_FOLDER);
        // The file is planted so the test can check that login deletes the training folder; mkdirs
        // returns false if the folder already exists, which fails this assertion.
        assertTrue(training.mkdirs() && new File(training, "1001-1.jpg").createNewFile());

        Dialog dialog = userDialog("admin", "chave~>1");
        // Only a successful login closes the dialog, as the preferences checked below show.
        TestSupport.waitFor(() -> !dialog.isShowing());

        assertEquals("admin", TestSupport.prefs().getString(Constants.PREF_USERNAME, ""));
        assertEquals(10, TestSupport.prefs().getInt(Constants.PREF_USER_ID, 0));
        assertEquals(1, TestSupport.prefs().getInt(Constants.PREF_USER_TYPE, 0));
        assertEquals("Administrador", TestSupport.prefs().getString(Constants.PREF_USER_NAME, ""));
        assertEquals("0100", TestSupport.prefs().getString(Constants.PREF_USER_NUMBER, ""));
        // No company was chosen, so the first spinner entry, enterprise 1, is saved.
        assertEquals(1, TestSupport.prefs().getInt(Constants.PREF_ENTERPRISE, 0));
        assertFalse(Demo.getInstance().isDemo());
        assertFalse(training.exists());
        // Login also sets this default-preferences key to "-1".
        assertEquals("-1", android.preference.PreferenceManager.getDefaultSharedPreferences(main.get())
                .getString(main.get().getString(R.string.pref_key_lista_identificacao_funcionario_ponto), ""));

        // The new user makes the main screen reload, now with the backend's employees.
        main.pause().resume();
        // The wait lasts at most about 10 s before the assertion below reports the failure.
        TestSupport.waitFor(() -> Initializations.getInstance(main.get()).getAlEmployees().size() == 2);
        assertEquals("Rita Alves", Initializations.getInstance(main.get()).getAlEmployees().get(0).getName());
    }

    @Test
    public void loginAgainTakesTheCompanyChosenAndShowsThePassword() throws Exception {
        Dialog dialog = userDialog("admin", "chave~>1");
        TestSupport.waitFor(() -> !dialog.isShowing());

        Dialog again = click(settings, R.string.pref_key_utilizador);
        // Reopening the dialog shows the stored password as plain text.
        assertEquals("chave~>1", ((EditText) again.findViewById(R.id.etPassword)).getText().toString());
        ((Spinner) again.findViewById(R.id.spinnerEmpresa)).setSelection(1);
        again.findViewById(R.id.btOK).performClick();
        TestSupport.waitFor(() -> !again.isShowing());
        assertEquals(2, TestSupport.prefs().getInt(Constants.PREF_ENTERPRISE, 0));
        assertEquals("Têxteis do Vale", TestSupport.prefs().getString(Constants.PREF_ENTERPRISE_NAME, ""));
    }

    @Test
    public void loginWithoutTheCompanyListKeepsTheStoredCompany() throws Exception {
        int nPort = backend.getPort();
        // The backend is stopped before the activity is built, so the company list request fails.
        backend.stop();
        TestSupport.prefs().edit().putString(Constants.PREF_SERVER, "http://127.0.0.1").putInt(Constants.PREF_PORT, nPort).commit();
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        // The company list's request (run before any later task) finds no server.
        java.util.concurrent.CountDownLatch listed = new java.util.concurrent.CountDownLatch(1);
        // The latch task queues behind the company request on AsyncTask's serial executor, so
        // await returns only after that request has failed.
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(listed::countDown);
        listed.await();
        // A new server on the same port lets the login succeed; assigning it to the field lets
        // tearDown stop it.
        backend = new BackendServer(nPort, "stubs/backend-seed.json");

        Dialog dialog = click(activity, R.string.pref_key_utilizador);
        ((EditText) dialog.findViewById(R.id.etUsername)).setText("admin");
        ((EditText) dialog.findViewById(R.id.etPassword)).setText("chave~>1");
        dialog.findViewById(R.id.btOK).performClick();
        TestSupport.waitFor(() -> !dialog.isShowing());
        assertEquals("admin", TestSupport.prefs().getString(Constants.PREF_USERNAME, ""));
        // With no company list, enterprise 0 is saved; the -1 default tells a saved 0 apart from a
        // missing key.
        assertEquals(0, TestSupport.prefs().getInt(Constants.PREF_ENTERPRISE, -1));
    }

    @Test
    public void loginShowsTheErrorOfEachFailure() throws Exception {
        Dialog dialog = userDialog("ninguem", "x");
        EditText etUsername = dialog.findViewById(R.id.etUsername);
        // An unknown user sets the error on the username field.
        TestSupport.waitFor(() -> etUsername.getError() != null);
        assertEquals(main.get().getString(R.string.error_invalid_username), etUsername.getError().toString());

        ((EditText) dialog.findViewById(R.id.etUsername)).setText("admin");
        ((EditText) dialog.findViewById(R.id.etPassword)).setText("errada");
        dialog.findViewById(R.id.btOK).performClick();
        EditText etPassword = dialog.findViewById(R.id.etPassword);
        // A known user with a wrong password sets the error on the password field instead.
        TestSupport.waitFor(() -> etPassword.getError() != null);
        assertEquals(main.get().getString(R.string.error_incorrect_password), etPassword.getError().toString());

        ((EditText) dialog.findViewById(R.id.etUsername)).setText("");
        dialog.findViewById(R.id.btOK).performClick();
        // An empty username fails before any request, so no wait is needed.
        assertEquals(main.get().getString(R.string.error_field_required), etUsername.getError().toString());

        backend.stop();
        ((EditText) dialog.findViewById(R.id.etUsername)).setText("admin");
        dialog.findViewById(R.id.btOK).performClick();
        // With the server gone, the failure shows a support AlertDialog whose message ends with a
        // period, and the username stays unsaved.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        assertEquals(main.get().getString(R.string.stErroServidor) + ".",
                ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals("", TestSupport.prefs().getString(Constants.PREF_USERNAME, ""));
    }

    @Test
    public void restrictionDialogsShowTheStoredSettings() {
        ArrayList<DBParameters> params = new ArrayList<>();
        params.add(new DBParameters("MACAddress", "00:11:22:33:44:55"));
        DBOperations.getInstance(main.get()).add(params, "MACAddress");
        // The MAC row and both flags are stored before the activity is built, so the dialogs open
        // with these values.
        TestSupport.prefs().edit().putBoolean(Constants.PREF_WIFI_RESTRICTION, true)
                .putBoolean(Constants.PREF_LOCATION, true).commit();
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);

        Dialog wifi = click(activity, R.string.pref_key_wireless);
        // Each MAC in the list is followed by a newline, including the last.
        assertEquals("00:11:22:33:44:55\n", ((android.widget.TextView) wifi.findViewById(R.id.tvMACList)).getText().toString());
        assertTrue(((android.widget.CompoundButton) wifi.findViewById(R.id.swMAC)).isChecked());

        Dialog location = click(activity, R.string.pref_key_location);
        assertTrue(((android.widget.CompoundButton) location.findViewById(R.id.swRecolherLocalizacao)).isChecked());
        // PREF_LOCATION set true checks swRecolherLocalizacao, while swLocalizacao is expected to
        // stay off.
        assertFalse(((android.widget.CompoundButton) location.findViewById(R.id.swLocalizacao)).isChecked());
    }
}
