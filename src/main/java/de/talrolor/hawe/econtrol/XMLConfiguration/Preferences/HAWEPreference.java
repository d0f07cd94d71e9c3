/*
 * Shows one device parameter as a row with a custom layout: a title, a value text and an indicator
 * image. Values and colours come through setText and setSummaryViewColor and are stored in two
 * static maps keyed by the parameter's indexAJ71. onBindViewHolder rebuilds the row from those
 * maps each time the view is bound, so a value set before binding, or before a rebind, is still
 * shown. setParameter must be called before values can be cached or shown. flushValueCache drops
 * every cached value and colour at once.
 */
package de.talrolor.hawe.econtrol.XMLConfiguration.Preferences;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.talrolor.hawe.econtrol.R;
import de.talrolor.hawe.econtrol.XMLConfiguration.Entities.Parameter;

import java.util.HashMap;

public class HAWEPreference extends Preference {

    /**
     * Shared by all instances and keyed only by indexAJ71, so two preferences whose parameters
     * share an index read and overwrite the same entry.
     */
    static HashMap<Integer, String> sValueMap = new HashMap<Integer, String>();
    static HashMap<Integer, Integer> sColorMap = new HashMap<Integer, Integer>();
    public boolean textEditable = true;

    private TextView mSummaryView = null;
    private ImageView mIndicatorView = null;
    private String mSummaryText = "";
    private boolean mIndicatorViewVisible = false;
    private Parameter mParameter = null;

    Typeface fontStyle;

    public Parameter getParameter(){
        return mParameter;
    }

    public void setParameter(Parameter p){
        mParameter = p;
    }


    public HAWEPreference(Context context) {
        super(context);
        setLayoutResource(R.layout.hawe_preference);
    }

    public HAWEPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.hawe_preference);
    }

    public HAWEPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayoutResource(R.layout.hawe_preference);
    }

    @Override
    public void setSummary(CharSequence summary)
    {
        // Sends the text to the custom value view instead of the base summary.
        setTextWithoutParam(summary.toString());
    }

    @Override
    public void setSummary(int summaryResId)
    {
        setTextWithoutParam(getContext().getString(summaryResId));
    }


    @Override
    public void onBindViewHolder(PreferenceViewHolder rootView){

        super.onBindViewHolder(rootView);
        TextView titleView = (TextView) rootView.findViewById(android.R.id.title);

        // The typeface is loaded from assets on the first bind of each instance and then reused.
        if(fontStyle == null){
            fontStyle = Typeface.createFromAsset(
                    getContext().getApplicationContext().getAssets(), "fonts/OfficinaSansStd-Book_0.otf");
        }

        titleView.setTypeface(fontStyle);
        titleView.setTextSize(20);


        mSummaryView = (TextView)rootView.findViewById(R.id.pref_value);
        // Starts from the plain summary text, which stays in place when the cached value is an
        // empty string.
        mSummaryView.setText(mSummaryText);
        mSummaryView.setTextSize(20);
        int defaultColor = ContextCompat.getColor(getContext(), R.color.text_darkgray);

        mSummaryView.setTextColor(defaultColor);



        mIndicatorView = (ImageView)rootView.findViewById(R.id.indicator);
        //check if text is editable

        if(textEditable && mParameter!= null)
        {
            //apply font to the value
            mSummaryView.setTypeface(fontStyle);

            //get cached value from static map
            String value = sValueMap.get(mParameter.indexAJ71);


            // A parameter with no cached value shows "-" until setText stores one.
            if (value == null) {
                mSummaryView.setText("-");
            } else if (!"".equals(value)) {
                mSummaryView.setText(value);
            }

            // The cached colour overrides the default grey set above, but only for editable rows
            // that have a parameter.
            Integer colorId = sColorMap.get(mParameter.indexAJ71);
            if (colorId != null)
            {
                mSummaryView.setTextColor(colorId.intValue());
            }

            //disable indicator if this paramter is marked as read only
            if (mParameter.writeable && mIndicatorView != null) {
                mIndicatorView.setVisibility(View.VISIBLE);
            } else if (mIndicatorView != null) {
                mIndicatorView.setVisibility(View.GONE);
            }
        }else if(mIndicatorView != null){
            mIndicatorView.setVisibility(View.GONE);
        }

        //if indicator flag is set, show it, and set other text size for text view
        if(mIndicatorViewVisible && mIndicatorView != null){
            mIndicatorView.setVisibility(View.VISIBLE);
            mSummaryView.setTextSize(18.5f);
        }
    }


    /*
        Set text to summary view if this parameter is set
    */
    public void setText(String text, String paramName){


        // if the parameter matches, cache the value
        if(mParameter != null && mParameter.name.equals(paramName)){

            // The value is cached even when no view is bound yet, so the next bind shows it.
            sValueMap.put(mParameter.indexAJ71,text);

        }



        if(mSummaryView != null && textEditable && mParameter !=null && mParameter.name.equals(paramName)) {
            mSummaryView.setText(text);
            // notifyChanged causes a rebind, which reads the value back from sValueMap.
            notifyChanged(); //refresh view with set text
        }
    }

    public void setTextWithoutParam(String text)
    {
        mSummaryText = text;
        if(mSummaryView != null)
        {
            mSummaryView.setText(text);
        }
    }


    /*
        Toggle the indicator view
     */
    public void showIndicator(boolean labelOn){
        mIndicatorViewVisible = labelOn;
        if(mIndicatorView != null) {
            if (labelOn) {
                mIndicatorView.setVisibility(View.VISIBLE);

            } else {
                mIndicatorView.setVisibility(View.GONE);

            }
        }
    }




    public void setSummaryViewColor(int color)
    {
        if(mParameter != null)
        {
            // Without a parameter the colour is only applied to the current view and is replaced
            // by the default grey on the next bind.
            sColorMap.put(mParameter.indexAJ71, color);
        }
        if (mSummaryView != null)
        {
            mSummaryView.setTextColor(color);
            notifyChanged(); //show colorised
        }
    }

    public String getCurrentValue() // get currently set value of this preference
    {
        // Returns what the view shows, which may be the "-" placeholder, or null before the first
        // bind.
        return mSummaryView != null ? mSummaryView.getText().toString() : null;
    }


    public static void flushValueCache()
    {
        // Existing entries are discarded, so every row falls back to "-" and the default colour on
        // its next bind.
        sValueMap = new HashMap<Integer, String>();
        sColorMap = new HashMap<Integer, Integer>();
    }

}
