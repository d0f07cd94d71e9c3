/*
 * Stand-in for the valve controllers (Bluetooth LE devices), which cannot be had here. It uses
 * Robolectric's Bluetooth shadows: each simulated valve advertises, accepts a GATT connection,
 * keeps a register map that it serves over AJ71 and sends or takes whole files over XModem-CRC.
 */
package de.talrolor.hawe.econtrol.standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ValveStandIn {
    private static final String TAG = "ValveStandIn";
    static final UUID SERVICE = UUID.fromString("B8E06067-62AD-41BA-9231-206AE80AB550");
    static final UUID RX = UUID.fromString("F897177B-AEE8-4767-8ECC-CC694FD5FCEE");
    static final UUID TX = UUID.fromString("BF45E40A-DE2A-4BC8-BBA0-E5D6065F1B4B");
    static final UUID CONFIG = UUID.fromString("2FBC0F31-726A-4014-B9FE-C8BE0652E982");
    static final UUID NAME = UUID.fromString("65C228DA-BAD1-4F41-B55F-3D177F4E2196");
    static final UUID NOTIFY = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** The valve's parameter file: this many 16-bit registers from PARAMETER_FILE_BASE. */
    public static final int PARAMETER_FILE_BASE = 1100;
    public static final int PARAMETER_FILE_BYTES = 4352;
    static final int MULTI_READ_INDEX = 0xCE4;
    /** Milliseconds between two notifications, as a BLE connection interval. */
    static final long CONNECTION_INTERVAL = 15;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<SimulatedValve> mValves = new ArrayList<>();
    private int mTick;

    /** Sets the phone up as a user would (Bluetooth and location on, permissions granted) and starts advertising. */
    public static ValveStandIn install() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setLocationEnabled(true);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        final ValveStandIn standIn = new ValveStandIn();
        standIn.mHandler.post(new Runnable() {
            @Override
            public void run() {
                standIn.advertise();
                standIn.mHandler.postDelayed(this, 1000);
            }
        });
        return standIn;
    }

    /** Adds a valve; status is the advertised status byte (0x04 set-up needed, low bits 01 error, 0x08 password). */
    public SimulatedValve addValve(String address, String name, int status, int rssi) {
        SimulatedValve valve = new SimulatedValve(address, name, status, rssi);
        mValves.add(valve);
        return valve;
    }

    public List<SimulatedValve> valves() {
        return mValves;
    }

    private void advertise() {
        mTick++;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter.getBluetoothLeScanner() == null) {
            return;
        }
        for (SimulatedValve valve : mValves) {
            if (!valve.mAdvertising) {
                continue;
            }
            byte[] record = new byte[26];
            byte[] head = {2, 0x01, 0x06, 17, 0x07};
            System.arraycopy(head, 0, record, 0, head.length);
            long msb = SERVICE.getMostSignificantBits(), lsb = SERVICE.getLeastSignificantBits();
            for (int i = 0; i < 8; i++) {
                record[5 + i] = (byte) (lsb >>> (8 * i));
                record[13 + i] = (byte) (msb >>> (8 * i));
            }
            record[21] = 4;
            record[22] = (byte) 0xFF;
            record[25] = (byte) valve.mStatus;
            ScanResult result = new ScanResult(valve.mDevice, ScanRecord.parseFromBytes(record),
                    valve.mRssi - (mTick & 1), System.nanoTime());
            // Every registered scan callback gets every advertising valve as
            // CALLBACK_TYPE_ALL_MATCHES. Android would first apply the ScanFilters and
            // ScanSettings the app gave when it started scanning; none of them are applied here.
            for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
                callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    /** Calls the app's GATT callback as Android's binder thread does: an exception is logged and dropped. */
    static void deliver(Runnable call) {
        try {
            call.run();
        } catch (RuntimeException e) {
            Log.e(TAG, "Exception in the app's GATT callback", e);
        }
    }

    public class SimulatedValve {
        final BluetoothDevice mDevice;
        final Map<Integer, Integer> mRegisters = new HashMap<>();
        int mStatus;
        int mRssi;
        boolean mAdvertising = true;
        private String mName;
        private BluetoothGatt mGatt;
        private BluetoothGattCallback mAppCallback;
        private BluetoothGattCharacteristic mRx;
        private BluetoothGattCharacteristic mNameCharacteristic;
        private final ByteArrayOutputStream mInput = new ByteArrayOutputStream();
        private List<Integer> mMultiRead = new ArrayList<>();
        private boolean mBootloader;
        private boolean mDeaf;
        private boolean mRefusing;
        private byte[] mFirmware;
        private long mNextDelivery;
        // XModem state: sending the parameter file, or receiving a file
        private byte[] mSending;
        private int mSendFrame;
        private ByteArrayOutputStream mReceiving;

        SimulatedValve(String address, String name, int status, int rssi) {
            mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
            mStatus = status;
            mRssi = rssi;
            setName(name);
            shadowOf(mDevice).setGattConnectionInterceptor(gatt -> accept(gatt));
        }

        public String getName() {
            return mName;
        }

        private void setName(String name) {
            mName = name;
            shadowOf(mDevice).setName("35 " + name);
        }

        public int register(int index) {
            Integer value = mRegisters.get(index);
            return value == null ? 0 : value;
        }

        public void setRegister(int index, int value) {
            mRegisters.put(index, value & 0xFFFF);
        }

        /** Sets the password (registers 4038/4039) and the status flag that announces it. */
        public void setPassword(int password) {
            setRegister(4038, password);
            setRegister(4039, password >>> 16);
            mStatus |= 0x08;
        }

        public void stopAdvertising() {
            mAdvertising = false;
        }

        public boolean isConnected() {
            return mGatt != null;
        }

        public byte[] firmware() {
            return mFirmware;
        }

        /** The parameter file: the registers from PARAMETER_FILE_BASE, high byte first. */
        public byte[] parameterFile() {
            byte[] file = new byte[PARAMETER_FILE_BYTES];
            for (int i = 0; i < file.length / 2; i++) {
                int word = register(PARAMETER_FILE_BASE + i);
                file[2 * i] = (byte) (word >> 8);
                file[2 * i + 1] = (byte) word;
            }
            return file;
        }

        /** The valve drops the link, as when it is switched off or out of range. */
        public void dropLink() {
            final BluetoothGatt gatt = mGatt;
            final BluetoothGattCallback callback = mAppCallback;
            mGatt = null;
            if (gatt != null) {
                // Android reports a link that the remote side drops or loses with a nonzero
                // status, such as 8 for a supervision timeout or 19 for a remote disconnect. This
                // passes GATT_SUCCESS, the status Android gives only for a disconnect the app
                // asked for.
                mHandler.post(() -> deliver(() -> callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED)));
            }
        }

        private void accept(final BluetoothGatt gatt) {
            if (mRefusing) {
                final BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
                mHandler.postDelayed(() -> deliver(() -> app.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED)), 100);
                return;
            }
            BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            mRx = new BluetoothGattCharacteristic(RX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            mRx.addDescriptor(new BluetoothGattDescriptor(NOTIFY, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(mRx);
            service.addCharacteristic(new BluetoothGattCharacteristic(TX, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            service.addCharacteristic(new BluetoothGattCharacteristic(CONFIG, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            mNameCharacteristic = new BluetoothGattCharacteristic(NAME, BluetoothGattCharacteristic.PROPERTY_READ
                    | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            mNameCharacteristic.setValue(mName);
            service.addCharacteristic(mNameCharacteristic);

            ShadowBluetoothGatt shadow = shadowOf(gatt);
            shadow.addDiscoverableService(service);
            shadow.setRssi(mRssi);
            mAppCallback = shadow.getGattCallback();
            shadow.setGattCallback(new Wrapper(mAppCallback));
            mGatt = gatt;
            mInput.reset();
            mSending = null;
            mReceiving = null;
            mBootloader = false;
            mHandler.postDelayed(() -> {
                if (mGatt == gatt) {
                    deliver(() -> gatt.connect());
                }
            }, 100);
        }

        /** Sees every call the app's callback gets, and every write. */
        private class Wrapper extends BluetoothGattCallback {
            /**
             * Only six callbacks are forwarded to the app: connection state, services discovered,
             * descriptor write, characteristic read, remote RSSI and characteristic write. Any
             * other call delivered to this wrapper, such as onMtuChanged or onDescriptorRead,
             * falls to BluetoothGattCallback's empty defaults, while Android passes every one to
             * the app's callback. RX notifications reach the app only because send() calls
             * mAppCallback directly.
             */
            private final BluetoothGattCallback mApp;

            Wrapper(BluetoothGattCallback app) {
                mApp = app;
            }

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                deliver(() -> mApp.onConnectionStateChange(gatt, status, newState));
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                deliver(() -> mApp.onServicesDiscovered(gatt, status));
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                deliver(() -> mApp.onDescriptorWrite(gatt, descriptor, status));
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                deliver(() -> mApp.onCharacteristicRead(gatt, characteristic, status));
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                deliver(() -> mApp.onReadRemoteRssi(gatt, rssi, status));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                if (gatt != mGatt) {
                    return;
                }
                byte[] value = characteristic.getValue();
                UUID uuid = characteristic.getUuid();
                if (uuid.equals(NAME)) {
                    setName(new String(value, StandardCharsets.UTF_8));
                    mNameCharacteristic.setValue(mName);
                } else if (uuid.equals(CONFIG) && value.length == 1 && value[0] == 0x08) {
                    mGatt = null;
                    return;
                } else if (uuid.equals(TX)) {
                    mInput.write(value, 0, value.length);
                    process();
                }
                deliver(() -> mApp.onCharacteristicWrite(gatt, characteristic, status));
            }
        }

        /** Sends bytes to the app as RX notifications of at most 20 bytes, one a connection interval, on the main looper. */
        private void send(byte[] bytes) {
            final BluetoothGatt gatt = mGatt;
            // Chunks are always at most 20 bytes, the notification payload of the default 23-byte
            // ATT MTU. A real link can carry longer notifications once a larger MTU is negotiated,
            // and nothing here follows that. One chunk goes out per 15 ms interval, where BLE
            // allows several packets in one connection event.
            for (int i = 0; i < bytes.length; i += 20) {
                final byte[] chunk = Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + 20));
                mNextDelivery = Math.max(mNextDelivery, SystemClock.uptimeMillis()) + CONNECTION_INTERVAL;
                mHandler.postAtTime(() -> {
                    if (gatt == mGatt && gatt != null) {
                        mRx.setValue(chunk);
                        deliver(() -> mAppCallback.onCharacteristicChanged(gatt, mRx));
                    }
                }, mNextDelivery);
            }
        }

        /** A refusing valve answers a connection attempt with a GATT error (133). */
        public void setRefusing(boolean refusing) {
            mRefusing = refusing;
        }

        /** A deaf valve keeps its link but drops what the app sends over TX, unanswered. */
        public void setDeaf(boolean deaf) {
            mDeaf = deaf;
        }

        private void process() {
            if (mDeaf) {
                mInput.reset();
                return;
            }
            while (true) {
                byte[] in = mInput.toByteArray();
                int used = in.length == 0 ? 0 : handle(in);
                if (used == 0) {
                    return;
                }
                mInput.reset();
                mInput.write(in, used, in.length - used);
            }
        }

        /** Handles the start of the input; returns how many bytes it used, 0 when more are needed. */
        private int handle(byte[] in) {
            if (mReceiving != null) {
                return receiveFrame(in);
            }
            if (mSending != null) {
                if (in[0] == 0x06) {
                    mSendFrame++;
                }
                if (in[0] == 0x06 || in[0] == 0x15) {
                    sendFrame();
                }
                return 1;
            }
            if (in[0] == 0x05) {
                return aj71(in);
            }
            String text = new String(in, StandardCharsets.US_ASCII);
            for (String command : new String[]{"CC", "666", "111"}) {
                if (command.startsWith(text) && !command.equals(text)) {
                    return 0;
                }
                if (text.startsWith(command)) {
                    if (command.equals("CC")) {
                        mSending = parameterFile();
                        mSendFrame = 0;
                        sendFrame();
                    } else if (command.equals("666")) {
                        mReceiving = new ByteArrayOutputStream();
                        send(new byte[]{'C'});
                    } else {
                        mBootloader = true;
                    }
                    return command.length();
                }
            }
            return 1;
        }

        private void sendFrame() {
            int frames = mSending.length / 128;
            if (mSendFrame < frames) {
                byte[] frame = new byte[133];
                frame[0] = 0x01;
                frame[1] = (byte) (mSendFrame + 1);
                frame[2] = (byte) (255 - (mSendFrame + 1));
                System.arraycopy(mSending, mSendFrame * 128, frame, 3, 128);
                int crc = crc(frame, 3, 128);
                frame[131] = (byte) (crc >> 8);
                frame[132] = (byte) crc;
                send(frame);
            } else if (mSendFrame == frames) {
                send(new byte[]{0x04});
            } else {
                mSending = null;
            }
        }

        private int receiveFrame(byte[] in) {
            if (in[0] == 0x04) {
                byte[] file = mReceiving.toByteArray();
                mReceiving = null;
                if (mBootloader) {
                    mFirmware = file;
                    mBootloader = false;
                } else {
                    for (int i = 0; i + 1 < file.length && i < PARAMETER_FILE_BYTES; i += 2) {
                        setRegister(PARAMETER_FILE_BASE + i / 2, ((file[i] & 0xFF) << 8) | (file[i + 1] & 0xFF));
                    }
                }
                send(new byte[]{0x06});
                return 1;
            }
            if (in[0] != 0x01) {
                return 1;
            }
            if (in.length < 133) {
                return 0;
            }
            // Standard XModem has the receiver acknowledge a repeat of the block it has just taken
            // and drop it. Here a repeated block fails the block-number check, is answered with
            // NAK (0x15) and is not written.
            int expected = (mReceiving.size() / 128 + 1) & 0xFF;
            boolean ok = (in[1] & 0xFF) == expected && ((in[1] & 0xFF) + (in[2] & 0xFF)) == 255
                    && crc(in, 3, 128) == (((in[131] & 0xFF) << 8) | (in[132] & 0xFF));
            if (ok) {
                mReceiving.write(in, 3, 128);
            }
            send(new byte[]{(byte) (ok ? 0x06 : 0x15)});
            return 133;
        }

        /** One AJ71 frame: ENQ, header, WR0X or WW0X, 4-hex index, 2-hex count, 4-hex words, 2-hex checksum. */
        private int aj71(byte[] in) {
            if (in.length < 15) {
                return 0;
            }
            String head = new String(in, 5, 10, StandardCharsets.US_ASCII);
            boolean write = head.startsWith("WW0X");
            int index = Integer.parseInt(head.substring(4, 8), 16);
            int count = Integer.parseInt(head.substring(8, 10), 16);
            int length = 15 + (write ? 4 * count : 0) + 2;
            if (in.length < length) {
                return 0;
            }
            int sum = 0;
            for (int i = 1; i < length - 2; i++) {
                sum += in[i] & 0xFF;
            }
            if ((sum & 0xFF) != Integer.parseInt(new String(in, length - 2, 2, StandardCharsets.US_ASCII), 16)) {
                return length;
            }
            byte[] header = Arrays.copyOfRange(in, 1, 5);
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            if (write) {
                List<Integer> words = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    words.add(Integer.parseInt(new String(in, 15 + 4 * i, 4, StandardCharsets.US_ASCII), 16));
                }
                if (index == MULTI_READ_INDEX) {
                    mMultiRead = words;
                } else {
                    for (int i = 0; i < count; i++) {
                        setRegister(index + i, words.get(i));
                    }
                }
                reply.write(0x06);
                reply.write(header, 0, 4);
            } else {
                StringBuilder body = new StringBuilder();
                for (int i = 0; i < count; i++) {
                    int source = index == MULTI_READ_INDEX ? (i < mMultiRead.size() ? mMultiRead.get(i) : -1) : index + i;
                    body.append(String.format("%04X", register(source)));
                }
                byte[] payload = new byte[4 + body.length() + 1];
                System.arraycopy(header, 0, payload, 0, 4);
                System.arraycopy(body.toString().getBytes(StandardCharsets.US_ASCII), 0, payload, 4, body.length());
                payload[payload.length - 1] = 0x03;
                int check = 0;
                for (byte b : payload) {
                    check += b & 0xFF;
                }
                reply.write(0x02);
                reply.write(payload, 0, payload.length);
                byte[] checksum = String.format("%02X", check & 0xFF).getBytes(StandardCharsets.US_ASCII);
                reply.write(checksum, 0, 2);
            }
            send(reply.toByteArray());
            return length;
        }
    }

    /** CRC-16/XMODEM. */
    public static int crc(byte[] data, int offset, int length) {
        int crc = 0;
        for (int i = offset; i < offset + length; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }
}
