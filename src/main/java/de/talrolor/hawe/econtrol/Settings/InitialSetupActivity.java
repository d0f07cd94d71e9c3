package de.talrolor.hawe.econtrol.Settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import de.talrolor.hawe.econtrol.Activities.ParameterEditActivity;
import de.talrolor.hawe.econtrol.R;
import de.talrolor.hawe.econtrol.ValveApplication;
import de.talrolor.hawe.econtrol.ValveManagement.Valves.Valve;
import de.talrolor.hawe.econtrol.XMLConfiguration.ScreenConfigurationManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Hosts InitalSetupFragment for a valve that needs its initial setup, and writes the chosen values.
 */
public class InitialSetupActivity extends AppCompatActivity {

    public Map<String, Integer> mParameterValues = new HashMap<>();
    public String mNewDeviceName;

    private InitalSetupFragment mFragment;
    private boolean mShowSaveButton = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_initial_setup);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        mFragment = new InitalSetupFragment();
        mFragment.setHasOptionsMenu(true);
        getSupportFragmentManager().beginTransaction().replace(R.id.initial_setup_container, mFragment).commit();
    }

    public void showSaveButton(boolean show) {
        mShowSaveButton = show;
        invalidateOptionsMenu();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem saveItem = menu.findItem(R.id.save);
        if (saveItem != null) {
            saveItem.setVisible(mShowSaveButton);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.save) {
            save();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void save() {
        ScreenConfigurationManager configurationManager = ((ValveApplication) getApplication()).getScreenConfigurationManager();
        for (Map.Entry<String, Integer> entry : mParameterValues.entrySet()) {
            mFragment.newValueForParameter(configurationManager.getParameter(entry.getKey()), entry.getValue());
        }

        Valve valve = ((ValveApplication) getApplication()).getValveManager().getConnectedValve();
        if (valve != null) {
            valve.writeName(mNewDeviceName);
            valve.getBleValve().setName(mNewDeviceName);
        }
        success_dialog();
    }

    public void success_dialog() {
        new AlertDialog.Builder(this, R.style.RedDialogTheme)
                .setTitle(R.string.initial_setup_saved)
                .setPositiveButton(R.string.OK_BUTTON, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        finish();
                    }
                }).setCancelable(false)
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ParameterEditActivity.activityIdentifier && resultCode == RESULT_OK && data != null) {
            mFragment.didChangeValue(data.getStringExtra(ParameterEditActivity.nameIdentifier), null,
                    data.getStringExtra(ParameterEditActivity.newValueIdentifier));
        } else if (requestCode == PickerPreferenceActivity.activityIdentifier && resultCode == RESULT_OK && data != null) {
            mFragment.didChangeValue(data.getStringExtra(PickerPreferenceActivity.nameIdentifier),
                    data.getStringExtra(PickerPreferenceActivity.newDisplayValueIdentifier),
                    data.getStringExtra(PickerPreferenceActivity.newValueIdentifier));
        }
    }
}
