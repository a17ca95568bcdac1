/*
 * Stand-in for the material-preferences library's list: the platform ListPreference under the
 * library's name, so the preference XMLs and the settings screens' casts stay as written.
 */
package com.lb.material_preferences_library.custom_preferences;

import android.content.Context;
import android.util.AttributeSet;

public class ListPreference extends android.preference.ListPreference {

    public ListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
