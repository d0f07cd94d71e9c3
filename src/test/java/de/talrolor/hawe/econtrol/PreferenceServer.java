package de.talrolor.hawe.econtrol;

import android.support.v7.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

/** Points the app's parameter-server setting at an address on this machine. */
public class PreferenceServer {
    public static void pointAt(String address) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_parameter_server", address).commit();
    }
}
