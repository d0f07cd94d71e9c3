/*
 * Builds the app settings screen from the app_preferences resource, hides the RSSI entry when the
 * show_rssi_menu flag is false, and copies the chosen unit system into the static
 * Parameter.enableImperial flag that other code reads.
 */
package de.talrolor.hawe.econtrol.Fragments;

import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

import de.talrolor.hawe.econtrol.R;
import de.talrolor.hawe.econtrol.XMLConfiguration.Entities.Parameter;

public class AppPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Preferences are added here rather than in onCreatePreferences, which is left empty.
        addPreferencesFromResource(R.xml.app_preferences);

        Preference pref = findPreference("pref_show_rssi");
        if(getResources().getBoolean(R.bool.show_rssi_menu) == false) {
            pref.setVisible(false);
        }

        pref = findPreference("pref_units");
        // The listener returns true only for "imperial" or "metric", so any other value is
        // rejected, is not stored and leaves the flag unchanged.
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean result = false;
                switch(String.valueOf(newValue)) {
                    case "imperial":
                        Parameter.enableImperial = true;
                        result = true;
                        break;
                    case "metric":
                        Parameter.enableImperial = false;
                        result = true;
                        break;
                }
                return result;
            }
        });
    }
}
