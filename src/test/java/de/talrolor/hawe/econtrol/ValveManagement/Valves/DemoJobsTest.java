/*
 * Drives the app through its demo valve under Robolectric, one test per user job. Each test starts
 * a fresh AppDriver, presses Demo, switches tabs and taps rows, then checks both the text on
 * screen and what ended up in the DemoValve's valueMap. When a row opens another activity, the
 * test takes the started intent, launches that activity with finishWith, acts in it and passes its
 * result code and intent back with app.result, so the calling screen gets the same round trip it
 * would get on a device. AppDriver.idle advances looper time, which lets shown values refresh.
 */
package de.talrolor.hawe.econtrol.ValveManagement.Valves;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceGroup;
import android.widget.TextView;

import de.talrolor.hawe.econtrol.Activities.AppPreferenceActivity;
import de.talrolor.hawe.econtrol.Activities.BinaryReadActivity;
import de.talrolor.hawe.econtrol.Activities.BinaryWriteActivity;
import de.talrolor.hawe.econtrol.Activities.BinaryWriteActivity_fw;
import de.talrolor.hawe.econtrol.Activities.ConfigSendActivity;
import de.talrolor.hawe.econtrol.Activities.ContactActivity;
import de.talrolor.hawe.econtrol.Activities.HelpActivity;
import de.talrolor.hawe.econtrol.Activities.LicenseActivity;
import de.talrolor.hawe.econtrol.Activities.ParameterEditActivity;
import de.talrolor.hawe.econtrol.Activities.ScopeSelectActivity;
import de.talrolor.hawe.econtrol.AppDriver;
import de.talrolor.hawe.econtrol.Fragments.ExtendedSettingsAFragment;
import de.talrolor.hawe.econtrol.Fragments.ExtendedSettingsBFragment;
import de.talrolor.hawe.econtrol.Fragments.ExtendedSettingsCFragment;
import de.talrolor.hawe.econtrol.Fragments.ExtendedSettingsEFragment;
import de.talrolor.hawe.econtrol.HAWEEditText;
import de.talrolor.hawe.econtrol.R;
import de.talrolor.hawe.econtrol.Settings.PickerPreferenceActivity;
import de.talrolor.hawe.econtrol.XMLConfiguration.Preferences.HAWEPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** The parameter screens, editor, help and app settings on the demo valve, from the start as a user runs them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class DemoJobsTest {

    /**
     * Starts the app anew and presses Demo once, which connects the demo valve. Pressing Demo a
     * second time ends the demo, as the first test shows.
     */
    private AppDriver demo() {
        AppDriver app = new AppDriver().start();
        app.pressDemo();
        return app;
    }

    /**
     * Reaches the connected valve through the application's valve manager. Once the demo has ended
     * this returns null, and casting null to DemoValve does not throw.
     */
    private DemoValve valve(AppDriver app) {
        return (DemoValve) ((de.talrolor.hawe.econtrol.ValveApplication) app.navigation.getApplication()).getValveManager().getConnectedValve();
    }

    /**
     * Checks that the started intent names the expected activity class before launching it. A
     * wrong target therefore fails here, not later inside an unrelated activity.
     */
    private static <T extends Activity> T finishWith(Intent started, Class<T> type) {
        assertEquals(type.getName(), started.getComponent().getClassName());
        return AppDriver.launch(type, started);
    }

    @Test
    public void demoButtonStartsAndEndsTheDemoValve() {
        AppDriver app = demo();
        app.tab(1);
        // The title ends with the valve's name, which is Demo while the demo is connected.
        TextView title = app.navigation.findViewById(R.id.screen_title);
        assertTrue(title.getText().toString().endsWith(": Demo"));
        assertNotNull(app.row("supply_voltage"));

        // Pressing Demo again on the first tab ends the demo. After that the valve is null, and
        // opening the live tab shows only the snackbar asking for a connection.
        app.tab(0);
        app.pressDemo();
        app.tab(1);
        assertEquals(null, valve(app));
        TextView snackbar = app.navigation.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(app.navigation.getString(R.string.connection_required_message), snackbar.getText().toString());
    }

    @Test
    public void statusShowsLiveValuesWithUnitsAndCaptionColours() {
        AppDriver app = demo();
        app.tab(1);
        String supply = app.shown("supply_voltage");
        // Supply voltage is shown with two decimals and the unit V, somewhere from 23.00 to 24.99.
        // The shown text is passed as the assert message, so a mismatch prints it.
        assertTrue(supply, supply.matches("2[34]\\.\\d\\d V"));
        assertTrue(app.shown("temperature").matches("20\\.\\d °C"));
        assertEquals("OK", app.shown("status"));
        // The status text colour follows its caption: OK is green here, and the last test shows
        // Warning and Error in other colours.
        assertEquals(ContextCompat.getColor(app.navigation, R.color.text_green), app.valueView("status").getCurrentTextColor());
        // Three seconds of looper time let the demo produce a new supply reading, so the text must
        // differ from the first one.
        AppDriver.idle(3000);
        assertNotEquals(supply, app.shown("supply_voltage"));
    }

    @Test
    public void inputScreensSwitchAndFollowTheInputType() {
        AppDriver app = demo();
        app.tab(2);
        assertTrue(app.shown("ai1_raw").endsWith(" V"));
        // The first preference in the first group of the input tab selects the input. Clicking it
        // opens a picker for a result and does not change the screen in place.
        HAWEPreference selection = (HAWEPreference) ((PreferenceGroup) app.screen().getPreferenceScreen().getPreference(0)).getPreference(0);
        selection.performClick();
        Intent started = shadowOf(app.navigation).getNextStartedActivityForResult().intent;
        PickerPreferenceActivity picker = finishWith(started, PickerPreferenceActivity.class);
        // Picking entry 1 and returning the picker's result switches the screen to the second
        // input, so its ai2_raw row must then exist.
        AppDriver.pick(picker, 1);
        app.result(started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertNotNull(app.row("ai2_raw"));

        // Setting the second input's type to entry 1 writes 1 to parameter 1121. Two seconds later
        // the raw value is shown in mA and the type reads Current.
        app.pick("input2_type", 1);
        AppDriver.idle(2000);
        assertEquals(Arrays.asList(1), valve(app).valueMap.get(1121));
        assertTrue(app.shown("ai2_raw"), app.shown("ai2_raw").endsWith(" mA"));
        assertEquals("Current", app.shown("input2_type"));
    }

    @Test
    public void editorWritesAValueInRangeAndRefusesOneOutside() {
        AppDriver app = demo();
        app.tab(3);
        // Minimum current starts at 200 mA. The editor shows the parameter's full name and the
        // same formatted value, and hides the sign key for this parameter.
        assertEquals("200 mA", app.shown("imin_a"));
        Intent started = app.tapRow("imin_a");
        ParameterEditActivity editor = finishWith(started, ParameterEditActivity.class);
        assertEquals("Minimum current", ((TextView) editor.findViewById(R.id.parameter_name_view)).getText().toString());
        HAWEEditText field = editor.findViewById(R.id.paramEditText);
        assertEquals("200 mA", field.getText().toString());
        assertFalse(menu(editor).findItem(R.id.sign).isVisible());

        // 3000 lies above the range of 0 to 2000 mA. Save therefore shows a dialog naming both
        // bounds and leaves the editor open.
        field.setText("3000");
        shadowOf(editor).clickMenuItem(R.id.save);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(editor.getString(R.string.VALUE_OUT_OF_RANGE_KEY, "0 mA", "2000 mA"),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(editor.isFinishing());
        dialog.dismiss();
        // Back is refused too while the invalid value is still in the field. It raises another
        // dialog, which must be dismissed before the next try.
        editor.onBackPressed();
        assertFalse(editor.isFinishing());
        ShadowDialog.getLatestDialog().dismiss();

        // 1200 lies inside the range, so Save finishes the editor. Once its result is handed back
        // to the calling screen, 1200 is stored in parameter 1200 and shown as 1200 mA.
        field.setText("1200");
        shadowOf(editor).clickMenuItem(R.id.save);
        assertTrue(editor.isFinishing());
        app.result(started, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        assertEquals(Arrays.asList(1200), valve(app).valueMap.get(1200));
        assertEquals("1200 mA", app.shown("imin_a"));
    }

    /**
     * Reads the menu from the editor's toolbar, which is where the sign and save items are looked
     * up.
     */
    private static android.view.Menu menu(Activity activity) {
        return ((android.support.v7.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void signKeyNegatesTheValue() {
        AppDriver app = demo();
        app.tab(2);
        // Unlike the minimum current editor, the editor for input1_min shows the sign key.
        // Pressing it turns the shown 500 mV into -500 mV.
        ParameterEditActivity editor = finishWith(app.tapRow("input1_min"), ParameterEditActivity.class);
        assertTrue(menu(editor).findItem(R.id.sign).isVisible());
        shadowOf(editor).clickMenuItem(R.id.sign);
        assertEquals("-500 mV", ((TextView) editor.findViewById(R.id.paramEditText)).getText().toString());
    }

    @Test
    public void valueListOpensThePickerAndWritesThePick() {
        AppDriver app = demo();
        app.tab(4);
        // The extended row replaces the screen with ExtendedSettingsAFragment after a second of
        // looper time; no new activity is started.
        app.row("extended").performClick();
        AppDriver.idle(1000);
        assertTrue(app.screen() instanceof ExtendedSettingsAFragment);
        assertEquals("150 Hz", app.shown("dither_freq"));
        Intent started = app.tapRow("dither_freq");
        PickerPreferenceActivity picker = finishWith(started, PickerPreferenceActivity.class);
        // The picker opens with the current value checked, and 150 Hz is entry 1.
        assertEquals(1, AppDriver.list(picker).getCheckedItemPosition());
        // Entry 3 is 250 Hz. Once the result comes back, the value 250 itself, not the entry
        // number, is written to parameter 1300 and shown.
        AppDriver.pick(picker, 3);
        app.result(started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals(Arrays.asList(250), valve(app).valueMap.get(1300));
        assertEquals("250 Hz", app.shown("dither_freq"));
    }

    @Test
    public void canScreenPickIsWritten() {
        AppDriver app = demo();
        app.tab(4);
        app.row("CAN").performClick();
        AppDriver.idle(1000);
        assertTrue(app.screen() instanceof ExtendedSettingsBFragment);
        assertEquals("500 kbit/s", app.shown("can_baud"));
        // Entry 0 is written as 0 to parameter 1400 and is then shown as 125 kbit/s.
        app.pick("can_baud", 0);
        assertEquals(Arrays.asList(0), valve(app).valueMap.get(1400));
        assertEquals("125 kbit/s", app.shown("can_baud"));
    }

    @Test
    public void passwordEditorAsksForTheCurrentPasswordFirst() {
        AppDriver app = demo();
        app.tab(4);
        // While no password is set, the row shows disabled and editing stores 4711 in the BLE
        // valve directly.
        assertEquals("disabled", app.shown("password"));
        app.edit("password", "4711");
        assertEquals(4711, valve(app).getBleValve().getPassword());

        // With a password set, tapping the row first shows a dialog asking for the current
        // password and starts no editor yet.
        app.row("password").performClick();
        AppDriver.idle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.navigation.getString(R.string.ALERT_PW_CHANGE_TITLE),
                ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(app.navigation).getNextStartedActivityForResult();
        // Either no started activity or an intent without a component counts as nothing having
        // been opened.
        assertTrue(next == null || next.intent.getComponent() == null);
        ((TextView) dialog.findViewById(R.id.dialog_password_edittext)).setText("4711");
        ((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Entering the right password and confirming opens the parameter editor.
        AppDriver.idle(100);
        assertEquals(ParameterEditActivity.class.getName(), shadowOf(app.navigation).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void moreRowsOpenTheirScreens() {
        AppDriver app = demo();
        app.tab(4);
        // Version and device name are shown as plain row values.
        assertEquals("1.0", app.shown("version_pref"));
        assertEquals("Demo", app.shown("changeName_preference"));
        // Each pair is a row key and the activity a tap on that row must start. The name row opens
        // the general parameter editor.
        Object[][] rows = {{"scope", ScopeSelectActivity.class}, {"read", BinaryReadActivity.class},
                {"write", BinaryWriteActivity.class}, {"firm", BinaryWriteActivity_fw.class}, {"send", ConfigSendActivity.class},
                {"license_pref", LicenseActivity.class}, {"contact_pref", ContactActivity.class},
                {"changeName_preference", ParameterEditActivity.class}};
        for (Object[] row : rows) {
            app.row((String) row[0]).performClick();
            assertEquals(((Class<?>) row[1]).getName(), shadowOf(app.navigation).getNextStartedActivity().getComponent().getClassName());
        }
        // These rows replace the screen with a fragment instead. Each fragment is checked through
        // one of its rows, then left with Back, so the next row is tapped on the settings screen
        // again.
        Object[][] screens = {{"operation_data_conter", ExtendedSettingsCFragment.class, "op_hours"},
                {"debugvar", ExtendedSettingsEFragment.class, "debug_1"}};
        for (Object[] screen : screens) {
            app.row((String) screen[0]).performClick();
            AppDriver.idle(1000);
            assertTrue(((Class<?>) screen[1]).isInstance(app.screen()));
            assertNotNull(app.shown((String) screen[2]));
            app.navigation.onBackPressed();
            AppDriver.idle(1000);
        }
    }

    @Test
    public void renameWritesTheNewName() {
        AppDriver app = demo();
        app.tab(4);
        // The new name reaches the BLE valve and is shown in the row straight away.
        app.edit("changeName_preference", "Press 4");
        assertEquals("Press 4", valve(app).getBleValve().getName());
        assertEquals("Press 4", app.shown("changeName_preference"));
    }

    @Test
    public void helpShowsTheCurrentScreensText() {
        AppDriver app = demo();
        app.tab(1);
        // Help opened from the live tab loads the live help text into the help activity's web
        // view.
        shadowOf(app.navigation).clickMenuItem(R.id.action_help);
        Intent started = shadowOf(app.navigation).getNextStartedActivity();
        HelpActivity help = finishWith(started, HelpActivity.class);
        assertEquals(help.getString(R.string.LIVE_HELP), shadowOf((android.webkit.WebView) help.findViewById(R.id.helpText)).getLastLoadData().data);
    }

    @Test
    public void imperialUnitsChangeValuesAndUnits() {
        AppDriver app = demo();
        shadowOf(app.navigation).clickMenuItem(R.id.action_settings);
        AppPreferenceActivity settings = finishWith(shadowOf(app.navigation).getNextStartedActivity(), AppPreferenceActivity.class);
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        ListPreference units = (ListPreference) fragment.findPreference("pref_units");
        // The change listener is called by hand before setValue, the same pair of calls a user
        // selection makes. The finally block restores metric, so the stored preference does not
        // carry over into later tests.
        try {
            assertTrue(units.callChangeListener("imperial"));
            units.setValue("imperial");
            app.tab(1);
            // A temperature of 20.x °C becomes 68.0 to 69.6 °F, which is what the pattern 6[89].d
            // accepts.
            assertTrue(app.shown("temperature"), app.shown("temperature").matches("6[89]\\.\\d °F"));
        } finally {
            units.callChangeListener("metric");
            units.setValue("metric");
        }
    }

    @Test
    public void captionMarkersSelectTextAndColour() {
        AppDriver app = demo();
        app.tab(1);
        // Putting 1 into the demo's parameter 10 turns status into Warning in yellow after the
        // next refresh, and 2 turns it into Error in red.
        valve(app).valueMap.put(10, new java.util.ArrayList<>(Arrays.asList(1)));
        AppDriver.idle(1500);
        assertEquals("Warning", app.shown("status"));
        assertEquals(ContextCompat.getColor(app.navigation, R.color.text_yellow), app.valueView("status").getCurrentTextColor());
        valve(app).valueMap.put(10, new java.util.ArrayList<>(Arrays.asList(2)));
        AppDriver.idle(1500);
        assertEquals("Error", app.shown("status"));
        assertEquals(ContextCompat.getColor(app.navigation, R.color.hawe_red), app.valueView("status").getCurrentTextColor());

    }
}
