/*
 * Stands in for a real valve without Bluetooth: connecting and disconnecting only flip the state
 * with no callbacks, data writes are dropped, and renaming updates the local name and notifies
 * info listeners.
 */
package de.talrolor.hawe.econtrol.ValveManagement.Valves;

import android.content.Context;
import android.util.Log;

import org.joou.UByte;

public class DemoBleValve extends BleValve {

    public DemoBleValve() {
        super();

        // Initial values
        setDeviceInfo("Demo Valve");
    }

    @Override
    public void connect(final Context context) {
        Log.d(DemoBleValve.class.getSimpleName(), "Connecting to valve " + getName());

        setState(State.CONNECTED);
    }

    @Override
    public void disconnect() {
        setState(State.AVAILABLE);
    }

    @Override
    public void writeData(UByte[] data) {

    }

    @Override
    public void writeName(String name) {
        setName(name);
    }

    @Override
    public boolean equals(Object o) {
        // Every DemoBleValve equals every other one, regardless of device or name.
        return o instanceof DemoBleValve;
    }
}
