/*
 * Keeps one Valve wrapper per discovered BleValve, fed by BleValveManager callbacks, and relays
 * discovery, connection, loss, timeout and unavailability events to registered
 * ConnectionCallbacks. Wrappers are matched to BleValves with equals. They are dropped when a
 * connection is lost, times out or the valve becomes unavailable. Demo mode holds a single
 * DemoValve outside that list, and while it is on, getConnectedValve returns that valve.
 * Connecting or disconnecting a valve switches demo mode off first.
 */
package de.talrolor.hawe.econtrol.ValveManagement;

import android.content.Context;
import android.util.Log;

import de.talrolor.hawe.econtrol.Activities.NavigationActivity;
import de.talrolor.hawe.econtrol.ValveManagement.Valves.BleValve;
import de.talrolor.hawe.econtrol.ValveManagement.Valves.DemoValve;
import de.talrolor.hawe.econtrol.ValveManagement.Valves.Valve;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Manages simple and demo valve discovery and connection as well as the active valve.
 */
public class ValveManager implements BleValveManager.Callback {

    private List<Valve> mValves = new ArrayList<>();
    private BleValveManager mBleValveManager;
    private DemoValve mDemoValve;
    /**
     * Copy-on-write, so callbacks can register or unregister during a dispatch loop without a
     * ConcurrentModificationException.
     */
    private List<ConnectionCallback> mConnectionCallbacks = new CopyOnWriteArrayList<>();
    private boolean isDemoing = false;


    public ValveManager(BleValveManager bleValveManager) {
        mBleValveManager = bleValveManager;
        mBleValveManager.registerCallback(this);
    }

    public void setDemoing(boolean isDemoing, Context context) {
        // Requesting the mode that is already set only logs and changes nothing.
        if(isDemoing == this.isDemoing) {
            Log.d("Demo","Tried to set demo mode to"+isDemoing+". Is already "+this.isDemoing+".");
        }
        else {
            if (isDemoing == true) {
                mDemoValve = new DemoValve(context);
                mDemoValve.getBleValve().connect(context);
                mDemoValve.writeName("Demo");
                // connectValve runs before this.isDemoing becomes true, so it does not treat this
                // call as leaving demo mode; it disconnects any connected real valve instead.
                connectValve(mDemoValve, context);
            } else {
                mDemoValve.getBleValve().disconnect();
                mDemoValve = null;
            }
            this.isDemoing = isDemoing;
        }
    }

    public boolean isDemoing() {
        return isDemoing;
    }

    /**
     * Returns a fresh list, so callers can keep or modify it without touching mValves.
     */
    public List<Valve> getAvailableValves(){
        List<Valve> availableValves = new ArrayList<>();
        for(Valve currentValve : mValves) {
            if(currentValve.isAvailable()) {
                availableValves.add(currentValve);
            }
        }
        return availableValves;
    }

    public Valve getConnectedValve() {
        // Outside demo mode the first connected wrapper in list order is returned, or null if
        // there is none.
        if(!isDemoing) {
            for(Valve valveCandidate : mValves) {
                if(valveCandidate.isConnected()) {
                    return valveCandidate;
                }
            }
            return null;
        }
        else {
            return mDemoValve;
        }
    }

    public void registerConnectionCallback(ConnectionCallback callback) {
        mConnectionCallbacks.add(callback);
    }

    public void unregisterConnectionCallback(ConnectionCallback callback) {
        mConnectionCallbacks.remove(callback);
    }

    public void connectValve(Valve valve, Context context) {
        if(this.isDemoing == true) {
            setDemoing(false, context);
        }
        // Any currently connected valve is disconnected first, with the static
        // sHideDisconnectDialog flag set just before the disconnect.
        if(getConnectedValve() != null) {
            NavigationActivity.sHideDisconnectDialog = true;
            getConnectedValve().getBleValve().disconnect();
        }
        valve.getBleValve().connect(context);
    }

    public void disconnectValve(Valve valve) {
        if(valve != null) {
            if(isDemoing == true) {
                // In demo mode the demo valve is disconnected instead of the passed one; a null
                // context works here because the false branch of setDemoing does not use it.
                setDemoing(false, null);
            }
            else {
                valve.getBleValve().disconnect();
            }
        }
    }

    public void startValveScan() {
        mBleValveManager.startScan();
    }

    public void stopValveScan() {
        mBleValveManager.stopScan();
    }

    private Valve valveForBleValve(BleValve bleValve) {
        for(Valve valve : mValves) {
            if(valve.getBleValve().equals(bleValve)) {
                return valve;
            }
        }
        return null;
    }

    //Callback for new available valves from ble manager
    @Override
    public void didDiscoverAvailableValve(BleValve valve) {
        Valve newValve = valveForBleValve(valve);

        // A rediscovered valve keeps its existing wrapper, so repeated scan reports add no
        // duplicates; listeners are notified either way.
        if(newValve == null) {
            mValves.add(new Valve(valve));
        }

        for(ConnectionCallback callback : mConnectionCallbacks) {
            callback.valveManagerDidUpdateAvailableDeviceList();
        }
    }

    @Override
    public void didConnectValve(BleValve valve) {
        Valve companionValve = valveForBleValve(valve);
        // contains is false when no wrapper matched, so a connection for an unlisted BleValve is
        // dropped and marked OFFLINE; otherwise the heartbeat starts before listeners hear of the
        // connection.
        if(mValves.contains(companionValve)) {
            companionValve.startHeartbeat();
            for (ConnectionCallback callback : mConnectionCallbacks) {
                callback.valveManagerDidConnectValve(companionValve);
            }
        }
        else {
            valve.disconnect();
            valve.setState(BleValve.State.OFFLINE);
        }
    }

    @Override
    public void lostConnectionToValve(BleValve valve) {
        Valve companionValve = valveForBleValve(valve);
        // Removing the wrapper means a later discovery creates a fresh one; listeners receive null
        // if no wrapper matched.
        mValves.remove(companionValve);

        for (ConnectionCallback callback : mConnectionCallbacks) {
            callback.valveManagerLostConnectionToValve(companionValve);
        }
    }

    @Override
    public void connectionTimeout(BleValve valve) {
        Valve companionValve = valveForBleValve(valve);
        mValves.remove(companionValve);

        for (ConnectionCallback callback : mConnectionCallbacks) {
            callback.valveManagerConnectionTimeout(companionValve);
        }
    }

    @Override
    public void valveDidBecomeUnavailable(BleValve valve) {
        Valve companionValve = valveForBleValve(valve);
        mValves.remove(companionValve);

        for (ConnectionCallback callback : mConnectionCallbacks) {
            callback.valveManagerValveDidBecomeUnavailable(companionValve);
        }
    }

    public interface ConnectionCallback {
        void valveManagerDidUpdateAvailableDeviceList();
        void valveManagerDidConnectValve(Valve valve);
        void valveManagerLostConnectionToValve(Valve valve);
        void valveManagerConnectionTimeout(Valve valve);
        void valveManagerValveDidBecomeUnavailable(Valve valve);
    }
}
