/*
 * Reads a parameter file from the connected valve over XModem and lets the user save it under a
 * chosen name. onCreate pauses the valve heartbeat, proposes a filename and starts the transfer.
 * The XModem callbacks then post progress and status updates with runOnUiThread, store the
 * received bytes in mXModemData and restart the heartbeat. onClickSave needs that data and a
 * non-empty name. It saves through the configuration manager and finishes with result code 3 only
 * when the save succeeds.
 */
package de.talrolor.hawe.econtrol.Activities;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.talrolor.hawe.econtrol.DiskValveConfigurationManager;
import de.talrolor.hawe.econtrol.R;
import de.talrolor.hawe.econtrol.ValveApplication;
import de.talrolor.hawe.econtrol.ValveConfiguration;
import de.talrolor.hawe.econtrol.ValveConfigurationManager;
import de.talrolor.hawe.econtrol.ValveManagement.ValveManager;
import de.talrolor.hawe.econtrol.ValveManagement.XModem;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.joou.UByte;

public class BinaryReadActivity extends AppCompatActivity implements XModem.XModemCallback {

    private static final String LOG_TAG = "BinaryReadActivity";
    private EditText mFilenameValView;
    private TextView mFilenameDescView;
    private TextView mStatusView;
    private Button mSaveButton;
    private ProgressBar mProgressBar;

    private ValveManager mValveManager;
    private ValveConfigurationManager mValveConfigManager;
    private XModem mXModem;
    /**
     * Stays null until didReadParameterFile stores the received bytes. onResume, the UI update
     * posted by didReadParameterFile and the guard in onClickSave all rely on this null check.
     */
    private List<UByte> mXModemData;


    @Override
    protected void onResume() {
        super.onResume();
        // If the read has already completed, the save button is enabled again when the activity
        // comes back to the foreground.
        if (mXModemData != null) {
            mSaveButton.setEnabled(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_binary_read);

        mValveManager = ((ValveApplication)getApplication()).getValveManager();
        mValveConfigManager = new DiskValveConfigurationManager(this);
        mFilenameValView = (EditText)findViewById(R.id.filename_val_view);
        mFilenameDescView = (TextView)findViewById(R.id.filename_desc_view);
        mStatusView = (TextView)findViewById(R.id.binary_status_view);
        mProgressBar = (ProgressBar)findViewById(R.id.data_loading_bar);
        mSaveButton = (Button)findViewById(R.id.save_config_button);

        Typeface fontStyle= Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/OfficinaSansStd-Book_0.otf");
        mFilenameDescView.setTypeface(fontStyle);
        mFilenameValView.setTypeface(fontStyle);
        mStatusView.setTypeface(fontStyle);

        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickSave(v);
            }

        });

        // Without a connected valve no transfer starts, so mXModemData stays null and pressing
        // save shows the no-data dialog.
        if (mValveManager.getConnectedValve() != null) {
            // The heartbeat is paused for the duration of the transfer; didReadParameterFile or
            // didFail starts it again.
            mValveManager.getConnectedValve().stopHeartbeat();

            String filename = mValveManager.getConnectedValve().getBleValve().getName();
            // The proposed name is the valve name followed by a space and the pattern "yyyy-MM-dd,
            // kk:mm"; kk counts hours 1 to 24, so a time just after midnight shows hour 24.
            final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd, kk:mm");
            filename += " " + dateFormat.format(new Date());
            mFilenameValView.setText(filename);

            mXModem = new XModem(mValveManager.getConnectedValve().getBleValve());
            mXModem.setXModemCallback(this);
            mXModem.loadParameters();
            mStatusView.setText(getString(R.string.READING_DATA_KEY));
        }
    }

    public void onClickSave(View view) {
        if (mXModemData == null) {
            showErrorDialog(getString(R.string.dialog_no_data_to_write_title),
                    getString(R.string.dialog_no_data_to_write_message));
            return;
        }
        String filename = mFilenameValView.getText().toString();
        // Only the exact empty string is rejected here; a name of spaces is passed on to the
        // manager.
        if ("".equals(filename)) {
            showErrorDialog(getString(R.string.dialog_file_name_empty_title),
                    getString(R.string.dialog_file_name_empty_message));
            return;
        }

        ValveConfiguration valveConfig = new ValveConfiguration(filename, mXModemData);
        try {
            mValveConfigManager.save(valveConfig);
        } catch (DiskValveConfigurationManager.FileAlreadyExistsException e) {
            showErrorDialog(getString(R.string.FILE_EXISTS), getString(R.string.dialog_file_exists_message));
            // stay open so the user can pick another name
            return;
        } catch (IOException e) {
            e.printStackTrace();
            // stay open with the read data, so the user can try again
            showErrorDialog(getString(R.string.GLOB_ERR), getString(R.string.snackbar_config_save_failed));
            return;
        }

        // The caller receives result code 3 only after a successful save; each early return above
        // leaves the result unset and the activity open.
        setResult(3);

        finish();
    }

    public void onClickClearFilename(View view) {
        mFilenameValView.getText().clear();
    }

    private void showErrorDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.RedDialogTheme);
        builder.setTitle(title).setMessage(message).setCancelable(true).setPositiveButton(R.string.OK_BUTTON, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }


    @Override
    public void didReadParameterFile(List<UByte> data) {
        // The data is stored on the callback's thread before the UI update is posted, so a save
        // pressed after the button is enabled finds it set.
        mXModemData = data;
        Runnable updateStatusViewRunnable = new Runnable() {
            @Override
            public void run() {
                mStatusView.setText(getString(R.string.DID_READ_DATA_KEY));
                mSaveButton.setEnabled(true);
            }
        };
        runOnUiThread(updateStatusViewRunnable);
        // Restarts the heartbeat paused in onCreate. This runs on the callback's thread, unlike
        // the restart in didFail.
        if (mValveManager.getConnectedValve() != null) {
            mValveManager.getConnectedValve().startHeartbeat();

        }
    }


    @Override
    public void didWriteParameterFile() { ;}// Nothing to be done here

    @Override
    public void updateProgress(final float progress){
        Runnable updateProgressBarTask = new Runnable() {
            @Override
            public void run() {
                // The progress value is scaled to the bar's maximum and truncated, so 0.5 with a
                // maximum of 100 gives 50 and 0.999 gives 99.
                mProgressBar.setProgress((int)(progress*mProgressBar.getMax()));
            }
        };
        runOnUiThread(updateProgressBarTask);
    }
    @Override
    public void didFail() {
        // The transfer timed out: the heartbeat stopped in onCreate runs again and the status tells so.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The valve may have disconnected during the transfer, so it is looked up again
                // before the heartbeat restarts.
                if (mValveManager.getConnectedValve() != null) {
                    mValveManager.getConnectedValve().startHeartbeat();
                }
                // mXModemData stays null, so a later save attempt shows the no-data dialog.
                mStatusView.setText(getString(R.string.READ_DATA_FAILED_KEY));
            }
        });
    }
}
