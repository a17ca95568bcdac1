package pt.torvelio.timeclockingspro.activities;

import android.support.v7.app.AppCompatActivity;

public class NFCActivity extends AppCompatActivity {
}
