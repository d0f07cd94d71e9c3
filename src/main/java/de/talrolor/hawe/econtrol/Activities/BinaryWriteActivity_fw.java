package de.talrolor.hawe.econtrol.Activities;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import de.talrolor.hawe.econtrol.ConfigurationListAdapter;
import de.talrolor.hawe.econtrol.DiskValveConfigurationManager_fw;
import de.talrolor.hawe.econtrol.R;
import de.talrolor.hawe.econtrol.ValveApplication;
import de.talrolor.hawe.econtrol.ValveConfiguration;
import de.talrolor.hawe.econtrol.ValveManagement.Valves.Valve;
import de.talrolor.hawe.econtrol.ValveManagement.XModem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.joou.UByte;

/**
 * Sends a saved firmware file to the connected valve (the firmware counterpart of BinaryWriteActivity).
 */
public class BinaryWriteActivity_fw extends AppCompatActivity implements ConfigurationListAdapter.ConfigurationClickedListener, XModem.XModemCallback {

    private static final String LOG_TAG = "BinaryWriteActivity_fw";

    private Valve mValve;
    private XModem mXModem;
    private boolean mIsSending = false;

    private LinearLayout mSendingProgressLayout;
    private LinearLayout mAvailableConfigsLayout;
    private ProgressBar mSendingProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_binary_write);

        TextView availableConfigsTitle = (TextView) findViewById(R.id.available_configs_title);
        Typeface fontStyle = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/OfficinaSansStd-Book_0.otf");
        availableConfigsTitle.setTypeface(fontStyle);
        availableConfigsTitle.setText(R.string.pref_firmware);

        findViewById(R.id.edit_configs_button).setVisibility(View.GONE);
        findViewById(R.id.configuration_list_view_online).setVisibility(View.GONE);

        List<ValveConfiguration> firmwareFiles = new ArrayList<>();
        try {
            firmwareFiles = new DiskValveConfigurationManager_fw(this).loadAll();
        } catch (IOException e) {
            e.printStackTrace();
        }
        ConfigurationListAdapter adapter = new ConfigurationListAdapter(firmwareFiles, false);
        adapter.setConfigClickedListener(this);

        RecyclerView configurationListView = (RecyclerView) findViewById(R.id.configuration_list_view);
        configurationListView.setLayoutManager(new LinearLayoutManager(this));
        configurationListView.setAdapter(adapter);

        mSendingProgressBar = (ProgressBar) findViewById(R.id.data_sending_bar);
        mSendingProgressLayout = (LinearLayout) findViewById(R.id.sending_progress_layout);
        mAvailableConfigsLayout = (LinearLayout) findViewById(R.id.available_configs_layout);

        mValve = ((ValveApplication) getApplication()).getValveManager().getConnectedValve();
    }

    @Override
    public void onConfigurationClicked(final ValveConfiguration config) {
        String msg = getString(R.string.ALERT_WRITE_SETTINGS_MESSAGE) + '\n' + getString(R.string.Filename) + config.getName();

        new AlertDialog.Builder(this, R.style.RedDialogTheme)
                .setTitle(R.string.ALERT_WRITE_SETTINGS_TITLE)
                .setMessage(msg)
                .setPositiveButton(R.string.ALERT_WRITE_SETTINGS_CONFIRM, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mXModem = mValve != null ? mValve.enableBinaryMode() : null;
                        if (mXModem == null) {
                            Toast.makeText(BinaryWriteActivity_fw.this, getString(R.string.binary_mode_disabled), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        mXModem.setXModemCallback(BinaryWriteActivity_fw.this);
                        mXModem.uploadFirmware(config.getData());
                        mIsSending = true;
                        mAvailableConfigsLayout.setVisibility(View.GONE);
                        mSendingProgressLayout.setVisibility(View.VISIBLE);
                    }
                })
                .setNegativeButton(R.string.ALERT_WRITE_SETTINGS_CANCEL, null)
                .show();
    }

    @Override
    public void onShareEmailClicked(ValveConfiguration config) {
    }

    @Override
    public void onBackPressed() {
        if (!mIsSending) {
            super.onBackPressed();
        }
    }

    private void leaveBinaryMode() {
        mIsSending = false;
        if (mValve != null && mXModem != null) {
            mValve.disableBinaryMode(mXModem);
        }
        mXModem = null;
    }

    @Override
    public void didReadParameterFile(List<UByte> buffer) {
    }

    @Override
    public void didWriteParameterFile() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                leaveBinaryMode();
                setResult(2);
                finish();
            }
        });
    }

    @Override
    public void updateProgress(float progress) {
        mSendingProgressBar.setProgress((int) (mSendingProgressBar.getMax() * progress));
    }

    @Override
    public void didFail() {
        Log.d(LOG_TAG, "Timeout while transmitting firmware");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                leaveBinaryMode();
                mAvailableConfigsLayout.setVisibility(View.VISIBLE);
                mSendingProgressLayout.setVisibility(View.GONE);
            }
        });
    }
}
