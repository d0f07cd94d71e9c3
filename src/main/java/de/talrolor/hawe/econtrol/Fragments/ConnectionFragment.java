/*
 * Drives the screen where the user finds, connects to and disconnects from BLE valves through the
 * application-wide ValveManager. onCreate fetches the shared manager, onViewCreated binds the
 * views and the list adapter, and onResume registers this fragment as the manager's
 * ConnectionCallback. onResume then checks Bluetooth, location services and the coarse-location
 * permission before scanning, and onPause stops the scan and unregisters. Manager callbacks
 * refresh the list, progress bars, connected-valve view and disconnect button on the UI thread.
 * When a connected valve has a password active, its stored password is read from the valve and
 * compared with user input in a dialog before the listener is told of the connection.
 */
package de.talrolor.hawe.econtrol.Fragments;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import de.talrolor.hawe.econtrol.Activities.ConfigSendActivity;
import de.talrolor.hawe.econtrol.Activities.NavigationActivity;
import de.talrolor.hawe.econtrol.R;
import de.talrolor.hawe.econtrol.Settings.InitialSetupActivity;
import de.talrolor.hawe.econtrol.ValveApplication;
import de.talrolor.hawe.econtrol.ValveManagement.ConnectedValveView;
import de.talrolor.hawe.econtrol.ValveManagement.ValveListAdapter;
import de.talrolor.hawe.econtrol.ValveManagement.ValveManager;
import de.talrolor.hawe.econtrol.ValveManagement.Valves.BleValve;
import de.talrolor.hawe.econtrol.ValveManagement.Valves.Valve;
import de.talrolor.hawe.econtrol.aj71.AJ71ReadRequest;
import de.talrolor.hawe.econtrol.aj71.AJ71Request;

/**
 * Container fragment for the ConnectionScreen.
 * Manages communication with the ValveManager and setup of the UI.
 */

public class ConnectionFragment extends Fragment implements ValveManager.ConnectionCallback
{
    /**
     * Helper interface to notify clients when a valve connection succeeds.
     */
	public interface InteractionListener
	{
        /**
         * Gets called when a valve was connected.
         *
         * @param valve the connected valve.
         */
		void onValveConnected(Valve valve);

        /**
         * Gets called when a user clicks on the ConnectedValveView to go to the main control fragment.
         */
		void onConnectedValveClicked();
	}

    /**
     * Helper interface to notify clients when the user clicks on a valve in the List.
     */
	public interface OnValveListClickListener
	{
        /**
         * Gets called when the user clicks on a valve in the List.
         * @param valve the clicked valve.
         */
		void onClickBleListItem(Valve valve);
	}

    /**
     * Argument key read in onViewCreated; when true, the button that opens ConfigSendActivity is
     * hidden.
     */
    public static final String EXTRA_HIDE_CONFIG_BUTTON = "HideConfigButton";

	private static final String LOG_TAG = "ConnectionFragment";

    /**
     * Index passed to the AJ71 read request that fetches the valve's stored password as two
     * values.
     */
    private static final int PASSWORD_REQUEST_INDEX = 4038;

    /**
     * Request code for the system Bluetooth-enable prompt, handled in onActivityResult.
     */
    private static final int REQUEST_ENABLE_BLUETOOTH = 1;

    /**
     * Request code for the coarse-location permission request, handled in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_BLUETOOTH_COARSE_LOCATION = 2;

    /**
     * Request code for the location settings screen opened from showLocationDialog; on return,
     * onActivityResult rechecks the providers.
     */
    private static final int REQUEST_ENABLE_LOCATION = 3;


    /**
     * True while the location dialog is on screen. onResume checks it so that a resume does not
     * stack a second dialog, and either dialog button resets it.
     */
    private boolean mLocationDialogShown;

    /**
     * Shared manager from ValveApplication, set in onCreate and used by the lifecycle methods and
     * callbacks that follow.
     */
    private ValveManager mValveManager;

    /**
     * May be null; every call site checks it before notifying.
     */
    private InteractionListener mInteractionListener;

    /**
     * Created in onViewCreated; the callbacks check it for null because they can run before the
     * view exists.
     */
    private ValveListAdapter mValveListAdapter;

    private ProgressBar mSearchProgress;

    private ProgressBar mConnectProgress;

    private Button mDisconnectButton;

    private Button mConfigsButton;

    private ConnectedValveView mConnectedValveView;


//// FRAGMENT METHODS

    public static ConnectionFragment newInstance(boolean hideConfigButton)
    {
        // Stores the flag in the argument bundle, which onViewCreated reads back through
        // getArguments.
        ConnectionFragment connectionFragment = new ConnectionFragment();

        Bundle args = new Bundle();
        args.putBoolean(EXTRA_HIDE_CONFIG_BUTTON, hideConfigButton);
        connectionFragment.setArguments(args);

        return connectionFragment;

    }

    public static ConnectionFragment newInstance()
    {
        // No arguments are set, so getArguments is null in onViewCreated and the config button
        // stays visible.
        return new ConnectionFragment();
    }



    /**
     * Only one listener is kept; a later call replaces the earlier one, and passing null turns
     * notifications off.
     */
    public void setInteractionListener(InteractionListener clickListener)
    {
        mInteractionListener = clickListener;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // For Bluetooth, a scan is tried only if the user agreed. For location, the result code is
        // ignored and the providers are rechecked directly; the dialog comes back while both are
        // still off, until the user cancels it.
        switch(requestCode)
        {
            case REQUEST_ENABLE_BLUETOOTH:

                if(resultCode == Activity.RESULT_OK) {
                    tryStartBleScan();
                }

                break;

            case REQUEST_ENABLE_LOCATION:

                if(isLocationAvailable())
                {
                    tryStartBleScan();
                }
                else
                {
                    showLocationDialog();
                }

                break;
        }

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch(requestCode) {

            case REQUEST_BLUETOOTH_COARSE_LOCATION:

                // Only an explicit grant of the first permission starts the scan, and an empty
                // result array starts nothing. This path calls startValveScan directly, without
                // the Bluetooth and location checks of tryStartBleScan and without showing the
                // search spinner.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    mValveManager.startValveScan();
                }

                break;

        }

    }


    @Override
    public void onPause()
    {
        super.onPause();

        // Clears the view, stops scanning and detaches from the manager while paused; onResume
        // re-registers, reloads and restarts, so the two must stay paired.
        mConnectedValveView.clearValve();
        mValveManager.stopValveScan();
        mSearchProgress.setVisibility(View.GONE);

        mValveManager.unregisterConnectionCallback(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();


        // The adapter is null on devices without Bluetooth, and that case is handled like disabled
        // Bluetooth below.
        BluetoothManager bluetoothManager = (BluetoothManager)getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

        if(mValveManager != null)
        {
            // Re-registers the callback that onPause removed and reloads the list, since updates
            // made while paused were not delivered to this fragment.
            mValveManager.registerConnectionCallback(this);

            mValveListAdapter.updateData(mValveManager.getAvailableValves());
        }

        updateSearchProgressBar();

        // Ensures Bluetooth is enabled on the device. If Bluetooth is not currently enabled,
        // fire an intent to display a dialog asking the user to grant permission to enable it.

        if(bluetoothAdapter == null || !bluetoothAdapter.isEnabled())
        {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BLUETOOTH);
        }


        // Skipped while the dialog is already up, so repeated resumes do not stack dialogs.
        if(!isLocationAvailable() && !mLocationDialogShown) {

            showLocationDialog();
        }

        // With the permission granted, tryStartBleScan still needs Bluetooth and location to be
        // on. Otherwise the answer arrives in onRequestPermissionsResult.
        if(ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            tryStartBleScan();
        }

        else
        {
            requestPermissions(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_BLUETOOTH_COARSE_LOCATION);
        }

        // Restores the connected state after a resume, since onPause cleared the view; a demo
        // session is shown as not connected.
        if(mValveManager.getConnectedValve() != null && !mValveManager.isDemoing()) {

            mConnectedValveView.setValve(mValveManager.getConnectedValve());

            mConnectedValveView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mInteractionListener != null) {
                        mInteractionListener.onConnectedValveClicked();
                    }
                }
            });

            mDisconnectButton.setVisibility(View.VISIBLE);

            mDisconnectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Sets NavigationActivity's static sHideDisconnectDialog flag before
                    // disconnecting. Each disconnect started from this fragment's buttons and
                    // dialogs does so; the retry-exhaustion disconnect in
                    // valveManagerDidConnectValve does not.
                    if(getContext() instanceof NavigationActivity)
                    {
                        NavigationActivity activity = (NavigationActivity)getContext();
                        activity.sHideDisconnectDialog = true;
                    }

                    mValveManager.disconnectValve(mValveManager.getConnectedValve());
                }
            });

        }
        else
        {
            mConnectedValveView.clearValve();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ValveApplication application = (ValveApplication) getActivity().getApplication();

        // The ValveManager is shared through the application
        mValveManager = application.getValveManager();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // These fields stay null until here, which is why most of the callbacks null-check them.
        mConnectedValveView = (ConnectedValveView)view.findViewById(R.id.connected_valve_view);

        mDisconnectButton = (Button)view.findViewById(R.id.disconnect_button);

        mConfigsButton = (Button)view.findViewById(R.id.configs_button);

        mSearchProgress = (ProgressBar)view.findViewById(R.id.search_progress_bar);

        mConnectProgress = (ProgressBar)view.findViewById(R.id.connect_progress_bar);

        RecyclerView valveList = (RecyclerView)view.findViewById(R.id.list_ble_devices);

        valveList.setLayoutManager(new LinearLayoutManager(getContext()));

        // The adapter is built on the manager's current list, and later changes are pushed through
        // updateData from the callbacks.
        mValveListAdapter = new ValveListAdapter(mValveManager.getAvailableValves(), new OnValveListClickListener() {
            @Override
            public void onClickBleListItem(Valve valve) {

                // Only valves in AVAILABLE state start a connection; taps on other valves do
                // nothing. The connect spinner shown here is hidden again in
                // updateUiOnValveConnected or valveManagerConnectionTimeout.
                if(valve.getBleValve().getState() == BleValve.State.AVAILABLE) {
                    mConnectProgress.setVisibility(View.VISIBLE);
                    mValveManager.connectValve(valve, getContext());
                }
            }
        }, getContext());

        valveList.setAdapter(mValveListAdapter);

        mConfigsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getContext(), ConfigSendActivity.class);

                startActivity(intent);
            }
        });


        // getArguments is null when the fragment was built with the no-argument newInstance, and a
        // missing key reads as false.
        if(getArguments() != null && getArguments().getBoolean(EXTRA_HIDE_CONFIG_BUTTON)) {

            mConfigsButton.setVisibility(View.GONE);

        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_connection, container, false);
    }

//// UI METHODS

    /**
     * Checks current permissions and the Bluetooth & Location states of the user's device before starting the BLE scan.
     */
    private void tryStartBleScan()
    {
        // Starts the scan only when all four checks pass and does nothing otherwise; the Bluetooth
        // and location prompts call back here through onActivityResult.
        BluetoothManager bluetoothManager = (BluetoothManager)getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

        boolean hasCoarseLocationPermission = (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);

        if(bluetoothAdapter != null && bluetoothAdapter.isEnabled() && isLocationAvailable() && hasCoarseLocationPermission)
        {
            mSearchProgress.setVisibility(View.VISIBLE);
            mValveManager.startValveScan();
        }
    }

    /**
     * Checks whether the user's device has Location services enabled
     * @return true if user has Location fix available, false otherwise.
     */
    private boolean isLocationAvailable()
    {
        LocationManager service = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // Either the network provider or the GPS provider being on counts as available.
        return service.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || service.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Notifies the user that BLE requires Location services, and brings the user to the Settings screen if he wishes so.
     */
    private void showLocationDialog()
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

       // The dialog is not cancelable, so the user must pick a button, and both buttons clear
       // mLocationDialogShown.
       builder.setMessage(getResources().getString(R.string.android_location_dialog_title))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.YES_KEY), new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int id) {

               dialog.dismiss();

               mLocationDialogShown = false;

               // The result comes back in onActivityResult as REQUEST_ENABLE_LOCATION.
               startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_ENABLE_LOCATION);
           }
       })
                .setNegativeButton(getResources().getString(R.string.CANCEL_KEY), new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int id) {
               dialog.cancel();

               mLocationDialogShown = false;
           }
       });

       AlertDialog alert = builder.create();

       // Set before show, so the flag is already true if onResume runs while the dialog is up.
       mLocationDialogShown = true;

       alert.show();
    }

    /**
     * Creates a password dialog to finish the connection with the given valve.
     * @param valve the valve for which to show the dialog.
     * @param devicePassword the device password saved in the valve.
     */
    private void showPasswordDialog(final Valve valve, final int devicePassword)
    {
        // Inflated once and kept, so the OK handler can read the EditText inside it.
        final View dialogView = View.inflate(getContext(), R.layout.valve_password_dialog_layout, null);

        AlertDialog passwordDialog = new AlertDialog.Builder(getContext(), R.style.RedDialogTheme).setTitle(R.string.PASSWORD_KEY)
                .setPositiveButton(R.string.OK_BUTTON, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        EditText passwordView = (EditText)(dialogView.findViewById(R.id.dialog_password_edittext));

                        String passwordString = String.valueOf(passwordView.getText());

                        // Empty input disconnects the valve and shows the invalid-password dialog.
                        if(passwordString.isEmpty())
                        {
                            NavigationActivity.sHideDisconnectDialog = true;
                            mValveManager.disconnectValve(valve);
                            showWrongPasswordDialogue();

                            dialog.cancel();
                        }

                        else {

                            // Nine digits always fit an int; a longer string is no password.
                            boolean matches = passwordString.length() <= 9 && Integer.parseInt(passwordString) == devicePassword;

                            // A match clears the wrong-password flag, shows the valve as connected
                            // and notifies the listener. It then opens InitialSetupActivity if the
                            // valve still needs setup.
                            if(matches)
                            {
                                //Reset "Wrong PW" flag from here.
                                valve.getBleValve().setWrongPW(false);
                                updateUiOnValveConnected(valve);

                                if(mInteractionListener != null)
                                {
                                    mInteractionListener.onValveConnected(valve);
                                }

                                dialog.dismiss();

                                    if(valve.getBleValve().isInitRequired())
                                    {
                                        Intent intent = new Intent(getContext(), InitialSetupActivity.class);
                                        startActivity(intent);
                                    }
                            }
                            else
                            {
                                // A mismatch keeps the valve connected and reports it to the
                                // listener, but marks it with setWrongPW(true) and shows the
                                // invalid-password dialog; unlike the empty case, it makes no
                                // disconnect.
                                NavigationActivity.sHideDisconnectDialog = true;
                                showWrongPasswordDialogue();

                                valve.getBleValve().setWrongPW(true);
                                updateUiOnValveConnected(valve);

                                if(mInteractionListener != null)
                                {
                                    mInteractionListener.onValveConnected(valve);
                                }

                                dialog.dismiss();
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.CANCEL_KEY, new DialogInterface.OnClickListener() {
                    // Cancel disconnects the valve. The dialog is not cancelable, so OK or Cancel
                    // is the only way out of it.
                    public void onClick(DialogInterface dialog, int which) {

                        if(getContext() instanceof NavigationActivity)
                        {
                            NavigationActivity activity = (NavigationActivity)getContext();
                            activity.sHideDisconnectDialog = true;
                        }

                        mValveManager.disconnectValve(valve);

                        dialog.cancel();
                    }
                }).setMessage(R.string.INPUT_PASSWORD).setView(dialogView).setCancelable(false).create();

        passwordDialog.show();
    }

    /**
     * Notifies that the typed in password was false.
     */
    private void showWrongPasswordDialogue()
    {
        // Only informs the user; the caller has already decided whether to disconnect.
        AlertDialog wrongPassWordDialog = new AlertDialog.Builder(getContext(),  R.style.RedDialogTheme).setTitle(R.string.INVALID_PASSWORD_KEY)
                .setPositiveButton(R.string.OK_BUTTON, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();

                    }
                }).create();

        wrongPassWordDialog.show();
    }

    /**
     * Updates the UI after a valve was successfully connected.
     * @param valve the valve to show after connecting.
     */
    private void updateUiOnValveConnected(final Valve valve)
    {
        // Called from manager callbacks and dialog buttons, so it hops to the UI thread and does
        // nothing when the fragment is detached.
        if(getActivity() != null) {

            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    if (mValveListAdapter != null) {
                        mValveListAdapter.updateData(mValveManager.getAvailableValves());
                    }

                    if (mConnectedValveView != null) {

                        mConnectedValveView.setValve(valve);

                        mConnectedValveView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                if (mInteractionListener != null) {
                                    mInteractionListener.onConnectedValveClicked();
                                }
                            }
                        });
                    }

                    if(mDisconnectButton != null) {

                        mDisconnectButton.setVisibility(View.VISIBLE);

                        // Captures this valve, so the button disconnects the valve passed here
                        // rather than querying the manager as onResume does.
                        mDisconnectButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                if(getContext() instanceof NavigationActivity)
                                {
                                    NavigationActivity activity = (NavigationActivity)getContext();
                                    activity.sHideDisconnectDialog = true;
                                }

                                mValveManager.disconnectValve(valve);
                            }
                        });

                    }


                    updateSearchProgressBar();

                    // Clears the connect spinner that was shown when the list item was tapped.
                    mConnectProgress.setVisibility(View.GONE);
                }

            });
        }
    }

    private void updateSearchProgressBar()
    {

        // The spinner means still searching. With 0 valves found and none connected it is shown;
        // one listed valve or a connected valve hides it.
        if(mValveManager.getAvailableValves().size() == 0 && mValveManager.getConnectedValve() == null)
        {
            mSearchProgress.setVisibility(View.VISIBLE);
        }
        else
        {
            mSearchProgress.setVisibility(View.GONE);
    }

    }

//// VALVE MANAGER CALLBACK

    @Override
    public void valveManagerDidUpdateAvailableDeviceList()
    {
        // Posted to the UI thread because it touches views; nothing happens while the fragment is
        // detached.
        if(getActivity() != null) {

            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    if (mValveListAdapter != null) {
                        mValveListAdapter.updateData(mValveManager.getAvailableValves());
                    }

                    updateSearchProgressBar();

                }
            });
        }
    }

    @Override
    public void valveManagerDidConnectValve(final Valve valve)
    {
        //  pruefen, ob Ventil mit Passwort geschuetzt ist
        if (valve.getBleValve().isPasswordActive())
        {
                // A one-element array, so the anonymous callback can increment a counter shared
                // across retries.
                final int[] failedRequestCount = {0};

                // read device Password
                final AJ71ReadRequest passwordRequest = new AJ71ReadRequest(PASSWORD_REQUEST_INDEX, 2);
                // Reads two values starting at PASSWORD_REQUEST_INDEX: the first is the low half
                // and the second the high half.
                passwordRequest.setResponseCallback(new AJ71Request.ResponseCallback() {
                    @Override
                    public void didReceiveResponseForRequest(final AJ71Request request) {

                            if (request.getValues().size() > 0) {

                                if(getActivity() != null) {

                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            // PW in Ventil speichern
                                            int passLow = ((int) request.getValues().get(0)) & 0xffff;
                                            int passHigh = ((int) request.getValues().get(1)) & 0xffff;
                                            // Each half is masked to 16 bits and then combined, so
                                            // low 0x0001 and high 0x0002 give 1 + 65536 × 2 =
                                            // 131073.
                                            int password = passLow + 65536 * passHigh;
                                            valve.getBleValve().setPassword(password);

                                            // Stores the password on the BleValve first, then the
                                            // dialog compares the user's input with it.
                                            showPasswordDialog(valve, password);
                                        }
                                    });
                                }
                            }
                        }

                        @Override
                        public void didNotReceiveResponseForRequest (AJ71Request request) {

                            // Up to five failures resend the request and the sixth disconnects the
                            // valve. Retries go through performReadRequest, while the first
                            // attempt used performPriorityRequest.
                            failedRequestCount[0]++;

                            if (failedRequestCount[0] > 5) {
                                mValveManager.disconnectValve(valve);
                            } else {
                                // re-send request
                                valve.performReadRequest(passwordRequest);
                            }
                        }

                    });
                    // On this branch the listener hears of the connection only from the password
                    // dialog.
                    valve.performPriorityRequest(passwordRequest);
        }

        //Show the initial setup fragment if the device needs to be set up
        else if(valve.getBleValve().isInitRequired())
        {
            // A valve without a password that needs setup opens InitialSetupActivity and updates
            // the UI, but does not call onValveConnected.
            Intent intent = new Intent(getContext(), InitialSetupActivity.class);
            startActivity(intent);
            updateUiOnValveConnected(valve);
        }
        // Proceed as intended:
        else {
            // A plain connection updates the UI, then notifies the listener.
            updateUiOnValveConnected(valve);

            if (mInteractionListener != null) {
                mInteractionListener.onValveConnected(valve);
            }
        }
    }



    @Override
    public void valveManagerLostConnectionToValve(Valve valve)
    {

        if(getActivity() != null) {

            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    // Removes the click listeners as well as the content and visibility, so a
                    // stale click cannot act on the lost valve.
                    if (mConnectedValveView != null) {
                        mConnectedValveView.clearValve();
                        mConnectedValveView.setOnClickListener(null);
                    }

                    if(mDisconnectButton != null) {

                        mDisconnectButton.setVisibility(View.GONE);

                        mDisconnectButton.setOnClickListener(null);
                    }

                    updateSearchProgressBar();
                }
            });
        }
    }

    @Override
    public void valveManagerConnectionTimeout(Valve valve)
    {
        Log.d(LOG_TAG, "Connection timeout");

        if(getActivity() != null) {

            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    // A timeout only resets the spinners and the list; the connected-valve view is
                    // left as it was.
                    updateSearchProgressBar();

                    mConnectProgress.setVisibility(View.GONE);

                    if(mValveListAdapter != null)
                    {
                        mValveListAdapter.updateData(mValveManager.getAvailableValves());
                    }

                }
            });
        }
    }

    @Override
    public void valveManagerValveDidBecomeUnavailable(Valve valve)
    {
        if(getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    // Refreshes the list; updateSearchProgressBar then shows the spinner again if
                    // nothing is left and no valve is connected.
                    if (mValveListAdapter != null) {

                        mValveListAdapter.updateData(mValveManager.getAvailableValves());
                    }

                    updateSearchProgressBar();

                }
            });

        }

    }
}
