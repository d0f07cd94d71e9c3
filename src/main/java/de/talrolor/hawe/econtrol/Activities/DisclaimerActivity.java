/*
 * Shows the disclaimer text in a scrollable view with the app font. The Next button opens
 * NavigationActivity as the root of a new task. The back button does nothing, so Next is the only
 * way on from this screen.
 */
package de.talrolor.hawe.econtrol.Activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.talrolor.hawe.econtrol.R;

public class DisclaimerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_disclaimer);
        final TextView disclaimerTextView = (TextView)findViewById(R.id.disclaimerTextView);
        final Typeface fontStyle=Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/OfficinaSansStd-Book_0.otf");

        disclaimerTextView.setTypeface(fontStyle);
        // setTextSize(float) takes scaled pixels, so 17 follows the user's font scale setting.
        disclaimerTextView.setTextSize(17);

        // Lets the text view itself scroll when the disclaimer is longer than the screen.
        disclaimerTextView.setMovementMethod(new ScrollingMovementMethod());


        final Button mNextButton = (Button) findViewById(R.id.disclaimerNextButton);
        assert mNextButton != null;
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // NEW_TASK together with CLEAR_TASK removes this activity from the task, so back
                // in NavigationActivity cannot return to the disclaimer.
                startActivity(new Intent(v.getContext(), NavigationActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            }
        });

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        final TextView toolbarTitle = (TextView)findViewById(R.id.toolbar_logo);
        toolbarTitle.setTypeface(fontStyle);
        toolbarTitle.setTextSize(22);
        setSupportActionBar(toolbar);
        // The built-in title is hidden, so the toolbar_logo text view is the title shown in the
        // toolbar.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    /**
     * The empty body swallows back presses.
     */
    @Override
    public void onBackPressed() {

    }

}
