/*
 * Builds Android support-library preference rows for valve parameters and for the input/output
 * selector rows, and wires each row's click to the activity that edits it. getPreference resolves
 * a localized title from the parameter's display name. For writeable parameters it attaches a
 * listener that opens either a picker, when there are several allowed values, or a free edit
 * screen otherwise. When the connected valve already has a non-zero password, a password check
 * dialog comes before that edit screen. getInputSelection builds fixed two-choice picker rows for
 * the Inputs and Output screens, and all launches go through a NavigationActivity with
 * startActivityForResult.
 */
package de.talrolor.hawe.econtrol.XMLConfiguration;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceScreen;
import android.view.View;
import android.widget.EditText;

import de.talrolor.hawe.econtrol.Activities.NavigationActivity;
import de.talrolor.hawe.econtrol.Activities.ParameterEditActivity;
import de.talrolor.hawe.econtrol.R;
import de.talrolor.hawe.econtrol.Settings.PickerPreferenceActivity;
import de.talrolor.hawe.econtrol.ValveApplication;
import de.talrolor.hawe.econtrol.ValveManagement.Valves.Valve;
import de.talrolor.hawe.econtrol.XMLConfiguration.Entities.Parameter;
import de.talrolor.hawe.econtrol.XMLConfiguration.Preferences.HAWEPreference;

public class PreferenceFactory {

    /**
     * Returns null when the parameter or its data type is null, or when the type is not uint32,
     * sint16 or boolean. Otherwise it returns a HAWEPreference keyed by parameter.name, carrying
     * the parameter and titled with its resolved display name. The screen only supplies the
     * context for constructing the preference, while the separate context argument drives resource
     * lookups and activity launches.
     */
    public static Preference getPreference(final PreferenceScreen screen, final Parameter parameter, final Context context) {

        if (parameter == null) {
            return null;
        }

        final String dataType = parameter.dataType;
        if (dataType == null) {
            return null;
        } else switch (dataType) {

            case "uint32":
            case "sint16":
            case "boolean": {

                //Leerzeichen durch Unterstriche ersetzen für Callname Suche
                char[] paramLetters = parameter.displayName.toCharArray();
                for (int i = 0; i < paramLetters.length; i++) {
                    if (paramLetters[i] == ' ') {
                        paramLetters[i] = '_';
                    }
                }
                // Example: a display name of "Max Flow" becomes the resource key "Max_Flow", which
                // is then looked up as a string resource in the app package.
                String attributeKey = String.copyValueOf(paramLetters);

                // getIdentifier yields 0 when no string resource has that name, and getString(0)
                // then throws; the catch turns that into a visible error title instead of failing
                // the whole screen.
                int resID = context.getResources().getIdentifier(attributeKey, "string", context.getPackageName());
                String displayName;
                try {
                    displayName = context.getString(resID);
                } catch (Exception e) {
                    displayName = "ERROR retrieving Parameter name for " + attributeKey + "\n";
                }
                // A final copy is needed so the anonymous click listener below can capture the
                // resolved title.
                final String passedDisplayName = displayName;

                HAWEPreference newPref;
                // Read-only parameters get a plain preference with no click listener, so tapping
                // them opens nothing.
                if (parameter.writeable) {

                    newPref = new HAWEPreference(screen.getContext());

                    newPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(final Preference preference) {
                                // Activities are only launched from a NavigationActivity, since
                                // the result is delivered back to it. With any other context the
                                // click is still reported as handled, but nothing opens.
                                if (context instanceof NavigationActivity) {

                                    if (parameter.values != null && parameter.values.length > 1) { //Dropdown auswahl, bei mehr als 1 Wert
                                        // The picker receives the internal name, the localized
                                        // title and the row's current value, plus two parallel
                                        // arrays: labels to display and the raw values to return.
                                        Intent iSettings = new Intent(context, PickerPreferenceActivity.class);
                                        iSettings.putExtra(PickerPreferenceActivity.nameIdentifier, parameter.name);
                                        iSettings.putExtra(PickerPreferenceActivity.parameterNameIdentifier, passedDisplayName);
                                        iSettings.putExtra(PickerPreferenceActivity.currentValueIdentifier, ((HAWEPreference) preference).getCurrentValue());

                                        String[] displayValues = parameter.captions;
                                        String[] displayNameStrings = new String[parameter.captions.length];

                                        if (displayValues.length != parameter.values.length) { //wenn nicht alles auch captions hat
                                            displayNameStrings = new String[parameter.values.length];
                                            // When captions don't match the values one-to-one,
                                            // each label is the raw value followed by the unit,
                                            // which is localized if a string resource of that name
                                            // exists. Example: values {"10","20"} with unit "bar"
                                            // and no such resource give "10 bar" and "20 bar".
                                            int resID = context.getResources().getIdentifier(parameter.displayUnit(), "string", context.getApplicationContext().getPackageName());
                                            String displayUnit = resID != 0 ? context.getString(resID) : parameter.displayUnit();

                                            for (int i = 0; i < displayNameStrings.length; i++) {
                                                displayNameStrings[i] = parameter.values[i] + " " + displayUnit;
                                            }
                                        } else {
                                            // With one caption per value, each caption is treated
                                            // as a resource name and replaced by its localized
                                            // text, or shown as written when no resource exists.
                                            for (int i = 0; i < displayValues.length; i++) {
                                                int resourceID = context.getResources().getIdentifier(displayValues[i], "string", context.getApplicationContext().getPackageName());
                                                displayNameStrings[i] = resourceID != 0 ? context.getResources().getString(resourceID) : displayValues[i];
                                            }
                                        }


                                        iSettings.putExtra(PickerPreferenceActivity.displayArray, displayNameStrings);
                                        iSettings.putExtra(PickerPreferenceActivity.valueArray, parameter.values);
                                        ((NavigationActivity) context).startActivityForResult(iSettings, PickerPreferenceActivity.activityIdentifier);
                                    } else { //one value or empty
                                        // Zero or one allowed value means free entry, so the edit
                                        // screen opens instead of a picker; its type extra tells
                                        // it how to treat the input.
                                        Intent iSettings = new Intent(context, ParameterEditActivity.class);

                                        // The parameter named "password" gets the type "password"
                                        // whatever its declared data type.
                                        if (parameter.name.equals("password")) {

                                            iSettings.putExtra(ParameterEditActivity.typeIdentifier, "password");
                                        } else {
                                            iSettings.putExtra(ParameterEditActivity.typeIdentifier, dataType);
                                        }

                                        iSettings.putExtra(ParameterEditActivity.parameterNameIdentifier, parameter.name);
                                        iSettings.putExtra(ParameterEditActivity.displayNameIdentifier, passedDisplayName);
                                        iSettings.putExtra(ParameterEditActivity.newValueIdentifier, ((HAWEPreference) preference).getCurrentValue());

                                        // The connected valve is fetched from the application's
                                        // valve manager at click time, so the check uses the valve
                                        // connected when the row is tapped, not when it was built.
                                        final Valve connectedValve = ((ValveApplication) context.getApplicationContext()).getValveManager().getConnectedValve();

                                        // A stored password of 0 counts as none set and skips the
                                        // dialog. Otherwise the user must first re-enter the
                                        // current password, compared as its decimal string.
                                        if (parameter.name.equals("password") && connectedValve.getBleValve().getPassword() != 0) {
                                            showPasswordDialog(context, "" + connectedValve.getBleValve().getPassword(), iSettings);
                                        } else { //handle password normal case
                                            ((NavigationActivity) context).startActivityForResult(iSettings, ParameterEditActivity.activityIdentifier);

                                        }
                                        
                                    } //handle any other parameter request
                                } //only things from activity possible
                                return true;
                            }
                        });
                    } else { //else: read only settings
                        newPref = new HAWEPreference(screen.getContext());
                    }

                    // The key is the internal parameter name, not the localized title, so it stays
                    // the same across languages.
                    newPref.setKey(parameter.name);
                    newPref.setParameter(parameter);
                    newPref.setTitle(displayName);

                    return newPref;
                }
            default:
                return null;
        }
    }

	/**
	 * Asks for the valve's current password before allowing a change, and back presses or outside
	 * taps can't dismiss it, only its buttons. The intent is launched only when the typed text
	 * exactly equals the expected string. An empty or different entry shows a separate error
	 * dialog and closes this one, so the user has to tap the row again to retry.
	 */
	private static void showPasswordDialog(final Context context, final String password, final Intent intent) {

		final View dialogView = View.inflate(context, R.layout.valve_password_dialog_layout, null);
		new AlertDialog.Builder(context, R.style.RedDialogTheme).setView(dialogView)
				.setTitle(R.string.ALERT_PW_CHANGE_TITLE).setMessage(R.string.ALERT_PW_CHANGE_MESSAGE)
				.setCancelable(false).setPositiveButton(R.string.ALERT_PW_CHANGE_CONFIRM, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The field is read from the inflated layout when the button is pressed, so it
                // gets the text entered up to that moment.
                final EditText passwordView = (EditText) dialogView.findViewById(R.id.dialog_password_edittext);
                String passwordString = String.valueOf(passwordView.getText());

                if (passwordString.isEmpty()) {
                    showWrongPasswordDialog(context);
                    dialog.cancel();
                } else if (!passwordString.equals(password)) {
                    showWrongPasswordDialog(context);
                    dialog.cancel();
                } else {
                    dialog.dismiss();
                    ((NavigationActivity) context).startActivityForResult(intent, ParameterEditActivity.activityIdentifier);
                }
            }
        }).setNegativeButton(R.string.ALERT_PW_CHANGE_CANCEL, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			}).show();
	}

	/**
	 * Shows a notice that the password was wrong; its only button closes it and triggers nothing
	 * else.
	 */
	private static void showWrongPasswordDialog(final Context context) {

		new AlertDialog.Builder(context, R.style.RedDialogTheme).setTitle(R.string.ALERT_PW_CHANGE_WRONG)
				.setPositiveButton(R.string.OK_BUTTON, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        }).show();
	}


    /**
     * Returns a selector row for the Inputs1/Inputs2 and OutputA/OutputB screens, and null for any
     * other screen name. Each row opens a picker with two fixed labels and the values from the
     * matching array resource. It passes the current screen name as the selected value and asks
     * the picker to show names.
     */
    public static HAWEPreference getInputSelection(String forScreen, final Context context) {

        switch (forScreen) {
            case "Inputs1":
            case "Inputs2": {
                String title = context.getString(R.string.Input_KEY);
                final String currentScreen = forScreen;
                HAWEPreference newPref = new HAWEPreference(context);
                // Only the input row turns off text editing; the output row keeps the default.
                newPref.textEditable = false;
                newPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        if (context instanceof NavigationActivity) {
                            Intent iSettings = new Intent(context, PickerPreferenceActivity.class);

                            String[] displayStrings = {context.getString(R.string.Input1_KEY), context.getString(R.string.Input2_KEY)};

                            iSettings.putExtra(PickerPreferenceActivity.displayArray, displayStrings);
                            iSettings.putExtra(PickerPreferenceActivity.valueArray, context.getResources().getStringArray(R.array.Inputs_value));
                            iSettings.putExtra(PickerPreferenceActivity.parameterNameIdentifier, context.getString(R.string.Input_KEY));
                            iSettings.putExtra(PickerPreferenceActivity.currentValueIdentifier, currentScreen);
                            iSettings.putExtra(PickerPreferenceActivity.showNameIdentifier, true);

                            ((NavigationActivity) context).startActivityForResult(iSettings, PickerPreferenceActivity.activityIdentifier);
                        }
                        return true;
                    }
                });

                newPref.setTitle(title);
                // Splitting on the prefix leaves the suffix in the second slot, so "Inputs2" gives
                // {"", "2"} and the subtitle becomes the localized Input word followed by " 2".
                // The length check covers names with nothing after the prefix.
                final String[] splitTitle = forScreen.split("Inputs");
                if (splitTitle.length > 1) {
                    String subtitle = context.getString(R.string.Input) + " " + splitTitle[1];
                    newPref.setTextWithoutParam(subtitle);
                }

                newPref.showIndicator(true);
                return newPref;
            }
            case "OutputA":
            case "OutputB": {
                String title = context.getString(R.string.Output_KEY);
                final String currentScreen = forScreen;
                HAWEPreference newPref = new HAWEPreference(context);
                newPref.setTitle(title);
                newPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        if (context instanceof NavigationActivity) {
                            Intent iSettings = new Intent(context, PickerPreferenceActivity.class);

                            String[] displayStrings = {context.getString(R.string.OutputA_KEY), context.getString(R.string.OutputB_KEY)};

                            iSettings.putExtra(PickerPreferenceActivity.displayArray, displayStrings);
                            iSettings.putExtra(PickerPreferenceActivity.valueArray, context.getResources().getStringArray(R.array.Outputs_value));
                            iSettings.putExtra(PickerPreferenceActivity.parameterNameIdentifier, context.getString(R.string.Output_KEY));
                            iSettings.putExtra(PickerPreferenceActivity.currentValueIdentifier, currentScreen);
                            iSettings.putExtra(PickerPreferenceActivity.showNameIdentifier, true);

                            ((NavigationActivity) context).startActivityForResult(iSettings, PickerPreferenceActivity.activityIdentifier);
                        }
                        return true;
                    }
                });

                // Same suffix extraction as for inputs: "OutputB" split on "Output" gives {"",
                // "B"}, so the subtitle ends in " B".
                final String[] splitTitle = forScreen.split("Output");
                if (splitTitle.length > 1) {
                    String subtitle = context.getString(R.string.Output) + " " + splitTitle[1];
                    newPref.setTextWithoutParam(subtitle);
                }

                newPref.showIndicator(true);
                return newPref;
            }
        }
        return null;
    }

}
