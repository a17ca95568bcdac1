/*
 * Builds the presences and absences list. Attendance records come from the demo table or from the
 * backend's attendances operation, and show matches them to the cached employees. load runs once
 * on creation, and each path ends in show. show fills lvResults with one row per employee, holding
 * the state and the time of the last change.
 */
package pt.torvelio.timeclockingspro.activities;

import android.content.ContentValues;
import android.os.Bundle;
import android.util.SparseArray;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import pt.torvelio.timeclockingspro.R;
import pt.torvelio.timeclockingspro.adapters.AdapterLVAcumulados;
import pt.torvelio.timeclockingspro.adapters.ItemLVAcumulados;
import pt.torvelio.timeclockingspro.classes.Attendance;
import pt.torvelio.timeclockingspro.classes.BackendRequest;
import pt.torvelio.timeclockingspro.classes.Employee;
import pt.torvelio.timeclockingspro.classes.Initializations;
import pt.torvelio.timeclockingspro.classes.Parameter;

/**
 * Presences and absences: each employee, present or absent, with the time of the last change.
 */
public class AttendancesActivity extends ResultsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        load();
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void load() {
        if (isDemo()) {
            ArrayList<Attendance> alAttendances = new ArrayList<>();
            for (ContentValues cv : query("SELECT * FROM AttendancesDemo")) {
                try {
                    // Demo rows whose Date doesn't parse as year-month-day hour:minute:second are
                    // skipped, not shown.
                    alAttendances.add(new Attendance(cv.getAsInteger("IDEmployee"), cv.getAsInteger("State"),
                            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(cv.getAsString("Date"))));
                } catch (java.text.ParseException e) {
                    e.printStackTrace();
                }
            }
            show(alAttendances);
        } else {
            // A null answer becomes an empty list, so every employee is shown as absent instead of
            // the list staying blank.
            request(output -> show(output != null ? (ArrayList<Attendance>) output : new ArrayList<Attendance>()),
                    new Parameter(BackendRequest.OPERATION, BackendRequest.OP_ATTENDANCES));
        }
    }

    private void show(ArrayList<Attendance> alAttendances) {
        SparseArray<Attendance> byEmployee = new SparseArray<>();
        // Keyed by employee id; when one employee has several records, the last one in list order
        // wins.
        for (Attendance attendance : alAttendances) byEmployee.put(attendance.getEmployee(), attendance);
        ArrayList<ItemLVAcumulados> alItems = new ArrayList<>();
        // Rows follow the cached employee list, so employees without a record still appear, as
        // absent with no time.
        for (Employee employee : Initializations.getInstance(this).getAlEmployees()) {
            Attendance attendance = byEmployee.get(employee.getId());
            // Only state 1 reads as present; any other state, or no record at all, reads as
            // absent.
            String szState = getString(attendance != null && attendance.getState() == 1 ? R.string.stPresente : R.string.stAusente);
            if (attendance != null) szState += " " + new SimpleDateFormat("dd/MM HH:mm").format(attendance.getData());
            alItems.add(new ItemLVAcumulados(szState, employee.getName()));
        }
        lvResults.setAdapter(new AdapterLVAcumulados(this, alItems));
    }
}
