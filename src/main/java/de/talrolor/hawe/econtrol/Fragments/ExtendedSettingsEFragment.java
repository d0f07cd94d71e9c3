/*
 * Thin preference screen: newInstance stores the screen title on the new fragment, and onCreate
 * leaves all setup to the base class.
 */
package de.talrolor.hawe.econtrol.Fragments;

import android.os.Bundle;

public class ExtendedSettingsEFragment extends ConfigurablePreferenceFragment {
    public static ExtendedSettingsEFragment newInstance(String title) {
        ExtendedSettingsEFragment fragment = new ExtendedSettingsEFragment();
        fragment.mScreenTitle = title;
        return fragment;
    }

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
