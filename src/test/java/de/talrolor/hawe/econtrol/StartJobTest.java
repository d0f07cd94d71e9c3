/*
 * Starts at the disclaimer screen and follows Next into NavigationActivity. It checks that the
 * connection fragment is shown first and that, with no valve connected, a bottom-bar switch to
 * another tab is undone with a snackbar.
 */
package de.talrolor.hawe.econtrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;

import de.talrolor.hawe.econtrol.Activities.DisclaimerActivity;
import de.talrolor.hawe.econtrol.Activities.NavigationActivity;
import de.talrolor.hawe.econtrol.Fragments.ConnectionFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The launcher shows the disclaimer; Next opens the main screen; other tabs need a valve. */
@RunWith(RobolectricTestRunner.class)
public class StartJobTest {

    @Test
    public void disclaimerThenConnectionTabAndOtherTabsRefused() {
        DisclaimerActivity disclaimer = Robolectric.setupActivity(DisclaimerActivity.class);
        TextView text = disclaimer.findViewById(R.id.disclaimerTextView);
        assertEquals(disclaimer.getString(R.string.disclaimer), text.getText().toString());

        disclaimer.findViewById(R.id.disclaimerNextButton).performClick();
        // The Intent recorded by Next is checked for its target, then used to build
        // NavigationActivity.
        Intent next = shadowOf(disclaimer).getNextStartedActivity();
        assertEquals(NavigationActivity.class.getName(), next.getComponent().getClassName());

        NavigationActivity navigation = Robolectric.buildActivity(NavigationActivity.class, next).setup().get();
        // Runs the main looper so the pending fragment transaction is applied before the root
        // fragment is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = navigation.getSupportFragmentManager().findFragmentById(R.id.activty_navigation_root);
        assertTrue(shown instanceof ConnectionFragment);

        AHBottomNavigation bottomBar = navigation.findViewById(R.id.bottom_navigation);
        // Without a connected valve, selecting tab 1 is undone: the bar goes back to item 0 and
        // the snackbar explains that a connection is needed.
        bottomBar.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, bottomBar.getCurrentItem());
        TextView snackbar = navigation.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(navigation.getString(R.string.connection_required_message), snackbar.getText().toString());
    }
}
