/*
 * NFC step of the identification chain: while the screen is in front, tags are routed to it, and
 * each tag's id goes as text to ReaderStepActivity's validate.
 */
package pt.torvelio.timeclockingspro.activities;

import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.widget.Toast;

import pt.torvelio.timeclockingspro.R;
import pt.torvelio.timeclockingspro.classes.Constants;

/**
 * Waits for an NFC tag while in front and validates its id, in hexadecimal (a tag with id 00 01
 * reads as "0001"), as the employee's number or the step's entity code.
 */
public class NFCActivity extends ReaderStepActivity {

    private NfcAdapter nfcAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // Without NFC hardware the screen closes at once.
        if (nfcAdapter == null) {
            Toast.makeText(this, getString(R.string.stNFCErro), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (nfcAdapter != null) {
            Intent intent = new Intent(this, NFCActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The pending intent reopens this same activity with SINGLE_TOP, so a tag arrives in
            // onNewIntent; null filters and tech lists accept any tag.
            nfcAdapter.enableForegroundDispatch(this, PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE), null, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Foreground dispatch may only stay on while resumed, so it is turned off on every pause.
        if (nfcAdapter != null) nfcAdapter.disableForegroundDispatch(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        byte[] id = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
        if (id != null) {
            StringBuilder szID = new StringBuilder();
            // Each byte becomes two uppercase hex digits, a negative byte as its unsigned value:
            // bytes 0x1A and 0xFF give "1AFF".
            for (byte b : id) szID.append(String.format("%02X", b));
            validate(szID.toString());
        }
    }

    @Override
    protected int getReaderType() {
        return Constants.READER_NFC;
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_nfc;
    }
}
