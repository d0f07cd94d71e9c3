/*
 * Preference screen with no behaviour of its own: newInstance sets the title that the base class
 * uses, and onCreate simply calls super.
 */
package de.talrolor.hawe.econtrol.Fragments;

import android.os.Bundle;

public class ExtendedSettingsDFragment extends ConfigurablePreferenceFragment {
    public static ExtendedSettingsDFragment newInstance(String title) {
        ExtendedSettingsDFragment fragment = new ExtendedSettingsDFragment();
        fragment.mScreenTitle = title;
        return fragment;
    }

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
