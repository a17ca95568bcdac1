/*
 * Shows one employee's results summed between two chosen days, by default from the first of the
 * current month to today. Two date fields edit date and dateFin. getDate and setDate route the
 * final-date picker's tag to dateFin and every other tag to the base class. load sends both days
 * to the backend's flexible-results operation, or sums the demo table itself.
 */
package pt.torvelio.timeclockingspro.activities;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Calendar;

import pt.torvelio.timeclockingspro.R;
import pt.torvelio.timeclockingspro.classes.BackendRequest;
import pt.torvelio.timeclockingspro.classes.Constants;
import pt.torvelio.timeclockingspro.classes.Parameter;
import pt.torvelio.timeclockingspro.classes.Results;

/**
 * The employee's results summed over a period (first day of the month to today by default).
 */
public class FlexibleResultsActivity extends ResultsActivity {

    /**
     * End of the period; starts as the moment the activity is created.
     */
    private Calendar dateFin = Calendar.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Moved to day 1 before the date fields are built, so the fields show the month's start.
        date.set(Calendar.DAY_OF_MONTH, 1);
        dateField(R.id.tvData, Constants.DATE_PICKER_INI_LISTENER);
        dateField(R.id.tvDataFin, Constants.DATE_PICKER_FIN_LISTENER);
        load();
    }

    @Override
    protected Calendar getDate(String szTag) {
        return Constants.DATE_PICKER_FIN_LISTENER.equals(szTag) ? dateFin : super.getDate(szTag);
    }

    @Override
    protected void setDate(String szTag, Calendar date) {
        if (Constants.DATE_PICKER_FIN_LISTENER.equals(szTag)) dateFin = date;
        else super.setDate(szTag, date);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void load() {
        String szId = String.valueOf(nIdFuncionario);
        if (isDemo()) {
            // BETWEEN includes both end days; rows sharing result type, code, description and type
            // are summed into one Value.
            showResults(resultsOf(query("SELECT ResultType, Code, Description, Type, SUM(Value) AS Value FROM FlexibleResultsDemo "
                    + "WHERE IDEmployee = ? AND Date BETWEEN ? AND ? GROUP BY ResultType, Code, Description, Type", szId, format(date), format(dateFin))));
        } else {
            request(output -> showResults(output != null ? (ArrayList<Results>) output : new ArrayList<Results>()),
                    new Parameter(BackendRequest.OPERATION, BackendRequest.OP_FLEXIBLERESULTS), new Parameter(BackendRequest.EMPLOYEE, szId),
                    new Parameter(BackendRequest.INIDATE, format(date)), new Parameter(BackendRequest.FINDATE, format(dateFin)));
        }
    }
}
