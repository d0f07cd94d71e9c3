package de.talrolor.hawe.econtrol.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import de.talrolor.hawe.econtrol.AppDriver;
import de.talrolor.hawe.econtrol.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The scope on the demo valve. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class ScopeJobTest {

    @Test
    public void pickSignalsWatchStopStartAndClear() {
        AppDriver app = new AppDriver().start();
        app.pressDemo();
        app.tab(4);
        app.row("scope").performClick();
        ScopeSelectActivity select = AppDriver.launch(ScopeSelectActivity.class, shadowOf(app.navigation).getNextStartedActivity());
        RecyclerView list = select.findViewById(R.id.configuration_list_view);
        assertEquals("Raw value 1", ((TextView) list.getChildAt(2).findViewById(R.id.configuration_name_view)).getText().toString());
        assertEquals("Coil current A", ((TextView) list.getChildAt(6).findViewById(R.id.configuration_name_view)).getText().toString());
        for (int i = 0; i < 5; i++) {
            list.getChildAt(i).findViewById(R.id.checkBox).performClick();
        }
        assertEquals(select.getString(R.string.SCOPE_MAX_ALERT_MESSAGE), ShadowToast.getTextOfLatestToast());
        assertFalse(((CheckBox) list.getChildAt(4).findViewById(R.id.checkBox)).isChecked());

        select.findViewById(R.id.edit_configs_button).performClick();
        Intent started = shadowOf(select).getNextStartedActivity();
        org.robolectric.android.controller.ActivityController<ScopeViewActivity> controller =
                org.robolectric.Robolectric.buildActivity(ScopeViewActivity.class, started).setup();
        ScopeViewActivity scope = controller.get();
        AppDriver.idle(3000);
        int points = scope.values.size();
        assertTrue(points > 3);
        assertTrue(scope.values2.size() == points && scope.values4.size() == points);
        AppDriver.idle(2000);
        assertTrue(scope.values.size() > points);

        Button stop = scope.findViewById(R.id.edit_configs_button);
        stop.performClick();
        assertEquals(scope.getString(R.string.SCOPE_START_BUTTON), stop.getText().toString());
        AppDriver.idle(1000);
        points = scope.values.size();
        AppDriver.idle(2000);
        assertEquals(points, scope.values.size());
        stop.performClick();
        AppDriver.idle(2000);
        assertTrue(scope.values.size() > points);

        controller.pause();
        AppDriver.idle(1000);
        points = scope.values.size();
        controller.resume();
        AppDriver.idle(2000);
        assertTrue(scope.values.size() > points);

        scope.findViewById(R.id.scope_stop_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle(10);
        assertTrue(scope.values.size() <= 1);
    }
}
