/*
 * Hosts the app's main screen: a toolbar, a five-tab bottom bar and a content area whose fragment
 * is swapped as the user navigates. Tab presses go through the bottom bar listener, which refuses
 * to switch while no valve is connected and otherwise calls one of the load methods. Each load
 * method replaces the content fragment under a fixed tag, records the help text and title for the
 * help screen, and updates the toolbar title. The activity listens to the shared ValveManager only
 * between onResume and onPause, and its callbacks toggle tab switching, refresh the demo button
 * and, on a lost connection, reset to the connection tab. Results from the parameter and picker
 * editors come back through onActivityResult, which forwards them to the registered preference
 * listener or opens a nested settings screen.
 */
package de.talrolor.hawe.econtrol.Activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;

import de.talrolor.hawe.econtrol.Fragments.ConfigurablePreferenceFragment;
import de.talrolor.hawe.econtrol.Fragments.ConnectionFragment;
import de.talrolor.hawe.econtrol.Fragments.ExtendedSettingsAFragment;
import de.talrolor.hawe.econtrol.Fragments.ExtendedSettingsBFragment;
import de.talrolor.hawe.econtrol.Fragments.ExtendedSettingsCFragment;
import de.talrolor.hawe.econtrol.Fragments.ExtendedSettingsDFragment;
import de.talrolor.hawe.econtrol.Fragments.ExtendedSettingsEFragment;
import de.talrolor.hawe.econtrol.R;
import de.talrolor.hawe.econtrol.Settings.PickerPreferenceActivity;
import de.talrolor.hawe.econtrol.Settings.SettingsFragment;
import de.talrolor.hawe.econtrol.ValveApplication;
import de.talrolor.hawe.econtrol.ValveManagement.ValveManager;
import de.talrolor.hawe.econtrol.ValveManagement.Valves.DemoValve;
import de.talrolor.hawe.econtrol.ValveManagement.Valves.Valve;
import de.talrolor.hawe.econtrol.XMLConfiguration.Preferences.HAWEPreferenceListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays the toolbar, bottom navigation bar and various Fragments/Activities
 */
public class NavigationActivity extends ScreenOffReceiverActivity implements ConnectionFragment.InteractionListener, ValveManager.ConnectionCallback {
    /**
     * Tags under which each tab's fragment is committed; changeFragment and onBackPressed find the
     * current screen by looking these tags up.
     */
    private final static String CONNECTION_FRAGMENT_TAG = "ConnectionFragment";
    private final static String STATUS_FRAGMENT_TAG = "StatusFragment";
    private final static String INPUT_FRAGMENT_TAG = "InputFragment";
    private final static String OUTPUT_FRAGMENT_TAG = "OutputFragment";
    private final static String MORE_FRAGMENT_TAG = "MoreFragment";
    /**
     * Positions of the tabs in the bottom bar; they must match the order in which initBottomBar
     * adds its items, or tab presses load the wrong screen.
     */
    private final static int CONNECTION_FRAGMENT_INDEX = 0;
    private final static int STATUS_FRAGMENT_INDEX = 1;
    private final static int INPUT_FRAGMENT_INDEX = 2;
    private final static int OUTPUT_FRAGMENT_INDEX = 3;
    private final static int MORE_FRAGMENT_INDEX = 4;

    /**
     * Checked by showDisconnectedDialog: when set, the next dialog is skipped once and the flag is
     * cleared, so each set suppresses exactly one dialog.
     */
    public static boolean sHideDisconnectDialog = false;
    /**
     * Intent extra key; when the launching intent carries true under it, onCreate shows the
     * connection-interrupted dialog right away.
     */
    public static final String SHOW_DISCONNECTED_DIALOG = "ShowDisconnectedDialog";
    private AHBottomNavigation mBottomNavigation;
	private ImageView mHaweLogoToolbar;
	private TextView mScreenTitleView;
    private ValveManager mValveManager;
    /**
     * Help text and title passed to HelpActivity from the toolbar help action; they stay empty
     * until one of the screens calls loadHelpTextOnFragmentChange.
     */
    private String mHelpTextForCurrentFragment = "";
    private String mHelpTitleForCurrentFragment = "";
	/**
	 * Returns the listener that onActivityResult notifies when an editor activity returns a new
	 * value.
	 */
	public HAWEPreferenceListener getChangeListener() {
		return changeListener;
	}

	public void setChangeListener(HAWEPreferenceListener changeListener) {
		this.changeListener = changeListener;
	}

	/**
	 * Receiver for values returned by the editor activities; while null, onActivityResult drops
	 * those values.
	 */
	private HAWEPreferenceListener changeListener = null;
    /**
     * Whether tab switching is allowed, set only through enableBottomBarItems; the bar items stay
     * visible either way, and the tab listener shows a snackbar instead of switching while this is
     * false.
     */
    private boolean mBottombarEnabled = false;
    /**
     * Read by onCreateOptionsMenu to show or hide the demo button; only the connection tab sets it
     * back to true.
     */
    private boolean mShowDemoButton = true;
    /**
     * Whether the last device list had any valves; while true and no demo runs, the demo button is
     * disabled.
     */
    private boolean mDevicesAvailable = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, including those in
        // initBottomBar.
        setContentView(R.layout.activity_navigation);
        mScreenTitleView = (TextView)findViewById(R.id.screen_title);
        mHaweLogoToolbar = (ImageView)findViewById(R.id.toolbar_logo);
        initBottomBar();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        try {
        setSupportActionBar(toolbar);
        } catch(Exception e) {}
        // Remove default title text
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // The ValveManager is held by the application object, so connection state outlives this
        // activity and is shared with other screens.
        ValveApplication application = (ValveApplication) getApplication();
        mValveManager = application.getValveManager();

        // Extras are null when the activity is started without any, so the null check guards the
        // dialog lookup.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.getBoolean(SHOW_DISCONNECTED_DIALOG, false)) {
            showDisconnectedDialog();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so connection callbacks reach this activity
        // only while it is in the foreground.
        mValveManager.unregisterConnectionCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering first means connection changes that arrive during the checks below are still
        // delivered.
        mValveManager.registerConnectionCallback(this);

        // If there is no connected device, only enable the connection fragment
        if (mValveManager.getConnectedValve() == null) {
            // With no connected valve, tab switching is blocked and the connection screen is shown
            // without a back stack entry; changeFragment skips the replace if it is already
            // visible.
            enableBottomBarItems(false);
            loadConnectionFragment(false);
            mBottomNavigation.setCurrentItem(CONNECTION_FRAGMENT_INDEX);
        } else {
            // A valve may have been connected while the activity was paused, so switching is
            // re-enabled here.
            enableBottomBarItems(true);
        }
    }

    @Override
    public void onBackPressed() {
        // Runs before the default handling: if the connection screen is visible when back is
        // pressed, the connected valve, if any, is disconnected.
        Fragment currentFragment = getSupportFragmentManager().findFragmentByTag(CONNECTION_FRAGMENT_TAG);
        if (currentFragment != null && currentFragment.isVisible() && mBottomNavigation != null) {
            mBottomNavigation.setCurrentItem(CONNECTION_FRAGMENT_INDEX);
            Valve connectedValve = mValveManager.getConnectedValve();
            if (connectedValve != null) {
                mValveManager.disconnectValve(connectedValve);
            }
        }
        super.onBackPressed();

        // After the superclass handles back, the visible tab fragment is looked up by tag so the
        // bar selection and help text match the screen that is now shown.
        currentFragment = getSupportFragmentManager().findFragmentByTag(STATUS_FRAGMENT_TAG);
        if (currentFragment != null && currentFragment.isVisible() && mBottomNavigation != null) {
            mBottomNavigation.setCurrentItem(STATUS_FRAGMENT_INDEX);
            loadHelpTextOnFragmentChange("Status");
        } else {
            currentFragment = getSupportFragmentManager().findFragmentByTag(INPUT_FRAGMENT_TAG);
            if (currentFragment != null && currentFragment.isVisible() && mBottomNavigation != null) {
                mBottomNavigation.setCurrentItem(INPUT_FRAGMENT_INDEX);
                loadHelpTextOnFragmentChange("Inputs");
            } else {
                currentFragment = getSupportFragmentManager().findFragmentByTag(OUTPUT_FRAGMENT_TAG);
                if (currentFragment != null && currentFragment.isVisible() && mBottomNavigation != null) {
                    mBottomNavigation.setCurrentItem(OUTPUT_FRAGMENT_INDEX);
                    loadHelpTextOnFragmentChange("Outputs");
                } else {
                    currentFragment = getSupportFragmentManager().findFragmentByTag(MORE_FRAGMENT_TAG);
                    if (currentFragment != null && currentFragment.isVisible() && mBottomNavigation != null) {
                        loadHelpTextOnFragmentChange("More");
                        mBottomNavigation.setCurrentItem(MORE_FRAGMENT_INDEX);
                    }
                }
            }
        }
    }

    private void initBottomBar() {
        mBottomNavigation = (AHBottomNavigation) findViewById(R.id.bottom_navigation);

        // The order of these additions defines the tab positions used by the *_FRAGMENT_INDEX
        // constants.
        List<AHBottomNavigationItem> bottomBarItems = new ArrayList<>();
        bottomBarItems.add(new AHBottomNavigationItem(getString(R.string.bottombar_bluetooth_connections_title), R.drawable.verbindung));
        bottomBarItems.add(new AHBottomNavigationItem(getString(R.string.bottombar_status_title), R.drawable.settings));
        bottomBarItems.add(new AHBottomNavigationItem(getString(R.string.bottombar_inputs_title), R.drawable.eingang));
        bottomBarItems.add(new AHBottomNavigationItem(getString(R.string.bottombar_outputs_title), R.drawable.ausgang));

        bottomBarItems.add(new AHBottomNavigationItem(getString(R.string.bottombar_more_title), R.drawable.more_filled));

        mBottomNavigation.addItems(bottomBarItems);
        // Context.getColor exists only from API 23 (M); older devices fall back to the deprecated
        // Resources.getColor.
        int accentColor = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getColor(R.color.hawe_red) : getResources().getColor(R.color.hawe_red);
        mBottomNavigation.setAccentColor(accentColor);
        mBottomNavigation.setForceTitlesDisplay(true);
        // Returns true only when a new screen was loaded; pressing the current tab or any tab
        // while switching is disabled returns false and leaves the content unchanged.
        mBottomNavigation.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
            @Override
            public boolean onTabSelected(int position, boolean wasSelected) {
                boolean shouldHandle = false;
                // Clicking an already selected navigation should not do anything.
                if (!wasSelected) {
                    // Display error if not connected
                    if (!mBottombarEnabled) {
                        View coordinatorLayout = findViewById(R.id.activty_navigation_root);
                        if (coordinatorLayout != null) {
                            // The snackbar needs a parent view; if the root view is missing, the
                            // press is silently ignored.
                            Snackbar.make(coordinatorLayout, getString(R.string.connection_required_message), Snackbar.LENGTH_SHORT).show();
                        }
                    } else {
                        // Only enabled for first fragment
                        mShowDemoButton = false;

                        // Show new content
                        switch (position) {
                            // The connection tab is the only case that turns the demo button back
                            // on; every other tab keeps it hidden.
                            case CONNECTION_FRAGMENT_INDEX:
                                loadConnectionFragment(true);
                                mShowDemoButton = true;
                                break;

                            case STATUS_FRAGMENT_INDEX:
                                loadStatusFragment(true);
                                break;
                            case INPUT_FRAGMENT_INDEX:
                                loadInputsFragment(true);
                                break;
                            case OUTPUT_FRAGMENT_INDEX:
                                loadOutputsFragment(true);
                                break;
                            case MORE_FRAGMENT_INDEX:
                                loadMoreFragment(true);
                                break;
                        }

                        // Rebuilds the options menu so onCreateOptionsMenu shows or hides the demo
                        // button to match mShowDemoButton.
                        invalidateOptionsMenu(); // redraw
                        shouldHandle = true;
                    }
                }

                return shouldHandle;
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.navigation_topbar, menu);
        // The demo button is looked up among the activity's views and fully reconfigured every
        // time the menu is rebuilt, including its click listener.
        final Button demoButton = (Button)findViewById(R.id.demo);

        if (mShowDemoButton) {
            if (mValveManager.isDemoing()) {
                demoButton.setText(R.string.EXIT_DEMO_KEY);
            } else {
                demoButton.setText(R.string.START_DEMO_KEY);
            }
            demoButton.setVisibility(View.VISIBLE);
        } else {
            demoButton.setVisibility(View.GONE);
        }

        // While demoing, the button is always enabled so the demo can be ended; otherwise it is
        // enabled only when no valves were found and none is connected. For example, with one
        // valve found and none connected, the button is disabled.
        if (!mValveManager.isDemoing()) {
            demoButton.setEnabled(!mDevicesAvailable && mValveManager.getConnectedValve() == null);
        } else {
            demoButton.setEnabled(true);
        }

        demoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean showingDemo = mValveManager.isDemoing();

                if (showingDemo) {
                    Valve connectedValve = mValveManager.getConnectedValve();
                    // Ending a demo only acts when the connected valve is a DemoValve; otherwise
                    // the click changes nothing.
                    if (connectedValve instanceof DemoValve) {
                        demoButton.setText(R.string.START_DEMO_KEY);
                        mValveManager.setDemoing(false, getApplicationContext());
                        enableBottomBarItems(false);
                        // The menu is rebuilt so the enabled rule above is recomputed once the
                        // demo has ended.
                        invalidateOptionsMenu();
                    }
                } else {
                    // Starting a demo enables tab switching at once, without waiting for
                    // onValveConnected.
                    demoButton.setText(R.string.EXIT_DEMO_KEY);
                    mValveManager.setDemoing(true, getApplicationContext());
                    enableBottomBarItems(true);
                }
            }
        });

        return true;
    }

    /**
     * Convenience overloads: without a tag an empty one is used, and force defaults to false.
     */
    private void changeFragment(Fragment fragment, boolean addToBackStack) {
        changeFragment(fragment, "", addToBackStack);
    }

    private void changeFragment(Fragment fragment, String tag, boolean addToBackStack) {
        changeFragment(fragment, tag, addToBackStack, false);
    }


	/**
	 * Replaces the content fragment unless one under the same tag is already visible; force
	 * replaces it anyway.
	 */
	private void changeFragment(Fragment fragment, String tag, boolean addToBackStack, boolean force) {
		// Prevent replacing fragment with identical one
		Fragment categoryFragment = getSupportFragmentManager().findFragmentByTag(tag);
		// Example: pressing the status tab while the status fragment is visible gives
		// categoryFragment visible and force false, so no transaction runs.
		boolean performSwitch = (categoryFragment == null || !categoryFragment.isVisible() || force);
		if (performSwitch) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			// The fragment is placed into the activity's root view under the given tag, which is
			// how later findFragmentByTag calls find it.
			transaction.replace(R.id.activty_navigation_root, fragment, tag);
			if (addToBackStack) {
				// A nameless back stack entry lets the back button undo this replacement.
				transaction.addToBackStack(null);
			}
			// commitAllowingStateLoss lets the switch run even after the activity's state was
			// saved, such as from connection callbacks; such a change may be lost if the activity
			// is later restored.
			transaction.commitAllowingStateLoss();
		}
	}

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState, PersistableBundle outPersistentState) {

        super.onSaveInstanceState(savedInstanceState, outPersistentState);
    }

    /**
     * Help opens HelpActivity with the current screen's help strings, settings opens the app
     * preferences, and any other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = true;

        switch (item.getItemId()) {
            case R.id.action_help:
                Intent intent = new Intent(this, HelpActivity.class);
                intent.putExtra(HelpActivity.HELP_TEXT, mHelpTextForCurrentFragment);
                intent.putExtra(HelpActivity.HELP_TITLE, mHelpTitleForCurrentFragment);
                startActivity(intent);
                break;
            case R.id.action_settings:
                Intent intent2 = new Intent(this, AppPreferenceActivity.class);
                startActivity(intent2);
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
        }

        return returnValue;
    }

    /**
     * Maps a screen key to its help text and title resource; an unknown key leaves the previous
     * help strings in place.
     */
    private void loadHelpTextOnFragmentChange(String title) {
        switch (title) {
            case "Scan":
                mHelpTextForCurrentFragment = getString(R.string.SEARCH_HELP);
                mHelpTitleForCurrentFragment = getString(R.string.SEARCH_HELP_TITLE);
                break;
            case "Status":
                mHelpTextForCurrentFragment = getString(R.string.LIVE_HELP);
                mHelpTitleForCurrentFragment = getString(R.string.LIVE_HELP_TITLE);
                break;
            case "Inputs":
                mHelpTextForCurrentFragment = getString(R.string.INPUTS_HELP);
                mHelpTitleForCurrentFragment = getString(R.string.INPUTS_HELP_TITLE);
                break;
            case "Outputs":
                mHelpTextForCurrentFragment = getString(R.string.OUTPUTS_HELP);
                mHelpTitleForCurrentFragment = getString(R.string.bottombar_outputs_title);
                break;
            case "More":
                mHelpTextForCurrentFragment = getString(R.string.SETTINGS_HELP);
                mHelpTitleForCurrentFragment = getString(R.string.SETTINGS_HELP_TITLE);
                break;
            case "ExtendedA":
                mHelpTextForCurrentFragment = getString(R.string.ExtendedSettingsA_HELP);
                mHelpTitleForCurrentFragment = getString(R.string.ExtendedSettingsA_HELP_TITLE);
                break;

            case "ExtendedB":
                mHelpTextForCurrentFragment = getString(R.string.ExtendedSettingsB_HELP);
                mHelpTitleForCurrentFragment = getString(R.string.ExtendedSettingsB_HELP_TITLE);
                break;
            case "ExtendedC":
                mHelpTextForCurrentFragment = getString(R.string.ExtendedSettingsC_HELP);
                mHelpTitleForCurrentFragment = getString(R.string.ExtendedSettingsC_HELP_TITLE);
                break;
            case "ExtendedD":
                mHelpTextForCurrentFragment = getString(R.string.ExtendedSettingsC_HELP);
                mHelpTitleForCurrentFragment = getString(R.string.ExtendedSettingsC_HELP_TITLE);
                break;
            case "ExtendedE":
                mHelpTextForCurrentFragment = getString(R.string.ExtendedSettingsE_HELP);
                mHelpTitleForCurrentFragment = getString(R.string.ExtendedSettingsE_HELP_TITLE);
                break;
            default:break;
        }
    }

    /**
     * Opens one of the extended settings screens for the given tag, which also becomes the
     * activity title and is passed to the fragment's factory. An unmatched tag does nothing, and a
     * null tag throws from equals. Each screen is added to the back stack, so back returns to the
     * caller.
     */
    public void showExtendedSettings(String activityCallerTag){
        if(activityCallerTag.equals("ExtendedSettingsB")) {
            loadHelpTextOnFragmentChange("ExtendedB");
            setTitle(activityCallerTag);
            ExtendedSettingsBFragment fragment = ExtendedSettingsBFragment.newInstance(activityCallerTag);
            changeFragment(fragment,true);
        }
        else if(activityCallerTag.equals("ExtendedSettingsA")){
            loadHelpTextOnFragmentChange("ExtendedA");
            setTitle(activityCallerTag);
            ExtendedSettingsAFragment fragment = ExtendedSettingsAFragment.newInstance(activityCallerTag);
            changeFragment(fragment,true);
        }
        else if(activityCallerTag.equals("ExtendedSettingsC")){
            loadHelpTextOnFragmentChange("ExtendedC");
            setTitle(activityCallerTag);
            ExtendedSettingsCFragment fragment = ExtendedSettingsCFragment.newInstance(activityCallerTag);
            changeFragment(fragment,true);
        }
        else if(activityCallerTag.equals("ExtendedSettingsD")){
            loadHelpTextOnFragmentChange("ExtendedD");
            setTitle(activityCallerTag);
            ExtendedSettingsDFragment fragment = ExtendedSettingsDFragment.newInstance(activityCallerTag);
            changeFragment(fragment,true);
        }
        else if(activityCallerTag.equals("ExtendedSettingsE")){
            loadHelpTextOnFragmentChange("ExtendedE");
            setTitle(activityCallerTag);
            ExtendedSettingsEFragment fragment = ExtendedSettingsEFragment.newInstance(activityCallerTag);
            changeFragment(fragment,true);
        }
    }


	/**
	 * The logo and the text title are mutually exclusive; exactly one of them is visible after
	 * each call.
	 */
	public void showHaweLogoInToolbar(boolean show) {
		if(show) {
			mScreenTitleView.setVisibility(View.GONE);
			mHaweLogoToolbar.setVisibility(View.VISIBLE);
		} else {
			mScreenTitleView.setVisibility(View.VISIBLE);
			mHaweLogoToolbar.setVisibility(View.GONE);
		}
	}

	public void updateScreenTitle(@StringRes int resourceId) {
    	updateScreenTitle(getString(resourceId));
	}

    /**
     * Appends the connected device's name to the title. For example, the text "Status" with a
     * connected valve named "V1" shows "Status: V1"; with no connection it shows "Status".
     */
    public void updateScreenTitle(String text) {
        String title = text;

        // Only display name of connected device if we have a connection
        Valve connectedValve = mValveManager.getConnectedValve();
        if (connectedValve != null) {
            title = title + ": " + connectedValve.getBleValve().getName();
        }

        mScreenTitleView.setText(title);
    }

    /**
     * Only records the flag read by the tab listener; it does not change how the bar items look.
     */
    private void enableBottomBarItems(final boolean enable) {
        mBottombarEnabled = enable;
    }

    private void loadConnectionFragment(boolean addToBackStack) {
        loadConnectionFragment(addToBackStack, false);
    }

    /**
     * Registers this activity as the fragment's listener so onConnectedValveClicked is called. The
     * force flag lets a lost connection rebuild the screen even while it is visible.
     */
    private void loadConnectionFragment(boolean addToBackStack, boolean force) {
        ConnectionFragment connectionFragment = ConnectionFragment.newInstance();
        connectionFragment.setInteractionListener(this);
        changeFragment(connectionFragment, CONNECTION_FRAGMENT_TAG, addToBackStack, force);
        loadHelpTextOnFragmentChange("Scan");
        updateScreenTitle(R.string.bottombar_bluetooth_connections_title);
		showHaweLogoInToolbar(true);
        setTitle(getString(R.string.bottombar_bluetooth_connections_title));
    }

    /**
     * The same preference fragment class backs the status, inputs and outputs screens; only the
     * string passed to newInstance differs.
     */
    private void loadStatusFragment(boolean addToBackStack) {
		setTitle(getString(R.string.bottombar_status_title));
        loadHelpTextOnFragmentChange("Status");
        ConfigurablePreferenceFragment statusFragment = ConfigurablePreferenceFragment.newInstance("Live");
        changeFragment(statusFragment, STATUS_FRAGMENT_TAG, addToBackStack);
        updateScreenTitle(R.string.bottombar_status_title);
		showHaweLogoInToolbar(false);
    }

    private void loadMoreFragment(boolean addToBackStack) {
		setTitle(getString(R.string.bottombar_more_title));
        loadHelpTextOnFragmentChange("More");
        SettingsFragment moreFragment = SettingsFragment.newInstance();
        changeFragment(moreFragment, MORE_FRAGMENT_TAG, addToBackStack);
        updateScreenTitle(R.string.bottombar_more_title);
		showHaweLogoInToolbar(false);
    }

    private void loadOutputsFragment(boolean addToBackStack) {
		setTitle(getString(R.string.bottombar_outputs_title));
        loadHelpTextOnFragmentChange("Outputs");
        ConfigurablePreferenceFragment outputFragment = ConfigurablePreferenceFragment.newInstance("OutputA");
        changeFragment(outputFragment, OUTPUT_FRAGMENT_TAG, addToBackStack);
        updateScreenTitle(R.string.bottombar_outputs_title);
		showHaweLogoInToolbar(false);
    }

    private void loadInputsFragment(boolean addToBackStack) {
		setTitle(getString(R.string.bottombar_inputs_title));
        loadHelpTextOnFragmentChange("Inputs");
        ConfigurablePreferenceFragment inputFragment = ConfigurablePreferenceFragment.newInstance("Inputs1");
        changeFragment(inputFragment, INPUT_FRAGMENT_TAG, addToBackStack);
        updateScreenTitle(R.string.bottombar_inputs_title);
		showHaweLogoInToolbar(false);
    }

    /**
     * FragmentManager.popBackStack is asynchronous, so the entry count does not shrink during the
     * loop and one pop is queued per entry.
     */
    private void clearBackStack() {
        FragmentManager fm = getSupportFragmentManager();
        for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
            fm.popBackStack();
        }
    }

    /**
     * Three outcomes: the static flag skips this dialog once and is cleared, a marker kept in the
     * application object skips it once and is reset, and otherwise the dialog is shown.
     */
    private void showDisconnectedDialog() {
        if(sHideDisconnectDialog)
        {
            sHideDisconnectDialog=false;
        }
        else
        {
            String s=((ValveApplication)getApplication()).get_hide();
            if(s == "hide"){
                ((ValveApplication)getApplication()).set_hide(" ");
                return;
            }
            // A cancelable dialog with one neutral OK button that just dismisses it.
            AlertDialog dialog = new AlertDialog.Builder(this, R.style.RedDialogTheme).
                    setTitle(R.string.connectionInterrupted).
                    setNeutralButton(R.string.OK_BUTTON, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    }).setCancelable(true).
                    create();

            // The button is stretched to full width in onShow because the dialog's buttons are
            // only available once it has been shown.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    AlertDialog alertDialog = (AlertDialog)dialog;
                    Button button = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    button.setLayoutParams(params);
                    button.invalidate();
                }
            });

            dialog.show();
        }
    }

    /**
     * Confirms that parameters were written to the device; not cancelable, so the user must press
     * OK. Shown when a result code of 2 arrives.
     */
    void success_dialog_save_to_device(){
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.RedDialogTheme).
                setTitle(R.string.END_PARAMETER_WRITE_TITLE).
                setPositiveButton(R.string.OK_BUTTON, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).setCancelable(false).
                create();
        dialog.show();
    }
    /**
     * Confirms that data was saved to a file; shown for result code 3 and also requires OK.
     */
    void success_dialog_save_to_file(){
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.RedDialogTheme).
                setTitle(R.string.DATA_SAVED_SUCCESSFUL).
                setPositiveButton(R.string.OK_BUTTON, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).setCancelable(false).
                create();
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A new value from the parameter editor is forwarded with a null display value; it is
        // dropped if no listener is set.
        if (requestCode == ParameterEditActivity.activityIdentifier && resultCode == Activity.RESULT_OK && data != null) {
            String parameter = data.getStringExtra(ParameterEditActivity.nameIdentifier);
            String value = data.getStringExtra(ParameterEditActivity.newValueIdentifier);
            if(changeListener != null){
                changeListener.didChangeValue(parameter, null, value);
            }

        } else if (requestCode == ParameterEditActivity.activityIdentifier && resultCode == ParameterEditActivity.lostConnectionIdentifier) {
            // The editor lost the connection, so the bar is moved to the connection tab, the
            // dialog is shown and all pushed screens are popped.
            mBottomNavigation.setCurrentItem(CONNECTION_FRAGMENT_INDEX);
            showDisconnectedDialog();
            clearBackStack();
        } else if (requestCode == PickerPreferenceActivity.activityIdentifier && resultCode == Activity.RESULT_OK && data != null) {
            // When the picker reports showingName, the chosen parameter opens a nested preference
            // screen instead of being reported as a value; force makes the replace happen even if
            // a screen is visible.
            boolean showingName = data.getBooleanExtra(PickerPreferenceActivity.showNameIdentifier,false);
            String parameter = data.getStringExtra(PickerPreferenceActivity.nameIdentifier);
            String value = data.getStringExtra(PickerPreferenceActivity.newValueIdentifier);
            String displayValue = data.getStringExtra(PickerPreferenceActivity.newDisplayValueIdentifier);
            if(showingName){
                // Replace the current screen, so we can see sub settings
                changeFragment(ConfigurablePreferenceFragment.newInstance(parameter),"",true,true);
            } else if(changeListener != null){
                // Unlike the parameter editor, the picker also supplies a display value alongside
                // the raw value.
                changeListener.didChangeValue(parameter, displayValue, value);
            }

        } else if (requestCode == PickerPreferenceActivity.activityIdentifier && resultCode == PickerPreferenceActivity.lostConnectionIdentifier) {
            // Same reset as for the parameter editor's lost-connection result.
            mBottomNavigation.setCurrentItem(CONNECTION_FRAGMENT_INDEX);
            showDisconnectedDialog();
            clearBackStack();
        }
        else if(resultCode==2){
            // The bare result-code checks come after all request-code checks, so result codes 2
            // and 3 from any request show these dialogs.
            success_dialog_save_to_device();

        }
        else if(resultCode==3){
            success_dialog_save_to_file();

        }

    }
    @Override
    public void onConnectedValveClicked() {
        loadStatusFragment(true);
        mBottomNavigation.setCurrentItem(STATUS_FRAGMENT_INDEX);
    }

    @Override
    public void onValveConnected(Valve connectedValve) {
        // Connection callbacks may arrive off the main thread, so the flag is set on the UI
        // thread, where the tab listener reads it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                enableBottomBarItems(true);
            }
        });

    }

    @Override
    public void valveManagerDidUpdateAvailableDeviceList() {
        boolean devicesFound = mValveManager.getAvailableValves().size() > 0 ? true : false;
        if (mDevicesAvailable != devicesFound) {
            mDevicesAvailable = devicesFound;
            invalidateOptionsMenu();
        }
    }

    @Override
    public void valveManagerDidConnectValve(Valve valve) {

    }

    @Override
    public void valveManagerLostConnectionToValve(Valve lostValve) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showDisconnectedDialog();
                clearBackStack();

                mBottomNavigation.setCurrentItem(CONNECTION_FRAGMENT_INDEX);
                loadConnectionFragment(false, true);
                enableBottomBarItems(false);
            }
        });
    }

    @Override
    public void valveManagerConnectionTimeout(Valve valve) {

    }

    @Override
    public void valveManagerValveDidBecomeUnavailable(Valve valve) {
        boolean devicesFound = mValveManager.getAvailableValves().size() > 0 ? true : false;
        if (mDevicesAvailable != devicesFound) {
            mDevicesAvailable = devicesFound;
            invalidateOptionsMenu();
        }
    }


}
