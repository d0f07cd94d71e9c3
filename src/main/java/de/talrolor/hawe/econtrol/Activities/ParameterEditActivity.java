/*
 * Edits one parameter value in a full-screen form and hands it back to the starting activity as a
 * result Intent. onCreate reads the parameter name, type and current value from the Intent extras,
 * looks up the Parameter for unit, scaling, offset and range, and attaches a TextWatcher chosen by
 * type. For sint16, every user edit goes through textChanged, which turns the visible text into
 * the raw integer in value and rewrites the field through formatStringForValue. Save, Done and
 * Back check value against the parameter's min and max before endActivity returns it, and a lost
 * valve connection ends the activity with its own result code.
 */
package de.talrolor.hawe.econtrol.Activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import de.talrolor.hawe.econtrol.HAWEEditText;
import de.talrolor.hawe.econtrol.R;
import de.talrolor.hawe.econtrol.ValveApplication;
import de.talrolor.hawe.econtrol.ValveManagement.ValveManager;
import de.talrolor.hawe.econtrol.ValveManagement.Valves.Valve;
import de.talrolor.hawe.econtrol.XMLConfiguration.Entities.Parameter;

public class ParameterEditActivity extends AppCompatActivity implements ValveManager.ConnectionCallback {


    /**
     * Result code set when the valve connection drops, so the caller can tell this exit apart from
     * a saved value, which comes back as RESULT_OK.
     */
    public static int lostConnectionIdentifier = 3413;
    public static int activityIdentifier = 2;
    /**
     * Intent extra keys: type, parameter name, new value and display name are read in onCreate,
     * and new value and name are written into the result Intent.
     */
    public static  String typeIdentifier = "ParameterEditActivity.type";
    public static  String parameterNameIdentifier = "ParameterEditActivity.paramName";
    public static  String newValueIdentifier = "ParameterEditActivity.newValue";
    public static  String nameIdentifier = "ParameterEditActivity.name";
    public static  String displayNameIdentifier = "ParameterEditActivity.displayName";

    private HAWEEditText mEditText = null;
    private TextView mParameterNameView;
    private String parameterName = null;
    /**
     * Display unit text resolved in onCreate. It stays empty when the parameter has no unit, and
     * it is stripped from the input before parsing.
     */
    private String unit = "";
    private Parameter mParameter = null;
    /**
     * Raw integer of a sint16 value, before converter and offset are applied. Only textChanged
     * assigns it, and it is what the range check and endActivity use.
     */
    private int value = 0;
    /**
     * Set just before each programmatic setText so that the next afterTextChanged call skips its
     * work and clears the flag. Without it, rewriting the field inside a watcher would trigger the
     * watcher again.
     */
    private boolean didSetText = false;
    /**
     * Expected to be sint16, String or password. Any other value gets no watcher and no input
     * type.
     */
    private String type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        ((ValveApplication) getApplication()).getValveManager().registerConnectionCallback(this);

        setContentView(R.layout.activity_parameter_edit);
        overridePendingTransition(R.anim.slide_up,R.anim.slide_stay);

        //Get input fields
        final Intent intent = getIntent();
        int editTextId = R.id.paramEditText;
        mEditText = (HAWEEditText) this.findViewById(editTextId);

        mParameterNameView = (TextView) this.findViewById(R.id.parameter_name_view);

        parameterName = intent.getStringExtra(parameterNameIdentifier);
        //Detect unit by trying to get string-resource

        mParameter = ((ValveApplication) this.getApplication()).getScreenConfigurationManager().getParameter(parameterName);

        // The parameter's unit is the name of a string resource, looked up by identifier, so the
        // shown unit comes from the app's localized resources.
        if (mParameter != null && !mParameter.displayUnit().isEmpty()) {
            int id = this.getResources().getIdentifier(mParameter.displayUnit(), "string", this.getApplication().getPackageName());
            unit = this.getString(id);
            mEditText.unit = unit;
        }
        type = intent.getStringExtra(typeIdentifier);
        String currentVal = intent.getStringExtra(newValueIdentifier);
        //SET-INPUT-FILTERS
        if (type.equals("sint16")) {
            final TextWatcher watcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Only user edits are parsed. The change caused by textChanged's own setText
                    // just resets the flag.
                    if (!didSetText) {
                        final String paramText = mEditText.getText().toString();
                        textChanged(paramText);
                    } else {
                        didSetText = false;
                    }
                }
            };
            mEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
            mEditText.addTextChangedListener(watcher);
            // Formats the incoming value once, so the field opens with unit and scaling already
            // applied.
            textChanged(currentVal);
        } else if (type.equals("String")) {
            TextWatcher nameWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Limits names to 10 characters. Each user edit is written back once through
                    // setText, and didSetText guards that write.
                    if (!didSetText) {
                        String text = mEditText.getText().toString();
                        if (text.length() > 10) {
                            text = text.substring(0, 10);
                        }
                        didSetText = true;
                        mEditText.setText(text);
                    } else {
                        didSetText = false;
                    }
                }
            };
            mEditText.addTextChangedListener(nameWatcher);
            mEditText.setInputType(InputType.TYPE_CLASS_TEXT);
            mEditText.setText(currentVal);
            mEditText.setToEnd = true;
        } else if (type.equals("password")) {
            TextWatcher passwordWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Keeps at most 8 digits, shows 0 for an empty field and drops one leading
                    // zero. Typing 7 after the placeholder 0 gives "07", which becomes "7".
                    if (!didSetText) {
                        String text = mEditText.getText().toString();
                        if (text.length() > 8) {
                            text = text.substring(0, 8);

                        }
                        if (text.length() == 0) {
                            text = "0";
                        }
                        if (text.length() > 1 && text.charAt(0) == '0') {
                            text = text.substring(1, text.length());
                        }
                        didSetText = true;
                        mEditText.setText(text);
                    } else {
                        didSetText = false;
                    }

                }
            };
            mEditText.addTextChangedListener(passwordWatcher);
            mEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
            ValveManager valveManager = ((ValveApplication) this.getApplication()).getValveManager();
            Valve valve = valveManager.getConnectedValve();
            // With no connected valve the field starts empty instead of showing the valve's stored
            // password.
            if (valve != null) {

                mEditText.setText(valve.getBleValve().getPassword() + "");
            }
            mEditText.setToEnd = true;
        }

        // Returning false from onCreateActionMode suppresses the selection action mode. Together
        // with disabling long-click and text selection, this blocks the copy and paste menu on
        // this field.
        mEditText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {

            }

        });
        mEditText.setLongClickable(false);
        mEditText.setTextIsSelectable(false);

        TextView.OnEditorActionListener actionListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // "Done" on the keyboard saves the value if it is within range
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (isOutOfRange()) {
                        showExceedDialog(mParameter);
                        return true;
                    } else {
                        // endActivity always returns true, which marks the Done action as handled.
                        return endActivity();
                    }
                }
                return false;
            }
        };
        mEditText.setOnEditorActionListener(actionListener);

        final String displayName = intent.getStringExtra(displayNameIdentifier);
        if (mParameterNameView != null) {
            mParameterNameView.setText(displayName);
        }

        //Opening Keyboard
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);


        //TOPBAR
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        // Exceptions from installing the toolbar are ignored, and getSupportActionBar below is
        // called either way.
        try {
            setSupportActionBar(toolbar);
        } catch (Exception e) {

        }
        getSupportActionBar().setDisplayShowTitleEnabled(false);

    }

    @Override
    public void onBackPressed() {
        // Back saves just like the Save item: an out-of-range value keeps the activity open and
        // shows a dialog instead of returning.
        if (isOutOfRange()) {
            showExceedDialog(mParameter);
            return;
        }
        endActivity();
        super.onBackPressed();
    }

    /**
     * Parses sint16 input into the raw value and redraws the field. Unit text (used as a regular
     * expression), dots, commas and spaces are stripped, then at most 5 characters are kept, or 6
     * with a leading minus, so "-123456" becomes "-12345". An empty text or a lone minus resets to
     * 0. With converter 0.1 and offset 5, the input 25 becomes 25*10 - 5/0.1 = 250 - 50 = 200,
     * which formatStringForValue shows again as 25.
     */
    private void textChanged(String text) {

        text = text.replaceAll(unit, "").replace(".", "").replace(",", "").replace(" ", "");
        int maxBytes = 5;
        if (text.length() > 0 && text.charAt(0) == '-') {
            maxBytes++;
        }
        if (text.getBytes().length > maxBytes) {
            text = text.substring(0, maxBytes);
        }
        if ("".equals(text) || "-".equals(text)) {
            didSetText = true;
            mEditText.setText("0 " + unit);
            value = 0;

        } else {
            // Conversion only runs when the parameter has a single empty caption. For captioned
            // parameters, both value and the text are left as they were.
            if (mParameter.captions.length == 1 && mParameter.captions[0].equals("")) {
                value = Integer.valueOf(text);
                // The scale factor is applied only when there is no formatter. With a formatter,
                // the typed number is taken as raw before the offset is removed.
                if ("".equals(mParameter.formatter())) {
                    value *= (int) Math.round(1.0 / mParameter.converter().floatValue());
                }
                if (mParameter.offset() != null && !mParameter.offset().isEmpty()) {
                    value -= Math.round(Integer.parseInt(mParameter.offset()) / mParameter.converter().floatValue());
                }
                updateTextFieldValue();
            }

        }
        mEditText.getText().toString();
        // Puts the cursor before the trailing space and unit. In "25 bar" that is 6 - 3 - 1 = 2,
        // right after the digits.
        int pos = mEditText.getText().length() - unit.length() - 1;
        mEditText.setSelection(pos);
    }

    private void updateTextFieldValue() {

        // Marks the coming setText as programmatic so the watcher does not parse the formatted
        // text again.
        didSetText = true;
        mEditText.setText(formatStringForValue(value));
    }

    /**
     * Turns a raw value into display text. The password parameter returns the plain number. Any
     * other parameter shows raw * converter + offset, formatted with the parameter's formatter or
     * rounded to a whole number without one, then a space and the unit. With converter 0.1 and
     * offset 5, raw 200 gives "25 bar".
     */
    private String formatStringForValue(int newValue) {
        String output;
        if ("password".equals(mParameter.name)) {
            output = newValue + "";
        } else {
            if (mParameter.formatter().equals("")) {
                int val = newValue;
                int offset;
                if (mParameter.offset() != null && !mParameter.offset().isEmpty()) {
                    offset = Integer.parseInt(mParameter.offset());
                } else {
                    offset = 0;
                }
                // A converter of exactly 1.0 skips float formatting, so the result is plain
                // integer addition.
                if (mParameter.converter().floatValue() != 1.0) {
                    output = String.format("%.0f", val * mParameter.converter().floatValue() + offset);
                } else {
                    output = String.valueOf(val + offset);
                }

                // Captions are looked up by the raw value, not the scaled one. A caption names a
                // string resource that replaces the number. If that resource cannot be loaded, the
                // number is kept and the problem is logged.
                if (mParameter.captions != null) {
                    String cap = mParameter.captionForValue(String.valueOf(newValue));
                    if (!"".equals(cap) && cap != null) {
                        int id = this.getResources().getIdentifier(cap, "string", this.getApplication().getPackageName());
                        try {
                            output = this.getString(id);
                        } catch (Exception e) {
                            Log.e("ParameterEdit", "Could not find caption " + cap + " for " + mParameter.name);
                        }
                    }
                }

            } else {
                int val = newValue;
                int offset;
                if (mParameter.offset() != null && !mParameter.offset().isEmpty()) {
                    offset = Integer.parseInt(mParameter.offset());
                } else {
                    offset = 0;
                }
                output = String.format(mParameter.formatter(), val * (mParameter.converter().floatValue()) + offset);
            }
            output = output + " " + unit;
        }
        return output;
    }

    /**
     * Builds the RESULT_OK Intent: sint16 returns the raw value as a string, and other types
     * return the visible text, together with the parameter name. It then closes with the
     * slide-down animation and returns true, so editor callbacks can report the action as handled.
     */
    private boolean endActivity() {
        ((ValveApplication) this.getApplication()).getScreenConfigurationManager().getParameter(parameterName);

        String newVal = mEditText.getText().toString();
        final Intent output = new Intent();

        if (type.equals("sint16") || type.equals("sint16")) {
            output.putExtra(newValueIdentifier, String.valueOf(this.value));
        } else {
            output.putExtra(newValueIdentifier, newVal);
        }
        output.putExtra(nameIdentifier, parameterName);
        this.setResult(RESULT_OK, output);
        finish();
        overridePendingTransition(R.anim.slide_stay,R.anim.slide_down);
        return true;

    }

    private boolean isOutOfRange() {
        // A missing parameter counts as in range. The min and max bounds apply to the raw value,
        // not the displayed one.
        return mParameter != null && (value > mParameter.max || value < mParameter.min);
    }

    /**
     * Formats min and max the same way as the field, so the dialog shows them with unit and
     * scaling.
     */
    private void showExceedDialog(Parameter parameter) {
        String minString = formatStringForValue(parameter.min);
        String maxString = formatStringForValue(parameter.max);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.RedDialogTheme);
        String message =  getString(R.string.VALUE_OUT_OF_RANGE_KEY, minString, maxString);
        builder
                .setMessage( message)
                .setTitle(getString(R.string.ALERT_TITLE_KEY))
                .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        builder.create();
        builder.show();
    }


    //TOPBAR
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.parameter_edit_topbar, menu);

        // Cancel closes without setting a result, so the caller receives RESULT_CANCELED.
        final Button cancelButton = (Button) this.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.slide_stay,R.anim.slide_down);
            }
        });
        // The sign toggle is shown only when the lowest allowed value displays as negative.
        final MenuItem item = menu.findItem(R.id.sign);
        item.setVisible(false);
        if (mParameter != null) {
            String s = formatStringForValue(mParameter.min);
            if (s.charAt(0) == '-') {
                item.setVisible(true);
            } else {
                item.setVisible(false);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.

        int id = item.getItemId();
        if (id == R.id.save) {
            if (isOutOfRange()) {
                showExceedDialog(mParameter);
            } else {
                endActivity();
            }
            return true;
        } else if (id == R.id.sign) {

            // Toggles a leading minus on the visible text and re-parses it, so value follows the
            // new sign.
            String text = mEditText.getText().toString();
            if (text.charAt(0) == '-') {
                text = text.substring(1);
            } else {
                text = "-" + text;
            }
            textChanged(text);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void valveManagerDidUpdateAvailableDeviceList() {

    }

    @Override
    public void valveManagerDidConnectValve(Valve valve) {

    }

    @Override
    public void valveManagerLostConnectionToValve(Valve valve) {

        // Ends with lostConnectionIdentifier as the result code and unregisters, so no further
        // valve callbacks reach the finished activity.
        Intent out = new Intent();
        this.setResult(lostConnectionIdentifier, out);
        finish();
        overridePendingTransition(R.anim.slide_stay,R.anim.slide_down);
        final ValveApplication valveApplication = (ValveApplication) getApplication();
        final ValveManager valveManager = valveApplication.getValveManager();
        valveManager.unregisterConnectionCallback(this);
    }

    @Override
    public void valveManagerConnectionTimeout(Valve valve) {

    }

    @Override
    public void valveManagerValveDidBecomeUnavailable(Valve valve) {

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters on destroy as well, matching the registration in onCreate. This covers every
        // exit other than a lost connection.
        ValveApplication app = ((ValveApplication) this.getApplication());
        ValveManager valvemanager  = app.getValveManager();
        valvemanager.unregisterConnectionCallback(this);
    }
}
