/*
 * Lists one employee's clockings for the chosen day, taken from the demo table or from the
 * backend's view-clockings operation. load reads nIdFuncionario and date and runs on creation; the
 * date field set up in onCreate lets the day be changed. show turns each clocking into a row with
 * its hour, entry or exit text and icon, and an icon for the clocking type.
 */
package pt.torvelio.timeclockingspro.activities;

import android.content.ContentValues;
import android.os.Bundle;

import java.util.ArrayList;

import pt.torvelio.timeclockingspro.R;
import pt.torvelio.timeclockingspro.adapters.AdapterLVClockings;
import pt.torvelio.timeclockingspro.adapters.ItemLVClockings;
import pt.torvelio.timeclockingspro.classes.BackendRequest;
import pt.torvelio.timeclockingspro.classes.Clocking;
import pt.torvelio.timeclockingspro.classes.Constants;
import pt.torvelio.timeclockingspro.classes.Parameter;

/**
 * The employee's clockings of a day: hour, entry or exit, and images of both and of the clocking
 * type (point, access, incident, production).
 */
public class ClockingsActivity extends ResultsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dateField(R.id.tvData, Constants.DATE_PICKER_LISTENER);
        load();
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void load() {
        // The demo query and the backend request use the same id and formatted day, so both modes
        // filter alike.
        String szId = String.valueOf(nIdFuncionario), szDate = format(date);
        if (isDemo()) {
            ArrayList<Clocking> alClockings = new ArrayList<>();
            // Ordered by Hour so the rows read in the day's order; each Clocking gets the picked
            // day's time in milliseconds, not a value from the row.
            for (ContentValues cv : query("SELECT * FROM ClockingsDemo WHERE IDEmployee = ? AND Date = ? ORDER BY Hour", szId, szDate))
                alClockings.add(new Clocking(date.getTime(), cv.getAsString("Hour"), cv.getAsString("Type"), cv.getAsInteger("ClockingType")));
            show(alClockings);
        } else {
            request(output -> show(output != null ? (ArrayList<Clocking>) output : new ArrayList<Clocking>()),
                    new Parameter(BackendRequest.OPERATION, BackendRequest.OP_VIEWCLOCKINGS), new Parameter(BackendRequest.EMPLOYEE, szId),
                    new Parameter(BackendRequest.DAT, szDate));
        }
    }

    private void show(ArrayList<Clocking> alClockings) {
        ArrayList<ItemLVClockings> alItems = new ArrayList<>();
        for (Clocking clocking : alClockings) {
            // Only the ENT type counts as entry; every other type is shown as an exit.
            boolean bEntry = Constants.ENT.equals(clocking.getType());
            int nTypeImage;
            switch (clocking.getClockingType()) {
                case Constants.CLOCKING_ACCESS:
                    nTypeImage = R.drawable.ic_acesso;
                    break;
                case Constants.CLOCKING_INCIDENT:
                    nTypeImage = R.drawable.ic_incidente;
                    break;
                case Constants.CLOCKING_PRODUCTION:
                    nTypeImage = R.drawable.ic_producao;
                    break;
                // Point clockings and any unknown clocking type both get the point icon.
                default:
                    nTypeImage = R.drawable.ic_ponto;
            }
            alItems.add(new ItemLVClockings(clocking.getHora(), getString(bEntry ? R.string.stEntrada : R.string.stSaida),
                    bEntry ? R.drawable.ic_entrada : R.drawable.ic_saida, nTypeImage));
        }
        lvResults.setAdapter(new AdapterLVClockings(this, alItems));
    }
}
