/*
 * Reuses the help layout to show a fixed licence notice for the chart library in a WebView.
 */
package de.talrolor.hawe.econtrol.Activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

import de.talrolor.hawe.econtrol.R;

public class LicenseActivity extends AppCompatActivity {


    /**
     * These keys carry the HelpActivity names and are not read anywhere in this activity.
     */
    public static final String HELP_TEXT = "HelpActivity.HELP_TEXT";
    public static final String HELP_TITLE = "HelpActivity.HELP_TITLE";

    private WebView mWebView = null;
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help);

        this.setTitle(getString(R.string.LICENSE_KEY));

        mWebView = (WebView)findViewById(R.id.helpText);
        String licenseText = "For License of Scope see http://www.apache.org/licenses/LICENSE-2.0.html";

        licenseText += " https://github.com/PhilJay/MPAndroidChart</url>\n" +
                " //github.com/PhilJay/MPAndroidChart.git\n";
        // The text is rendered as HTML, so the newline characters show as plain spaces and not as
        // line breaks.
        mWebView.loadData(licenseText, "text/html; charset=UTF-8", null);


    }


}
