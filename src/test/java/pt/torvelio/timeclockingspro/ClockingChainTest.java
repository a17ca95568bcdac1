/*
 * Walks whole clocking chains in demo mode: each test starts MainActivity, taps a tile and follows
 * every started intent by building the next activity from it, through the keypad, card, NFC or
 * incident/production steps, down to PunchResultActivity. The helpers share the main field, so
 * start() must run before tap(), resultText() or rows(). Each test checks both the text shown on
 * the result screen and the rows written to Clockings or ProductionClockings, including how failed
 * identifications leave the tables unchanged.
 */
package pt.torvelio.timeclockingspro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import pt.torvelio.timeclockingspro.activities.KeypadActivity;
import pt.torvelio.timeclockingspro.activities.MainActivity;
import pt.torvelio.timeclockingspro.activities.NFCActivity;
import pt.torvelio.timeclockingspro.activities.PunchResultActivity;
import pt.torvelio.timeclockingspro.activities.USBActivity;
import pt.torvelio.timeclockingspro.classes.DBOperations;
import pt.torvelio.timeclockingspro.classes.DBParameters;

/** Clocking chains started from the main screen, in demo mode. */
@RunWith(RobolectricTestRunner.class)
public class ClockingChainTest {

    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Singletons outlive a Robolectric test, so without the reset, demo data and state from an
        // earlier test would leak into this one.
        TestSupport.resetSingletons();
    }

    private void start() {
        main = Robolectric.setupActivity(MainActivity.class);
        // Discards anything MainActivity launched while starting, so the next
        // getNextStartedActivity in tap() is the tile's own intent.
        shadowOf(main).clearNextStartedActivities();
    }

    private Intent tap(int nTile) {
        main.findViewById(nTile).performClick();
        // Returns null when the click started nothing, which the Wi-Fi test relies on.
        return shadowOf(main).getNextStartedActivity();
    }

    private Intent keypad(Intent intent, String szCode) {
        // Also guards the chain: if an earlier step routed to the wrong screen, the test fails
        // here rather than on a later cast or lookup.
        assertEquals(KeypadActivity.class.getName(), intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(KeypadActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.etCodigo)).setText(szCode);
        activity.findViewById(R.id.btOK).performClick();
        // OK must both accept the code and close the keypad; the returned intent is what the
        // keypad launched next (another keypad step or the result).
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    private String resultText(Intent intent) {
        assertEquals(PunchResultActivity.class.getName(), intent.getComponent().getClassName());
        Activity result = Robolectric.buildActivity(PunchResultActivity.class, intent).setup().get();
        // Every result screen is expected to carry the application name as its title.
        assertEquals(main.getString(R.string.app_name), result.getTitle().toString());
        return ((TextView) result.findViewById(R.id.tvInfo)).getText().toString();
    }

    private ArrayList<ContentValues> rows(String szTable) {
        return DBOperations.getInstance(main).getAll(szTable, "");
    }

    @Test
    @Config(qualifiers = "qwerty")
    public void cardReaderPointClockingForADemoEmployee() throws Exception {
        // With USB host reported, the point tile is expected to open USBActivity; the qwerty
        // qualifier gives the configuration a hardware keyboard.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        start();
        Intent intent = tap(R.id.rlPonto);
        assertEquals(USBActivity.class.getName(), intent.getComponent().getClassName());

        USBActivity usb = Robolectric.buildActivity(USBActivity.class, intent).setup().get();
        ((EditText) usb.findViewById(R.id.editText)).setText("0001");
        // The card reader finishes on its own once it has the code, possibly off the main thread,
        // hence the wait instead of an immediate check.
        TestSupport.waitFor(usb::isFinishing);

        // Demo code 0001 resolves to Ana Martins, whose row stores employee id 1001; ReaderType 2
        // is what the card reader writes.
        assertEquals(main.getString(R.string.stFuncionario) + ": Ana Martins", resultText(shadowOf(usb).getNextStartedActivity()));
        ContentValues row = rows("Clockings").get(0);
        assertEquals("1001", row.getAsString("IDEmployee"));
        assertEquals("1", row.getAsString("PunchType"));
        assertEquals("2", row.getAsString("ReaderType"));
    }

    @Test
    public void keypadPointClockingAndUnknownCode() {
        start();
        // The keypad writes ReaderType 3, and code 0002 resolves to Bruno Costa.
        assertEquals(main.getString(R.string.stFuncionario) + ": Bruno Costa", resultText(keypad(tap(R.id.rlPonto), "0002")));
        assertEquals(1, rows("Clockings").size());
        assertEquals("3", rows("Clockings").get(0).getAsString("ReaderType"));

        // An unknown code shows the not-found message and adds no row, so the count stays at 1.
        assertEquals(main.getString(R.string.stErroNotFound), resultText(keypad(tap(R.id.rlPonto), "9999")));
        assertEquals(1, rows("Clockings").size());
    }

    @Test
    public void incidentChainAttachesTheCodeToTheEmployeesClocking() {
        start();
        // The incident chain asks for the employee first and then, on a second keypad, the
        // incident code.
        Intent code = keypad(tap(R.id.rlIncident), "0003");
        assertEquals(main.getString(R.string.stMarcacao), resultText(keypad(code, "15")));
        ContentValues row = rows("Clockings").get(0);
        assertEquals("1003", row.getAsString("IDEmployee"));
        assertEquals("3", row.getAsString("PunchType"));
        assertEquals("15", row.getAsString("Incident"));
        assertEquals(1, rows("Clockings").size());
    }

    @Test
    public void productionChainRecordsEachEnabledEntity() {
        start();
        Intent intent = keypad(tap(R.id.rlProduction), "0001");
        // Each enabled production step is its own keypad screen, so the loop feeds the five codes
        // in order, passing each returned intent to the next step.
        for (String szCode : new String[]{"501", "20", "7", "3", "88"}) intent = keypad(intent, szCode);
        assertEquals(main.getString(R.string.stMarcacao), resultText(intent));
        ArrayList<ContentValues> rows = rows("ProductionClockings");
        // One row for the employee plus one per code gives 6; the employee row comes first and the
        // last code is last, with PunchType 4.
        assertEquals(6, rows.size());
        assertEquals("1001", rows.get(0).getAsString("IDEntity"));
        assertEquals("88", rows.get(5).getAsString("IDEntity"));
        assertEquals("4", rows.get(5).getAsString("PunchType"));
    }

    @Test
    public void nfcPointClocking() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        start();
        // Set after start(), since the tile reads the identification method when it is clicked;
        // value "1" selects NFC.
        PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putString(main.getString(R.string.pref_key_lista_identificacao_funcionario_ponto), "1").commit();
        ActivityController<NFCActivity> nfc = Robolectric.buildActivity(NFCActivity.class, tap(R.id.rlPonto)).setup();
        // Delivering the tag as a new intent to the already running activity is how a scan
        // arrives; tag id bytes {0, 2} resolve to the same employee as keypad code 0002.
        nfc.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, new byte[]{0, 2}));
        assertEquals(main.getString(R.string.stFuncionario) + ": Bruno Costa", resultText(shadowOf(nfc.get()).getNextStartedActivity()));
        assertEquals("1", rows("Clockings").get(0).getAsString("ReaderType"));
    }

    @Test
    public void wifiRestrictionRefusesTheClocking() throws Exception {
        backend.BackendServer backend = TestSupport.startBackend();
        TestSupport.configure(backend, "admin", "chave~>1", 10, 1);
        TestSupport.prefs().edit().putBoolean(pt.torvelio.timeclockingspro.classes.Constants.PREF_WIFI_RESTRICTION, true).commit();
        start();
        ArrayList<DBParameters> params = new ArrayList<>();
        params.add(new DBParameters("MACAddress", "00:11:22:33:44:55"));
        DBOperations.getInstance(main).add(params, "MACAddress");
        // Setting the flag makes the second start re-read its state, including the MAC address row
        // just added, which the first start had not seen.
        MainActivity.setFirstTime(true);
        start();

        // The refusal starts no activity and shows a toast instead.
        assertNull(tap(R.id.rlPonto));
        assertEquals(main.getString(R.string.stRestricaoWifi), ShadowToast.getTextOfLatestToast());
        backend.stop();
    }
}
