/*
 * Lists the valve configurations stored on disk and lets the user share one as a binary
 * attachment, or rename and delete entries in an edit mode. onCreate loads the list through the
 * configuration manager and registers this activity as the adapter's click and edit listener, so
 * the adapter's events arrive in the callback methods below. The single button switches between
 * Edit and Done by swapping its label and its click listener. Renames wait in a map until Done
 * writes them to storage; back in edit mode discards them. Deletions are written at once after the
 * user confirms.
 */
package de.talrolor.hawe.econtrol.Activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.talrolor.hawe.econtrol.ConfigurationListAdapter;
import de.talrolor.hawe.econtrol.DiskValveConfigurationManager;
import de.talrolor.hawe.econtrol.R;
import de.talrolor.hawe.econtrol.ValveConfiguration;
import de.talrolor.hawe.econtrol.ValveConfigurationManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigSendActivity extends AppCompatActivity
    implements ConfigurationListAdapter.ConfigurationClickedListener, ConfigurationListAdapter.ConfigurationEdittedListener {

  private static final String LOG_TAG = "BinaryWriteActivity";

  private ConfigurationListAdapter mConfigurationListAdapter;
  private ValveConfigurationManager mConfigManager;
  /**
   * Pending renames keyed by the configuration they apply to; a second rename of the same
   * configuration replaces the first, and entries are only written in saveNewValveNames.
   */
  private Map<ValveConfiguration, String> mConfigNameChanges = new HashMap<>();
  /**
   * Kept as a field because edit mode, done and back each replace its text and click listener.
   */
  private Button mEditConfigsButton;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_config_send);

    final TextView availableConfigsTitle = (TextView) findViewById(R.id.available_configs_title);
    final Typeface fontStyle = Typeface.createFromAsset(getApplicationContext().getAssets(),
        "fonts/OfficinaSansStd-Book_0.otf");

    assert availableConfigsTitle != null;
    availableConfigsTitle.setTypeface(fontStyle);

    mConfigManager = new DiskValveConfigurationManager(this);

    // Set up configuration list.
    List<ValveConfiguration> configs = new ArrayList<>();
    // If loading fails the empty list stays, so the no-data dialog below is shown and the adapter
    // starts empty.
    try {
      configs = mConfigManager.loadAll();
    } catch (IOException e) {
      e.printStackTrace();
    }
    if (configs.size() == 0) {
      new AlertDialog.Builder(this, R.style.RedDialogTheme).setTitle(R.string.NO_DATA_SAVED_TITLE)
          .setMessage(R.string.NO_DATA_SAVED_HINT).show();
    }

    mConfigurationListAdapter = new ConfigurationListAdapter(configs, true);
    mConfigurationListAdapter.setConfigClickedListener(this);
    mConfigurationListAdapter.setConfigEditedListener(this);

    RecyclerView rvConfigurationList =
        (RecyclerView) findViewById(R.id.configuration_list_view);

    // The adapter is only attached when the layout provides the list view; callbacks still work
    // only through it.
    if (rvConfigurationList != null) {

      // Set the adapter
      rvConfigurationList.setLayoutManager(new LinearLayoutManager(this));
      rvConfigurationList.setAdapter(mConfigurationListAdapter);
    }

    mEditConfigsButton = (Button) findViewById(R.id.edit_configs_button);
    mEditConfigsButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        onClickEdit();
      }
    });
  }

  /**
   * Tapping an entry and its share-by-email action both lead to the same attachment send.
   */
  @Override public void onConfigurationClicked(ValveConfiguration config) {
    sendEmail(config);
  }

  @Override public void onShareEmailClicked(ValveConfiguration config) {

    sendEmail(config);
  }

  @Override public void onBackPressed() {

    // In edit mode back only leaves edit mode and keeps the activity open; otherwise it performs
    // the normal back navigation.
    if (mConfigurationListAdapter.isEditable()) {
      // Back drops the names typed in edit mode.
      mConfigNameChanges.clear();

      mConfigurationListAdapter.enableEditMode(false);
      mEditConfigsButton.setText(R.string.EDIT_KEY);
      // Restores the Edit behaviour that onClickEdit replaced with Done.
      mEditConfigsButton.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          onClickEdit();
        }
      });
    } else {
      super.onBackPressed();
    }
  }

  @Override public void onDeleteConfig(final ValveConfiguration config) {

    // Nothing is deleted unless the positive button is pressed; the negative button has no
    // listener and only dismisses the dialog.
    new AlertDialog.Builder(this, R.style.RedDialogTheme)
        .setTitle(R.string.ALERT_DELETE_SETTINGS_TITLE)
        .setMessage(R.string.ALERT_DELETE_SETTINGS_MESSAGE)
        .setPositiveButton(R.string.ALERT_DELETE_SETTINGS_CONFIRM, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {

            // Do not consider any new name for the deleted configuration.
            mConfigNameChanges.remove(config);

            // The list is reloaded from storage after deleting, so it shows what is actually
            // saved; if the reload throws, the adapter keeps its old data.
            mConfigManager.delete(config);
            try {
              mConfigurationListAdapter.updateData(mConfigManager.loadAll());
            } catch (java.io.IOException e) {
              e.printStackTrace();
            }
          }
        }).setNegativeButton(R.string.ALERT_DELETE_SETTINGS_CANCEL, null).show();
  }

  @Override public void onConfigNameChanged(ValveConfiguration config, String newName) {

    // Save changed name to be applied later.
    mConfigNameChanges.put(config, newName);
  }

  /**
   * Attaches the stored file of the configuration, by the URI the manager gives, to an ACTION_SEND
   * intent with an empty body and a generic binary type; the chooser lets the user pick any app
   * that accepts it.
   */
  private void sendEmail(ValveConfiguration config) {

    Uri uri = mConfigManager.getResourceUri(config);

    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.putExtra(Intent.EXTRA_SUBJECT, "Configuration File for HAWE valves");
    intent.putExtra(Intent.EXTRA_TEXT, "");
    intent.putExtra(Intent.EXTRA_STREAM, uri);
    intent.setType("application/octet-stream");
    startActivity(Intent.createChooser(intent, getString(R.string.dialog_send_config_email_title)));
  }

  private void onClickEdit() {
    mConfigurationListAdapter.enableEditMode(true);
    mEditConfigsButton.setText(R.string.DONE_KEY);
    mEditConfigsButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        onClickDone();
      }
    });
  }

  /**
   * Names are written before edit mode is turned off, and the button goes back to Edit.
   */
  private void onClickDone() {
    // Apply new names to the stored configs.
    saveNewValveNames();

    mEditConfigsButton.setText(R.string.EDIT_KEY);
    mEditConfigsButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        onClickEdit();
      }
    });

    mConfigurationListAdapter.enableEditMode(false);
  }

  /**
   * Reloads the saved list, then for each pending rename removes the old entry and appends one
   * with the new name and the same data, so renamed entries move to the end. For example, saved
   * [A, B, C] with B renamed to X gives [A, C, X]. If the reload fails it returns early and the
   * pending names stay in the map.
   */
  private void saveNewValveNames() {

    // Get current valves names from filesystem.
    List<ValveConfiguration> configs;
    try {
      configs = mConfigManager.loadAll();
    } catch (java.io.IOException e) {
      e.printStackTrace();
      return;
    }

    // Iterate over all renamed configurations.
    for (ValveConfiguration config : mConfigNameChanges.keySet()) {

      // Take the proposed new name.
      String newName = mConfigNameChanges.get(config);

      // Remove current configuration.
      configs.remove(config);

      // Create a new configuration with the new name and insert it into the current configurations
      // list.
      configs.add(new ValveConfiguration(newName, config.getData()));

      // Save the new one with the new name, then delete the current configuration.
      try {
        // The new file is saved before the old one is deleted, so if the save throws the original
        // configuration is still on disk.
        mConfigManager.save(new ValveConfiguration(newName, config.getData()));
        mConfigManager.delete(config);
      } catch (java.io.IOException e) {
        e.printStackTrace();
        // The configuration keeps its name: the entry added above goes back to it.
        configs.set(configs.size() - 1, config);
      }
    }
    // All configurations have been updated, so names can be erased.
    mConfigNameChanges.clear();

    // Update list with new config names.
    mConfigurationListAdapter.updateData(configs);
  }
}
