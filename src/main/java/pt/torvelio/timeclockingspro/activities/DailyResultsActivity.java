/*
 * Shows one employee's results for the chosen day, with that day's plan in tvInfo. In demo both
 * come from local tables. Otherwise two backend operations are requested, and the plan request is
 * made only from inside the results callback, so the results are shown before the plan is asked
 * for.
 */
package pt.torvelio.timeclockingspro.activities;

import android.content.ContentValues;
import android.os.Bundle;

import java.util.ArrayList;

import pt.torvelio.timeclockingspro.R;
import pt.torvelio.timeclockingspro.classes.BackendRequest;
import pt.torvelio.timeclockingspro.classes.Constants;
import pt.torvelio.timeclockingspro.classes.DailyPlan;
import pt.torvelio.timeclockingspro.classes.Parameter;
import pt.torvelio.timeclockingspro.classes.Results;

/**
 * The employee's results of a day, with that day's plan.
 */
public class DailyResultsActivity extends ResultsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dateField(R.id.tvData, Constants.DATE_PICKER_LISTENER);
        load();
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void load() {
        String szId = String.valueOf(nIdFuncionario), szDate = format(date);
        if (isDemo()) {
            showResults(resultsOf(query("SELECT * FROM ResultsDemo WHERE IDEmployee = ? AND Date = ?", szId, szDate)));
            ArrayList<ContentValues> alPlans = query("SELECT * FROM DailyPlansDemo WHERE IDEmployee = ? AND Date = ?", szId, szDate);
            // Only the first plan row is used; no row clears the plan text.
            showPlan(alPlans.isEmpty() ? null : new DailyPlan(date.getTime(), alPlans.get(0).getAsString("Code"),
                    alPlans.get(0).getAsString("Description"), alPlans.get(0).getAsInteger("Color")));
        } else {
            request(output -> {
                showResults(output != null ? (ArrayList<Results>) output : new ArrayList<Results>());
                request(plans -> {
                    ArrayList<DailyPlan> alPlans = (ArrayList<DailyPlan>) plans;
                    // A null or empty answer clears tvInfo.
                    showPlan(alPlans == null || alPlans.isEmpty() ? null : alPlans.get(0));
                }, new Parameter(BackendRequest.OPERATION, BackendRequest.OP_DAILYPLAN), new Parameter(BackendRequest.EMPLOYEE, szId),
                        new Parameter(BackendRequest.DAT, szDate));
            }, new Parameter(BackendRequest.OPERATION, BackendRequest.OP_DAILYRESULTS), new Parameter(BackendRequest.EMPLOYEE, szId),
                    new Parameter(BackendRequest.DAT, szDate));
        }
    }

    private void showPlan(DailyPlan plan) {
        // Example: plan code M1 with description Morning reads as the plan caption followed by "M1
        // - Morning".
        tvInfo.setText(plan == null ? "" : String.format("%s: %s - %s", getString(R.string.stPlano), plan.getCodigo(), plan.getDescricao()));
        // Without a colour, the text keeps whatever colour it had before.
        if (plan != null && plan.getColor() != null) tvInfo.setTextColor(plan.getColor());
    }
}
