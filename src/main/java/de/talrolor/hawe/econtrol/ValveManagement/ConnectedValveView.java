/*
 * Shows the currently connected valve's name, device info and a polled signal value with a
 * matching strength icon. setValve makes the view visible and starts a runnable that refreshes the
 * signal every 900 ms for as long as mUpdateRssi stays true. clearValve and detaching from the
 * window end the loop. A listener on the "pref_show_rssi" preference shows or hides the signal
 * fields and starts or stops polling.
 */
package de.talrolor.hawe.econtrol.ValveManagement;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.v7.preference.PreferenceManager;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.talrolor.hawe.econtrol.R;
import de.talrolor.hawe.econtrol.ValveManagement.Valves.Valve;

public class ConnectedValveView extends RelativeLayout implements SharedPreferences.OnSharedPreferenceChangeListener {

    private TextView mValveName, mValveInfo;
    private TextView mRssiDescView, mRssiValView;
    private Handler mUpdateRssiHandler;
    private Runnable mUpdateRssiRunnable;
    private Valve mValve;
    /**
     * Checked by the polling runnable before each refresh and reschedule; clearing it ends the
     * loop at its next tick.
     */
    private boolean mUpdateRssi;
    private ImageView mDot;

    public ConnectedValveView(Context context) {
        super(context);
        mUpdateRssi = false;
        init();
    }

    public ConnectedValveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mUpdateRssi = false;
        init();
    }

    public ConnectedValveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mUpdateRssi = false;
        init();
    }

    /**
     * Stops polling and removes the preference listener that init registered.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mUpdateRssi = false;
        PreferenceManager.getDefaultSharedPreferences(getContext()).unregisterOnSharedPreferenceChangeListener(this);

    }

    public void init() {
        inflate(getContext(), R.layout.connected_valve_view, this);

        mValveName = (TextView)findViewById(R.id.valve_name);
        mValveInfo = (TextView)findViewById(R.id.valve_info);
        mRssiDescView = (TextView)findViewById(R.id.connected_rssi_desc_view);
        mRssiValView = (TextView)findViewById(R.id.connected_rssi_val_view);
        mDot = (ImageView)findViewById(R.id.connected_icon);
        mDot.setImageResource(R.drawable.blue_sig_all);
        Typeface fontStyle = Typeface.createFromAsset(getContext().getApplicationContext().getAssets(), "fonts/OfficinaSansStd-Book_0.otf");
        mValveName.setTypeface(fontStyle);
        mValveInfo.setTypeface(fontStyle);
        mRssiDescView.setTypeface(fontStyle);
        mRssiValView.setTypeface(fontStyle);

        PreferenceManager.getDefaultSharedPreferences(getContext()).registerOnSharedPreferenceChangeListener(this);

        // Bound to the looper of the thread creating the view, so refreshes touch the views on
        // that thread.
        mUpdateRssiHandler = new Handler();
        mUpdateRssiRunnable = new Runnable() {
            @Override
            public void run() {
                if(mValve!=null && mUpdateRssi) {
                    // The stored value is read before a new read is requested, so each tick shows
                    // the result of the previous request.
                    int rssi = mValve.getBleValve().getRssi();
                    mValve.getBleValve().readRemoteRssi();

                    mRssiValView.setText(rssi + "%");
                    // Thresholds pick one of six icons; for example, 30 is at least 25 and below
                    // 45, so sig3 is shown. Below 0 shows sig0, and 70 or more shows sig5.
                    if(rssi<0) {
                        mDot.setImageResource(R.drawable.sig0);
                    } else if(rssi<10) {
                        mDot.setImageResource(R.drawable.sig1);
                    } else if(rssi<25) {
                        mDot.setImageResource(R.drawable.sig2);
                    }else if(rssi<45) {
                        mDot.setImageResource(R.drawable.sig3);
                    }else if(rssi<70) {
                        mDot.setImageResource(R.drawable.sig4);
                    }else {
                        mDot.setImageResource(R.drawable.sig5);
                    }

                    // When the resource flag is off, the strength icon is overridden with the
                    // plain icon, though the numeric text still updates.
                    if(!getResources().getBoolean(R.bool.enable_rssi_connected)) {
                        mDot.setImageResource(R.drawable.blue_sig_all);
                    }

                    mUpdateRssiHandler.postDelayed(this, 900);
                }
            }
        };

        // Hidden until setValve supplies a valve.
        setVisibility(GONE);
    }

    /**
     * Polling starts here whatever pref_show_rssi holds; later preference changes switch it on or
     * off.
     */
    public void setValve(Valve valve) {
        mValve = valve;
        mValveName.setText(valve.getBleValve().getName());
        mValveInfo.setText(valve.getBleValve().getDeviceInfo());

        setVisible(true);
        showRssi(true);
    }

    /**
     * Removes any pending refresh as well as clearing the flag, so no refresh runs after the valve
     * is gone.
     */
    public void clearValve() {
        mValve = null;
        mUpdateRssi = false;
        mUpdateRssiHandler.removeCallbacks(mUpdateRssiRunnable);
        setVisible(false);
    }

    private void setVisible(boolean visible) {
        if(visible) {
            mValveInfo.setVisibility(VISIBLE);
            mValveName.setVisibility(VISIBLE);
            setVisibility(VISIBLE);

        } else {
            mValveInfo.setVisibility(GONE);
            mValveName.setVisibility(GONE);
            setVisibility(GONE);
        }
    }

    private void showRssi(boolean show) {
        if(show) {
            mRssiDescView.setVisibility(VISIBLE);
            mRssiValView.setVisibility(VISIBLE);
            mUpdateRssi = true;

            mUpdateRssiHandler.postDelayed(mUpdateRssiRunnable, 0);
        } else {
            mRssiDescView.setVisibility(GONE);
            mRssiValView.setVisibility(GONE);

            mUpdateRssiHandler.removeCallbacks(mUpdateRssiRunnable);
            mUpdateRssi = false;

        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only this key matters; a missing value counts as false and hides the signal fields.
        if("pref_show_rssi".equals(key)) {
            boolean enableRssi = sharedPreferences.getBoolean(key, false);

            showRssi(enableRssi);

        }
    }
}
