/*
 * Runs one identification step of a clocking chain whose state travels in the intent extras as
 * parallel lists: punch types, step indexes, step labels and identifications, plus the id returned
 * by an earlier step. onCreate unpacks the lists and drops the entries that belong to this step.
 * The concrete screen reads an identifier and calls validate. validate checks it through
 * Validations, drops the consumed heads, and then either opens the next step with the trimmed
 * lists or opens PunchResultActivity with the outcome.
 */
package pt.torvelio.timeclockingspro.activities;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import pt.torvelio.timeclockingspro.R;
import pt.torvelio.timeclockingspro.classes.Constants;
import pt.torvelio.timeclockingspro.classes.Validations;

/**
 * One identification step of a clocking chain read from a reader (keypad, NFC): takes the chain
 * lists from the extras as USBActivity does, validates the identifier read, and opens the next
 * step or PunchResultActivity.
 */
public abstract class ReaderStepActivity extends AppCompatActivity {

    /**
     * Id carried from an earlier step of the chain. It stays 0 when no LASTID extra arrives, which
     * is the case for the first step.
     */
    private int nLastId;
    /**
     * These lists are consumed from the head, one entry per step. The punch-type list keeps its
     * last entry once it is down to one, so every later step reuses that type.
     */
    private ArrayList<Integer> alPunchType;
    private ArrayList<Integer> alIndexes;
    private ArrayList<String> alIdentifiers;
    private ArrayList<Integer> alIdentifications;

    /** The reader type that Validations.doValidation receives. */
    protected abstract int getReaderType();

    /**
     * Layout resource for this screen; it must contain R.id.toolbar and R.id.tvInfoMarcacao, which
     * onCreate looks up.
     */
    protected abstract int getLayout();

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayout());
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);

        Bundle vars = getIntent().getExtras();
        if (vars != null) {
            // The extras carry plain serialized lists, so these casts are unchecked. A missing key
            // leaves the field null, and validate then treats the chain as failed.
            alPunchType = (ArrayList<Integer>) vars.getSerializable(Constants.CTYPE);
            alIndexes = (ArrayList<Integer>) vars.getSerializable(Constants.CINDEXES);
            // The head names this step; after it, the head is the next step.
            if (alIndexes != null) alIndexes.remove(0);
            alIdentifiers = (ArrayList<String>) vars.getSerializable(Constants.CIDENTIFIERS);
            // The head entry labels this step on screen and is then removed. When the list is
            // present it must hold at least one entry, since get(0) is called without a size
            // check.
            if (alIdentifiers != null) {
                ((TextView) findViewById(R.id.tvInfoMarcacao)).setText(alIdentifiers.get(0));
                alIdentifiers.remove(0);
            }
            alIdentifications = (ArrayList<Integer>) vars.getSerializable(Constants.CIDENTIFICATION);
            // The value is parsed from its toString, so either an Integer or a numeric String
            // extra yields the id.
            if (vars.getSerializable(Constants.LASTID) != null)
                nLastId = Integer.parseInt(vars.getSerializable(Constants.LASTID).toString());
        }
    }

    /**
     * Validates the identifier of this step; the chain goes on only after a valid step.
     */
    protected void validate(String szID) {
        Date d = new Date();
        Intent intent = new Intent(this, PunchResultActivity.class);
        // An empty or absent identification list cannot be validated, so the else branch reports
        // CLOCKING_FAILED directly.
        if (alIdentifications != null && alIdentifications.size() > 0) {
            Integer nPunchType = alPunchType.get(0);
            ContentValues contentValues = Validations.getInstance(this).doValidation(nLastId, alIdentifications.get(0), szID,
                    new SimpleDateFormat("yyyy-MM-dd").format(d), new SimpleDateFormat("HH:mm:ss").format(d),
                    nPunchType, getReaderType(), MainActivity.getLocation());
            Integer result = contentValues.getAsInteger(Constants.RESULT);
            // The first id wins: once a step has an id it is passed on unchanged. Otherwise the id
            // produced by this validation is used. For example, with nLastId 0 and an answer
            // LASTID 42, every later step receives 42.
            Integer lastId = nLastId > 0 ? Integer.valueOf(nLastId) : contentValues.getAsInteger(Constants.LASTID);
            alIdentifications.remove(0);
            // Example: types [1, 3] become [3] here, while types [3] stay [3].
            if (alPunchType.size() > 1) alPunchType.remove(0);

            // The chain continues only after a passing result and while both an index and a label
            // remain for the next step. Any other case ends at the result screen with this step's
            // result.
            if (result > Constants.CLOCKING_FAILED && alIndexes != null && alIndexes.size() > 0 && alIdentifiers != null && alIdentifiers.size() > 0) {
                intent = USBActivity.setNextClocking(this, alIndexes.get(0));
                intent.putExtra(Constants.CTYPE, alPunchType);
                intent.putExtra(Constants.CINDEXES, alIndexes);
                intent.putExtra(Constants.CIDENTIFIERS, alIdentifiers);
                intent.putExtra(Constants.CIDENTIFICATION, alIdentifications);
                intent.putExtra(Constants.LASTID, lastId);
            } else {
                intent.putExtra(Constants.RESULT, result);
                // The employee name is only added for a successful point or access clocking; other
                // types get just the result.
                if (result > Constants.CLOCKING_FAILED && (nPunchType == Constants.CLOCKING_POINT || nPunchType == Constants.CLOCKING_ACCESS))
                    intent.putExtra(Constants.NOME, contentValues.getAsString(Constants.NOME));
            }
        } else {
            intent.putExtra(Constants.RESULT, Constants.CLOCKING_FAILED);
        }
        // Finishing removes this step from the back stack, so going back never returns to a step
        // whose entries were already consumed.
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
