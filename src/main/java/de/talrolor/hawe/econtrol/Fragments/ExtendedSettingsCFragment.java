/*
 * Preference screen for one configuration title that adds nothing to the base fragment:
 * newInstance only stores the title, and onCreate defers entirely to super.
 */
package de.talrolor.hawe.econtrol.Fragments;

import android.os.Bundle;

public class ExtendedSettingsCFragment extends ConfigurablePreferenceFragment {
    public static ExtendedSettingsCFragment newInstance(String title) {
        ExtendedSettingsCFragment fragment = new ExtendedSettingsCFragment();
        fragment.mScreenTitle = title;
        return fragment;
    }

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }




}
