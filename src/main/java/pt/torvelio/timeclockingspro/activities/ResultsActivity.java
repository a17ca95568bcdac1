/*
 * Base for screens that list an employee's accumulated values. The employee id and name come from
 * the intent extras. Each screen's load() reads the demo tables through query/resultsOf when
 * isDemo() is true, or asks the backend through request, then renders with showResults. Date
 * fields open a DatePickerFragment tagged with the field's tag. The chosen date flows back through
 * onDateChosen, which stores it, updates the matching text view and calls load() again. The one
 * pending backend request is cancelled when the screen pauses.
 */
package pt.torvelio.timeclockingspro.activities;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import pt.torvelio.timeclockingspro.R;
import pt.torvelio.timeclockingspro.adapters.AdapterLVAcumulados;
import pt.torvelio.timeclockingspro.adapters.ItemLVAcumulados;
import pt.torvelio.timeclockingspro.classes.BackendRequest;
import pt.torvelio.timeclockingspro.classes.BackendResponse;
import pt.torvelio.timeclockingspro.classes.Constants;
import pt.torvelio.timeclockingspro.classes.DBOperations;
import pt.torvelio.timeclockingspro.classes.Demo;
import pt.torvelio.timeclockingspro.classes.Parameter;
import pt.torvelio.timeclockingspro.classes.Results;
import pt.torvelio.timeclockingspro.classes.ResultsByCode;
import pt.torvelio.timeclockingspro.classes.ResultsByType;
import pt.torvelio.timeclockingspro.classes.Utils;

/**
 * An employee's data shown in a list: from the demo tables in demo mode, from the backend
 * otherwise. The date fields open a date picker tagged with the DATE_PICKER_* constants.
 */
public abstract class ResultsActivity extends AppCompatActivity {

    /**
     * Bundle.getInt yields 0 when the FUNCIONARIO key is missing; the field also stays 0 when
     * there are no extras at all.
     */
    protected int nIdFuncionario;
    /** The day shown (the first day of a period). */
    protected Calendar date = Calendar.getInstance();
    protected ListView lvResults;
    protected TextView tvInfo;
    /**
     * Only the most recent request is held, so onPause can cancel just that one.
     */
    private BackendRequest mServerTask;

    /** Fills the list for the dates chosen. */
    protected abstract void load();

    /** The date of the date field with this tag. */
    protected Calendar getDate(String szTag) {
        // This base keeps a single date for every tag; the tag is ignored here.
        return date;
    }

    /** The date chosen for the date field with this tag. */
    protected void setDate(String szTag, Calendar date) {
        this.date = date;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_results);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);

        Bundle vars = getIntent().getExtras();
        if (vars != null) {
            // The header shows the label and the name as "label: name"; a missing NOME extra shows
            // as "null".
            nIdFuncionario = vars.getInt(Constants.FUNCIONARIO);
            ((TextView) findViewById(R.id.tvInfoMarcacao)).setText(String.format("%s: %s", getString(R.string.stFuncionario), vars.getString(Constants.NOME)));
        }
        lvResults = findViewById(R.id.lvResults);
        tvInfo = findViewById(R.id.tvInfo);
    }

    /** A date field: shows the date and opens the picker with its tag. */
    protected void dateField(int nId, final String szTag) {
        TextView tvDate = findViewById(nId);
        tvDate.setVisibility(View.VISIBLE);
        // The field shows the current date for its tag in yyyy-MM-dd form before any choice is
        // made.
        tvDate.setText(format(getDate(szTag)));
        tvDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerFragment picker = new DatePickerFragment();
                Bundle args = new Bundle();
                // The picker opens at the tag's current date, passed as a serialized Calendar.
                args.putSerializable(Constants.DATE_PICKER_LISTENER, getDate(szTag));
                picker.setArguments(args);
                // The fragment tag is the field's tag; onDateSet reads it back with getTag() to
                // know which field was chosen.
                picker.show(getSupportFragmentManager(), szTag);
            }
        });
    }

    protected static String format(Calendar date) {
        // A new formatter on each call, using the default locale and time zone.
        return new SimpleDateFormat("yyyy-MM-dd").format(date.getTime());
    }

    protected boolean isDemo() {
        return Demo.getInstance().isDemo();
    }

    /** Rows of a demo table query, by column name. */
    protected ArrayList<android.content.ContentValues> query(String szSql, String... szArgs) {
        ArrayList<android.content.ContentValues> alRows = new ArrayList<>();
        // Runs against the readable demo database; szArgs fill the ? placeholders of szSql in
        // order.
        Cursor cursor = DBOperations.getInstance(this).getReadableDatabase().rawQuery(szSql, szArgs);
        while (cursor.moveToNext()) {
            android.content.ContentValues cv = new android.content.ContentValues();
            // Every column is read as a String, whatever its SQL type, so callers convert through
            // ContentValues getters.
            for (int i = 0; i < cursor.getColumnCount(); i++) cv.put(cursor.getColumnName(i), cursor.getString(i));
            alRows.add(cv);
        }
        // The cursor is closed only after all rows are copied; the returned values do not depend
        // on it.
        cursor.close();
        return alRows;
    }

    /** Results by code (code - description) and by type, in hours. */
    protected void showResults(ArrayList<Results> alResults) {
        ArrayList<ItemLVAcumulados> alItems = new ArrayList<>();
        for (Results result : alResults) {
            // The decimal value is shown in hours through Utils.convertDecimalToHours. The label
            // is "code - description" when a code exists, otherwise the type.
            alItems.add(new ItemLVAcumulados(Utils.convertDecimalToHours(result.getValue()),
                    result.getCode() != null ? result.getCode() + " - " + result.getDescription() : result.getType()));
        }
        lvResults.setAdapter(new AdapterLVAcumulados(this, alItems));
    }

    /** Demo result rows: ResultType 0 by code, 1 by type. */
    protected static ArrayList<Results> resultsOf(ArrayList<android.content.ContentValues> alRows) {
        ArrayList<Results> alResults = new ArrayList<>();
        for (android.content.ContentValues cv : alRows) {
            // The values are strings from query(), and getAsInteger and getAsDouble parse them.
            // Any ResultType other than 0 is read as a result by type.
            if (cv.getAsInteger(DBOperations.RESULTTYPE) == 0)
                alResults.add(new ResultsByCode(cv.getAsString(DBOperations.CODE), cv.getAsString(DBOperations.DESCRIPTION), cv.getAsDouble(DBOperations.VALUE)));
            else
                alResults.add(new ResultsByType(cv.getAsString(DBOperations.TYPE), cv.getAsDouble(DBOperations.VALUE)));
        }
        return alResults;
    }

    /** What a screen does with the backend's answer (null when the request fails). */
    protected interface Answer {
        void show(Object output);
    }

    /** Asks the backend; the answer goes to the screen. */
    protected void request(final Answer answer, Parameter... params) {
        // Every call uses TRANSCEIVE and replaces the previously held task.
        mServerTask = new BackendRequest(this, BackendRequest.TRANSCEIVE, new BackendResponse() {
            @Override
            public void processFinish(Object output) {
                // The output is forwarded unchanged, including null, so each Answer must handle
                // null.
                answer.show(output);
            }

            @Override
            public void processCancelled() {
            }
        });
        mServerTask.execute(params);
    }

    protected void onDateChosen(String szTag, Calendar date) {
        // The choice is stored before load() so that load reads the new date.
        setDate(szTag, date);
        ((TextView) findViewById(Constants.DATE_PICKER_FIN_LISTENER.equals(szTag) ? R.id.tvDataFin : R.id.tvData)).setText(format(date));
        load();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels the pending request so that no answer is delivered into a paused screen.
        if (mServerTask != null) mServerTask.cancel(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The dialog needs the Calendar argument set by dateField; DatePickerDialog and
            // Calendar both count months from 0, so the month is passed straight through.
            Calendar date = (Calendar) getArguments().getSerializable(Constants.DATE_PICKER_LISTENER);
            return new DatePickerDialog(getActivity(), this, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            Calendar date = Calendar.getInstance();
            // The new Calendar starts from the current instant, so only the date is set and the
            // time of day is the moment of choosing.
            date.set(year, month, dayOfMonth);
            ((ResultsActivity) getActivity()).onDateChosen(getTag(), date);
        }
    }
}
