/*
 * Polls a connected valve for up to four values and plots them live against elapsed time. onCreate
 * builds one request list: the registers 1120 and 1121, which hold two input types, and then one
 * read per valve parameter in list order. start() sends the whole list with
 * performManyReadRequests. Its callback converts the first four parameter results, widens the y
 * range and passes them to setData, then sends the list again while mRunning is true. setData
 * keeps four rolling series and rebuilds the chart data each round. onPause parks the request list
 * and onResume restarts polling with it.
 */
package de.talrolor.hawe.econtrol.Activities;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import de.talrolor.hawe.econtrol.ConfigurationListAdapter;
import de.talrolor.hawe.econtrol.R;
import de.talrolor.hawe.econtrol.ValveApplication;
import de.talrolor.hawe.econtrol.ValveManagement.ValveManager;
import de.talrolor.hawe.econtrol.ValveManagement.Valves.Valve;
import de.talrolor.hawe.econtrol.XMLConfiguration.Entities.Parameter;
import de.talrolor.hawe.econtrol.aj71.AJ71ReadRequest;
import de.talrolor.hawe.econtrol.aj71.AJ71Request;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Registers itself as a ValveManager connection callback in onCreate and unregisters in onDestroy,
 * so a lost connection reaches valveManagerLostConnectionToValve while the screen exists.
 */
public class ScopeViewActivity extends AppCompatActivity
        implements ValveManager.ConnectionCallback
{
    private static final String LOG_TAG = "ScopeViewActivity";

    public LineChart mChart;

    /**
     * start is the wall-clock time in ms of the first sample since the last reset, and 0 means
     * none yet; old holds the previous sample time and is used only for logging the interval.
     */
    private long now;
    private long start;
    private long old;
    private TextView mScope_time;
    private Button mEditConfigsButton;
    private Button mStopButton;
    private ConfigurationListAdapter mConfigurationListAdapter;

    private Description desc = new Description();
    protected Valve mValve = null;
    protected Map<String, Parameter> mParameterMap = new HashMap<String, Parameter>();

    //Multiread
    private List<AJ71ReadRequest> requests = new ArrayList<AJ71ReadRequest>();
    /**
     * Non-null only between onPause and onResume, and that is the signal for onResume to restart
     * polling.
     */
    private List<AJ71ReadRequest> mPausedRequests;
    // Only the callback of the latest start() goes on reading; one still in flight stops.
    private Valve.ManyReadCallback mManyReadCallback;

    /**
     * inputType comes from register 1120 (requests index 0) and inputType2 from 1121 (index 1);
     * both are refreshed on every successful round.
     */
    private int inputType = 0;
    private int inputType2 = 0;


    /**
     * The y-axis bounds in converted units start at 0..10 and only ever widen; nothing shrinks
     * them again, not even a reset of the series.
     */
    private int plot_max_y = 10;
    private int plot_min_y = 0;
    /**
     * Toggled by the edit button; while false the callbacks stop resending, so polling ends once
     * the round in flight returns.
     */
    private Boolean mRunning = true;
    /**
     * Each series keeps at most this many points; older ones are dropped from the front.
     */
    private int max_plot = 900;

    /**
     * Series for answer[0] to answer[3]; they stay null until the first setData or restart_arrays.
     */
    ArrayList<Entry> values;
    ArrayList<Entry> values2;
    ArrayList<Entry> values3;
    ArrayList<Entry> values4;

    /**
     * The connected valve's parameter list; Parameters index i pairs with requests index i + 2
     * because the two input-type reads come first.
     */
    List<Parameter> Parameters = new ArrayList<Parameter>();

    public LineChart getChart() {
        return mChart;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_linechart_time);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        ((ValveApplication) getApplication()).getValveManager().registerConnectionCallback(this);
        mChart = (LineChart) findViewById(R.id.chart1);

        mScope_time = (TextView) findViewById(R.id.scope_time);
        mScope_time.setTextColor(getResources().getColor(R.color.hawe_red));
        mScope_time.setVisibility(View.VISIBLE);
        mScope_time.setText("00:00");

        mEditConfigsButton = (Button) findViewById(R.id.edit_configs_button);
        mEditConfigsButton
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onClickEdit();
                    }
                });
        mEditConfigsButton.setVisibility(View.VISIBLE);
        // Polling starts at once (mRunning is true), so the toggle begins labelled STOP.
        mEditConfigsButton.setText("STOP");

        mStopButton = (Button) findViewById(R.id.scope_stop_button);
        mStopButton
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onClickStop();
                    }
                });
        mStopButton.setVisibility(View.VISIBLE);
        mStopButton.setText(getString(R.string.SCOPE_CANCEL_BUTTON_TEXT));

        ValveApplication a = (ValveApplication) getApplication();
        ValveManager valveManager = a.getValveManager();
        Valve connectedValve = valveManager.getConnectedValve();
        if (connectedValve != null) {

            Parameters = connectedValve.Parameters;
            mValve = connectedValve;
            // Flushing first keeps requests queued by an earlier screen from mixing with this
            // screen's reads.
            mValve.flushRequestQueue();

            // The first two requests read the input types used to convert the plotted values
            AJ71ReadRequest req1121 = new AJ71ReadRequest(1121, 1);
            AJ71ReadRequest req1120 = new AJ71ReadRequest(1120, 1);
            if (req1120 != null) {
                // The order matters: the callback reads index 0 as inputType (1120) and index 1 as
                // inputType2 (1121).
                requests.add(req1120);
                requests.add(req1121);
            }
            for (int indexParameters = 0; indexParameters < Parameters.size(); indexParameters++) {
                Parameter tmpParameter = Parameters.get(indexParameters);
                AJ71ReadRequest mRequest = readRequest(tmpParameter);
                // uint16 and uint32 mark the read as unsigned, and sint32 and uint32 mark it as
                // 32-bit; a uint32 parameter therefore sets both flags.
                if ((tmpParameter.dataType.equals("uint16")) || (tmpParameter.dataType.equals("uint32"))) {
                    mRequest.unsigned = true;
                }
                if ((tmpParameter.dataType.equals("sint32")) || (tmpParameter.dataType.equals("uint32"))) {
                    mRequest.b_32_bit = true;
                }
                mRequest.is_parameter = tmpParameter.writeable;

                if (mRequest != null) {
                    requests.add(mRequest);
                }
            }
        // Polling starts only with a connected valve; without one the chart is still set up but
        // never gets data.
        if (mValve!=null)
        {
        start();
        }
}

        mChart.setDescription(desc);
        mChart.getDescription().setEnabled(false);

        // enable touch gestures
        mChart.setTouchEnabled(true);

        mChart.setDragDecelerationFrictionCoef(0.9f);
        // enable scaling and dragging
        mChart.setDragEnabled(true);
        mChart.setScaleEnabled(true);
        mChart.setDrawGridBackground(false);
        mChart.setHighlightPerDragEnabled(true);
        // set an alternative background color
        mChart.setBackgroundColor(Color.WHITE);
        // Zero offsets make the chart fill the view, which is why both axes draw their labels
        // inside.
        mChart.setViewPortOffsets(0f, 0f, 0f, 0f);

        XAxis xAxis = mChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.TOP_INSIDE);
        xAxis.setTextSize(10f);
        xAxis.setTextColor(Color.GREEN);
        xAxis.setDrawAxisLine(false);
        xAxis.setDrawGridLines(true);
        xAxis.setTextColor(Color.DKGRAY);
        xAxis.setCenterAxisLabels(true);
        xAxis.setGranularity(1f);

        // The x values are milliseconds since the first sample, shown through a Date as minutes
        // and seconds.
        xAxis.setValueFormatter(new IAxisValueFormatter() {

            private SimpleDateFormat mFormat = new SimpleDateFormat("mm:ss");

            @Override
            public String getFormattedValue(float value, AxisBase axis) {

                long millis = (long) value;

                return mFormat.format(new Date(millis));
            }

        });

        YAxis leftAxis = mChart.getAxisLeft();
        leftAxis.setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART);
        leftAxis.setTextColor(Color.BLUE);
        leftAxis.setDrawGridLines(true);
        leftAxis.setGranularityEnabled(true);
        // The starting bounds; the read callback sets them again after every successful round.
        leftAxis.setAxisMinimum(plot_min_y);
        leftAxis.setAxisMaximum(plot_max_y);
        leftAxis.setYOffset(-9f);
        leftAxis.setTextColor(Color.BLACK);

        YAxis rightAxis = mChart.getAxisRight();
        rightAxis.setEnabled(false);

        Legend l = mChart.getLegend();
        l.setEnabled(true);
        l.setTextSize(16f);
        l.setDrawInside(false);
        l.setWordWrapEnabled(true);

    }


    /**
     * Pausing only clears the flag, and the loop stops after the current round. Resuming calls
     * start(), which installs a new callback, so any older callback still in flight ignores its
     * result. Either way the cancel button is enabled again.
     */
    private void onClickEdit() {
        if (mRunning == true) {
            mRunning = false;
            mEditConfigsButton.setText(getString(R.string.SCOPE_START_BUTTON));

        } else {
            mEditConfigsButton.setText("STOP");
            mRunning = true;
            start();

        }
        mStopButton.setEnabled(true);

    }

    /**
     * Asks for confirmation before clearing the plot. Confirming empties all series and resets the
     * time origin, so the next sample plots at x = 0. While paused it also disables the cancel
     * button until the toggle is pressed again.
     */
    private void onClickStop() {
        new AlertDialog.Builder(this, R.style.RedDialogTheme)
                .setTitle(getString(R.string.SCOPE_DELETE_TITLE))
                .setMessage(getString(R.string.SCOPE_DELETE_TEXT))
                .setCancelable(true)
                .setPositiveButton(R.string.SCOPE_CANCEL_BUTTON_TEXT,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (mRunning == false) {
                                    mStopButton.setEnabled(false);
                                }
                                restart_arrays();
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(R.string.SCOPE_BACK_BUTTON_TEXT, null)
                .show();
    }

    /**
     * Creates a self-repeating read loop: each success or failure sends the same request list
     * again with the same callback, for as long as mRunning is true.
     */
    private void start() {
        if (mValve != null) {
            final Valve.ManyReadCallback manyReadCallback = new Valve.ManyReadCallback() {
                @Override
                public void onManyReadSuccess() {
                    // The check drops results from a callback replaced by a later start() or
                    // orphaned by onPause (which nulls mValve), so only one loop ever stays alive.
                    if (mValve != null && mManyReadCallback == this) {
                        Parameter tmpParameter = Parameters.get(0);
                        float[] v = new float[4];
                        AJ71ReadRequest req21 = requests.get(0);
                        // Only the first value of each read is used.
                        inputType = req21.getValues().get(0);

                        AJ71ReadRequest req22 = requests.get(1);
                        inputType2 = req22.getValues().get(0);

                        AJ71ReadRequest req = requests.get(2);
                        // odd AJ71 indices use the second input type
                        tmpParameter.inputType = inputType;
                        // An odd AJ71 index takes inputType2: index 5 gives 5 & 1 = 1, so
                        // inputType2; index 4 keeps inputType.
                        if ((tmpParameter.indexAJ71 & 1) == 1) {
                            tmpParameter.inputType = inputType2;
                        }
                        // converter() depends on the inputType set just above, so that assignment
                        // must come before this multiplication.
                        v[0] = req.getValues().get(0) * tmpParameter.converter();

                        // Widens the range with 20% headroom: with a maximum of 10 and a value of
                        // 15, the maximum becomes (int) 18.0 = 18. With a minimum of 0 and a value
                        // of -5, the minimum becomes -6.
                        if (plot_max_y < v[0]) {
                            plot_max_y = (int) (v[0] * 1.2F);
                        }
                        if (plot_min_y > v[0]) {
                            plot_min_y = (int) (v[0] * 1.2F);
                        }

                        // A size above 3 means a second parameter was requested; missing series
                        // are filled with 0 so setData always gets four values.
                        if (requests.size() > 3) {
                            req = requests.get(3);
                            Parameter tmpParameter2 = Parameters.get(1);
                            tmpParameter2.inputType = inputType;
                            if ((tmpParameter2.indexAJ71 & 1) == 1) {
                                tmpParameter2.inputType = inputType2;
                            }
                            v[1] = req.getValues().get(0) * tmpParameter2.converter();

                            if (plot_max_y < v[1]) {
                                plot_max_y = (int) (v[1] * 1.2F);
                            }
                            if (plot_min_y > v[1]) {
                                plot_min_y = (int) (v[1] * 1.2F);
                            }

                        } else {
                            v[1] = 0;

                        }

                        if (requests.size() > 4) {
                            req = requests.get(4);
                            Parameter tmpParameter2 = Parameters.get(2);
                            tmpParameter2.inputType = inputType;
                            if ((tmpParameter2.indexAJ71 & 1) == 1)
                                tmpParameter2.inputType = inputType2;
                            v[2] = req.getValues().get(0) * tmpParameter2.converter();

                            if (plot_max_y < v[2]) {
                                plot_max_y = (int) (v[2] * 1.2F);
                            }
                            if (plot_min_y > v[2]) {
                                plot_min_y = (int) (v[2] * 1.2F);
                            }

                        } else {
                            v[2] = 0;

                        }
                        if (requests.size() > 5) {
                            req = requests.get(5);
                            Parameter tmpParameter2 = Parameters.get(3);
                            tmpParameter2.inputType = inputType;
                            if ((tmpParameter2.indexAJ71 & 1) == 1)
                                tmpParameter2.inputType = inputType2;
                            v[3] = req.getValues().get(0) * tmpParameter2.converter();

                            if (plot_max_y < v[3]) {
                                plot_max_y = (int) (v[3] * 1.2F);
                            }
                            if (plot_min_y > v[3]) {
                                plot_min_y = (int) (v[3] * 1.2F);
                            }

                        } else {
                            v[3] = 0;

                        }

                        YAxis leftAxis = mChart.getAxisLeft();
                        leftAxis.setAxisMinimum(plot_min_y);
                        leftAxis.setAxisMaximum(plot_max_y);

                        // The count passed is the number of parameter reads (the list size minus
                        // the two input-type reads); setData shows at most four of them.
                        setData(requests.size() - 2, v);
                        invalidateChart();

                        // Passing this keeps the same callback, so the staleness check above keeps
                        // matching on the next round.
                        if (mRunning == true) {
                            mValve.performManyReadRequests(requests, this);
                        }
                        Date da = new Date();
                    }
                }

                @Override
                public void onManyReadFailure() {
                    // A failed round is retried the same way as a successful one, and only the
                    // time is logged.
                    if (mValve != null && mManyReadCallback == this) {
                        if (mRunning == true) {
                            mValve.performManyReadRequests(requests, this);
                        }
                        Date d = new Date();
                        Log.v(LOG_TAG, "Multiread onManyReadFail @" + d.getTime());

                    }
                }
            };
            // Stored before the first send so that the first response passes the staleness check.
            mManyReadCallback = manyReadCallback;
            if (mRunning == true) {
                mValve.performManyReadRequests(requests, manyReadCallback);
            }
        }

    }

    /**
     * Sets the shared line style; each line's colour is set separately in setData.
     */
    private void setUpDataSet(LineDataSet set1) {
        set1.setAxisDependency(YAxis.AxisDependency.LEFT);
        set1.setValueTextColor(Color.CYAN);
        set1.setLineWidth(2.5f);
        set1.setDrawCircles(false);
        set1.setDrawValues(false);
        set1.setFillAlpha(65);
        set1.setFillColor(Color.MAGENTA);
        set1.setHighLightColor(Color.LTGRAY);
        set1.setDrawCircleHole(false);

    }

    /**
     * Makes fresh series lists; setting start to 0 makes the next setData take a new time origin.
     */
    private void restart_arrays() {
        values = new ArrayList<>();
        values2 = new ArrayList<>();
        values3 = new ArrayList<>();
        values4 = new ArrayList<>();
        start = 0;
        old = 0;
    }

    /**
     * Appends one sample per series and rebuilds the chart data. answer must hold four values,
     * while anz decides how many series are shown and labelled.
     */
    private void setData(int anz, float[] answer) {

        if (values == null) {
            restart_arrays();
        }

        // The first sample after a reset sets the origin, so it plots at x = 0.
        if (start == 0) {
            start = System.currentTimeMillis();
            old = System.currentTimeMillis();
        }

        now = System.currentTimeMillis();
        Log.v("ScopeViewActivity", "ms @ " + (now - old));
        old = now;
        long x = now - start;

        // Minutes wrap at 60: x = 125000 gives "02:05", and x = 3660000 (61 minutes) gives
        // "01:00".
        String hms = String.format("%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(x) % TimeUnit.HOURS.toMinutes(1),
                TimeUnit.MILLISECONDS.toSeconds(x) % TimeUnit.MINUTES.toSeconds(1));

        // Any exception from setText is ignored, so a failed label update does not stop the sample
        // from being plotted.
        try {
            mScope_time.setText(hms);
        } catch (Exception e) {
        }
        // Each list grows to 901 entries and at once drops index 0, so the window holds at most
        // max_plot points.
        values.add(new Entry(x, answer[0]));
        if (values.size() > max_plot) {
            values.remove(0);
        }

        values2.add(new Entry(x, answer[1]));
        if (values2.size() > max_plot) {
            values2.remove(0);
        }

        values3.add(new Entry(x, answer[2]));
        if (values3.size() > max_plot) {
            values3.remove(0);
        }

        values4.add(new Entry(x, answer[3]));
        if (values4.size() > max_plot) {
            values4.remove(0);
        }

        LineDataSet set1;
        String legendname="";

        // The legend shows the name, the latest value to two decimals and a unit. The unit is
        // looked up as a string resource named by displayUnit(); if there is none, rid is 0 and
        // the unit is left empty. For example, 12.345 shows as "[12.35" followed by the unit and
        // "]".
        String val = String.format("%.2f", answer[0]);
        Parameter tmpParameter = Parameters.get(0);

        int rid = this.getResources().getIdentifier(tmpParameter.displayUnit(), "string", this.getApplication().getPackageName());
        String no_translate_Unit = "";
        if (rid != 0) {
            no_translate_Unit = this.getString(rid);
        }

        legendname = tmpParameter.displayName2 + "[" + val + no_translate_Unit + "]";
        set1 = new LineDataSet(values, legendname);

        setUpDataSet(set1);
        // Series beyond anz keep this empty legend.
        legendname="";
        String legendname2 = legendname;
        String legendname3 = legendname;
        String legendname4 = legendname;

        LineDataSet set2;
        if (anz > 1) {
            Parameter tmpParameter2 = Parameters.get(1);
            val = String.format("%.2f", answer[1]);

            rid = this.getResources().getIdentifier(tmpParameter2.displayUnit(), "string", this.getApplication().getPackageName());
            no_translate_Unit = "";
            if (rid != 0) {
                no_translate_Unit = this.getString(rid);
            }
            legendname2 = tmpParameter2.displayName2 + "[" + val + no_translate_Unit + "]";

        }
        // set2 to set4 are built even when unused, but only the sets that anz allows go into
        // LineData below.
        set2 = new LineDataSet(values2, legendname2);
        setUpDataSet(set2);

        LineDataSet set3;
        if (anz > 2) {
            Parameter tmpParameter2 = Parameters.get(2);
            val = String.format("%.2f", answer[2]);

            rid = this.getResources().getIdentifier(tmpParameter2.displayUnit(), "string", this.getApplication().getPackageName());
            no_translate_Unit = "";
            if (rid != 0) {
                no_translate_Unit = this.getString(rid);
            }
            legendname3 = tmpParameter2.displayName2 + "[" + val + no_translate_Unit + "]";

        }
        set3 = new LineDataSet(values3, legendname3);
        setUpDataSet(set3);

        LineDataSet set4;

        if (anz > 3) {
            Parameter tmpParameter2 = Parameters.get(3);
            val = String.format("%.2f", answer[3]);

            rid = this.getResources().getIdentifier(tmpParameter2.displayUnit(), "string", this.getApplication().getPackageName());
            no_translate_Unit = "";
            if (rid != 0) {
                no_translate_Unit = this.getString(rid);
            }
            legendname4 = tmpParameter2.displayName2 + "[" + val + no_translate_Unit + "]";

        }
        set4 = new LineDataSet(values4, legendname4);
        setUpDataSet(set4);

        set1.setColor(Color.GREEN);
        set2.setColor(Color.BLUE);
        set3.setColor(Color.BLACK);
        set4.setColor(Color.RED);

        // create a data object with the data sets
        LineData data;
        // anz 1 shows set1 only, anz 3 shows three sets, and anz 4 or more shows all four.
        if (anz > 3) {
            data = new LineData(set1, set2, set3, set4);
        } else {
            if (anz > 2) {
                data = new LineData(set1, set2, set3);
            } else {
                if (anz > 1) {
                    data = new LineData(set1, set2);
                } else {
                    data = new LineData(set1);
                }
            }
        }
        data.setValueTextColor(Color.BLACK);
        data.setValueTextSize(10f);

        // set data
        mChart.setData(data);
    }

    /**
     * The redraw is posted with runOnUiThread, so it always runs on the UI thread whichever thread
     * invoked this method.
     */
    private void invalidateChart() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getChart().invalidate();
            }
        });
    }

    /**
     * Reads dataLength / 2 words, rounded up: a dataLength of 4 reads 2 words, 3 reads 2, and 1
     * reads 1. The response callbacks are empty because results are read from the request's values
     * in the many-read callback.
     */
    private AJ71ReadRequest readRequest(Parameter parameter) {
        AJ71ReadRequest readRequest = new AJ71ReadRequest(parameter.indexAJ71, (int) Math.ceil(parameter.dataLength / 2.0));
        readRequest.setResponseCallback(new AJ71Request.ResponseCallback() {
            @Override
            public void didReceiveResponseForRequest(AJ71Request request) {

            }

            @Override
            public void didNotReceiveResponseForRequest(AJ71Request request) {

            }
        });
        return readRequest;
    }


    /**
     * Flushes the valve queue and parks the request list. Setting mValve to null makes any pending
     * callback fail its check, so the loop stops while the screen is hidden.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mValve != null) {

            mValve.flushRequestQueue();
            mPausedRequests = requests;
            requests = new ArrayList<>();
            this.mValve = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reading stopped in onPause starts again with the same requests.
        if (mPausedRequests != null) {
            mValve = ((ValveApplication) getApplication()).getValveManager().getConnectedValve();
            requests = mPausedRequests;
            mPausedRequests = null;
            start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((ValveApplication) getApplication()).getValveManager().unregisterConnectionCallback(this);
    }
    /**
     * No action is taken when the device list changes.
     */
    @Override
    public void valveManagerDidUpdateAvailableDeviceList() {

    }

    /**
     * The dialog cannot be cancelled; OK dismisses it and closes the screen.
     */
    void showDisconnectedDialog() {
        android.support.v7.app.AlertDialog alert = new AlertDialog.Builder(this, R.style.RedDialogTheme)
                .setTitle(R.string.connectionInterrupted)
                .setPositiveButton(R.string.OK_BUTTON, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        ScopeViewActivity.this.finish();
                    }
                })
                .setCancelable(false)
                .create();

        alert.show();

    }

    /**
     * No action is taken on a new connection, because the valve is taken from the ValveManager in
     * onCreate and onResume.
     */
    @Override
    public void valveManagerDidConnectValve(Valve valve) {

    }

    @Override
    public void valveManagerLostConnectionToValve(final Valve valve) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showDisconnectedDialog();
                ScopeViewActivity.this.finish();
            }
        });
    }

    /**
     * A timeout does nothing here; reads that fail are retried by the many-read callback.
     */
    @Override
    public void valveManagerConnectionTimeout(Valve valve) {

    }

    /**
     * No action is taken when a valve becomes unavailable; only a lost connection closes this
     * screen.
     */
    @Override
    public void valveManagerValveDidBecomeUnavailable(Valve valve) {

    }

}
