package de.talrolor.hawe.econtrol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import org.robolectric.shadows.ShadowDialog;
import de.talrolor.hawe.econtrol.standin.ValveStandIn;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;

import de.talrolor.hawe.econtrol.Activities.DisclaimerActivity;
import de.talrolor.hawe.econtrol.Activities.NavigationActivity;
import de.talrolor.hawe.econtrol.Activities.ParameterEditActivity;
import de.talrolor.hawe.econtrol.Settings.PickerPreferenceActivity;
import de.talrolor.hawe.econtrol.XMLConfiguration.Preferences.HAWEPreference;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** Drives the app as a user does: from the launcher, through taps, with time passing on the main looper. */
public class AppDriver {
    public ActivityController<NavigationActivity> controller;
    public ValveStandIn standIn;
    public NavigationActivity navigation;

    /** Installs the valve stand-in, then starts the app. */
    public AppDriver startWithValves() {
        standIn = ValveStandIn.install();
        return this;
    }

    /** Adds one valve to the stand-in, starts the app and connects to the valve. */
    public ValveStandIn.SimulatedValve connectToOneValve() {
        ValveStandIn.SimulatedValve valve = standIn.addValve("00:11:22:33:44:01", "Press1", 0, -60);
        start();
        idle(1500);
        connect(0);
        return valve;
    }

    public RecyclerView valveList() {
        return navigation.findViewById(R.id.list_ble_devices);
    }

    /** Taps the n-th valve of the scan list and waits for the link. */
    public void connect(int position) {
        valveList().getChildAt(position).performClick();
        idle(1500);
    }

    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    public static String dialogTitle() {
        TextView title = dialog().findViewById(android.support.v7.appcompat.R.id.alertTitle);
        return title.getText().toString();
    }

    public static void press(int button) {
        ((AlertDialog) dialog()).getButton(button).performClick();
        idle(100);
    }

    /** Starts the launcher and presses Next. */
    public AppDriver start() {
        DisclaimerActivity disclaimer = Robolectric.setupActivity(DisclaimerActivity.class);
        disclaimer.findViewById(R.id.disclaimerNextButton).performClick();
        controller = Robolectric.buildActivity(NavigationActivity.class, shadowOf(disclaimer).getNextStartedActivity()).setup();
        navigation = controller.get();
        idle(100);
        return this;
    }

    /** Points the app's parameter-server setting at an address on this machine. */
    public static void pointServerAt(String address) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_parameter_server", address).commit();
    }

    /** Lets time pass on the wall clock too, for the app's timeouts that read it (new Date()). */
    public static void waitReal(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        idle(1000);
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public void pressDemo() {
        ((Button) navigation.findViewById(R.id.demo)).performClick();
        idle(100);
    }

    public void tab(int position) {
        ((AHBottomNavigation) navigation.findViewById(R.id.bottom_navigation)).setCurrentItem(position);
        idle(1000);
    }

    public PreferenceFragmentCompat screen() {
        return (PreferenceFragmentCompat) navigation.getSupportFragmentManager().findFragmentById(R.id.activty_navigation_root);
    }

    public HAWEPreference row(String key) {
        return (HAWEPreference) screen().findPreference(key);
    }

    /** The value a row shows. */
    public String shown(String key) {
        return row(key).getCurrentValue();
    }

    /** The view that shows a row's value. */
    public TextView valueView(String key) {
        RecyclerView list = screen().getListView();
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            TextView title = child.findViewById(android.R.id.title);
            if (title != null && title.getText().toString().equals(row(key).getTitle().toString())) {
                return child.findViewById(R.id.pref_value);
            }
        }
        return null;
    }

    /** Taps a row and returns the activity it starts. */
    public Intent tapRow(String key) {
        row(key).performClick();
        idle(100);
        Intent started = shadowOf(navigation).getNextStartedActivityForResult().intent;
        controller.pause();
        return started;
    }

    /** Hands a finished activity's result back to the navigation activity. */
    public void result(Intent started, int resultCode, Intent data) {
        shadowOf(navigation).receiveResult(started, resultCode, data);
        controller.resume();
        idle(1000);
    }

    /** Taps a row, types text into the editor it opens, saves, and hands the result back. */
    public void edit(String key, String text) {
        Intent started = tapRow(key);
        ParameterEditActivity editor = launch(ParameterEditActivity.class, started);
        ((TextView) editor.findViewById(R.id.paramEditText)).setText(text);
        shadowOf(editor).clickMenuItem(R.id.save);
        result(started, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    /** Taps a row, picks an entry of the picker it opens, and hands the result back. */
    public void pick(String key, int position) {
        Intent started = tapRow(key);
        PickerPreferenceActivity picker = launch(PickerPreferenceActivity.class, started);
        pick(picker, position);
        result(started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    public static void pick(Activity picker, int position) {
        shadowOf(list(picker)).performItemClick(position);
    }

    /** The picker's list. */
    public static ListView list(Activity picker) {
        ViewGroup layout = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        return (ListView) layout.getChildAt(1);
    }

    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle(100);
        return activity;
    }
}
