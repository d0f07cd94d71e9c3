/*
 * Displays HTML help text passed in the starting intent under HELP_TEXT in a WebView. The screen
 * slides up on entry and slides down when closed with back. HELP_TITLE is declared but not read
 * here.
 */
package de.talrolor.hawe.econtrol.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;

import de.talrolor.hawe.econtrol.R;

public class HelpActivity extends AppCompatActivity {


    public static final String HELP_TEXT = "HelpActivity.HELP_TEXT";
    public static final String HELP_TITLE = "HelpActivity.HELP_TITLE";
    private String helpText="";

    private WebView mWebView = null;
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help);

        // Called right after setContentView so the entry slides up while the previous screen stays
        // in place.
        overridePendingTransition(R.anim.slide_up, R.anim.slide_stay);
        this.setTitle("Help");

        Intent intent = getIntent();
        helpText = intent.getStringExtra(HelpActivity.HELP_TEXT);

        mWebView = (WebView)findViewById(R.id.helpText);
        // The encoding argument is not "base64", so the text is loaded as plain markup.
        mWebView.loadData(helpText, "text/html; charset=UTF-8", null);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Any exception from installing the toolbar is caught and ignored.
        try {
            setSupportActionBar(toolbar);
        }catch(Exception e) {
        }
        getSupportActionBar().setDisplayShowTitleEnabled(false);

    }

    /**
     * finish and the slide-down transition run after the default back handling, so the exit
     * animation replaces the default one.
     */
    @Override public void onBackPressed() {
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.slide_stay, R.anim.slide_down);

    }


}
