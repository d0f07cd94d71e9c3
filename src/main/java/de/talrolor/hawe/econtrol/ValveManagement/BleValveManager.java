/*
 * Tracks BLE valves from advertisements and reports their availability and connection changes to
 * registered callbacks. Each advertisement from a device whose name starts with the word "35" goes
 * to onLeScan, either directly on older API levels or forwarded from a ScanCallback on API 21+.
 * onLeScan reuses or adds a BleValve, parses name and status, and refreshes its last-advertisement
 * time. Two self-rescheduling main-looper tasks share the valve list and scan flag: one restarts
 * an active scan every 2000 ms, the other runs rescan every 300 ms to demote stale or timed-out
 * valves to OFFLINE. startScan must be called before any results arrive.
 */
package de.talrolor.hawe.econtrol.ValveManagement;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import de.talrolor.hawe.econtrol.ValveManagement.Valves.BleValve;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A helper class for managing the BLE specific valve features for ValveManager.
 * Clients should register a callback via 'registerCallback' to get informed
 * when valves get available or unavailable.
 */

public class BleValveManager implements BluetoothAdapter.LeScanCallback, BleValve.ConnectionCallback {
    private static final String LOG_TAG = "BleValveManager";

    /**
     * Milliseconds without an advertisement after which rescan turns an AVAILABLE valve OFFLINE.
     */
    private static final long TIMEOUT_AD_DATA = 3000;
    /**
     * Milliseconds a valve may keep a connection time while not CONNECTED before rescan reports a
     * connection timeout; this check takes precedence over the advertisement timeout.
     */
    private static final long TIMEOUT = 4000;

    /**
     * Period of the restart loop: while scanning, the scan is stopped and started again; while not
     * scanning, the loop only reschedules itself.
     */
    public static final long SCAN_INTERVAL = 2000;

    /**
     * Period at which rescan checks every known valve against both timeouts.
     */
    private static final int RESCAN_INTERVAL = 300; //msec

    private Handler mScanHandler;
    private Handler mRescanHandler;

    private ScanCallback mScanCallback;

    private Context mContext;
    private boolean mScanning;

    /** for dealing with bluetooth */
    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Every valve ever seen; nothing here removes entries, so absence is expressed only through
     * the OFFLINE state. Every entry has a last advertisement time because onLeScan sets it before
     * adding.
     */
    private List<BleValve> mBleValves;
    private List<Callback> mCallbacks;

    public BleValveManager(Context context) {
        mContext = context;
        mCallbacks = new ArrayList<>();

        BluetoothManager mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);

        mBluetoothAdapter = mBluetoothManager.getAdapter();

        mBleValves = new ArrayList<>();

        mScanHandler = new Handler(Looper.getMainLooper());

        final Runnable scanRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                if (isScanning()) {
                    stopScan();
                    startScan();
                }
                mScanHandler.postDelayed(this, SCAN_INTERVAL);
            }
        };

        mScanHandler.postDelayed(scanRunnable, SCAN_INTERVAL);


        mRescanHandler = new Handler(Looper.getMainLooper());

        final Runnable rescanRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                rescan();
                mRescanHandler.postDelayed(this, RESCAN_INTERVAL);
            }
        };

        mRescanHandler.postDelayed(rescanRunnable, RESCAN_INTERVAL);

        // On API 21+ results are forwarded into onLeScan so both scan paths share one parser;
        // batch results and scan failures reach only the base class.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            mScanCallback = new ScanCallback() {

                @TargetApi(21)
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);

                    BleValveManager.this.onLeScan(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());

                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                }
            };
        }
    }

    /**
     * Returns the live list itself, OFFLINE valves included, so callers see later additions.
     */
    public List<BleValve> getAvailableValves() {
        return mBleValves;
    }

    public List<BleValve> getConnectedValves() {
        List<BleValve> connectedValves = new ArrayList<BleValve>();

        for(BleValve bleValve: mBleValves) {
            if(bleValve.getState() == BleValve.State.CONNECTED) {
                connectedValves.add(bleValve);
            }
        }

        return connectedValves;
    }

    public boolean isScanning() {
        return mScanning;
    }

    /**
     * Duplicates are ignored so each listener is notified once per event.
     */
    public void registerCallback(Callback callback) {
        if (!mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    public void unregisterCallback(Callback callback) {
        if (mCallbacks.contains(callback)) {
            mCallbacks.remove(callback);
        }
    }

    private void scanLeDevice(final boolean enable) {
        // The legacy scan has no service filter; the name and record-length checks in onLeScan are
        // the only filtering.
        if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            if (enable) {
                mScanning = true;
                mBluetoothAdapter.startLeScan(this);
            } else {
                mScanning = false;
                if (mBluetoothAdapter.isEnabled()) mBluetoothAdapter.stopLeScan(this);
            }
        } else {
            if (enable) {
                // The flag is set even when no scanner is returned, so startScan does nothing more
                // until stopScan clears it.
                mScanning = true;
                BluetoothLeScanner bleScanner = mBluetoothAdapter.getBluetoothLeScanner();

                List<ScanFilter> scanFilters = new ArrayList<>();
                ScanFilter.Builder scanFilterBuilder = new ScanFilter.Builder();
                scanFilterBuilder.setServiceUuid(ParcelUuid.fromString(BleValve.SERVICE_UUID));

                scanFilters.add(scanFilterBuilder.build());

                ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder();
                // A report delay of 0 delivers each result immediately; batched delivery would go
                // to onBatchScanResults, which forwards nothing.
                scanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setReportDelay(0);

                // On API 23+ every matching advertisement is reported, not only the first, so
                // lastAdTime keeps refreshing for valves still in range.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    scanSettingsBuilder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
                    scanSettingsBuilder.setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT);
                }

                if(bleScanner!=null) {
                    bleScanner.startScan(scanFilters, scanSettingsBuilder.build(), mScanCallback);
                }
            } else {

                mScanning = false;

                BluetoothLeScanner bleScanner = mBluetoothAdapter.getBluetoothLeScanner();
                if(bleScanner!=null) {
                    bleScanner.stopScan(mScanCallback);
                }

            }

        }
    }

    /**
     * The flag check makes repeated start or stop calls no-ops.
     */
    public void startScan() {
        if(!mScanning) {
            scanLeDevice(true);
        }
    }

    public void stopScan() {
        if(mScanning) {
            scanLeDevice(false);
        }
    }

    private void rescan() {
        // A copy: legacy scan results add to the list on a binder thread.
        for(BleValve bleValve: new ArrayList<>(mBleValves)) {


            // Example: connection time at t, state not CONNECTED, checked at t+4100 ms, so 4100 >
            // 4000 and the valve goes OFFLINE with its connection time cleared. Because of the
            // else-if, a valve that times out here skips the advertisement check in this pass.
            if(bleValve.getConnectionTime() != null && (bleValve.getState() != BleValve.State.CONNECTED) && System.currentTimeMillis() - bleValve.getConnectionTime().getTime() > TIMEOUT) {

                bleValve.setConnectionTime(null);
                bleValve.setState(BleValve.State.OFFLINE);

                for(Callback cb: mCallbacks) {
                    cb.connectionTimeout(bleValve);
                }

            } else if(System.currentTimeMillis() - bleValve.getLastAdTime().getTime() > TIMEOUT_AD_DATA) {
                // Only AVAILABLE valves are demoted for missing advertisements, so a CONNECTED
                // valve stays even when it stops advertising. Example: last advertisement 3200 ms
                // ago, so 3200 > 3000 and the valve goes OFFLINE.
                if(bleValve.getState() == BleValve.State.AVAILABLE) {
                    bleValve.setState(BleValve.State.OFFLINE);
                    for (Callback cb : mCallbacks) {
                        cb.valveDidBecomeUnavailable(bleValve);
                    }
                }
            }
        }
    }

    /**
    Adapter callback for the ble receiver
     */

    @Override
    public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {

      // The name's first space-separated word must be "35", and the record must be long enough for
      // index 25, where the status byte is read below.
      if(device.getName() != null && device.getName().split(" ")[0].equals("35")
              && scanRecord != null && scanRecord.length > 25) {
          BleValve bleValve = new BleValve(device);

          boolean new_valve = true;

          // reuse the already known instance of this valve
          if(mBleValves.contains(bleValve)) {
              // contains and indexOf use BleValve equality, so a new wrapper for the same device
              // resolves to the stored instance, keeping its state and registered callback.
              int index = mBleValves.indexOf(bleValve);
              bleValve = mBleValves.get(index);
              new_valve = false;
          }

          String deviceName = device.getName();
          if (!"".equals(deviceName)) {

              String[] words = deviceName.split(" ");

              // Example: "35 AB 12" gives device info "EV2S-BT" and name "AB12", since the
              // remaining words are joined without spaces; "35" alone gives "no init".
              if (words.length > 0 && (words[0].equals("EV2S-BT") || words[0].equals("35"))) {
                  bleValve.setDeviceInfo("EV2S-BT");
              } else {
                  bleValve.setDeviceInfo("unknown");
              }

              String initInfo = "";
              for (int i = 1; i < words.length; i++) {
                  initInfo += words[i];
              }

              if ("".equals(initInfo)) {
                  initInfo = "no init";
              }
              bleValve.setName(initInfo);
          } else {
              bleValve.setName("no name");
              bleValve.setDeviceInfo("unknown");
          }


          // Status bits: 0x04 means init required, low two bits equal to 1 means error, and 0x08
          // means password active. Example: 0x0D gives init required, ERROR and password active.
          byte statusByte = scanRecord[25];

          boolean isInitRequired = false;

          if((byte)(statusByte & (byte)4)>(byte)0) {
              isInitRequired = true;
          }

          bleValve.setIsInitRequired(isInitRequired);

          if((statusByte & 3) == (byte)1 ) {
              bleValve.setErrorIndication(BleValve.ErrorIndication.ERROR);
          } else {
              bleValve.setErrorIndication(BleValve.ErrorIndication.NONE);

          }

          if((statusByte & 0x08) == (byte)0x08 ) {
              bleValve.setIsPasswordActive(true);
          } else {
              bleValve.setIsPasswordActive(false);
          }

          // The advertised signal value is stored only while the valve is AVAILABLE.
          if(bleValve.getState() == BleValve.State.AVAILABLE) {
              bleValve.setRssi(rssi);
          }

          // Refreshed on every accepted advertisement; this timestamp is what keeps rescan from
          // marking the valve OFFLINE.
          bleValve.setLastAdTime(new Date());

          // A first sighting is stored, the manager subscribes to its connection events, and
          // listeners are told of the discovery.
          if (new_valve) {
              mBleValves.add(bleValve);
              bleValve.registerConnectionCallback(this);
              for (Callback callback : mCallbacks) {
                  callback.didDiscoverAvailableValve(bleValve);
              }
          }

          // A known valve returning from OFFLINE is made AVAILABLE and reported through the same
          // discovery callback as a new one.
          if (bleValve.getState() == BleValve.State.OFFLINE) {
              bleValve.setState(BleValve.State.AVAILABLE);
              for (Callback callback : mCallbacks) {
                  callback.didDiscoverAvailableValve(bleValve);
              }
          }
     }
    }

    /**
     * A callback from BleValve implementation which tells that valve did connect
     * @param bleValve
     */

    @Override
    public void valveDidConnect(BleValve bleValve) {
        for (Callback cb : mCallbacks) {
            cb.didConnectValve(bleValve);
        }
    }

    @Override
    public void valveDidDisconnect(BleValve bleValve) {
        // Both disconnects and valve-reported timeouts map to lostConnectionToValve, whereas the
        // timeout detected in rescan uses Callback.connectionTimeout.
        for (Callback cb : mCallbacks) {
            cb.lostConnectionToValve(bleValve);
        }
    }

    @Override
    public void connectionTimeout(BleValve bleValve) {
        for (Callback cb : mCallbacks) {
            cb.lostConnectionToValve(bleValve);
        }
    }


    /**
     * Listener for valve availability and connection events, added with registerCallback.
     */
    public static interface Callback {

        /**
         * called on scan callback if a new valve was found
         * @param bleValve
         */
        public void didDiscoverAvailableValve(BleValve bleValve);
        /**
         * called if valve isn't visible anymore
         * @param bleValve
         */
        public void valveDidBecomeUnavailable(BleValve bleValve);
        /**
         * called when the connection to this valve timed out
         * @param bleValve
         */
        public void connectionTimeout(BleValve bleValve);

        public void didConnectValve(BleValve bleValve);

        public void lostConnectionToValve(BleValve valve);

    }

}
