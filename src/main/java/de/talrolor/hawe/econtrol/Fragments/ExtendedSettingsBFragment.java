/*
 * Wires a settings screen so that each writable parameter with a value list opens a picker, and
 * applies the picked value back to the screen and to the valve configuration. In onCreate,
 * setCustomConfigurationBehaviour reads the ScreenConfiguration for this screen's title and
 * attaches one shared click listener to every qualifying preference. That listener packs the name,
 * label, current value, values and display captions into an Intent for PickerPreferenceActivity,
 * started through the hosting NavigationActivity. When a choice comes back, didChangeValue updates
 * the preference text and passes the integer value to the base class.
 */
package de.talrolor.hawe.econtrol.Fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.preference.Preference;

import de.talrolor.hawe.econtrol.Activities.NavigationActivity;
import de.talrolor.hawe.econtrol.Settings.PickerPreferenceActivity;
import de.talrolor.hawe.econtrol.ValveApplication;
import de.talrolor.hawe.econtrol.ValveManagement.ValveManager;
import de.talrolor.hawe.econtrol.ValveManagement.Valves.Valve;
import de.talrolor.hawe.econtrol.XMLConfiguration.Entities.Category;
import de.talrolor.hawe.econtrol.XMLConfiguration.Entities.Parameter;
import de.talrolor.hawe.econtrol.XMLConfiguration.Entities.ScreenConfiguration;
import de.talrolor.hawe.econtrol.XMLConfiguration.Preferences.HAWEPreference;
import de.talrolor.hawe.econtrol.XMLConfiguration.ScreenConfigurationManager;

public class ExtendedSettingsBFragment extends ConfigurablePreferenceFragment{
    /**
     * The title stored here is what setCustomConfigurationBehaviour later reads through
     * getScreenTitle to find the screen configuration.
     */
    public static ExtendedSettingsBFragment newInstance(String title) {
        ExtendedSettingsBFragment fragment = new ExtendedSettingsBFragment();
        fragment.mScreenTitle = title;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must follow super.onCreate, because the method calls findPreference for each configured
        // parameter and those preferences have to exist by then.
        setCustomConfigurationBehaviour();
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    private void setCustomConfigurationBehaviour() {
        Preference.OnPreferenceClickListener listener = new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getContext(), PickerPreferenceActivity.class);

                // Set parameter name identifier
                int id = getResources().getIdentifier(
                        ((HAWEPreference)preference).getParameter().displayName,
                        "string",
                        getContext().getPackageName()
                );

                intent.putExtra(
                        PickerPreferenceActivity.nameIdentifier,
                        ((HAWEPreference) preference).getParameter().name
                );

                // The picker title is the localized text of displayName; getIdentifier yields 0
                // for an unknown resource name, and getString(0) then throws
                // Resources.NotFoundException.
                intent.putExtra(
                        PickerPreferenceActivity.parameterNameIdentifier,
                        getString(id)
                );

                // Set current value identifier
                intent.putExtra(
                        PickerPreferenceActivity.currentValueIdentifier,
                        ((HAWEPreference) preference).getCurrentValue()
                );

                if (preference instanceof HAWEPreference) {
                    Parameter param = ((HAWEPreference)preference).getParameter();
                    String[] values = param.values;

                    intent.putExtra(PickerPreferenceActivity.valueArray, param.values);

                    String[] captions;
                    // With no captions, or a blank first caption, each label is the value plus the
                    // localized display unit, e.g. value "5" with a unit resource reading U gives
                    // "5 U". Otherwise each caption is a string resource name resolved to its
                    // text, so the display array then has captions.length entries, not
                    // values.length.
                    if (param.captions.length == 0 || param.captions[0].equals("")) {
                        captions = new String[param.values.length];
                        for (int i = 0; i < captions.length; i++) {
                            int unit_id = getContext().getResources().getIdentifier(
                                    param.displayUnit(),
                                    "string",
                                    getContext().getPackageName());
                            String result = ""+param.values[i] + " " + getContext().getString(unit_id);
                            captions[i] = result;
                        }
                    }
                    else {
                        captions = new String[param.captions.length];
                        for (int i = 0; i < captions.length; i++) {
                            int caption_id = getContext().getResources().getIdentifier(
                                    param.captions[i],
                                    "string",
                                    getContext().getPackageName());
                            captions[i] = getContext().getString(caption_id);
                        }
                    }
                    intent.putExtra(PickerPreferenceActivity.displayArray, captions);
                }

                intent.putExtra(
                        PickerPreferenceActivity.showNameIdentifier,
                        false
                );

                // The context must be a NavigationActivity or the cast throws; because the
                // activity starts the picker, the result arrives in the activity's
                // onActivityResult, not this fragment's.
                NavigationActivity activity = (NavigationActivity) getContext();
                activity.startActivityForResult(intent, PickerPreferenceActivity.activityIdentifier);
                return true;
            }
        };

        ValveApplication app = (ValveApplication) getContext().getApplicationContext();
        ScreenConfigurationManager screenConfigurationManager = app.getScreenConfigurationManager();

        ScreenConfiguration configuration = screenConfigurationManager.getConfiguration(getScreenTitle());

        for (Category cat: configuration.getCategories()) {
            for (Parameter p: cat.getParameters()
                    ) {
                // A parameter has values or captions only if its array is non-empty and the first
                // entry is not blank; later entries are not checked.
                boolean hasValues = false;
                boolean hasCaptions = false;

                if (p.values.length > 0 && !p.values[0].equals("")) {
                    hasValues = true;
                }

                if ((p.captions.length > 0 && !p.captions[0].equals(""))) {
                    hasCaptions = true;
                }

                // Only writable parameters with a choice list get the picker. findPreference must
                // find a preference keyed by p.name, or the call below throws
                // NullPointerException.
                if (p.writeable && (hasValues || hasCaptions)) {
                    Preference pref = findPreference(p.name);
                    pref.setOnPreferenceClickListener(listener);
                }
            }
        }
    }

    @Override
    public void didChangeValue(String title, String caption, String value) {
        // An empty value is ignored entirely, leaving both the displayed text and the stored value
        // unchanged.
        if (!value.equals("")) {
            // Fills the inherited mValve only when none is held yet and a valve is connected; a
            // null from getConnectedValve leaves it null.
            if (mValve == null) {
                ValveApplication app = ((ValveApplication) getContext().getApplicationContext());
                ValveManager manager = app.getValveManager();
                Valve valve = manager.getConnectedValve();
                if (valve != null) {
                    mValve = valve;
                }
            }

            HAWEPreference pref = (HAWEPreference) findPreference(title);
            if (caption != null) {
                pref.setText(caption, title);
            } else {
                pref.setText(value, title);
            }

            ValveApplication app = (ValveApplication) getActivity().getApplication();
            ScreenConfigurationManager screenConfigurationManager = app.getScreenConfigurationManager();
            Parameter parameter = screenConfigurationManager.getParameter(title);

            if (parameter != null) {
                // value must be a decimal integer string or parseInt throws NumberFormatException;
                // titles with no matching parameter update only the displayed text.
                int newValue = Integer.parseInt(value);
                super.newValueForParameter(parameter, newValue);
            }
        }
    }
}
