/*
 * Drives an initial setup screen where the user picks values for five fixed parameters and changes
 * the device name before the setup activity may save them. setCustomConfigurationBehaviour
 * attaches listeners that open ParameterEditActivity for the name and the password, and
 * PickerPreferenceActivity for the rest, each started through the hosting InitialSetupActivity.
 * Results come back through didChangeValue, which updates summaries, marks each parameter as set
 * along with its integer value, and stores the new name. Once every tracked parameter is set and
 * the name has been changed, the values and the name go to InitialSetupActivity and its save
 * button is shown.
 */
package de.talrolor.hawe.econtrol.Settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceScreen;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;

import de.talrolor.hawe.econtrol.Activities.ParameterEditActivity;
import de.talrolor.hawe.econtrol.Fragments.ConfigurablePreferenceFragment;
import de.talrolor.hawe.econtrol.R;
import de.talrolor.hawe.econtrol.ValveApplication;
import de.talrolor.hawe.econtrol.ValveManagement.ValveManager;
import de.talrolor.hawe.econtrol.ValveManagement.Valves.Valve;
import de.talrolor.hawe.econtrol.XMLConfiguration.Entities.Parameter;
import de.talrolor.hawe.econtrol.XMLConfiguration.Preferences.HAWEPreference;
import de.talrolor.hawe.econtrol.XMLConfiguration.Preferences.HAWEPreferenceListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class InitalSetupFragment extends ConfigurablePreferenceFragment implements HAWEPreferenceListener {

    /**
     * Per preference key, whether a value has been chosen; seeded with false for the five
     * identifiers and flipped to true in didChangeValue.
     */
    Map<String, Boolean> mParameterWasSet = new HashMap<>();
    /**
     * Chosen integer values by key, handed by reference to InitialSetupActivity once everything is
     * set.
     */
    Map<String, Integer> mParameterValues = new HashMap<>();
    /**
     * Becomes true on any result for changeName_preference and is never reset here.
     */
    boolean mNameWasSet = false;
    /**
     * Replaced by the connected valve's BLE name in setNamePreference, then by the edited name.
     */
    String mNewName = "";

    public InitalSetupFragment() {
        mScreenTitle = "InitialSetup_Andr";
    }

    public static InitalSetupFragment newInstance(String title) {
        InitalSetupFragment fragment = new InitalSetupFragment();
        fragment.mScreenTitle = title;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate is given the fragment_initial_setup XML;
        // setCustomConfigurationBehaviour must come after it, since it looks up and casts those
        // preferences by key.
        super.onCreate(savedInstanceState, false, R.xml.fragment_initial_setup);
        setCustomConfigurationBehaviour();
    }

    @Override
    public void onResume() {
        super.onResume();
        PreferenceScreen screen = getPreferenceScreen();

        // Each resume clears the text of the five preferences, but mParameterWasSet and
        // mParameterValues are kept, so earlier choices still count toward enabling save.
        String[] identifiers = new String[]{
                "init_coils",
                "init_vcc",
                "init_ctrl",
                "init_valves",
                "password"
        };

        for (String id: identifiers) {
            HAWEPreference haweP = (HAWEPreference) screen.findPreference(id);
            haweP.setText("", haweP.getParameter().name);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result code 2 leads to the success dialog, and only when the host is an
        // InitialSetupActivity; other codes are ignored.
        if (resultCode == 2) {
            Context ctx = getContext();
            if (ctx instanceof InitialSetupActivity) {
                ((InitialSetupActivity) ctx).success_dialog();
            }
        }
    }

    private void setNamePreference() {
        HAWEPreference pref = (HAWEPreference) findPreference("changeName_preference");
        pref.showIndicator(true);

        ValveApplication app = (ValveApplication) getContext().getApplicationContext();
        ValveManager manager = app.getValveManager();
        Valve valve = manager.getConnectedValve();
        // With no connected valve mNewName keeps its current value, so the editor opens with an
        // empty or previously edited name.
        if (valve != null) {
            mNewName = valve.getBleValve().getName();
        }

        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Context ctx = getContext();
                Intent intent = new Intent(ctx, ParameterEditActivity.class);

                // Started by the host with request code 2, so the host's onActivityResult gets the
                // result; the cast requires an InitialSetupActivity context.
                intent.putExtra(ParameterEditActivity.typeIdentifier, "String");
                intent.putExtra(ParameterEditActivity.parameterNameIdentifier, "changeName_preference");
                intent.putExtra(ParameterEditActivity.displayNameIdentifier, preference.getTitle());
                intent.putExtra(ParameterEditActivity.newValueIdentifier, mNewName);

                ((InitialSetupActivity) getContext()).startActivityForResult(intent, ParameterEditActivity.activityIdentifier);
                return true;
            }
        });
    }

    private void setCustomConfigurationBehaviour() {
        setNamePreference();
        PreferenceScreen screen = getPreferenceScreen();

        String[] identifiers = new String[]{
                "init_coils",
                "init_vcc",
                "init_ctrl",
                "init_valves",
                "password"
        };

        // Each key gets its text cleared, a text editor for the password or a picker otherwise,
        // and is registered as not yet set, so all five must be chosen before save appears.
        for (String id: identifiers) {
            HAWEPreference haweP = (HAWEPreference) screen.findPreference(id);
            haweP.setText("", haweP.getParameter().name);

            Parameter param = haweP.getParameter();
            // The branch is chosen by the parameter's name, not by the preference key.
            if ("password".equals(haweP.getParameter().name)) {
                setPasswordPreferenceOnClickListener(haweP, param);
            } else {
                setPreferenceClickListener(haweP, param);
            }
            mParameterWasSet.put(id, false);
        }
    }

    private void setPasswordPreferenceOnClickListener(final HAWEPreference preference, final Parameter param) {
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference pref) {
                Context ctx = getContext();
                Intent intent = new Intent(ctx, ParameterEditActivity.class);

                intent.putExtra(ParameterEditActivity.typeIdentifier, "password");
                intent.putExtra(ParameterEditActivity.parameterNameIdentifier, param.name);
                intent.putExtra(ParameterEditActivity.displayNameIdentifier, getString(R.string.PASSWORD_KEY));
                // The current value is read at click time, so it reflects the latest result.
                intent.putExtra(ParameterEditActivity.newValueIdentifier, ((HAWEPreference)pref).getCurrentValue());

                ((InitialSetupActivity)getContext()).startActivityForResult(intent, ParameterEditActivity.activityIdentifier);
                return true;
            }
        });
    }

    private void setPreferenceClickListener(final HAWEPreference preference, final Parameter param) {
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference pref) {
                Context ctx = getContext();
                Intent intent = new Intent(ctx, PickerPreferenceActivity.class);

                // Display captions for selection
                String[] values = new String[param.values.length];
                // Labels are caption resources indexed by values, so captions needs at least as
                // many entries as values; e.g. three values with two captions throws
                // ArrayIndexOutOfBoundsException at i = 2.
                for (int i = 0; i < values.length; i++) {
                    int id = getContext().getResources().getIdentifier(
                            param.captions[i],
                            "string",
                            getContext().getPackageName());
                    values[i] = getContext().getString(id);
                }
                intent.putExtra(PickerPreferenceActivity.displayArray, values);

                // Supply value array
                intent.putExtra(PickerPreferenceActivity.valueArray, param.values);

                // Supply preference identifier
                intent.putExtra(PickerPreferenceActivity.preferenceIDIdentifier, param.name);

                // Supply parameter name string
                intent.putExtra(PickerPreferenceActivity.parameterNameIdentifier, pref.getTitle());

                // Supply current value
                intent.putExtra(
                        PickerPreferenceActivity.currentValueIdentifier,
                        ((HAWEPreference)pref).getCurrentValue()
                );

                intent.putExtra(PickerPreferenceActivity.showNameIdentifier, false);

                ((InitialSetupActivity)ctx).startActivityForResult(
                        intent,
                        PickerPreferenceActivity.activityIdentifier
                );
                return true;
            }
        });
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.initial_setup_topbar, menu);
    }


    @Override
    public void didChangeValue(String s, String caption, String value) {
        super.didChangeValue(s, caption, value);

        Log.d("Init", "Did change value for " + s);

        PreferenceScreen screen = getPreferenceScreen();
        HAWEPreference preference = (HAWEPreference) screen.findPreference(s);

        // For the name, a caption when present becomes mNewName while the summary always shows
        // value; the save check below then runs as for the other parameters.
        if (s.equals("changeName_preference")) {
            if (caption != null) {
                mNameWasSet = true;
                mNewName = caption;
                preference.setSummary(value);
            } else {
                mNameWasSet = true;
                mNewName = value;
                preference.setSummary(value);
            }
        } else {
            Log.d("Init", "Pref " + preference.getTitle());
            // The summary prefers the caption and falls back to the raw value.
            if (caption != null) {
                preference.setSummary(caption);
            } else {
                preference.setSummary(value);
            }

            // Remember which parameters have already been set
            mParameterWasSet.put(s, true);
            // value must parse as an integer or Integer.valueOf throws before the save check; a
            // repeated result for the same key overwrites its entry.
            mParameterValues.put(s, Integer.valueOf(value));
        }

            // Show save button that enables transfer to valve app
            for (String key : mParameterWasSet.keySet()) {
                // Any key still false ends the method early; e.g. after four of five picks the
                // loop returns at the missing one and save stays hidden.
                if (!mParameterWasSet.get(key)) {
                    return;
                }
            }

            // Save is enabled only if the name was also set; the activity gets the same map
            // object, so later changes here are visible to it.
            if (mNameWasSet) {
                Context ctx = getContext();
                if (ctx instanceof InitialSetupActivity) {
                    ((InitialSetupActivity) ctx).showSaveButton(true);
                    ((InitialSetupActivity) ctx).mParameterValues = mParameterValues;
                    ((InitialSetupActivity) ctx).mNewDeviceName = mNewName;
                }
            }
    }
    
}
