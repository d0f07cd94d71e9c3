/*
 * Subclasses ConfigurablePreferenceFragment with a screen title set by newInstance. onCreate runs
 * the superclass setup and then setCustomConfigurationBehaviour, and onCreatePreferences adds
 * nothing.
 */
package de.talrolor.hawe.econtrol.Fragments;

import android.os.Bundle;

/**
 * Simple subclass of ConfigurablePreferenceFragment for every valid ScreenA setting.
 */

public class ExtendedSettingsAFragment extends ConfigurablePreferenceFragment {

    public static ExtendedSettingsAFragment newInstance(String screenTitle)
    {
        ExtendedSettingsAFragment extendedSettingsFragment = new ExtendedSettingsAFragment();
        // Assigns the inherited mScreenTitle field directly rather than through the argument
        // bundle.
        extendedSettingsFragment.mScreenTitle = screenTitle;
        return  extendedSettingsFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setCustomConfigurationBehaviour();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }

    private void setCustomConfigurationBehaviour()
    {
        getPreferenceScreen();
    }
}
