/*
 * Stand-in for the material-preferences library (not served by any registry): only what the
 * settings screens call. A preference screen with the AppCompat action bar that loads the XML
 * named by getPreferencesXmlId().
 */
package com.lb.material_preferences_library;

import android.os.Bundle;

import pt.torvelio.timeclockingspro.activities.AppCompatPreferenceActivity;

public abstract class PreferenceActivity extends AppCompatPreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(getPreferencesXmlId());
    }

    protected abstract int getPreferencesXmlId();
}
