/*
 * Wraps one BLE valve peripheral for the app. connect() posts connectGatt to the main thread, and
 * the GATT callback discovers the valve service, caches its characteristics and enables RX
 * notifications. It then marks the valve CONNECTED and ready and notifies the listener lists.
 * Incoming RX notifications are converted to UByte arrays and passed to every data callback.
 * Outgoing data is written in 20-byte chunks, with each later chunk sent from
 * onCharacteristicWrite. A main-looper heartbeat, fed by a timestamp that reads, notifications and
 * RSSI results refresh, polls the name characteristic and disconnects after 2.5 s of silence.
 */
package de.talrolor.hawe.econtrol.ValveManagement.Valves;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import de.talrolor.hawe.econtrol.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.joou.UByte;

public class BleValve {
    private static final String LOG_TAG = "BleValve";

    // When connected, this is the BluetoothGatt
    private BluetoothGatt mBluetoothGatt;

    // Characteristics to communicate values
    public static final String NAME_CHARACTERISTIC_UUID = "65C228DA-BAD1-4F41-B55F-3D177F4E2196";
    public static final String CONFIG_CHARACTERISTIC_UUID = "2FBC0F31-726A-4014-B9FE-C8BE0652E982";
    public static final String DATA_CHARACTERISTIC_UUID_RX = "F897177B-AEE8-4767-8ECC-CC694FD5FCEE";
    public static final String DATA_CHARACTERISTIC_UUID_TX = "BF45E40A-DE2A-4BC8-BBA0-E5D6065F1B4B";
    public static final String SERVICE_UUID = "B8E06067-62AD-41BA-9231-206AE80AB550";
    /**
     * Standard client characteristic configuration descriptor, written with
     * ENABLE_NOTIFICATION_VALUE so the peripheral pushes RX changes.
     */
    public static final String DESCRIPTOR_UPDATE_NOTIFICATION = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * Filled in onServicesDiscovered and null before it; the heartbeat also reassigns the name
     * characteristic on each poll.
     */
    private BluetoothGattCharacteristic mNameCharacteristic;
    private BluetoothGattCharacteristic mConfigCharacteristic;
    private BluetoothGattCharacteristic mDataCharacteristicRx;
    private BluetoothGattCharacteristic mDataCharacteristicTx;

    // Dynamic characteristics
    private ErrorIndication mErrorIndication;
    private String mDeviceInfo;
    private String mName;
    private int mPassword = 0;              // für Passwort

    public ErrorIndication getErrorIndication() {
        return mErrorIndication;
    }

    public void setErrorIndication(ErrorIndication mErrorIndication) {
        this.mErrorIndication = mErrorIndication;
    }

    public String getDeviceInfo() {
        return mDeviceInfo;
    }

    public void setDeviceInfo(String deviceInfo) {
        // Updates and notifies only when the stored value is non-null and differs. Both
        // constructors start it at "", so the first real value goes through, and repeating the
        // same value fires no callbacks.
        if (mDeviceInfo != null && !mDeviceInfo.equals(deviceInfo)) {
            mDeviceInfo = deviceInfo;
            for (InfoCallback callback : mInfoCallbacks) {
                callback.valveDidChangeInfo(this);
            }
        }
    }

    public int getRssi() {
        // mRssi_proz is a smoothed value on a 0–1000 scale; it is capped at 1000 and divided by
        // 10, e.g. 625 gives 62.
        if(mRssi_proz>1000) mRssi_proz = 1000;
        return mRssi_proz/10;
    }

    public void setRssi(int rssi) {
        // The first sample seeds the average directly, so it does not start from 0; the update
        // line below then adds a zero delta.
        if(mRssi_first==0){
            mRssi_first=1;
            mRssi_proz = rssi*20+1800;
        }
        // Moving average that moves 1/8 of the way to the new target with integer division. For
        // example, stored 600 and rssi -50 give target 800, so 600 + 200/8 = 625.
        mRssi_proz = mRssi_proz+(rssi*20+1800-mRssi_proz)/8;
        // Info callbacks fire on a change of the raw reading, not of the smoothed percentage.
        if (mRssi != rssi) {
            mRssi = rssi;
            for (InfoCallback callback : mInfoCallbacks) {
                callback.valveDidChangeRssi(this);
            }
        }
    }

    // für Passwort
    public int getPassword() {
        return mPassword;
    }
    public void setPassword(int password) {
        mPassword = password;
    }

    /**
     * Asynchronous; the result arrives in onReadRemoteRssi, which calls setRssi. Does nothing
     * while not connected.
     */
    public void readRemoteRssi(){
        if(mBluetoothGatt!=null) this.mBluetoothGatt.readRemoteRssi();
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        // Same rule as setDeviceInfo: only a non-null current name that differs is replaced and
        // announced.
        if (mName != null && !mName.equals(name)) {
            mName = name;
            for (InfoCallback callback : mInfoCallbacks) {
                callback.valveDidChangeName(this);
            }
        }
    }

    private boolean mIsInitRequired;

    public boolean isInitRequired() {
        return mIsInitRequired;
    }

    public boolean isWrongPW() {
        return mWrongPW;
    }

    public void setWrongPW(boolean wrongPW) {
        this.mWrongPW = wrongPW;
    }

    private boolean mWrongPW;

    public void setIsInitRequired(boolean isInitRequired) {
        this.mIsInitRequired = isInitRequired;
    }

    // für Passwort
    public boolean isPasswordActive() {
        return mIsPasswordActive;
    }
    public void setIsPasswordActive(boolean isPasswordActive) {
        mIsPasswordActive = isPasswordActive;
    }

    private boolean mIsPasswordActive;

    // notwendig wenn noch nicht alle characteristics erzeugt wurden
    public boolean isReady() {
        return mIsReady;
    }

    public void setReady(boolean isReady) {
        // Only the transition to true is announced to data callbacks; setting false is silent.
        mIsReady = isReady;
        if (isReady) {
            for (DataCallback cb : mDataCallbacks) {
                cb.bleValveIsReady(this);
            }
        }
    }

    private boolean mIsReady;

    // Last time of an advertisement
    private Date mLastAdTime;
    public Date getLastAdTime() {
        return mLastAdTime;
    }

    /**
     * Also refreshed by the GATT callback on connect and on a successful disconnect.
     */
    public void setLastAdTime(Date lastAdTime) {
        mLastAdTime = lastAdTime;
    }

    private Date mConnectionTime;
    public Date getConnectionTime() {
        return mConnectionTime;
    }
    public void setConnectionTime(Date ConnectionTime) {
        mConnectionTime = ConnectionTime;
    }

    private int mRssi;
    /**
     * mRssi_first is 0 until the first sample. The scale rssi*20+1800 maps -90 to 0 and -40 to
     * 1000.
     */
    private int mRssi_first,mRssi_proz;

    private BluetoothDevice mDevice;
    private State mState;

    public State getState() {
        return mState;
    }

    public void setState(State state) {
        mState = state;
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public void setDevice(BluetoothDevice mDevice) {
        this.mDevice = mDevice;
    }

    /**
     * Register methods ignore duplicates, so each listener is called at most once per event.
     */
    private List<DataCallback> mDataCallbacks;
    private List<InfoCallback> mInfoCallbacks;
    private List<ConnectionCallback> mConnectionCallbacks;

    public enum State {
        AVAILABLE,
        CONNECTING,
        CONNECTED,
        OFFLINE
    }

    public enum ErrorIndication {
        NONE,
        WARNING,
        ERROR
    }

    // Empty constructor for demo valves
    public BleValve() {
        // Used without a device, so mDevice stays null. Password protection defaults to active.
        final Calendar calendar = Calendar.getInstance();
        mDeviceInfo = "";
        mName = "";
        mState = State.AVAILABLE;
        mLastAdTime = calendar.getTime();
        mConnectionCallbacks = new ArrayList<>();
        mInfoCallbacks = new ArrayList<>();
        // A copy-on-write list lets a data callback register or unregister listeners while a
        // dispatch loop is iterating.
        mDataCallbacks = new CopyOnWriteArrayList<>();
        mIsReady = false;
        mIsPasswordActive = true;       // für Passwort
        mIsInitRequired  = false;
        mWrongPW = false;
    }

    public BleValve(BluetoothDevice device) {
        // Rejected up front because equals compares valves by their mDevice.
        if (device == null) throw new IllegalArgumentException("BluetoothDevice must not be null");
        final Calendar calendar = Calendar.getInstance();
        mDevice = device;
        mDeviceInfo = "";
        mName = "";
        mState = State.AVAILABLE;
        mLastAdTime = calendar.getTime();
        mConnectionCallbacks = new ArrayList<>();
        mInfoCallbacks = new ArrayList<>();
        mDataCallbacks = new CopyOnWriteArrayList<>();
        mIsReady = false;
        mIsPasswordActive = true;       // für Passwort
        mIsInitRequired  = false;
        mData_to_send = null;
    }

    public void registerDataCallback(DataCallback callback) {
        if (!mDataCallbacks.contains(callback)) {
            mDataCallbacks.add(callback);
        }
    }

    public void unregisterDataCallback(DataCallback callback) {
        if (mDataCallbacks.contains(callback)) {
            mDataCallbacks.remove(callback);
        }
    }

    public void registerInfoCallback(InfoCallback callback) {
        if (!mInfoCallbacks.contains(callback)) {
            mInfoCallbacks.add(callback);
        }
    }

    public void unregisterInfoCallback(InfoCallback callback) {
        if (mInfoCallbacks.contains(callback)) {
            mInfoCallbacks.remove(callback);
        }
    }

    public void registerConnectionCallback(ConnectionCallback callback) {
        if (!mConnectionCallbacks.contains(callback)) {
            mConnectionCallbacks.add(callback);
        }
    }

    public void unregisterConnectionCallback(ConnectionCallback callback) {
        if (mConnectionCallbacks.contains(callback)) {
            mConnectionCallbacks.remove(callback);
        }
    }

    /**
     * Callback for connection changes of valve
     */
    public interface ConnectionCallback {
        void valveDidConnect(BleValve valve);

        void valveDidDisconnect(BleValve valve);

        void connectionTimeout(BleValve valve);
    }

    /**
     * Callback for data of valve
     */
    public interface DataCallback {
        void bleValveDidReceiveData(BleValve valve, UByte[] data);

        // ready-state
        void bleValveIsReady(BleValve valve);
    }

    /**
     * Callback for changes in valve
     */
    public interface InfoCallback {
        void valveDidChangeInfo(BleValve valve);

        void valveDidChangeRssi(BleValve valve);

        void valveDidChangeName(BleValve valve);
    }

    @Override
    public boolean equals(Object o) {
        boolean equals = false;
        // Identity is the Bluetooth device. DemoValve instances never compare equal to a real
        // valve.
        if (o instanceof BleValve && !(o instanceof DemoValve)) {
            BleValve other = (BleValve) o;
            equals = mDevice.equals(other.mDevice);
        }
        return equals;
    }

    // richtet Heartbeat ein
    private Handler mHeartBeatHandler;
    private Date MHeartBeatLastUpdate = null;
    private Runnable mHeartBeatRunnable;

    public void startHeartbeat() {
        // The timestamp is reset on start so the first tick does not measure silence from an old
        // connection.
        mHeartBeatHandler = new Handler(Looper.getMainLooper());
        MHeartBeatLastUpdate = new java.util.Date();

        mHeartBeatRunnable = new Runnable() {

            @Override
            public void run() {

                java.util.Date now = new java.util.Date();

                // When there is no GATT, nothing is reposted, so the heartbeat loop ends by itself
                // after a disconnect.
                if (mBluetoothGatt != null) {

                    //Abfrage, ob noch verbunden
                    if (MHeartBeatLastUpdate != null && now.getTime() - MHeartBeatLastUpdate.getTime() > 1200) {
                        BluetoothGattService service = mBluetoothGatt.getService(UUID.fromString(BleValve.SERVICE_UUID));
                        mNameCharacteristic = service.getCharacteristic(UUID.fromString(BleValve.NAME_CHARACTERISTIC_UUID));

                        mBluetoothGatt.readCharacteristic(mNameCharacteristic);
                        Log.d("Heartbeat", "**************************************************************REQUEST");

                    }

                    //aktuelles Datum mit zuletzt empfangenen Daten vergleichen
                    if (MHeartBeatLastUpdate != null && now.getTime() - MHeartBeatLastUpdate.getTime() > 2500) {
                        Log.d("Heartbeat", "device disconnected.");
                        disconnect();

                    }
                    else
                    {
                        mHeartBeatHandler.postDelayed(this, 1000);
                    }
                }
            }
        };

        mHeartBeatHandler.postDelayed(mHeartBeatRunnable, 1000);
    }

    public void stopHeartbeat() {
        // Cancels only a pending tick; a tick that is already running may still repost itself.
        if (mHeartBeatRunnable != null) mHeartBeatHandler.removeCallbacks(mHeartBeatRunnable);
    }

    private BluetoothGattCallback mBluetoothGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            // Any non-success status goes to the failure branch, whatever newState says.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                switch (newState) {
                    case BluetoothProfile.STATE_CONNECTED:
                        // Setup continues in onServicesDiscovered. The timestamp is reset so the
                        // heartbeat measures silence from the moment of connection.
                        mBluetoothGatt.discoverServices();
                        MHeartBeatLastUpdate = new java.util.Date();
                        setLastAdTime(new Date());
                        break;
                    case BluetoothProfile.STATE_DISCONNECTED:
                        setState(State.AVAILABLE);
                        setLastAdTime(new Date());
                        // Closed and cleared so that later calls (heartbeat, writes,
                        // readRemoteRssi) see the valve as not connected.
                        mBluetoothGatt.close();
                        mBluetoothGatt = null;
                        for (ConnectionCallback cc : mConnectionCallbacks) {
                            cc.valveDidDisconnect(BleValve.this);
                        }
                        break;
                    default:
                        break;
                }
            } else { // connection timeout (8) or another failure
                // Failure differs from a clean disconnect: the state becomes OFFLINE, the
                // heartbeat is stopped, and listeners get connectionTimeout instead of
                // valveDidDisconnect.
                setState(State.OFFLINE);
                mBluetoothGatt.close();
                mBluetoothGatt = null;
                stopHeartbeat();
                for (ConnectionCallback cc : mConnectionCallbacks) {
                    cc.connectionTimeout(BleValve.this);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);

            BluetoothGattService service = gatt.getService(UUID.fromString(BleValve.SERVICE_UUID));
            if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
                // No valve service: the connection fails as on a timeout.
                onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED);
                return;
            }

            mDataCharacteristicRx = service.getCharacteristic(UUID.fromString(BleValve.DATA_CHARACTERISTIC_UUID_RX));
            // Notifications need both the local registration and the descriptor write to the
            // peripheral.
            mBluetoothGatt.setCharacteristicNotification(mDataCharacteristicRx, true);
            BluetoothGattDescriptor dataNotificationDescriptor = mDataCharacteristicRx.getDescriptor(UUID.fromString(DESCRIPTOR_UPDATE_NOTIFICATION));
            dataNotificationDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(dataNotificationDescriptor);

            mDataCharacteristicTx = service.getCharacteristic(UUID.fromString(DATA_CHARACTERISTIC_UUID_TX));
            mConfigCharacteristic = service.getCharacteristic(UUID.fromString(CONFIG_CHARACTERISTIC_UUID));
            mNameCharacteristic = service.getCharacteristic(UUID.fromString(NAME_CHARACTERISTIC_UUID));
            // For the name characteristic, notification is registered on the local side only; no
            // descriptor is written.
            mBluetoothGatt.setCharacteristicNotification(mNameCharacteristic, true);

            // The state is set before the callbacks so listeners already see CONNECTED. Readiness
            // is announced last, once every characteristic is cached.
            setState(State.CONNECTED);
            for (ConnectionCallback callback : mConnectionCallbacks) {
                callback.valveDidConnect(BleValve.this);
            }
            setReady(true);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            // Any completed read, including the heartbeat's name poll, counts as a sign of life.
            MHeartBeatLastUpdate = new java.util.Date();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            MHeartBeatLastUpdate = new java.util.Date();
            // Only RX notifications reach data callbacks; other notifications just refresh the
            // heartbeat timestamp. The byte conversion runs once per callback.
            if (characteristic.equals(mDataCharacteristicRx)) {
                final byte data[] = characteristic.getValue();
                for (DataCallback dataCallback : mDataCallbacks) {
                    dataCallback.bleValveDidReceiveData(BleValve.this, Utils.transformToUByteArray(data));
                }
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            // Each RSSI result updates the smoothed value and also counts as heartbeat activity.
            setRssi(rssi);
            MHeartBeatLastUpdate = new java.util.Date();
        }


        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            // send the remaining data in chunks of 20 bytes
            if ((characteristic == mDataCharacteristicTx) && (mData_to_send != null)) {
                // Reference comparison against the cached TX characteristic. For example, 45
                // bytes: writeData sends 0–19, this callback sends 20–39, then the last 5 and
                // clears the remainder. The next completion then finds nothing pending.
                if (mData_to_send.length > 20) {
                    byte[] my_data = Arrays.copyOfRange(mData_to_send, 0, 20);
                    mData_to_send = Arrays.copyOfRange(mData_to_send, 20, mData_to_send.length);
                    mDataCharacteristicTx.setValue(my_data);
                    if (mBluetoothGatt != null)
                        mBluetoothGatt.writeCharacteristic(mDataCharacteristicTx);
                } else {
                    byte[] my_data = mData_to_send;
                    mDataCharacteristicTx.setValue(my_data);
                    mData_to_send = null;
                    if (mBluetoothGatt != null)
                        mBluetoothGatt.writeCharacteristic(mDataCharacteristicTx);
                }
            }
        }
    };

    /**
     * The connection time is recorded when the connection is requested, not when it is
     * established. autoConnect is false, so the platform does not keep retrying in the background.
     */
    public void connect(final Context context) {
        Log.d(LOG_TAG, "Connecting to valve " + getName());

        setState(State.CONNECTING);

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (mDevice != null) mBluetoothGatt = mDevice.connectGatt(context, false, mBluetoothGattCallback);
            }
        });
        setConnectionTime(new Date());
    }
    public void refresh() {

        // Blocks the calling thread for about 132 ms in total. It needs an existing GATT and
        // reconnects that same object rather than creating a new one.
        mBluetoothGatt.disconnect();

        try {
            Thread.sleep(66);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        mBluetoothGatt.connect();

        try {
            Thread.sleep(66);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    public void disconnect() {
        // The state changes at once, and the callbacks below fire synchronously, before the posted
        // close has run.
        setState(BleValve.State.AVAILABLE);

        // Before the services are discovered there is no config characteristic to write to.
        if (mConfigCharacteristic != null) mConfigCharacteristic.setValue(new byte[]{0x08});

        Handler handler = new Handler(Looper.getMainLooper());
        // Runs on the main thread, like the connect and heartbeat code. It writes the config value
        // set above and then closes and clears the GATT.
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (mBluetoothGatt != null) {
                    if (mConfigCharacteristic != null) mBluetoothGatt.writeCharacteristic(mConfigCharacteristic);

                    mBluetoothGatt.close();
                    mBluetoothGatt = null;
                }
            }
        });

        for (ConnectionCallback cb : mConnectionCallbacks) {
            cb.valveDidDisconnect(this);
        }
    }

    /**
     * Holds the unsent remainder, shared by the write methods and onCharacteristicWrite. A new
     * writeData replaces any remainder that has not been sent.
     */
    byte[] mData_to_send;

    public void writeData(UByte[] data) {
        final java.util.Date now = new java.util.Date();


        byte[] my_data = Utils.transformToByteArray(data);
        byte[] my_data1;

        int b_laenge_max;

        b_laenge_max = 20;

        // For example, 25 bytes give a first write of 20, and the remaining 5 wait in
        // mData_to_send until the TX write completes.
        if (my_data.length > b_laenge_max) {
            my_data1 = Arrays.copyOfRange(my_data, 0, b_laenge_max);
            my_data = Arrays.copyOfRange(my_data, b_laenge_max, my_data.length);
            mData_to_send = my_data;
        } else {
            my_data1 = my_data;
            mData_to_send = null;
        }
        // The TX characteristic exists only after service discovery, so this needs a connected,
        // discovered valve.
        mDataCharacteristicTx.setValue(my_data1);
        if (mBluetoothGatt != null) mBluetoothGatt.writeCharacteristic(mDataCharacteristicTx);
    }
    /**
     * Same chunking as writeData, but it takes raw bytes without conversion.
     */
    public void writeData_byte(byte[] data24) {
        final java.util.Date now = new java.util.Date();

        byte[] my_data = data24;
        byte[] my_data1;

        int b_laenge_max;

        b_laenge_max = 20;

        if (my_data.length > b_laenge_max) {
            my_data1 = Arrays.copyOfRange(my_data, 0, b_laenge_max);
            my_data = Arrays.copyOfRange(my_data, b_laenge_max, my_data.length);
            mData_to_send = my_data;
        } else {
            my_data1 = my_data;
            mData_to_send = null;
        }
        mDataCharacteristicTx.setValue(my_data1);
        if (mBluetoothGatt != null) mBluetoothGatt.writeCharacteristic(mDataCharacteristicTx);
    }
    public void writeData_next(UByte[] data) {
        // Queues data without writing anything. It goes out only when the next TX write completes
        // and onCharacteristicWrite picks it up.
        mData_to_send = Utils.transformToByteArray(data);
    }

    public void writeName(String name) {
        // Needs an open GATT and a discovered name characteristic. The local name is not updated
        // here, only on the peripheral.
        mNameCharacteristic.setValue(name);
        mBluetoothGatt.writeCharacteristic(mNameCharacteristic);
    }
}
