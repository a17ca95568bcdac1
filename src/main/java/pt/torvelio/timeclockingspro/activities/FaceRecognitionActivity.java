/*
 * Sets up the preview screen for one employee, sizing the Preview view and copying the launching
 * intent's extras into it. onCreate shrinks the preview by a fixed dp amount, then passes the
 * operation, employee id and any clocking types, indexes, identifiers, identifications and last id
 * to it. The label shows the first identifier when one is sent, but a non-empty employee name
 * replaces it. The up button finishes the screen.
 */
package pt.torvelio.timeclockingspro.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import pt.torvelio.timeclockingspro.R;
import pt.torvelio.timeclockingspro.classes.Constants;

public class FaceRecognitionActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_recognition);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setupActionBar();

        //obter medidas do ecra
        Display display = getWindowManager().getDefaultDisplay();
        //obter preview
        Preview pv = findViewById(R.id.preview);
        //obter parametro do preview
        ViewGroup.LayoutParams params = pv.getLayoutParams();
        //redimensionar preview
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Constants.ACTIVITY_HEIGHT_1, getResources().getDisplayMetrics());
        // The dp constant is first converted to pixels, so on a density of 2 the preview height is
        // the display height minus twice that constant.
        params.height = display.getHeight() - height;
        // Requesting layout on the parent and invalidating it makes the changed height take
        // effect.
        pv.bringToFront();
        pv.getParent().requestLayout();
        ((View) pv.getParent()).invalidate();

        //inicializar textview
        TextView tvFuncionario = findViewById(R.id.tvInfoMarcacao);
        //variavel do nome do funcionario
        String szNomeFnc = "";

        //receber dados da atividade passada
        Bundle vars = getIntent().getExtras();
        if (vars != null) {
            // When extras exist, operation, nome and funcionario must be present; values are
            // parsed from their string form, so the Integer extras sent by EmployeesActivity work.
            pv.setOperation(Integer.parseInt(vars.getSerializable("operation").toString()));
            szNomeFnc = vars.getSerializable("nome").toString();
            pv.setIdFuncionario(Integer.parseInt(vars.getSerializable("funcionario").toString()));

            if (vars.getSerializable("tipo_marcacao") != null) {
                // The cast is unchecked; elements are assumed to be Integer.
                ArrayList<Integer> alPunchType = (ArrayList<Integer>) vars.getSerializable("tipo_marcacao");
                if (alPunchType != null) {
                    pv.setClockingType(alPunchType);
                }
            }

            if (vars.getSerializable("indexes") != null) {
                //remover 0
                ArrayList<Integer> alIndexes = (ArrayList<Integer>) vars.getSerializable("indexes");
                if (alIndexes != null) {
                    // The list needs at least one element; for example [0, 3, 5] reaches the
                    // preview as [3, 5].
                    alIndexes.remove(0);
                    pv.setIndexes(alIndexes);
                }
            }

            if (vars.getSerializable("identifiers") != null) {
                ArrayList<String> alIdentifiers = (ArrayList<String>) vars.getSerializable("identifiers");
                if (alIdentifiers != null) {
                    // The first identifier becomes the label and is removed, so the preview only
                    // gets the rest.
                    tvFuncionario.setText(alIdentifiers.get(0));
                    alIdentifiers.remove(0);
                    pv.setIdentifiers(alIdentifiers);
                }
            }

            if (vars.getSerializable("identifications") != null) {
                ArrayList<Integer> alIdentifications = (ArrayList<Integer>) vars.getSerializable("identifications");
                if (alIdentifications != null) {
                    pv.setIdentifications(alIdentifications);
                }
            }

            if (vars.getSerializable("lastid") != null) {
                // A missing lastid becomes 0; with no extras at all, setLastId is never called.
                pv.setLastId(Integer.parseInt(vars.getSerializable("lastid").toString()));
            } else {
                pv.setLastId(0);
            }
        }

        // The name is empty when there were no extras, leaving the label from the layout or the
        // first identifier.
        if (!szNomeFnc.isEmpty()) {
            tvFuncionario.setText(String.format("%s: %s", getString(R.string.stFuncionario), szNomeFnc));
        }
    }

    /**
     * Configurar action bar.
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            //action bar - back click
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
