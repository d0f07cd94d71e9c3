package de.talrolor.hawe.econtrol.Activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

import de.talrolor.hawe.econtrol.R;

public class ContactActivity extends AppCompatActivity {

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help);

        this.setTitle(getString(R.string.pref_contact));

        WebView webView = (WebView)findViewById(R.id.helpText);
        webView.loadData(getString(R.string.contact_text), "text/html; charset=UTF-8", null);
    }
}
