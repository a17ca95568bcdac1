/*
 * Keyboard step of the identification chain: the layout and reader type are given to
 * ReaderStepActivity, and OK passes the typed code to its validate.
 */
package pt.torvelio.timeclockingspro.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import pt.torvelio.timeclockingspro.R;
import pt.torvelio.timeclockingspro.classes.Constants;

/**
 * The employee types a code (the employee's keyboard code, or the step's entity code) and
 * confirms it.
 */
public class KeypadActivity extends ReaderStepActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final EditText etCodigo = findViewById(R.id.etCodigo);
        findViewById(R.id.btOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field shows the required-field error and validates nothing; any
                // non-empty text, spaces included, is passed on exactly as typed.
                if (etCodigo.getText().length() == 0) {
                    etCodigo.setError(getString(R.string.error_field_required));
                } else {
                    validate(etCodigo.getText().toString());
                }
            }
        });
    }

    @Override
    protected int getReaderType() {
        return Constants.READER_KEYBOARD;
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_keypad;
    }
}
