/*
 * Feeds a RecyclerView with one row per valve, showing name, device info and a signal icon, and
 * passes row clicks to the connection listener. The adapter keeps its own copy of the valve list.
 * That copy is replaced or edited through updateData, addData and removeValve, and each of these
 * triggers a full rebind. While a row is bound and attached, its ViewHolder subscribes to its
 * valve's BleValve info callbacks and to the default shared preferences, and it drops both on
 * detach. RSSI updates then arrive through valveDidChangeRssi and are posted to the UI thread to
 * redraw the icon.
 */
package de.talrolor.hawe.econtrol.ValveManagement;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.talrolor.hawe.econtrol.Fragments.ConnectionFragment;
import de.talrolor.hawe.econtrol.R;
import de.talrolor.hawe.econtrol.ValveManagement.Valves.BleValve;
import de.talrolor.hawe.econtrol.ValveManagement.Valves.DemoValve;
import de.talrolor.hawe.econtrol.ValveManagement.Valves.Valve;

import java.util.ArrayList;
import java.util.List;

public class ValveListAdapter extends RecyclerView.Adapter<ValveListAdapter.ViewHolder> {

    /**
     * The adapter's own list; the constructor and updateData copy elements into it, so later
     * changes to the caller's list are not seen until updateData is called again.
     */
    private List<Valve> mDevices = new ArrayList<>();
    private ConnectionFragment.OnValveListClickListener mListener;
    /**
     * Each ViewHolder uses this to load its font, and valveDidChangeRssi casts it to Activity to
     * reach the UI thread, so it has to be an Activity for RSSI updates to work.
     */
    private Context mContext;

    public ValveListAdapter(List<Valve> valves, ConnectionFragment.OnValveListClickListener listener, Context context){
        mDevices.addAll(valves);
        mListener=listener;
        mContext=context;


    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.valve_list_item, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onViewAttachedToWindow(ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // A row reattached without a rebind takes up what detaching released.
        if (holder.getValve() != null) {
            holder.getValve().getBleValve().registerInfoCallback(holder);
            holder.mPrefs.registerOnSharedPreferenceChangeListener(holder);
        }
    }

    @Override
    public void onViewDetachedFromWindow(ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // Detaching releases the valve and preference subscriptions so an off-screen row stops
        // receiving events; the attach hook above or the next bind restores them.
        holder.getValve().getBleValve().unregisterInfoCallback(holder);
        holder.teardown();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // A recycled holder may still be subscribed to its previous valve; dropping that callback
        // first keeps the old valve from redrawing a row that now shows another valve.
        if (holder.getValve() != null) {
            holder.getValve().getBleValve().unregisterInfoCallback(holder);
        }
        final Valve newValve = mDevices.get(position);
        holder.setValve(mDevices.get(position),mContext);

        // From here on, the holder redraws its signal icon whenever this BleValve reports an RSSI
        // change.
        newValve.getBleValve().registerInfoCallback(holder);

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads holder.valve when the click happens rather than capturing newValve, so a
                // holder rebound to another valve reports the valve it currently shows.
                mListener.onClickBleListItem(holder.valve);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDevices.size();
    }

    /**
     * Call to update the list of available devices in the view.
     *
     * @param data List
     */
    public void updateData(List<Valve> data) {

        mDevices.clear();
        mDevices.addAll(data);
        // Redraws every row; there is no per-item notification, so a single add or remove also
        // rebinds all visible rows.
        notifyDataSetChanged();
    }

    /**
     * Call to add a single device data entry to the internal list.
     *
     * @param device Valve
     */
    public void addData(Valve device) {
        // Demo valves are never added here; any other valve is appended without a duplicate check,
        // so adding the same valve twice shows it twice.
        if (!(device instanceof DemoValve)) {
            mDevices.add(device);
            notifyDataSetChanged();
        }
    }

    /**
     * Call to remove a single device data entry from internal list.
     *
     * @param device Valve
     */
    public void removeValve(Valve device) {

        // Removes the first entry equal to device; if none matches, the list is unchanged but rows
        // are still refreshed.
        mDevices.remove(device);
        notifyDataSetChanged();
    }

    /**
     * A non-static inner class so that rows can reach the adapter's mContext; the holder
     * implements both listener interfaces so it can subscribe itself to its valve and to
     * preference changes.
     */
    @SuppressWarnings("ConstantConditions")
    public class ViewHolder extends RecyclerView.ViewHolder implements BleValve.InfoCallback,
            SharedPreferences.OnSharedPreferenceChangeListener {

        private final View mView;
        private final TextView mNameView;
        private final TextView mInfoView;
        private final TextView mRssiDescView;
        private final TextView mRssiValView;
        private final ImageView mDot;
        /**
         * Set in setValve and used by teardown and by the attach hook to unregister and
         * re-register this holder.
         */
        private SharedPreferences mPrefs;

        private Valve valve;

        public ViewHolder(View itemView) {
            super(itemView);
            mView=itemView;
            mNameView = (TextView) mView.findViewById(R.id.valve_name);
            mInfoView = (TextView) mView.findViewById(R.id.valve_info);
            mRssiDescView = (TextView) mView.findViewById(R.id.rssi_desc_view);
            mRssiValView = (TextView) mView.findViewById(R.id.rssi_val_view);
            mDot=(ImageView)mView.findViewById(R.id.disconnected_icon);

            // The font is loaded from assets for each new holder, using the application context's
            // asset manager.
            Typeface fontStyle = Typeface.createFromAsset(mContext.getApplicationContext().getAssets(), "fonts/OfficinaSansStd-Book_0.otf");
            mNameView.setTypeface(fontStyle);
            mInfoView.setTypeface(fontStyle);
            mRssiDescView.setTypeface(fontStyle);
            mRssiValView.setTypeface(fontStyle);
        }

        public Valve getValve() {
            return valve;
        }

        public void setValve(Valve valve, final Context context) {

            final BleValve bvalve=valve.getBleValve();
            bvalve.getRssi();
            this.valve = valve;
            mNameView.setText(valve.getBleValve().getName());
            mInfoView.setText(valve.getBleValve().getDeviceInfo());
            // The holder registers on every bind; teardown on detach and the attach hook pair with
            // this registration.
            mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            mPrefs.registerOnSharedPreferenceChangeListener(this);

            // Rows start with the RSSI label and value hidden; only a later change of
            // pref_show_rssi to true makes them visible.
            boolean showRssi = false;

            if (showRssi) {

                showRssi(true);
                mRssiValView.setText(valve.getBleValve().getRssi() + "%");
            } else {
                showRssi(false);
            }
        }

        public TextView getNameView() {
            return mNameView;
        }

        public void teardown() {
            mPrefs.unregisterOnSharedPreferenceChangeListener(this);
        }

        /**
         * Toggles the label and value together; GONE rather than INVISIBLE, so hidden views take
         * no layout space.
         */
        private void showRssi(boolean visible) {

            if (visible) {
                mRssiDescView.setVisibility(View.VISIBLE);
                mRssiValView.setVisibility(View.VISIBLE);
            } else {
                mRssiDescView.setVisibility(View.GONE);
                mRssiValView.setVisibility(View.GONE);
            }
        }

        @Override
        public void valveDidChangeName(BleValve device) {

        }

        @Override
        public void valveDidChangeInfo(BleValve device) {

        }

        @Override
        public void valveDidChangeRssi(final BleValve valve) {

            //noinspection ConstantConditions
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // rssi is read once for all bucket tests below: below 0 gives level 0, then
                    // the bounds 10, 25, 45 and 70 split levels 1 to 5. For example, 30 fails < 25
                    // but passes < 45, so level 3 is shown.
                    int rssi = valve.getRssi();


                    // Colour priority: grey when init is required, which overrides error state and
                    // password; red for ERROR; green otherwise. Red and green switch to a _secured
                    // variant when a password is active, while grey has none.
                    if (valve.isInitRequired()) {
                        if (rssi < 0) {
                            mDot.setImageResource(R.drawable.grey_sig0);
                        } else if (rssi < 10) {
                            mDot.setImageResource(R.drawable.grey_sig1);
                        } else if (rssi < 25) {
                            mDot.setImageResource(R.drawable.grey_sig2);
                        } else if (rssi < 45) {
                            mDot.setImageResource(R.drawable.grey_sig3);
                        } else if (rssi < 70) {
                            mDot.setImageResource(R.drawable.grey_sig4);
                        } else {
                            mDot.setImageResource(R.drawable.grey_sig5);
                        }
                    }else if (valve.getErrorIndication()== BleValve.ErrorIndication.ERROR){

                        if(valve.isPasswordActive()){

                            if (rssi < 0) {
                                mDot.setImageResource(R.drawable.red_sig0_secured);
                            } else if (rssi < 10) {
                                mDot.setImageResource(R.drawable.red_sig1_secured);
                            } else if (rssi < 25) {
                                mDot.setImageResource(R.drawable.red_sig2_secured);
                            } else if (rssi < 45) {
                                mDot.setImageResource(R.drawable.red_sig3_secured);
                            } else if (rssi < 70) {
                                mDot.setImageResource(R.drawable.red_sig4_secured);
                            } else {
                                mDot.setImageResource(R.drawable.red_sig5_secured);
                            }

                        }else{
                            if (rssi < 0) {
                                mDot.setImageResource(R.drawable.red_sig0);
                            } else if (rssi < 10) {
                                mDot.setImageResource(R.drawable.red_sig1);
                            } else if (rssi < 25) {
                                mDot.setImageResource(R.drawable.red_sig2);
                            } else if (rssi < 45) {
                                mDot.setImageResource(R.drawable.red_sig3);
                            } else if (rssi < 70) {
                                mDot.setImageResource(R.drawable.red_sig4);
                            } else {
                                mDot.setImageResource(R.drawable.red_sig5);
                            }
                        }


                    }
                    else{

                        if(valve.isPasswordActive()){
                            if (rssi < 0) {
                                mDot.setImageResource(R.drawable.green_sig0_secured);
                            } else if (rssi < 10) {
                                mDot.setImageResource(R.drawable.green_sig1_secured);
                            } else if (rssi < 25) {
                                mDot.setImageResource(R.drawable.green_sig2_secured);
                            } else if (rssi < 45) {
                                mDot.setImageResource(R.drawable.green_sig3_secured);
                            } else if (rssi < 70) {
                                mDot.setImageResource(R.drawable.green_sig4_secured);
                            } else {
                                mDot.setImageResource(R.drawable.green_sig5_secured);
                            }
                        }else{
                            if (rssi < 0) {
                                mDot.setImageResource(R.drawable.green_sig0);
                            } else if (rssi < 10) {
                                mDot.setImageResource(R.drawable.green_sig1);
                            } else if (rssi < 25) {
                                mDot.setImageResource(R.drawable.green_sig2);
                            } else if (rssi < 45) {
                                mDot.setImageResource(R.drawable.green_sig3);
                            } else if (rssi < 70) {
                                mDot.setImageResource(R.drawable.green_sig4);
                            } else {
                                mDot.setImageResource(R.drawable.green_sig5);
                            }
                        }


                    }

                    // The value text is updated even while the RSSI views are hidden, so it is
                    // current when the preference shows them.
                    mRssiValView.setText(valve.getRssi() + "%");
                }
            });


        }

        @Override @SuppressWarnings("ConstantConditions")
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

            // Only pref_show_rssi matters; a missing value reads as false and hides the views.
            if ("pref_show_rssi".equals(key)) {

                boolean showRssi = prefs.getBoolean(key, false);
                showRssi(showRssi);
            }

        }
    }
}
