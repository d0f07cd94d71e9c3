package de.talrolor.hawe.econtrol.XMLConfiguration.Entities;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;

import java.util.Arrays;

public class Parameter implements SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * Tag for logging
     */
    private static final String LOG_TAG = "Parameter";

    public static boolean enableImperial = false;

    /**
     * Conversion factors for metric units, selected by input type
     */
    public Float[] converterMetricArray = null;

    /**
     * Conversion factors for imperial units, selected by input type
     */
    public Float[] converterImperialArray = null;

    /**
     * Supplied formatter. May be used for implementing a control to assign the displayed value
     */
    public String[] formatterArray = null;

    public String[] defaultDisplayUnits = null;

    public int inputType = 0;

    public Integer defaultDemoValue = null;

    /**
     * Name of the parameter
     */
    public String name = "";
    /**
     * User visible name of the parameter
     */
    public String displayName = "";
    /**
     * Alternative user visible name
     */
    public String displayName2 = "";
    /**
     * The unit of measurement used in the imperial system
     */
    public String displayUnitImperial = null;

    /**
     * Minimum assignable value
     */
    public int min = 0;

    /**
     * Maximum assignable value
     */
    public int max = 0;

    /**
     * Index for reading/writing values from/to the AJ71 module
     */
    public int indexAJ71 = 0;

    public int index = 0;

    public int subIndex = 0;

    /**
     * States if this parameter is writeable
     */
    public boolean writeable = false;

    /**
     * States if this parameter is readable
     */
    public boolean readable = false;

    /**
     * States if this parameter is available in the scope
     */
    public boolean ScopeAvailable = false;

    /**
     * States if this parameter should be request cyclically
     */
    public boolean cyclic = false;

    /**
     * data type which will be returned by the AJ71
     */
    public String dataType = "";

    /**
     * Content-length of the returned value by the AJ71
     */
    public int dataLength = 0;

    /**
     * Offset provided to present this parameters value. Will be displayed in metric units
     */
    public String offsetMetric = "";

    /**
     * Offset provided to present this parameters value. Will be displayed in imperial units
     */
    public String offsetImperial = "";

    /**
     * List of all possible values
     */
    public String[] values = null;

    /**
     * Optional captions that are assigned to this parameters values. Used for displaying a selection
     */
    public String[] captions = null;

    public Parameter(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.registerOnSharedPreferenceChangeListener(this);

        String value_unit = prefs.getString("pref_units", "metric");

        if (value_unit.equals("imperial")){
            enableImperial = true;
        }


    }

    public String displayUnit(){
        return defaultDisplayUnits.length > this.inputType && defaultDisplayUnits.length > 1 ? defaultDisplayUnits[this.inputType] : ( (enableImperial && displayUnitImperial != null) ? displayUnitImperial : defaultDisplayUnits[0]);
    }

    public Float converter(){
        return enableImperial  ? converterImperial() : converterMetric();
    }

    public Float converterMetric(){
        return this.converterMetricArray.length > this.inputType ? this.converterMetricArray[this.inputType] : this.converterMetricArray[0];
    }

    public Float converterImperial(){
        return this.converterImperialArray.length > this.inputType ? this.converterImperialArray[this.inputType] : this.converterImperialArray[0];
    }

    public String offset(){

        return !enableImperial ? offsetMetric : offsetImperial;
    }
    /**
     * Returns the format string for the current input type
     */
    public String formatter(){
        return formatterArray.length > this.inputType ? formatterArray[this.inputType] : formatterArray[0];
    }

    /**
     * Will search in the values array and returns the caption for the given value
     * @param valueOfCaption requested value for returning the caption
     * @return on success the caption-entry ; failed will be returned a null
     */
    public String captionForValue(String valueOfCaption) {
        if (this.captions!=null) {
            if (captions.length != values.length) {
                if (this.captions.length > 1) {
                    Log.d(LOG_TAG, "captions and values are not matchable");
                }
            } else {
                if (Arrays.asList(this.values).indexOf(valueOfCaption)!=-1) {
                    int index = Arrays.asList(values).indexOf(valueOfCaption);
                    return this.captions[index];
                }
            }
        }
        return null;
    }

    /**
     * Trys to convert the supplied caption to a key or value. Failed = caption is unchanged
     * @param caption value or key that will be converted
     * @return value ; in failed: caption
     */
    public String valueForCaption(String caption) {
        String valueOfCaption = caption;

        if (this.captions!=null) {
            int indexOfCaption = Arrays.asList(this.captions).indexOf(caption);
            if (indexOfCaption!=-1 && indexOfCaption < this.values.length) {
                valueOfCaption = this.values[indexOfCaption];
            }
        }
        return valueOfCaption;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("pref_units".equals(key)){
            if ("imperial".equals(sharedPreferences.getString(key, "metric"))){
                enableImperial = true;
            }
            else if("metric".equals(sharedPreferences.getString(key, "metric"))){
                enableImperial = false;
            }
        }
    }
}
