/*
 * Builds a checklist from the first category of the "ExtendedSettingsD" screen configuration and
 * lets the user pick up to four of its parameters for the scope view. onCreate resolves each
 * parameter's label, stores it in the parameter's displayName2 and feeds the labels to
 * ScopeListAdapter. onConfigurationClicked gets a clicked label back and finds its parameter by
 * comparing against displayName2, so it relies on onCreate having run first. The chosen parameters
 * gather in Parameters, and the edit button passes them to the connected valve before opening
 * ScopeViewActivity.
 */
package de.talrolor.hawe.econtrol.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import de.talrolor.hawe.econtrol.ConfigurationListAdapter;
import de.talrolor.hawe.econtrol.R;
import de.talrolor.hawe.econtrol.ValuesScope;
import de.talrolor.hawe.econtrol.ValveApplication;
import de.talrolor.hawe.econtrol.ValveManagement.ValveManager;
import de.talrolor.hawe.econtrol.ValveManagement.Valves.Valve;
import de.talrolor.hawe.econtrol.XMLConfiguration.Entities.Category;
import de.talrolor.hawe.econtrol.XMLConfiguration.Entities.Parameter;
import de.talrolor.hawe.econtrol.XMLConfiguration.Entities.ScreenConfiguration;
import de.talrolor.hawe.econtrol.XMLConfiguration.ScopeListAdapter;

import java.util.ArrayList;
import java.util.List;

public class ScopeSelectActivity extends AppCompatActivity implements ScopeListAdapter.ConfigurationClickedListener {

    private static final String LOG_TAG = "ScopeSelectActivity";
    private TextView mScope_time;
    private Button          mEditConfigsButton;
    ArrayList<ValuesScope> values;

    private ScopeListAdapter      mAdapter;

    private ConfigurationListAdapter                                mConfigurationListAdapter;

    List<Parameter> Parameters= new ArrayList<>();

    // Suffix appended to the display name of the parameter at the given index
    private String displayNameSuffix(int nr)
    {
        // Indices 2 and 3 give " 1", 4 and 5 give " 2", 6 to 8 give " A", and 9 to 11 give " B".
        // Any other index, including 0, 1 and anything above 11, gives an empty suffix, so index 7
        // with resource text "X" is shown as "X A".
        return ((nr==2)? " 1": (nr==3)? " 1": (nr==4)? " 2": (nr==5)? " 2":(nr==6)? " A" :(nr==7)? " A" :(nr==8)? " A":(nr==9)? " B": (nr==10)? " B":(nr==11)? " B": "");
    }
    @Override
    public void onResume() {

        super.onResume();

    }
    /**
     * Number of currently selected entries, held between 0 and 4 by onConfigurationClicked.
     */
    private int mSelAnz;
    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_scope);
        mScope_time = (TextView) findViewById(R.id.scope_time);
        mScope_time.setTextColor(getResources().getColor(R.color.hawe_red));
        mScope_time.setVisibility(View.VISIBLE);

        mScope_time.setTextSize(20f);

        values=new ArrayList<>();

        ValveApplication application = (ValveApplication) getApplication();

        ScreenConfiguration configuration = application.getScreenConfigurationManager().getConfiguration("ExtendedSettingsD");
        ArrayList<String> anzeige = new ArrayList<>();
        if (configuration != null) {
            // Only the first category is used, and a configuration with no categories would throw
            // here.
            Category category=configuration.getCategories().get(0);

            for (int b=0; b<category.getParameters().size();b++)
            {
                Parameter param=category.getParameters().get(b);
                // If the parameter is null, the label stays empty but a row is still added, so row
                // positions keep matching parameter indices.
                String o1 = new String();

                if (param != null) {
                    int resId;
                    // getIdentifier returns 0 when no string resource has this name; such entries
                    // show "??" and get no suffix.
                    resId = getResources().getIdentifier(param.displayName, "string", getApplication().getPackageName());
                    if (resId != 0) {
                        o1 = getString(resId);
                        o1+=(displayNameSuffix(b));
                    } else {
                        o1 = "??";
                    }
                }
                anzeige.add(o1);

                // Stores the shown label so a click, which reports only the label, can be mapped
                // back to its parameter. If two labels are equal, for example two "??", a click
                // always matches the first of them.
                if (param != null) param.displayName2=o1;

                ValuesScope value= new ValuesScope();
                value.setNameValue(o1);
                values.add(value);
            }
        }
        mSelAnz=0;
        RecyclerView listview = (RecyclerView) findViewById(R.id.configuration_list_view);
        mAdapter = new ScopeListAdapter(values);
        mAdapter.setConfigClickedListener(this);


        mEditConfigsButton = (Button) findViewById(R.id.edit_configs_button);
        mEditConfigsButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               onClickEdit();
            }
        });


        // Stays hidden until at least one parameter is selected.
        mEditConfigsButton.setVisibility(View.GONE);

        if (listview != null) {

            listview.setLayoutManager(new LinearLayoutManager(this));
            listview.setAdapter(mAdapter);
        }
    }




    @Override
    public Boolean onConfigurationClicked(String config, Boolean stat) {

        ValveApplication application = (ValveApplication) getApplication();

        ScreenConfiguration configuration = application.getScreenConfigurationManager().getConfiguration("ExtendedSettingsD");
        if (configuration != null) {
            Category category=configuration.getCategories().get(0);
            for (int b=0; b<category.getParameters().size();b++)
            {
                Parameter param=category.getParameters().get(b);

                // Assumes each parameter is non-null and that onCreate has set its displayName2.
                // The first parameter with a matching label is the one used.
                if (param.displayName2.equals(config)) {
                    if (stat)
                    {
                        mSelAnz++;
                        // A fifth selection sets the counter back to 4, shows the limit message
                        // and returns false without adding the parameter.
                        if (mSelAnz>4)
                        {
                            mSelAnz=4;
                            Toast.makeText(this, getString(R.string.SCOPE_MAX_ALERT_MESSAGE), Toast.LENGTH_LONG).show();
                            return(false);
                        }
                        Parameters.add(param);
                        mEditConfigsButton.setVisibility(View.VISIBLE);
                        return true;
                    }
                    else
                    {
                        mSelAnz--;
                        // When a deselection brings the counter to zero, it is clamped there and
                        // the edit button is hidden again.
                        if (mSelAnz<=0)
                        {
                            mSelAnz=0;
                            mEditConfigsButton.setVisibility(View.GONE);
                        }

                        Parameters.remove(param);
                    }
                    return true;
                }
            }
        }
        // Also returned when no label matches or the configuration is missing, in which case
        // nothing changes.
        return true;
    }

    private void onClickEdit() {

        ValveApplication application = (ValveApplication) getApplication();
        ValveManager valveManager  = application.getValveManager();

        Valve valve  = valveManager.getConnectedValve();
        if (valve != null)
        {
            // With no connected valve the selection is not passed on, but the scope view still
            // opens.
            valve.setValveParam(Parameters);
        }

        Intent intent = new Intent(this, ScopeViewActivity.class);
        startActivity(intent);
    }
}
