/*
 * Stand-in for the material-preferences library's switch: the platform SwitchPreference under the
 * library's name, so the preference XMLs and the settings screens' casts stay as written.
 */
package com.lb.material_preferences_library.custom_preferences;

import android.content.Context;
import android.util.AttributeSet;

public class SwitchPreference extends android.preference.SwitchPreference {

    public SwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
