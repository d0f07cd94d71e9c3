/*
 * Runs the app against ValveStandIn valves, set up per test with address, name, status value and
 * signal strength. The tests cover scanning, connecting, passwords, disconnecting and value
 * editing, and the initial setup that the app opens for a valve started with status 0x04. Each
 * test builds its valve before app.start(), idles so the scan lists it, then connects to row 0.
 * Where it matters, both the valve's side and the app's valve manager are checked, since the link
 * can look different from each end.
 */
package de.talrolor.hawe.econtrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.talrolor.hawe.econtrol.Fragments.ConfigurablePreferenceFragment;
import de.talrolor.hawe.econtrol.Fragments.ConnectionFragment;
import de.talrolor.hawe.econtrol.standin.ValveStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The valve stand-in: scan, connect, password, disconnect, editing values and the initial setup. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class ValveJobsTest {

    /**
     * Gives the drawable resource id the icon was created from, so tests compare it with
     * R.drawable constants.
     */
    private static int icon(View item, int id) {
        return shadowOf(((ImageView) item.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void scanListsValvesWithTheirStateAndDropsSilentOnes() {
        AppDriver app = new AppDriver().startWithValves().start();
        assertEquals(View.VISIBLE, app.navigation.findViewById(R.id.search_progress_bar).getVisibility());
        // Three valves with different status values and signal strengths. The expected icons
        // differ for each, and the third one, with an empty name, shows "no init".
        ValveStandIn.SimulatedValve ready = app.standIn.addValve("00:11:22:33:44:01", "Press1", 0x00, -60);
        app.standIn.addValve("00:11:22:33:44:02", "Press2", 0x01 | 0x08, -60);
        app.standIn.addValve("00:11:22:33:44:03", "", 0x04, -95);
        AppDriver.idle(3000);
        assertEquals(View.GONE, app.navigation.findViewById(R.id.search_progress_bar).getVisibility());
        assertEquals(3, app.valveList().getChildCount());
        View first = app.valveList().getChildAt(0);
        assertEquals("Press1", text(first, R.id.valve_name));
        assertEquals("EV2S-BT", text(first, R.id.valve_info));
        assertEquals(R.drawable.green_sig4, icon(first, R.id.disconnected_icon));
        assertEquals(R.drawable.red_sig4_secured, icon(app.valveList().getChildAt(1), R.id.disconnected_icon));
        View third = app.valveList().getChildAt(2);
        assertEquals("no init", text(third, R.id.valve_name));
        assertEquals(R.drawable.grey_sig0, icon(third, R.id.disconnected_icon));

        // Once the first valve stops advertising, it must drop out of the list within 3.1 s of
        // waiting, leaving Press2 in the first row.
        ready.stopAdvertising();
        AppDriver.waitReal(3100);
        assertEquals(2, app.valveList().getChildCount());
        assertEquals("Press2", text(app.valveList().getChildAt(0), R.id.valve_name));
    }

    @Test
    public void scanRunsWithGpsOnlyLocation() {
        AppDriver app = new AppDriver().startWithValves();
        android.location.LocationManager location = (android.location.LocationManager)
                org.robolectric.RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        // Only the GPS provider is on, and the scan must still find the valve.
        shadowOf(location).setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, false);
        shadowOf(location).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        app.standIn.addValve("00:11:22:33:44:01", "Press1", 0x00, -60);
        app.start();
        AppDriver.idle(1500);
        assertEquals(1, app.valveList().getChildCount());
    }

    @Test
    public void connectShowsTheValveAndItsValues() {
        AppDriver app = new AppDriver().startWithValves();
        ValveStandIn.SimulatedValve valve = app.standIn.addValve("00:11:22:33:44:01", "Press1", 0x00, -60);
        // Register 2600 at 2400 must show as "24.00 V" and register 2500 at -1250 as "-12.5 °C".
        // Values are read in hundredths: 2400 / 100 = 24.00 and -1250 / 100 = -12.5.
        valve.setRegister(2600, 2400);
        valve.setRegister(2500, -1250);
        app.start();
        AppDriver.idle(1500);
        app.connect(0);
        assertTrue(valve.isConnected());
        View connected = app.navigation.findViewById(R.id.connected_valve_view);
        assertEquals(View.VISIBLE, connected.getVisibility());
        assertEquals("Press1", text(connected, R.id.valve_name));
        assertEquals(View.VISIBLE, app.navigation.findViewById(R.id.disconnect_button).getVisibility());

        connected.performClick();
        AppDriver.idle(3000);
        assertEquals("24.00 V", app.shown("supply_voltage"));
        assertEquals("-12.5 °C", app.shown("temperature"));
        // A later register change must reach the screen, so values are polled, not read once.
        valve.setRegister(2600, 2310);
        AppDriver.idle(2000);
        assertEquals("23.10 V", app.shown("supply_voltage"));
        assertTrue(valve.isConnected());

        // The valve stays silent for six one-second waits. Once it answers again, the new voltage
        // 2200, shown as 22.00 V, must still appear.
        valve.setDeaf(true);
        for (int i = 0; i < 6; i++) {
            AppDriver.waitReal(1000);
        }
        valve.setDeaf(false);
        valve.setRegister(2600, 2200);
        AppDriver.waitReal(1000);
        AppDriver.idle(2000);
        assertEquals("22.00 V", app.shown("supply_voltage"));
    }

    @Test
    public void refusedConnectionLeavesTheValveFreeToConnectAgain() {
        AppDriver app = new AppDriver().startWithValves();
        ValveStandIn.SimulatedValve valve = app.standIn.addValve("00:11:22:33:44:01", "Press1", 0x00, -60);
        // A refused connection must leave no link behind, so a second connect after refusing stops
        // succeeds.
        valve.setRefusing(true);
        app.start();
        AppDriver.idle(1500);
        app.connect(0);
        assertFalse(valve.isConnected());
        valve.setRefusing(false);
        AppDriver.idle(1500);
        app.connect(0);
        assertTrue(valve.isConnected());
        assertTrue(connected(app));
    }

    /**
     * Connects to a valve with password 123456 and answers the password dialog. A null value
     * presses Cancel; any other value is typed and confirmed.
     */
    private AppDriver connectWithPassword(String typed) {
        AppDriver app = new AppDriver().startWithValves();
        ValveStandIn.SimulatedValve valve = app.standIn.addValve("00:11:22:33:44:01", "Press1", 0x00, -60);
        valve.setPassword(123456);
        app.start();
        AppDriver.idle(1500);
        app.connect(0);
        AppDriver.idle(1500);
        assertEquals(app.navigation.getString(R.string.PASSWORD_KEY), AppDriver.dialogTitle());
        if (typed != null) {
            ((TextView) AppDriver.dialog().findViewById(R.id.dialog_password_edittext)).setText(typed);
            AppDriver.press(Dialog.BUTTON_POSITIVE);
        } else {
            AppDriver.press(Dialog.BUTTON_NEGATIVE);
        }
        AppDriver.idle(1000);
        return app;
    }

    /**
     * Reads the app's side of the link, which may differ from the valve's isConnected().
     */
    private static boolean connected(AppDriver app) {
        return ((ValveApplication) app.navigation.getApplication()).getValveManager().getConnectedValve() != null;
    }

    @Test
    public void rightPasswordConnects() {
        AppDriver app = connectWithPassword("123456");
        assertTrue(connected(app));
        app.tab(1);
        assertTrue(app.screen() instanceof ConfigurablePreferenceFragment);
    }

    @Test
    public void wrongPasswordConnectsReadOnly() {
        // A wrong password keeps the link but read-only: the edit to imin_a must leave register
        // 1200 at 200.
        AppDriver app = connectWithPassword("12345678901234");
        assertEquals(app.navigation.getString(R.string.INVALID_PASSWORD_KEY), AppDriver.dialogTitle());
        assertTrue(connected(app));
        ValveStandIn.SimulatedValve valve = app.standIn.valves().get(0);
        valve.setRegister(1200, 200);
        app.tab(3);
        app.edit("imin_a", "1000");
        AppDriver.idle(2000);
        assertEquals(200, valve.register(1200));
    }

    @Test
    public void emptyPasswordDisconnectsWithTheDialog() {
        // An empty password shows the same invalid dialog but, unlike a wrong one, ends the link
        // on both sides.
        AppDriver app = connectWithPassword("");
        assertEquals(app.navigation.getString(R.string.INVALID_PASSWORD_KEY), AppDriver.dialogTitle());
        assertFalse(connected(app));
        assertFalse(app.standIn.valves().get(0).isConnected());
    }

    @Test
    public void cancelledPasswordDisconnects() {
        AppDriver app = connectWithPassword(null);
        assertFalse(connected(app));
        assertFalse(app.standIn.valves().get(0).isConnected());
    }

    /**
     * The valve goes back through the one-slot array because the method returns the driver. The
     * status value is passed to addValve unchanged.
     */
    private AppDriver connectedTo(ValveStandIn.SimulatedValve[] holder, int status) {
        AppDriver app = new AppDriver().startWithValves();
        holder[0] = app.standIn.addValve("00:11:22:33:44:01", "Press1", status, -60);
        app.start();
        AppDriver.idle(1500);
        app.connect(0);
        return app;
    }

    @Test
    public void disconnectButtonEndsTheLink() {
        ValveStandIn.SimulatedValve[] valve = new ValveStandIn.SimulatedValve[1];
        AppDriver app = connectedTo(valve, 0);
        app.navigation.findViewById(R.id.disconnect_button).performClick();
        AppDriver.idle(500);
        assertFalse(valve[0].isConnected());
        assertFalse(connected(app));
        assertEquals(View.GONE, app.navigation.findViewById(R.id.connected_valve_view).getVisibility());
    }

    @Test
    public void screenOffDisconnects() {
        ValveStandIn.SimulatedValve[] valve = new ValveStandIn.SimulatedValve[1];
        AppDriver app = connectedTo(valve, 0);
        // A screen-off broadcast alone must end the link on both sides.
        app.navigation.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        AppDriver.idle(500);
        assertFalse(valve[0].isConnected());
        assertFalse(connected(app));
    }

    @Test
    public void lostLinkShowsTheInterruptedDialogAndTheConnectionTab() {
        ValveStandIn.SimulatedValve[] valve = new ValveStandIn.SimulatedValve[1];
        AppDriver app = connectedTo(valve, 0);
        app.tab(1);
        // Dropping the link from the valve's side, while on tab 1, must show the interrupted
        // dialog and return to the connection fragment.
        valve[0].dropLink();
        AppDriver.idle(500);
        assertEquals(app.navigation.getString(R.string.connectionInterrupted), AppDriver.dialogTitle());
        Fragment shown = app.navigation.getSupportFragmentManager().findFragmentById(R.id.activty_navigation_root);
        assertTrue(shown instanceof ConnectionFragment);
        assertFalse(connected(app));
    }

    @Test
    public void idleLinkStaysUpThroughTheHeartbeat() {
        ValveStandIn.SimulatedValve[] valve = new ValveStandIn.SimulatedValve[1];
        AppDriver app = connectedTo(valve, 0);
        // About 3.9 s of waiting with no user action, three rounds of 1300 ms, must not drop the
        // link.
        for (int i = 0; i < 3; i++) {
            AppDriver.waitReal(1300);
        }
        assertTrue(valve[0].isConnected());
        assertTrue(connected(app));
    }

    @Test
    public void editedValueIsWrittenAndReadBack() {
        ValveStandIn.SimulatedValve[] valve = new ValveStandIn.SimulatedValve[1];
        AppDriver app = connectedTo(valve, 0);
        valve[0].setRegister(1200, 200);
        app.tab(3);
        // Register 1200 at 200 is shown as "200 mA", and the edited 1000 must reach the register
        // and then the screen.
        assertEquals("200 mA", app.shown("imin_a"));
        app.edit("imin_a", "1000");
        AppDriver.idle(3000);
        assertEquals(1000, valve[0].register(1200));
        assertEquals("1000 mA", app.shown("imin_a"));
        ((ConfigurablePreferenceFragment) app.screen()).newValueForParameter(
                ((ValveApplication) app.navigation.getApplication()).getScreenConfigurationManager().getParameter("op_hours"), -2);
        AppDriver.idle(2000);
        assertEquals(0xFFFE, valve[0].register(3000));
        assertEquals(0xFFFF, valve[0].register(3001));
    }

    @Test
    public void renameWritesTheNameCharacteristic() {
        ValveStandIn.SimulatedValve[] valve = new ValveStandIn.SimulatedValve[1];
        AppDriver app = connectedTo(valve, 0);
        app.tab(4);
        assertEquals("Press1", app.shown("changeName_preference"));
        // The rename must reach the valve's name and then show in the preference summary.
        app.edit("changeName_preference", "Press9");
        assertEquals("Press9", valve[0].getName());
        assertEquals("Press9", app.shown("changeName_preference"));
    }

    @Test
    public void signalStrengthSettingTogglesTheConnectedValvesSignal() {
        ValveStandIn.SimulatedValve[] valve = new ValveStandIn.SimulatedValve[1];
        AppDriver app = connectedTo(valve, 0);
        View signal = app.navigation.findViewById(R.id.connected_rssi_val_view);
        assertEquals(View.VISIBLE, signal.getVisibility());
        shadowOf(app.navigation).clickMenuItem(R.id.action_settings);
        de.talrolor.hawe.econtrol.Activities.AppPreferenceActivity settings = AppDriver.launch(
                de.talrolor.hawe.econtrol.Activities.AppPreferenceActivity.class, shadowOf(app.navigation).getNextStartedActivity());
        android.support.v7.preference.PreferenceFragmentCompat fragment = (android.support.v7.preference.PreferenceFragmentCompat)
                settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        android.support.v7.preference.TwoStatePreference show =
                (android.support.v7.preference.TwoStatePreference) fragment.findPreference("pref_show_rssi");
        // The first click checks the preference. Clicking again hides the signal view and a third
        // click shows it again, now with text ending in "%".
        show.performClick();
        assertTrue(show.isChecked());
        show.performClick();
        AppDriver.idle(1000);
        assertEquals(View.GONE, signal.getVisibility());
        show.performClick();
        AppDriver.idle(1000);
        assertEquals(View.VISIBLE, signal.getVisibility());
        assertTrue(((TextView) signal).getText().toString().endsWith("%"));
    }

    /** Finishes an activity that the set-up screen started, and hands its result back. */
    private static void answer(de.talrolor.hawe.econtrol.Settings.InitialSetupActivity setup,
                               java.util.function.Consumer<android.app.Activity> user) {
        // The class to launch is chosen from the started Intent's class name:
        // PickerPreferenceActivity for pickers, ParameterEditActivity for everything else. The
        // finished activity's result code and Intent go back to the setup screen through
        // receiveResult.
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(setup).getNextStartedActivityForResult();
        Class<? extends android.app.Activity> type = started.intent.getComponent().getClassName().endsWith("PickerPreferenceActivity")
                ? de.talrolor.hawe.econtrol.Settings.PickerPreferenceActivity.class
                : de.talrolor.hawe.econtrol.Activities.ParameterEditActivity.class;
        android.app.Activity activity = AppDriver.launch(type, started.intent);
        user.accept(activity);
        shadowOf(setup).receiveResult(started.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        AppDriver.idle(100);
    }

    /**
     * Types the text into the editor field and presses its save menu item, which sets the result
     * answer() passes back.
     */
    private static void type(android.app.Activity editor, String text) {
        ((TextView) editor.findViewById(R.id.paramEditText)).setText(text);
        shadowOf(editor).clickMenuItem(R.id.save);
    }

    @Test
    public void initialSetupWritesTheChosenValuesAndName() {
        ValveStandIn.SimulatedValve[] valve = new ValveStandIn.SimulatedValve[1];
        // Status 0x04, the same value that showed "no init" in the scan test, makes the navigation
        // screen start InitialSetupActivity, which is recorded as the next Intent.
        AppDriver app = connectedTo(valve, 0x04);
        Intent started = shadowOf(app.navigation).getNextStartedActivity();
        de.talrolor.hawe.econtrol.Settings.InitialSetupActivity setup =
                AppDriver.launch(de.talrolor.hawe.econtrol.Settings.InitialSetupActivity.class, started);
        android.support.v7.preference.PreferenceFragmentCompat fragment = (android.support.v7.preference.PreferenceFragmentCompat)
                setup.getSupportFragmentManager().findFragmentById(R.id.initial_setup_container);
        android.view.Menu menu = ((android.support.v7.widget.Toolbar) setup.findViewById(R.id.toolbar)).getMenu();
        assertFalse(menu.findItem(R.id.save).isVisible());

        // Each of the four pickers gets its second choice, index 1. The save item stays hidden
        // until the password and the name have both been set as well.
        for (String key : new String[]{"init_coils", "init_vcc", "init_ctrl", "init_valves"}) {
            fragment.findPreference(key).performClick();
            answer(setup, picker -> AppDriver.pick(picker, 1));
        }
        assertFalse(menu.findItem(R.id.save).isVisible());
        fragment.findPreference("password").performClick();
        answer(setup, editor -> type(editor, "2468"));
        AppDriver.idle(100);
        assertFalse(menu.findItem(R.id.save).isVisible());
        fragment.findPreference("changeName_preference").performClick();
        answer(setup, editor -> type(editor, "Lift2"));
        assertTrue(menu.findItem(R.id.save).isVisible());

        shadowOf(setup).clickMenuItem(R.id.save);
        AppDriver.idle(4000);
        assertEquals(setup.getString(R.string.initial_setup_saved), AppDriver.dialogTitle());
        // The four choices land in registers 1500 to 1503 as 2, 24, 1 and 1, the password 2468
        // lands in register 4038, and the name "Lift2" is written to the valve.
        assertEquals(2, valve[0].register(1500));
        assertEquals(24, valve[0].register(1501));
        assertEquals(1, valve[0].register(1502));
        assertEquals(1, valve[0].register(1503));
        assertEquals(2468, valve[0].register(4038));
        assertEquals("Lift2", valve[0].getName());
        AppDriver.press(Dialog.BUTTON_POSITIVE);
        assertTrue(setup.isFinishing());
    }
}
