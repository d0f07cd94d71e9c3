package de.talrolor.hawe.econtrol.Activities;

import android.support.v7.app.AppCompatActivity;

/**
 * Base class of NavigationActivity; the screen-off receiver itself is registered by ValveApplication.
 */
public class ScreenOffReceiverActivity extends AppCompatActivity {
}
