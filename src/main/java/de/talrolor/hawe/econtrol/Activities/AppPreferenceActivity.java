package de.talrolor.hawe.econtrol.Activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import de.talrolor.hawe.econtrol.Fragments.AppPreferencesFragment;

public class AppPreferenceActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new AppPreferencesFragment()).commit();
        }
    }
}
