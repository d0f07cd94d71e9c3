package de.talrolor.hawe.econtrol.Settings;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.preference.Preference;

import de.talrolor.hawe.econtrol.Activities.BinaryReadActivity;
import de.talrolor.hawe.econtrol.Activities.BinaryWriteActivity;
import de.talrolor.hawe.econtrol.Activities.BinaryWriteActivity_fw;
import de.talrolor.hawe.econtrol.Activities.ConfigSendActivity;
import de.talrolor.hawe.econtrol.Activities.ContactActivity;
import de.talrolor.hawe.econtrol.Activities.LicenseActivity;
import de.talrolor.hawe.econtrol.Activities.NavigationActivity;
import de.talrolor.hawe.econtrol.Activities.ParameterEditActivity;
import de.talrolor.hawe.econtrol.Activities.ScopeSelectActivity;
import de.talrolor.hawe.econtrol.Fragments.ConfigurablePreferenceFragment;
import de.talrolor.hawe.econtrol.R;
import de.talrolor.hawe.econtrol.ValveApplication;
import de.talrolor.hawe.econtrol.ValveManagement.ValveManager;
import de.talrolor.hawe.econtrol.ValveManagement.Valves.Valve;
import de.talrolor.hawe.econtrol.XMLConfiguration.Entities.Parameter;
import de.talrolor.hawe.econtrol.XMLConfiguration.Preferences.HAWEPreference;
import de.talrolor.hawe.econtrol.XMLConfiguration.Preferences.HAWEPreferenceListener;
import de.talrolor.hawe.econtrol.XMLConfiguration.ScreenConfigurationManager;

/**
 * SettingsFragment manages display of application options.
 */

public class SettingsFragment extends ConfigurablePreferenceFragment implements HAWEPreferenceListener {

    public static final String HELP_TEXT = "de.motius.hawe.HELP_TEXT";
    private static final String LOG_TAG = "SettingsFragment";

    /**
     * Instance creator.
     * @return Instance.
     */
    public static SettingsFragment newInstance() {

        // Empty instance
        return new SettingsFragment();
    }


    /**
     * Fragment creation lifecycle method.
     * @param savedInstanceState Saved instance state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Setup screen title and read preferences from XML layout.
        mScreenTitle = "Settings";

        super.onCreate(savedInstanceState, true, R.xml.fragment_preference);

        //Inflate custom preference items
        setCustomConfigurationBehaviour();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /*
    *   Lifecycle method that is called when the Fragment is visible to the user and actively running.
    *   This is generally tied to Activity.onResume of the containing Activity's lifecycle.
    * */
     @Override
    public void onResume() {
        super.onResume();

        //Get reference to saved preference when back button pressed.
        Preference namePreference = findPreference("changeName_preference");

        //Set valve name
        if(mValve != null) {
            namePreference.setSummary(mValve.getBleValve().getName());
        }else{
            namePreference.setSummary("-");
        }

        if(getActivity() instanceof NavigationActivity){
            NavigationActivity navAct = (NavigationActivity) getActivity();
            navAct.setChangeListener(SettingsFragment.this);
        }
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
    }

    private void setCustomConfigurationBehaviour(){

        //-------SETTING THE NAME OF THE BLE DEVICE-----
        //Handle chang name event
        //Get reference to saved preference
        Preference namePreference = findPreference("changeName_preference");

        if(namePreference != null) {
            namePreference.setOrder(1);
        }

        //Set valve name
        if(mValve != null) {
            namePreference.setSummary(mValve.getBleValve().getName());
        }else{
            namePreference.setSummary("-");
        }

        //Set on click handling
        namePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {

                //Get parameter edit activity intent and flag new screen start
                Intent intent = new Intent(getContext(), ParameterEditActivity.class);

                intent.putExtra(ParameterEditActivity.typeIdentifier, "String");
                intent.putExtra(ParameterEditActivity.parameterNameIdentifier, "changeName_preference");
                intent.putExtra(ParameterEditActivity.displayNameIdentifier, preference.getTitle());
                intent.putExtra(ParameterEditActivity.newValueIdentifier, ((HAWEPreference) preference).getCurrentValue());

                //Start activity with request code 2.
                ((NavigationActivity) getContext()).startActivityForResult(intent, ParameterEditActivity.activityIdentifier);

                //Return success.
                return true;
            }
        });


        //------CHANGING PASSWORD------
        // Get reference to saved password preference when back button pressed
        Preference passwordPreference = findPreference("password");

        if(passwordPreference != null){
            passwordPreference.setOrder(3);
        }

        //-------APP VERSION--------
        //Read the version name of the installed package.
        String versionName;
        try {
            versionName = getContext().getPackageManager()
                    .getPackageInfo(getContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = getContext().getString(R.string.GLOB_ERR);
        }

        Preference versionPreference = findPreference("version_pref");
        if(versionPreference != null) {
            versionPreference.setOrder(12);
        }
        versionPreference.setSummary(versionName);

        //-------Contact Info-------
        HAWEPreference contact_pref = (HAWEPreference) findPreference("contact_pref");
        if(contact_pref != null) {
            contact_pref.setOrder(14);
        }
        contact_pref.showIndicator(true);

        contact_pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                //Launch the contact activity
                Intent intent = new Intent(getContext(), ContactActivity.class);
                startActivity(intent);
                return true;
            }
        });

        //-------License Info-------
        HAWEPreference lic_pref = (HAWEPreference) findPreference("license_pref");
        if(lic_pref != null) {
            lic_pref.setOrder(13);
        }
        lic_pref.showIndicator(true);

        lic_pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                //Launch the license activity
                Intent intent = new Intent(getContext(), LicenseActivity.class);
                startActivity(intent);
                return true;
            }
        });


        //------DEVICE TYPE------
        HAWEPreference typePreference = (HAWEPreference) findPreference("device_type");
        if(typePreference != null) {
            typePreference.setOrder(2);
        }

        //------CAN SETTINGS------
        HAWEPreference canPreference = (HAWEPreference) findPreference("CAN");
        if(canPreference != null) {
            canPreference.setOrder(5);
        }

        canPreference.showIndicator(true);

        canPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                boolean retVal = false;

                //Attempt to cast the current context to Navigation view.
                Context context = getContext();

                if(context instanceof NavigationActivity){
                    ((NavigationActivity) context).showExtendedSettings("ExtendedSettingsB");

                    retVal = true;
                }

                return retVal;
            }
        });

        //-----EXTENDED SETTINGS-------
        HAWEPreference extendedSettings = (HAWEPreference) findPreference("extended");
        if(extendedSettings != null) {
            extendedSettings.setOrder(4);
            extendedSettings.setVisible(getResources().getBoolean(R.bool.enable_extended_settingsA));
            extendedSettings.showIndicator(true);

            extendedSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    boolean retVal = false;

                    //Attempt to cast the current context to Navigation view.
                    Context context = getContext();

                    if(context instanceof NavigationActivity){
                        ((NavigationActivity) context).showExtendedSettings("ExtendedSettingsA");

                        retVal = true;
                    }

                    return retVal;
                }
            });
        }

        //-----Operational Data Counter Settings-------
        HAWEPreference operationalDataCounterPreference = (HAWEPreference) findPreference("operation_data_conter");
        if(operationalDataCounterPreference != null) {
            operationalDataCounterPreference.setOrder(6);
            operationalDataCounterPreference.setVisible(getResources().getBoolean(R.bool.enable_extended_settingsBDE));
            operationalDataCounterPreference.showIndicator(true);

            operationalDataCounterPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    boolean retVal = false;

                    //Attempt to cast the current context to Navigation view.
                    Context context = getContext();

                    if(context instanceof NavigationActivity){
                        ((NavigationActivity) context).showExtendedSettings("ExtendedSettingsC");

                        retVal = true;
                    }

                    return retVal;
                }
            });
        }

        //-----Debug Variables-------
        HAWEPreference debugvar = (HAWEPreference) findPreference("debugvar");
        if(debugvar != null) {
            debugvar.setOrder(10);
            debugvar.setVisible(getResources().getBoolean(R.bool.enable_extended_settingsBDE));
            debugvar.showIndicator(true);

            debugvar.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    boolean retVal = false;

                    //Attempt to cast the current context to Navigation view.
                    Context context = getContext();

                    if(context instanceof NavigationActivity){
                        ((NavigationActivity) context).showExtendedSettings("ExtendedSettingsE");

                        retVal = true;
                    }

                    return retVal;
                }
            });
        }

        //------Read All Parameters------
        HAWEPreference readParameters = (HAWEPreference) findPreference("read");
        if(readParameters != null) {
            readParameters.setOrder(9);
            readParameters.showIndicator(true);
            readParameters.setVisible(getResources().getBoolean(R.bool.enable_para_read_screen));

            readParameters.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {

                    //Get binary read activity intent and start it
                    Intent intent = new Intent(getContext(), BinaryReadActivity.class);


                    startActivityForResult(intent, 0);

                    return false;
                }
            });
        }

        //------PARAMETER TRANSFER------
        HAWEPreference writeParameters = (HAWEPreference) findPreference("write");
        if(writeParameters != null) {
            writeParameters.setOrder(10);
            writeParameters.showIndicator(true);
            writeParameters.setVisible(getResources().getBoolean(R.bool.enable_para_transfer_screen));

            writeParameters.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {

                    //Get binary transfer activity intent and start it
                    Intent intent = new Intent(getContext(), BinaryWriteActivity.class);


                    startActivityForResult(intent, 0);

                    return false;
                }
            });
        }

        //------Firmware Update------
        HAWEPreference writeFirmware = (HAWEPreference) findPreference("firm");
        if(writeFirmware != null) {
            writeFirmware.setOrder(15);//The bigger the number,the more down below this option will appear on the screen
            writeFirmware.showIndicator(true);
            writeFirmware.setVisible(getResources().getBoolean(R.bool.enable_para_transfer_screen));

            writeFirmware.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {

                    //Get firmware transfer activity intent and start it
                    Intent intent = new Intent(getContext(), BinaryWriteActivity_fw.class);


                    startActivityForResult(intent, 0);

                    return false;
                }
            });
        }

        //------CONFIGURATION SEND------
        HAWEPreference sendParameters = (HAWEPreference) findPreference("send");
        if(sendParameters != null) {
            sendParameters.setOrder(11);
            sendParameters.showIndicator(true);

            sendParameters.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {

                    //Get configuration send activity intent and start it
                    Intent intent = new Intent(getContext(), ConfigSendActivity.class);

                    getContext().startActivity(intent);
                    return false;
                }
            });
        }

        //------SCOPE VIEW------
        HAWEPreference ScopePreference = (HAWEPreference) findPreference("scope");
        if(ScopePreference != null) {
            ScopePreference.setOrder(8);
            ScopePreference.showIndicator(true);

            ScopePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {

                    //Get scope selection activity intent and start it
                    Intent intent = new Intent(getContext(), ScopeSelectActivity.class);

                    getContext().startActivity(intent);
                    return false;
                }
            });
        }
    }


    /**
     * Delegate value to preference, display it and forward it to valve.
     * @param parameterName Identifies configured and found parameter.
     * @param displayValue Value to be displayed, may be null.
     * @param value New value to be set.
     */
    @Override
    public void didChangeValue(String parameterName, String displayValue, String value) {

        if(value.equals("")) {
            //No value returned, for instance by cancel dialog.
            return;
        }

        if(mValve == null){
            ValveManager valveManager = ((ValveApplication) getContext().getApplicationContext()).getValveManager();
            Valve valve = valveManager.getConnectedValve();

            if(valve != null) {
                mValve = valve;
            }
        }

        //Value change depends on parameter (and preference) type.
        HAWEPreference preference = (HAWEPreference) findPreference(parameterName);
        if(parameterName.equals("password")) {

            preference.setSummary(getString(R.string.PASSWORD_SECURED_KEY));
            preference.setOrder(3);

        }else if(parameterName.equals("changeName_preference")){
            if(mValve != null) {

                //Use the display value as name if one was given.
                if(displayValue != null){
                    mValve.getBleValve().writeName(displayValue);
                    mValve.getBleValve().setName(displayValue);
                    preference.setText(displayValue, parameterName);
                }else{
                    mValve.getBleValve().writeName(value);
                    mValve.getBleValve().setName(value);
                    preference.setText(value, parameterName);
                }
            }
        }else if(displayValue != null){
            preference.setText(value, parameterName);
        }else{
            preference.setText(value, parameterName);
        }

        //Value change can only happen if configuration is available.
        ValveApplication application = (ValveApplication) getActivity().getApplication();
        ScreenConfigurationManager configurationManager = application.getScreenConfigurationManager();

        //Finally value has to be forwarded to valve for saving.
        Parameter parameter = configurationManager.getParameter(parameterName);
        if(parameter != null) {

            //Get value to be sent to device.
            int newValue = Integer.parseInt(value);

            super.newValueForParameter(parameter, newValue);
        }
    }
}
