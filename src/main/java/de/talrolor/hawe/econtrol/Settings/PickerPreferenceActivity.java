package de.talrolor.hawe.econtrol.Settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.talrolor.hawe.econtrol.ValveApplication;
import de.talrolor.hawe.econtrol.ValveManagement.ValveManager;
import de.talrolor.hawe.econtrol.ValveManagement.Valves.Valve;

import java.util.Arrays;

/**
 * Lets the user pick one of the values of a parameter (or a screen) from a single-choice list.
 */
public class PickerPreferenceActivity extends AppCompatActivity implements ValveManager.ConnectionCallback {

    public static int activityIdentifier = 4;
    public static int lostConnectionIdentifier = 3413;
    public static String nameIdentifier = "PickerPreferenceActivity.name";
    public static String preferenceIDIdentifier = "PickerPreferenceActivity.name";
    public static String parameterNameIdentifier = "PickerPreferenceActivity.paramName";
    public static String currentValueIdentifier = "PickerPreferenceActivity.currentValue";
    public static String displayArray = "PickerPreferenceActivity.displayArray";
    public static String valueArray = "PickerPreferenceActivity.valueArray";
    public static String showNameIdentifier = "PickerPreferenceActivity.showName";
    public static String newValueIdentifier = "PickerPreferenceActivity.newValue";
    public static String newDisplayValueIdentifier = "PickerPreferenceActivity.newDisplayValue";

    private ValveManager mValveManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        final String[] labels = intent.getStringArrayExtra(displayArray);
        final String[] values = intent.getStringArrayExtra(valueArray);
        final boolean showName = intent.getBooleanExtra(showNameIdentifier, false);
        String current = intent.getStringExtra(currentValueIdentifier);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView titleView = new TextView(this);
        titleView.setText(intent.getStringExtra(parameterNameIdentifier));
        titleView.setTextSize(22);
        titleView.setPadding(32, 32, 32, 32);
        layout.addView(titleView);
        ListView listView = new ListView(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, labels));
        int checked = Arrays.asList(labels).indexOf(current);
        if (checked < 0) {
            checked = Arrays.asList(values).indexOf(current);
        }
        if (checked >= 0) {
            listView.setItemChecked(checked, true);
        }
        layout.addView(listView);
        setContentView(layout);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent output = new Intent();
                output.putExtra(nameIdentifier, showName ? values[position] : intent.getStringExtra(nameIdentifier));
                output.putExtra(newValueIdentifier, values[position]);
                output.putExtra(newDisplayValueIdentifier, labels[position]);
                output.putExtra(showNameIdentifier, showName);
                setResult(RESULT_OK, output);
                finish();
            }
        });

        mValveManager = ((ValveApplication) getApplication()).getValveManager();
        mValveManager.registerConnectionCallback(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mValveManager.unregisterConnectionCallback(this);
    }

    @Override
    public void valveManagerLostConnectionToValve(Valve valve) {
        setResult(lostConnectionIdentifier, new Intent());
        finish();
    }

    @Override
    public void valveManagerDidUpdateAvailableDeviceList() {
    }

    @Override
    public void valveManagerDidConnectValve(Valve valve) {
    }

    @Override
    public void valveManagerConnectionTimeout(Valve valve) {
    }

    @Override
    public void valveManagerValveDidBecomeUnavailable(Valve valve) {
    }
}
