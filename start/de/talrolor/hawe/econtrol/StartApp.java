/*
 * Runs as one Robolectric test with native graphics, so drawn views produce real pixels for the
 * PNGs. The parameter server address goes into the default shared preferences and the valve is
 * added before any activity is built, so both are in place when the app first reads them. The main
 * looper is idled after each launch so that pending work finishes before a screenshot is taken.
 */
package de.talrolor.hawe.econtrol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import de.talrolor.hawe.econtrol.Activities.NavigationActivity;
import de.talrolor.hawe.econtrol.standin.ParameterServer;
import de.talrolor.hawe.econtrol.standin.ValveStandIn;

import java.io.File;
import java.time.Duration;
import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric (its host here) with the valve stand-in advertising one valve and
 * the parameter server stand-in serving target/online-parameter-files (the app's
 * pref_parameter_server setting points at it): ValveApplication, then the manifest's launcher activity. Writes a PNG of its window to
 * target/start.png, presses Next and writes the scan screen to target/connection.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // mkdirs creates the served folder if it is missing and leaves an existing one as it is.
        File online = new File("target/online-parameter-files");
        online.mkdirs();
        // commit writes synchronously, so the setting is stored before the app reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_parameter_server", ParameterServer.start(online, "USERNAME:PASSWORD").address()).commit();
        ValveStandIn.install().addValve("00:11:22:33:44:01", "Press1", 0, -55).setRegister(2600, 2400);
        // The launcher activity is looked up through the package manager, not named, so the test
        // starts whatever activity the manifest declares.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        screenshot(activity, new File("target/start.png"));

        activity.findViewById(R.id.disclaimerNextButton).performClick();
        // The Next button only records a started intent under Robolectric, so NavigationActivity
        // is built from that intent by hand.
        Activity navigation = Robolectric.buildActivity(NavigationActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // Three seconds of looper time let the scan screen update before it is captured.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        screenshot(navigation, new File("target/connection.png"));
    }

    /**
     * Draws the decor view into an ARGB bitmap of its laid-out size. A window with zero width or
     * height would make createBitmap throw.
     */
    static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + file.getAbsolutePath());
    }
}
