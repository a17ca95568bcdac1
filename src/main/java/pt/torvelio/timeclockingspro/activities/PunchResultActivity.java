/*
 * Shows the outcome of a punch as an OK or error image plus one line of text, both chosen from the
 * launching Intent's extras. onCreate sizes the image, fills in the image and text, then starts a
 * timer that closes the screen; onDestroy cancels that timer. The Up button closes the screen too.
 */
package pt.torvelio.timeclockingspro.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Display;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import pt.torvelio.timeclockingspro.R;
import pt.torvelio.timeclockingspro.classes.Constants;

/**
 * PunchResult activity
 * Result from a punch operation
 */
public class PunchResultActivity extends AppCompatActivity {

    /**
     * Created in onCreate and cancelled in onDestroy; its single task calls finish from the
     * timer's own background thread.
     */
    private Timer timer;

    /**
     * Instantiate the activity
     *
     * @param savedInstanceState Bundle savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_punch_result);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setupActionBar();

        Display display = getWindowManager().getDefaultDisplay();
        final ImageView iv = findViewById(R.id.imageView);
        ViewGroup.LayoutParams params = iv.getLayoutParams();
        // ACTIVITY_HEIGHT_2 is in dp and is converted to pixels for this display, so the image
        // gets the display height minus that strip. For example, 100 dp at density 2.0 becomes 200
        // px.
        int height = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, Constants.ACTIVITY_HEIGHT_2, getResources().getDisplayMetrics());
        params.height = display.getHeight() - height;
        final TextView textView = findViewById(R.id.tvInfo);
        Bundle vars = getIntent().getExtras();
        if (vars != null) {
            // The extras must hold "result", and its string form must parse as an integer. Only
            // CLOCKING_OK gives the OK image; any other number shows the not-found error. With no
            // extras at all, the layout's own image and text stay.
            if (Integer.parseInt(vars.getSerializable("result").toString()) == Constants.CLOCKING_OK) {
                iv.setImageResource(R.drawable.ok_splash);
                String szText;
                // "nome" is optional: with it the text names the employee, and without it a
                // generic punch message is shown.
                if (vars.getSerializable("nome") != null) {
                    szText = getString(R.string.stFuncionario) + ": " + vars.getSerializable("nome").toString();
                } else {
                    szText = getString(R.string.stMarcacao);
                }
                textView.setText(szText);
            } else {
                iv.setImageResource(R.drawable.error_splash);
                textView.setText(getString(R.string.stErroNotFound));
            }
        }
        // The screen closes by itself 30000 ms (30 s) after creation, even if the user is still
        // reading it. Closed earlier, the timer goes with it (onDestroy).
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                finish();
            }
        }, 30000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        timer.cancel();
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // The Up arrow closes the screen early, just as the timer later would.
        if (item.getItemId() == android.R.id.home) {
            finish();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
}
