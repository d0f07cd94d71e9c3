/*
 * Disconnects the currently connected valve, if there is one, whenever this receiver gets a
 * broadcast; the application registers it for screen-off events.
 */
package de.talrolor.hawe.econtrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.talrolor.hawe.econtrol.ValveManagement.ValveManager;
import de.talrolor.hawe.econtrol.ValveManagement.Valves.Valve;

public class ScreenOffReceiver extends BroadcastReceiver {
    public ScreenOffReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The cast requires the application object to be a ValveApplication, which also creates
        // the ValveManager on first use if it does not exist yet.
        ValveManager valveManager = ((ValveApplication) context.getApplicationContext()).getValveManager();

        // disconnect the valve when the screen turns off
        Valve connectedValve = valveManager.getConnectedValve();
        if (connectedValve != null) {
            // disconnect
            valveManager.disconnectValve(connectedValve);
        }
    }
}
