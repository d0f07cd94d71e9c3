/*
 * Imports a file shared into the app through the Intent's data Uri and lets the user save it under
 * a chosen name. onCreate reads the provider's display name and the file bytes, picks a default
 * name from the size when the provider gives none, and keeps the content as a list of UByte in
 * mConfigData. onClickSave wraps that list in a ValveConfiguration. It stores 4352-byte content
 * with DiskValveConfigurationManager and anything else with DiskValveConfigurationManager_fw, then
 * returns to NavigationActivity on success.
 */
package de.talrolor.hawe.econtrol.Activities;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import de.talrolor.hawe.econtrol.DiskValveConfigurationManager;
import de.talrolor.hawe.econtrol.DiskValveConfigurationManager_fw;
import de.talrolor.hawe.econtrol.R;
import de.talrolor.hawe.econtrol.Utils;
import de.talrolor.hawe.econtrol.ValveConfiguration;
import de.talrolor.hawe.econtrol.ValveConfigurationManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.joou.UByte;

public class ReceivedConfigActivity extends AppCompatActivity {
    private EditText mConfigNameView;
    private TextView mHelpView;
    private Button mSaveButton;

    /**
     * Imported file content, one UByte per byte. onCreate sets it, and onClickSave reads it and
     * uses its size to decide which manager stores it.
     */
    private List<UByte> mConfigData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_received_config);


        mConfigNameView = (EditText) findViewById(R.id.new_config_file_name);
        mHelpView = (TextView) findViewById(R.id.save_config_help_text);
        mSaveButton = (Button) findViewById(R.id.new_config_save_button);

        Typeface fontStyle = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/OfficinaSansStd-Book_0.otf");
        mConfigNameView.setTypeface(fontStyle);
        mHelpView.setTypeface(fontStyle);

        Intent intent = getIntent();
        Uri sharedFile = intent.getData();
        intent.getAction();

        // Without a data Uri there is nothing to import, so the activity shows a toast and closes.
        if (sharedFile == null) {
            Toast.makeText(this, getString(R.string.toast_import_failed), Toast.LENGTH_SHORT).show();
            finish();
        } else {
            getContentResolver().getType(sharedFile);
            Cursor returnCursor = getContentResolver().query(sharedFile, null, null, null, null);

            returnCursor.moveToFirst();
            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            String fileName;
            // Placeholder name used when the provider reports no display name. It is replaced
            // below according to the file size.
            if (nameIndex < 0) {
                fileName = "ev2s_";
            } else {
                fileName = returnCursor.getString(nameIndex);
            }

            returnCursor.getColumnIndex(OpenableColumns.SIZE);
            returnCursor.close();
            sharedFile.getLastPathSegment();
            try {
                InputStream stream = getContentResolver().openInputStream(sharedFile);
                byte[] buffer = Utils.toByteArray(stream);
                // Content of exactly 4352 bytes is treated as a parameter file, and anything else
                // as firmware. Firmware must be a whole number of 128-byte blocks: a 1000-byte
                // file leaves 1000 % 128 = 104 and is rejected with a toast. The placeholder name
                // is replaced only when the provider gave none.
                if (buffer.length == 4352) {
                    if (fileName == "ev2s_") {
                        fileName = "param_";
                    }
                } else {
                    if (fileName == "ev2s_") {
                        fileName ="firmware_";
                    }
                    if ((buffer.length % 0x80) != 0) {
                        fileName = "not_usable_";
                        Toast.makeText(this, getString(R.string.INVALID_FILE), Toast.LENGTH_LONG).show();
                        finish();
                    }

                }
               mConfigData = Arrays.asList(Utils.transformToUByteArray(buffer));
            } catch (Exception e) {
                // A failed read or conversion shows the import-failed toast and finishes.
                e.printStackTrace();
                Toast.makeText(this, getString(R.string.toast_import_failed), Toast.LENGTH_SHORT).show();
                finish();
            }
            mConfigNameView.setText(fileName);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    /**
     * An empty name stops with a snackbar. Otherwise the save result decides the message: a name
     * clash or an IO error shows a snackbar and stays on this screen, while success shows a toast
     * and starts NavigationActivity.
     */
    public void onClickSave(View view) {

        String valName = mConfigNameView.getText().toString();

        if ("".equals(valName)) {
            showSnackbar(getString(R.string.snackbar_no_filename));

        } else {

            ValveConfiguration valveConfiguration = new ValveConfiguration(valName, mConfigData);
            ValveConfigurationManager configurationManager;
            // The same 4352-byte size used in onCreate sends parameter files and firmware to
            // different storage managers.
            if (mConfigData.size() == 4352) {
                configurationManager = new DiskValveConfigurationManager(this);
                try {
                    //This will throw an Exception if there is a file with the same name.
                    configurationManager.save(valveConfiguration);
                } catch (DiskValveConfigurationManager.FileAlreadyExistsException fileAlreadyExistsException) {
                    showSnackbar(this.getString(R.string.snackbar_file_already_exists));
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    showSnackbar(this.getString(R.string.snackbar_config_save_failed));
                    return;
                }

            } else {
                configurationManager = new DiskValveConfigurationManager_fw(this);
                try {
                    //This will throw an Exception if there is a file with the same name.
                    configurationManager.save(valveConfiguration);
                } catch (DiskValveConfigurationManager_fw.FileAlreadyExistsException fileAlreadyExistsException) {
                    showSnackbar(this.getString(R.string.snackbar_file_already_exists));
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    showSnackbar(this.getString(R.string.snackbar_config_save_failed));
                    return;
                }
            }

            Toast.makeText(this, R.string.config_save_successful, Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(this, NavigationActivity.class);
            startActivity(intent);
        }
    }

    private void showSnackbar(String text) {
        Snackbar.make(findViewById(R.id.activity_received_config_root), text
                , Snackbar.LENGTH_SHORT).show();
    }

    public void onClickClearFilename(View view) {
        mConfigNameView.getText().clear();
    }
}
