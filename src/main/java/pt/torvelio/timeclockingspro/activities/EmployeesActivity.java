/*
 * Lists the employees held by Initializations and, for a given operation, opens the matching
 * screen for the tapped employee. onCreate reads the operation code and company from the intent.
 * It then builds the list rows, either for all employees or, for the two template operations, only
 * for those whose ids appear in the terminal list. The click listener maps a list position
 * straight into alEmployees, so that list must hold exactly the shown employees in display order.
 * The next activity receives the operation, name, id, number and company, and this screen then
 * finishes.
 */
package pt.torvelio.timeclockingspro.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import pt.torvelio.timeclockingspro.R;
import pt.torvelio.timeclockingspro.adapters.AdapterLVEmployees;
import pt.torvelio.timeclockingspro.adapters.ItemLVEmployees;
import pt.torvelio.timeclockingspro.classes.Constants;
import pt.torvelio.timeclockingspro.classes.Employee;
import pt.torvelio.timeclockingspro.classes.Initializations;

public class EmployeesActivity extends AppCompatActivity {
    /**
     * Backs the list rows; after createAdapterTerminal it holds only the shown employees, so a
     * list position indexes it directly.
     */
    private ArrayList<Employee> alEmployees;
    /**
     * Passed unchanged to the next activity; stays null when the intent has no extras.
     */
    private String szEmpresa;
    /**
     * Stays 0 when there are no extras, which shows no prompt and leaves every tap without a
     * target screen.
     */
    private int nIdOperation;
    private ListView lvEmployees;
    /**
     * True only for OP_TEMPLATE or OP_BIO_TEMPLATE, and then selects the terminal-filtered
     * adapter.
     */
    private boolean bCheckEmployeeTerminal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_employees);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setupActionBar();

        //receber dados da atividade passada
        Bundle vars = getIntent().getExtras();
        if (vars != null) {
            // Both values are read through toString, so an Integer or a String extra works; if
            // extras exist, both keys must be present or this line throws.
            nIdOperation = Integer.parseInt(vars.getSerializable("operation").toString());
            szEmpresa = vars.getSerializable("empresa").toString();
        }

        //obter lista de funcionarios
        alEmployees = Initializations.getInstance(this).getAlEmployees();
        //inicializar listview
        lvEmployees = findViewById(R.id.lvEmployees);

        // The prompt and the terminal flag apply only to a positive operation code.
        if (nIdOperation > 0) {
            Toast.makeText(this, getString(R.string.stEscolhaFuncionario), Toast.LENGTH_SHORT).show();
            bCheckEmployeeTerminal = (nIdOperation == Constants.OP_TEMPLATE || nIdOperation == Constants.OP_BIO_TEMPLATE);
        }

        //criar adaptador com base nos dados recebidos
        if (bCheckEmployeeTerminal) {
            createAdapterTerminal();
        } else {
            createAdapter();
        }

        //clique na listview
        lvEmployees.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Stays null for any operation not matched below, and then the tap is ignored and
                // this screen stays open.
                Intent intent = null;

                //verificar qual atividade iniciar
                if (nIdOperation == Constants.OP_TEMPLATE) {
                    intent = new Intent(getApplicationContext(), FaceRecognitionActivity.class);
                } else if (nIdOperation == Constants.OP_BIO_TEMPLATE) {
                    intent = new Intent(getApplicationContext(), BioActivity.class);
                } else if (nIdOperation == Constants.OP_DAILY_RESULTS) {
                    intent = new Intent(getApplicationContext(), DailyResultsActivity.class);
                } else if (nIdOperation == Constants.OP_FLEXIBLE_RESULTS) {
                    intent = new Intent(getApplicationContext(), FlexibleResultsActivity.class);
                } else if (nIdOperation == Constants.OP_CLOCKINGS) {
                    intent = new Intent(getApplicationContext(), ClockingsActivity.class);
                }

                //se houver atividade para iniciar
                if (intent != null) {
                    //passar dados para a atividade
                    intent.putExtra("operation", nIdOperation);
                    // Example in terminal mode: employees [A, B, C] with only B on the terminal
                    // show one row, and alEmployees is now [B], so position 0 yields B.
                    intent.putExtra("nome", alEmployees.get(position).getName());
                    intent.putExtra("funcionario", alEmployees.get(position).getId());
                    intent.putExtra("numero", alEmployees.get(position).getNumber());
                    intent.putExtra("empresa", szEmpresa);
                    //iniciar atividade e terminar esta
                    startActivity(intent);
                    // Finishing takes this list off the back stack, so going back from the opened
                    // screen does not return here.
                    finish();
                }
            }
        });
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

    /**
     * Configurar action bar.
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The up arrow this shows is handled as android.R.id.home in onOptionsItemSelected.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Criar adaptador com todos os funcionarios.
     */
    private void createAdapter() {
        //criar variaveis e inicializar
        ArrayList<ItemLVEmployees> alItemLVEmployees = new ArrayList<>();

        //adicionar dados ao arraylist
        for (int i = 0; i < alEmployees.size(); i++) {
            // Rows follow alEmployees order, so row i is employee i; the two flags are whether the
            // employee's templates and bio templates lists are non-empty.
            alItemLVEmployees.add(new ItemLVEmployees(alEmployees.get(i).getName(), String.format("%s %s", getString(R.string.stUltimaMarcacao), alEmployees.get(i).getData()), alEmployees.get(i).getTemplates().size() > 0, alEmployees.get(i).getBioTemplates().size() > 0));
        }

        //inicializar classe de adaptador
        AdapterLVEmployees adapter = new AdapterLVEmployees(this, alItemLVEmployees);
        //preencher listview
        lvEmployees.setAdapter(adapter);
    }

    /**
     * Criar adaptador com base nos funcionarios que fazem marcacoes na maquina.
     */
    private void createAdapterTerminal() {
        //criar variaveis e inicializar
        ArrayList<ItemLVEmployees> alItemLVEmployees = new ArrayList<>();
        ArrayList<Employee> alTerminalEmployees = new ArrayList<>();
        // Only employees whose ids are in this list get a row.
        ArrayList<Integer> alEmployeesTerminals = Initializations.getInstance(this).getAlEmployeesTerminals();

        //adicionar dados ao arraylist
        for (int i = 0; i < alEmployees.size(); i++) {
            if (bCheckEmployeeTerminal) {
                // Each kept employee is added to both lists at once, so adapter row i and
                // alTerminalEmployees.get(i) are the same person.
                if (alEmployeesTerminals.contains(alEmployees.get(i).getId())) {
                    alTerminalEmployees.add(alEmployees.get(i));
                    alItemLVEmployees.add(new ItemLVEmployees(alEmployees.get(i).getName(), String.format("%s %s", getString(R.string.stUltimaMarcacao), alEmployees.get(i).getData()), alEmployees.get(i).getTemplates().size() > 0, alEmployees.get(i).getBioTemplates().size() > 0));
                }
            }
        }

        //manter apenas os funcionarios mostrados, para as posicoes coincidirem com a listview
        alEmployees = alTerminalEmployees;

        //inicializar classe de adaptador
        AdapterLVEmployees adapter = new AdapterLVEmployees(this, alItemLVEmployees);
        //preencher listview
        lvEmployees.setAdapter(adapter);
    }
}
