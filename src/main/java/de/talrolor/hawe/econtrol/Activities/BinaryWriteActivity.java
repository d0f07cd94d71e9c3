/*
 * Lets the user send a stored valve configuration to the connected Bluetooth valve through XModem,
 * and fetch more configurations from a parameter server. onResume looks up the connected valve and
 * sends it a priority request. Whether or not that request is answered, the callback switches the
 * valve to binary mode and keeps the returned XModem, and only then does tapping a local
 * configuration offer to write it. The flags mBinaryModeEnabled and mIsSending are shared by the
 * lifecycle methods, the transfer callbacks and the back button. Two background tasks fill the
 * online list with names from the server, and download a chosen entry, save it to disk and refresh
 * the local list.
 */
package de.talrolor.hawe.econtrol.Activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import de.talrolor.hawe.econtrol.ConfigurationListAdapter;
import de.talrolor.hawe.econtrol.DiskValveConfigurationManager;
import de.talrolor.hawe.econtrol.R;
import de.talrolor.hawe.econtrol.ValveApplication;
import de.talrolor.hawe.econtrol.ValveConfiguration;
import de.talrolor.hawe.econtrol.ValveManagement.ValveManager;
import de.talrolor.hawe.econtrol.ValveManagement.Valves.BleValve;
import de.talrolor.hawe.econtrol.ValveManagement.Valves.Valve;
import de.talrolor.hawe.econtrol.ValveManagement.XModem;
import de.talrolor.hawe.econtrol.aj71.AJ71Request;
import de.talrolor.hawe.econtrol.aj71.AJ71WriteRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.joou.UByte;
import org.json.JSONArray;

/**
 * Plays three roles at once: click listener for the local configuration list, receiver of XModem
 * progress and outcome, and receiver of BLE connection events so that a disconnect leaves this
 * screen.
 */
public class BinaryWriteActivity extends AppCompatActivity implements ConfigurationListAdapter.ConfigurationClickedListener, XModem.XModemCallback, BleValve.ConnectionCallback{

    private static final String LOG_TAG = "BinaryWriteActivity";

    private Button mEditConfigsButton;
    /**
     * Online list view, whose adapter is replaced as a whole by getAvailableParamVersionsTask once
     * the server answers or fails.
     */
    private RecyclerView mConfigurationListView_online;
    private ConfigurationListAdapter mConfigurationListAdapter_online;
    /**
     * Adapter for configurations stored on disk; onDLTaskFinished reloads it after a download has
     * been saved.
     */
    private ConfigurationListAdapter mConfigurationListAdapter;


    // bluetooth valve
    private Valve mValve;
    /**
     * Transfer handle returned by enableBinaryMode; non-null only while binary mode is on, and set
     * back to null by leaveParameterUpdateMode.
     */
    private XModem mXModem;

    private DiskValveConfigurationManager mConfigManager;

    /**
     * Becomes true only after enableBinaryMode returned a non-null XModem; onConfigurationClicked
     * writes only while it is true.
     */
    private boolean mBinaryModeEnabled = false;
    /**
     * Set when the user confirms a write and cleared by didWriteParameterFile or didFail; while
     * true, back presses are ignored and onPause keeps binary mode on.
     */
    private boolean mIsSending = false;

    private LinearLayout mSendingProgressLayout;
    private LinearLayout mAvailableConfigsLayout;
    private ProgressBar mSendingProgressBar;

    private Map<ValveConfiguration, String> mConfigNameChanges = new HashMap<>();

    //----------------------------------------------------------------------------------------------------

    @Override
    protected void onPause() {

        super.onPause();

        // Binary mode is left on pause unless a transfer is running, so a transfer in progress is
        // not cut off when the screen goes to the background.
        if (!mIsSending && mBinaryModeEnabled) {

            leaveParameterUpdateMode();
        }

        // Unregistering here means a disconnect while paused no longer triggers
        // startNavigationActivity from this screen.
        if(mValve != null)
            mValve.getBleValve().unregisterConnectionCallback(this);
    }

    //----------------------------------------------------------------------------------------------------

    @Override
    protected void onResume() {

        super.onResume();

        ValveApplication app = (ValveApplication) getApplication();
        ValveManager valveManager = app.getValveManager();
        // Null when no valve is connected, in which case the else branch below opens the
        // navigation screen instead.
        mValve = valveManager.getConnectedValve();

        if(mValve != null){
            // Registered on every resume and removed in onPause, so valveDidDisconnect fires only
            // while this screen is in front.
            mValve.getBleValve().registerConnectionCallback(this);

            // enter binary mode
            AJ71WriteRequest enterParameterModeRequest = new AJ71WriteRequest(400, Collections.singletonList(11));
            // Both the response path and the no-response path call enterParameterUpdateMode, so
            // the outcome of this request only affects when binary mode is switched on, not
            // whether.
            enterParameterModeRequest.setResponseCallback(new AJ71Request.ResponseCallback() {
                @Override
                public void didReceiveResponseForRequest(AJ71Request request) {

                    // now we can enable binary mode
                    enterParameterUpdateMode();
                }

                @Override
                public void didNotReceiveResponseForRequest(AJ71Request request) {
                    Log.d(LOG_TAG, "Could not enter binary mode");

                    // try it anyway
                    enterParameterUpdateMode();
                }
            });
            mValve.performPriorityRequest(enterParameterModeRequest);
        }
        else
            startNavigationActivity();

        // On the first resume the flag is still false because binary mode is entered later in the
        // request callback, so this only re-attaches the callback when binary mode stayed on
        // across a pause, as it does while sending.
        if (mBinaryModeEnabled && mXModem!=null) {
            mXModem.setXModemCallback(this);
        }
    }

    //----------------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_binary_write);

        TextView availableConfigsTitle = (TextView) findViewById(R.id.available_configs_title);
        Typeface fontStyle = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/OfficinaSansStd-Book_0.otf");
        availableConfigsTitle.setTypeface(fontStyle);

        mConfigManager = new DiskValveConfigurationManager(this);

        mEditConfigsButton = (Button) findViewById(R.id.edit_configs_button);
        mEditConfigsButton.setVisibility(View.GONE);

        // setup the online configuration list
        mConfigurationListView_online = (RecyclerView) findViewById(R.id.configuration_list_view_online);
        // The task runs in the background and installs its own adapter on the online list through
        // runOnUiThread when it finishes.
        new getAvailableParamVersionsTask(this).execute();
        if (mConfigurationListView_online != null) {
            mConfigurationListView_online.setLayoutManager(new LinearLayoutManager(this));
            mConfigurationListView_online.setAdapter(mConfigurationListAdapter);
        }

        // setup the configuration list
        List<ValveConfiguration> valveConfigs = new ArrayList<>();
        // If loading fails the list stays empty, so the screen shows no local configurations
        // rather than failing.
        try {
            valveConfigs = mConfigManager.loadAll();
        } catch (IOException e) {
            e.printStackTrace();
        }

        mConfigurationListAdapter = new ConfigurationListAdapter(valveConfigs,false);
        mConfigurationListAdapter.setConfigClickedListener(this);

        RecyclerView configurationListView = (RecyclerView) findViewById(R.id.configuration_list_view);
        if (configurationListView != null) {
            configurationListView.setLayoutManager(new LinearLayoutManager(this));
            configurationListView.setAdapter(mConfigurationListAdapter);
        }

        mSendingProgressBar = (ProgressBar) findViewById(R.id.data_sending_bar);

        mSendingProgressLayout = (LinearLayout) findViewById(R.id.sending_progress_layout);
        mAvailableConfigsLayout = (LinearLayout) findViewById(R.id.available_configs_layout);
    }

    //----------------------------------------------------------------------------------------------------

    @Override
    public void onConfigurationClicked(final ValveConfiguration config) {

        // A write is offered only in binary mode, because mXModem is needed to send; otherwise a
        // short message is shown.
        if(mBinaryModeEnabled) {

            String msg = getString(R.string.ALERT_WRITE_SETTINGS_MESSAGE);
            msg = msg + '\n' + getString(R.string.Filename) + config.getName();

            mEditConfigsButton.setVisibility(View.GONE);

            new AlertDialog.Builder(this, R.style.RedDialogTheme)
                    .setTitle(R.string.ALERT_WRITE_SETTINGS_TITLE)
                    .setMessage(msg)
                    .setPositiveButton(R.string.ALERT_WRITE_SETTINGS_CONFIRM, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // The configuration's bytes start the transfer; progress and result
                            // come back through updateProgress, didWriteParameterFile and didFail.
                            mXModem.writeParameters(config.getData());   // start the real transmission after user confirmation
                            mIsSending = true;

                            initLayoutsOnStartSending();  // change layout
                        }
                    })
                    .setNegativeButton(R.string.ALERT_WRITE_SETTINGS_CANCEL, null)
                    .show();
        }
        else{
            Toast.makeText(this,getString(R.string.binary_mode_disabled),Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onShareEmailClicked(ValveConfiguration config) {

        // nothing
    }

    //----------------------------------------------------------------------------------------------------

    @Override
    public void onBackPressed() {

        // Back is ignored while sending so the user cannot leave mid-transfer; it works again once
        // the success or failure callback clears mIsSending.
        if (!mIsSending) {

            super.onBackPressed();
        }
    }


    private void enterParameterUpdateMode() {

        // If the valve returns null, mBinaryModeEnabled stays false and every later configuration
        // click only shows the binary-mode-disabled message.
        mXModem = mValve.enableBinaryMode();

        if (mXModem != null) {

            mXModem.setXModemCallback(this);
            mBinaryModeEnabled = true;
            Log.d(LOG_TAG, "Binary mode enabled");
        }
    }

    //----------------------------------------------------------------------------------------------------

    private void leaveParameterUpdateMode() {

        // The state is cleared even without a valve, so later clicks are refused until binary mode
        // is entered again in onResume.
        if (mValve != null) {

            mValve.disableBinaryMode(mXModem);
        }

        mBinaryModeEnabled = false;
        mXModem = null;
        Log.d(LOG_TAG, "Binary mode disabled");
    }

    //----------------------------------------------------------------------------------------------------

    private void initLayoutsOnStartSending() {

        // Hiding the list during a transfer prevents a second configuration from being clicked
        // while one is being sent.
        mAvailableConfigsLayout.setVisibility(View.GONE);
        mSendingProgressLayout.setVisibility(View.VISIBLE);
    }

    //----------------------------------------------------------------------------------------------------

    private void changeLayoutOnFinishSending() {

        // Restores the list and hides the progress area; called from both the success and failure
        // callbacks.
        mAvailableConfigsLayout.setVisibility(View.VISIBLE);
        mSendingProgressLayout.setVisibility(View.GONE);
    }

    //----------------------------------------------------------------------------------------------------

    private void startNavigationActivity() {

        Intent intent = new Intent(this, NavigationActivity.class);
        // The extra tells the navigation screen to show its disconnected dialog; used both when no
        // valve is found on resume and on disconnect.
        intent.putExtra(NavigationActivity.SHOW_DISCONNECTED_DIALOG, true);

        startActivity(intent);
    }

    //----------------------------------------------------------------------------------------------------
    // XModem callback
    //----------------------------------------------------------------------------------------------------

    @Override
    public void didReadParameterFile(List<UByte> data) {

        // not used
    }

    //----------------------------------------------------------------------------------------------------

    @Override
    public void didWriteParameterFile() {

        // Cleared first so the following leaveParameterUpdateMode and finish are not blocked by
        // the sending state.
        mIsSending = false;

        // Only the view change is posted to the UI thread through runOnUiThread; the remaining
        // steps run on whichever thread delivered this callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                changeLayoutOnFinishSending();      // change UI layout
            }
        });

        leaveParameterUpdateMode();         // leave binary mode

        // The caller receives result code 2 as its signal that the write completed.
        setResult(2);   // configuration has been written successfuly
        finish();       // close this write activity
    }

    //----------------------------------------------------------------------------------------------------

    @Override
    public void updateProgress(float progress) {

        if (mSendingProgressBar != null) {
            // Scales the fraction to the bar's range and truncates; with a maximum of 100 and
            // progress 0.427 the bar is set to 42.
            mSendingProgressBar.setProgress((int) (mSendingProgressBar.getMax() * progress));
        }
    }

    //----------------------------------------------------------------------------------------------------

    @Override
    public void didFail() {

        // After a failure the list is shown again, but binary mode is off, so a new write is
        // refused until onResume enters binary mode again.
        Log.d(LOG_TAG, "Timeout while transmitting parameter data");

        mIsSending = false;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                changeLayoutOnFinishSending();      // show the files again
            }
        });

        leaveParameterUpdateMode();

        if (mValve != null && mXModem !=null) {

            mValve.disableBinaryMode(mXModem);
        }
    }

    //----------------------------------------------------------------------------------------------------

    @Override
    public void valveDidConnect(BleValve valve) {
    }

    //----------------------------------------------------------------------------------------------------

    @Override
    public void valveDidDisconnect(BleValve valve) {

        // Losing the valve sends the user to the navigation screen with the disconnected dialog.
        startNavigationActivity();
    }

    //----------------------------------------------------------------------------------------------------

    @Override
    public void connectionTimeout(BleValve valve) {
    }

    /** The parameter server: the setting pref_parameter_server, by default the maker's server. */
    private static String serverAddress(Context context) {
        // Both tasks append a path that begins with a slash to this value to build their request
        // address.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("pref_parameter_server", "https://parameters.example");
    }

    /**
     * Fetches the list of parameter names from the server and installs it as the online list; the
     * weak reference keeps the running task from holding the activity alive.
     */
    private static class getAvailableParamVersionsTask extends AsyncTask<Void, Void, Void>{

        private WeakReference<BinaryWriteActivity> parent;

        private getAvailableParamVersionsTask(BinaryWriteActivity parent) {
            this.parent = new WeakReference<>(parent);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            List<ValveConfiguration> valveConfigs_online = new ArrayList<>();

            HttpsURLConnection connection = null;
            try{
                java.net.URL target = new java.net.URL(serverAddress(parent.get()) + "/getVersionParameter");

                connection = (HttpsURLConnection) target.openConnection();

                // Basic authentication header: the credential string is Base64 encoded with
                // NO_WRAP so the header value contains no line break.
                String basicAuth = "Basic " + Base64.encodeToString("USERNAME:PASSWORD".getBytes(), Base64.NO_WRAP);
                connection.setRequestProperty ("Authorization", basicAuth);
                connection.setRequestMethod("GET");

                connection.connect();

                // Any status other than 200 is thrown and handled like a network error in the
                // catch block below.
                if (connection.getResponseCode() != 200) {
                    throw new Exception("bad response from server" + connection.getResponseCode());
                }

                try (InputStream in = connection.getInputStream()) {
                    BufferedReader streamReader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                    StringBuilder responseStrBuilder = new StringBuilder();

                    String inputStr;
                    // readLine drops the line breaks, so the lines are joined and then parsed as
                    // one JSON array of name strings.
                    while ((inputStr = streamReader.readLine()) != null)
                        responseStrBuilder.append(inputStr);

                    JSONArray arr = new JSONArray(responseStrBuilder.toString());


                    // Each name becomes an entry with null data, fetched only when clicked; an
                    // empty array yields a single entry showing the failure text, so the list is
                    // never empty.
                    if (arr.length()>0){
                        for (int i = 0; i < arr.length(); i++)
                            valveConfigs_online.add(new ValveConfiguration(arr.getString(i), null));
                    }
                    else{
                        valveConfigs_online.add(new ValveConfiguration(parent.get().getResources().getString(R.string.SECTION_DOWNLOAD_PARAMETER_FAIL),null));
                    }
                }

            } catch (Exception e) {
                Log.e("load", Log.getStackTraceString(e));
                // The user left and the activity is gone: nothing to show the list in.
                if (parent.get() == null) return null;

                // On any error the list shows one failure entry, and no click listener is set on
                // this adapter.
                valveConfigs_online.add(new ValveConfiguration(parent.get().getResources().getString(R.string.SECTION_DOWNLOAD_PARAMETER_FAIL),null));
                parent.get().mConfigurationListAdapter_online = new ConfigurationListAdapter(valveConfigs_online,false);
                parent.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        parent.get().mConfigurationListView_online.setAdapter(parent.get().mConfigurationListAdapter_online);
                    }
                });

                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            // Checked again because the activity may have been destroyed while the request was
            // running.
            if (parent.get() == null) return null;
            parent.get().mConfigurationListAdapter_online =  new ConfigurationListAdapter(valveConfigs_online,false);
            // Clicks on a server entry go to getParamPath with the entry's name, which starts the
            // download flow.
            parent.get().mConfigurationListAdapter_online.setConfigClickedListener(new ConfigurationListAdapter.ConfigurationClickedListener() {
                @Override
                public void onConfigurationClicked(ValveConfiguration config) {
                    parent.get().getParamPath(config.getName());
                }

                @Override
                public void onShareEmailClicked(ValveConfiguration config) {
                    parent.get().onShareEmailClicked(config);
                }
            });
            // setAdapter is posted to the UI thread because doInBackground runs on a worker
            // thread.
            parent.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    parent.get().mConfigurationListView_online.setAdapter(parent.get().mConfigurationListAdapter_online);
                }
            });
            return null;
        }



    }
    /**
     * If a file for the name already exists, only an information dialog is shown and nothing is
     * downloaded; otherwise the user is asked to confirm before DownloadParamVersionTask starts.
     */
    private void getParamPath(String paramSelected){

        File newFile = mConfigManager.getTargetFile(paramSelected);

        if(newFile.exists()){
            AlertDialog alertDialog = new AlertDialog.Builder(BinaryWriteActivity.this)
                    .setTitle(R.string.ALERT_PARAMETER_EXISTS_TITLE)
                    .setMessage(R.string.ALERT_PARAMETER_EXISTS_MESSAGE)
                    .setPositiveButton(R.string.ALERT_PARAMETER_EXISTS_CONFIRM,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            })
                    .create();
            alertDialog.show();
        }
        else {

            // Kept in a local variable because inside the click listener below, this refers to the
            // listener, not the activity.
            BinaryWriteActivity activity = this;

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.ALERT_DOWNLOAD_PARAMETER_TITLE)
                    .setMessage(R.string.ALERT_DOWNLOAD_PARAMETER_MESSAGE)
                   .setNegativeButton(R.string.ALERT_DOWNLOAD_PARAMETER_CANCEL, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Cancel button clicked
                            dialogInterface.dismiss();
                        }
                    })
                    // Set the action buttons
                    .setPositiveButton(R.string.ALERT_DOWNLOAD_PARAMETER_CONFIRM, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            DownloadParamVersionTask dlTask = new DownloadParamVersionTask(activity);
                            dlTask.execute(paramSelected);
                            dialogInterface.dismiss();
                        }
                    }).create().show();
        }

    }

    /**
     * Runs on the UI thread, posted by DownloadParamVersionTask. On success all stored
     * configurations are reloaded so the new one appears in the local list; on failure a retry
     * dialog starts a fresh task for the same name.
     */
    public void onDLTaskFinished(String paramSelected,boolean success){
        if(success){
            AlertDialog alertDialog = new AlertDialog.Builder(BinaryWriteActivity.this)
                    .setTitle(R.string.DOWNLOAD_SAVED_SUCCESSFUL)
                    .setPositiveButton(R.string.OK_BUTTON,new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    }).create();
            alertDialog.show();
            try {
                mConfigurationListAdapter.updateData(mConfigManager.loadAll());
            } catch (IOException e) {
                e.printStackTrace();
            }


        }
        else {

            BinaryWriteActivity activity = this;
            AlertDialog alertDialog = new AlertDialog.Builder(BinaryWriteActivity.this)
                    .setTitle(R.string.NETWORK_ERROR_TITLE)
                    .setMessage(R.string.NETWORK_ERROR_MESSAGE)
                    .setPositiveButton(R.string.NETWORK_ERROR_RETRY,new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Retry button clicked

                            new DownloadParamVersionTask(activity).execute(paramSelected);
                            dialogInterface.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.CANCEL_BUTTON_TEXT,new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Cancel button clicked
                            dialogInterface.dismiss();
                        }
                    })
                    .create();
            alertDialog.show();
        }
    }

    /**
     * Downloads one named parameter set, stores it through the configuration manager and reports
     * the outcome to onDLTaskFinished.
     */
    private static class DownloadParamVersionTask extends AsyncTask<String, Void,Void>{

        private final WeakReference<BinaryWriteActivity> parent;

        private DownloadParamVersionTask(BinaryWriteActivity parent) {
            this.parent = new WeakReference<>(parent);
        }

        @Override
        protected Void doInBackground(String... paramSelected) {
            HttpsURLConnection DLConnection = null;
            try {
                // The selected name is appended as the last path segment without escaping.
                java.net.URL target = new java.net.URL(serverAddress(parent.get()) + "/getParameter/"+paramSelected[0]);
                DLConnection = (HttpsURLConnection) target.openConnection();
                String basicAuth = "Basic " + Base64.encodeToString("USERNAME:PASSWORD".getBytes(), Base64.NO_WRAP);
                DLConnection.setRequestProperty("Authorization", basicAuth);

                DLConnection.setRequestMethod("GET");


                DLConnection.connect();

                if (DLConnection.getResponseCode() != 200) {
                    throw new Exception("Bad response from server");
                }



                List<UByte> data = new ArrayList<>();
                try (InputStream in = DLConnection.getInputStream()) {
                    BufferedReader streamReader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                    StringBuilder responseStrBuilder = new StringBuilder();

                    String inputStr;
                    while ((inputStr = streamReader.readLine()) != null)
                        responseStrBuilder.append(inputStr);
                    JSONArray arr = new JSONArray(responseStrBuilder.toString());

                    // Only the first element of the JSON array is used; it holds the data as
                    // Base64 text.
                    byte[] dataArr = Base64.decode(arr.getString(0), Base64.DEFAULT);

                    for(byte B : dataArr) {
                        // Each signed byte is read as unsigned, so a byte of -1 becomes 255.
                        data.add(UByte.valueOf(B));

                    }
                }

                // Saved under the selected name, so a later click on the same server entry finds
                // the file and shows the already-exists dialog.
                this.parent.get().mConfigManager.save(new ValveConfiguration(paramSelected[0],data));
                this.parent.get().runOnUiThread(new Runnable() {
                    public void run(){
                        parent.get().onDLTaskFinished(paramSelected[0],true);
                    }
                });

            }catch (Exception e){
                // Any exception, including a non-200 status or bad JSON, is reported as a failure,
                // which offers a retry.
                Log.e("dl","",e);
                this.parent.get().runOnUiThread(new Runnable() {
                    public void run(){
                        parent.get().onDLTaskFinished(paramSelected[0],false);
                    }
                });
            }finally {
                // The connection is closed in finally on both the success and failure paths.
                if (DLConnection != null) {
                    DLConnection.disconnect();
                }
            }
            return null;
        }
    }
}
