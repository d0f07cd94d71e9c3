/*
 * Shows a preference screen built from the ScreenConfiguration for its title and keeps the
 * entries' summaries updated with values read from the connected valve. Any onCreate variant loads
 * a layout and then calls loadConfiguration, which creates the preferences and fills mParameterMap
 * with the readable parameters. onResume turns that map into read requests and either re-sends
 * each request after its response, or hands the whole list to a multiread loop whose callback
 * restarts it; onPause stops both by flushing the queue and nulling mValve. Responses go through
 * setValue, which turns raw words into display text and a color on the UI thread. Edits reported
 * to didChangeValue are written through newValueForParameter as priority requests.
 */
package de.talrolor.hawe.econtrol.Fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.util.Log;

import de.talrolor.hawe.econtrol.Activities.NavigationActivity;
import de.talrolor.hawe.econtrol.R;
import de.talrolor.hawe.econtrol.ValveApplication;
import de.talrolor.hawe.econtrol.ValveManagement.ValveManager;
import de.talrolor.hawe.econtrol.ValveManagement.Valves.Valve;
import de.talrolor.hawe.econtrol.XMLConfiguration.Entities.Category;
import de.talrolor.hawe.econtrol.XMLConfiguration.Entities.Parameter;
import de.talrolor.hawe.econtrol.XMLConfiguration.Entities.ScreenConfiguration;
import de.talrolor.hawe.econtrol.XMLConfiguration.PreferenceFactory;
import de.talrolor.hawe.econtrol.XMLConfiguration.Preferences.HAWEPreference;
import de.talrolor.hawe.econtrol.XMLConfiguration.Preferences.HAWEPreferenceListener;
import de.talrolor.hawe.econtrol.XMLConfiguration.ScreenConfigurationManager;
import de.talrolor.hawe.econtrol.aj71.AJ71ReadRequest;
import de.talrolor.hawe.econtrol.aj71.AJ71Request;
import de.talrolor.hawe.econtrol.aj71.AJ71WriteRequest;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigurablePreferenceFragment extends PreferenceFragmentCompat implements HAWEPreferenceListener
{
	private final static String LOG_TAG = "ConfigurablePref";
	/**
	 * Argument key that newInstance writes and onCreate reads back into mScreenTitle.
	 */
	private static final String ARGUMENT_SCREEN_TITLE = "ScreenTitle";


	/**
	 * Selects the ScreenConfiguration and the input-selection preference, and the values "Inputs1"
	 * and "Inputs2" add an extra input-type read; it stays "" until onCreate finds arguments.
	 */
	protected String mScreenTitle = "";

	public static ConfigurablePreferenceFragment newInstance(String ScreenTitle)
	{
		ConfigurablePreferenceFragment fragment = new ConfigurablePreferenceFragment();
		Bundle args = new Bundle();
		args.putString(ARGUMENT_SCREEN_TITLE, ScreenTitle);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Left empty because the preferences are added in onCreate, after the title has been read from
	 * the arguments.
	 */
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

	}

	/**
	 * Set in onResume or didChangeValue and nulled in onPause; every read callback checks it, so
	 * requests stop re-queuing once the fragment pauses.
	 */
	protected Valve mValve = null;
	/**
	 * Keyed by parameter name and filled only by loadConfiguration, with readable parameters that
	 * got a preference; a later parameter with the same name replaces the earlier one.
	 */
	protected Map<String, Parameter> mParameterMap = new HashMap<>();
	private List<AJ71ReadRequest> requests = new ArrayList<>();

	public String getScreenTitle() {
		return mScreenTitle;
	}

	public void setScreenTitle(String screenTitle) {
		mScreenTitle = screenTitle;
	}

	/*
	 * The shorter variants pass layout 0, which installs the preferences
	 * from fragment_empty_preference.xml
	 */
	public void onCreate(Bundle savedInstanceState, boolean performRequests, int layout) {
		// super.onCreate creates the preference manager that addPreferencesFromResource needs, so
		// it must run first.
		super.onCreate(savedInstanceState);

		final Bundle arguments = getArguments();
		if (arguments != null)
		{
			// The title is read before loadConfiguration because the configuration lookup uses it.
			mScreenTitle = arguments.getString(ARGUMENT_SCREEN_TITLE);
		}

		// If no preference layout is passed, use the empty preference layout
		if(layout != 0) {
			addPreferencesFromResource(layout);
		} else {
			addPreferencesFromResource(R.xml.fragment_empty_preference);
		}

		// When false, onResume sends no reads and didChangeValue writes nothing.
		mPerformRequests = performRequests;

		// Load the screen configuration.
		loadConfiguration();
	}
	public void onCreate(Bundle savedInstanceState, boolean performRequests) {
		// Layout 0 selects the empty preference layout in the three-argument variant.
		onCreate(savedInstanceState, performRequests, 0);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		onCreate(savedInstanceState, true);
	}

	private boolean mPerformRequests = true;
	/**
	 * Last word read from index 1120 or 1121; setInputType also copies it into every mapped
	 * Parameter.
	 */
	private int inputType = 0;
	@Override
	public void onResume() {
		super.onResume();
		// Created only when a valve is connected and the title is "Inputs1" or "Inputs2"; it reads
		// one word and is sent only in multiread mode.
		AJ71ReadRequest inputRequest = null;

		ValveManager valveManager = ((ValveApplication)getContext().getApplicationContext()).getValveManager();
		Valve connectedValve = valveManager.getConnectedValve();
		if (connectedValve != null)
		{
			mValve = connectedValve;
			// Drops requests still queued from an earlier screen before new ones are queued.
			mValve.flushRequestQueue();
			if(mScreenTitle.equals("Inputs2"))
				inputRequest = new AJ71ReadRequest(1121, 1);
			if(mScreenTitle.equals("Inputs1"))
				inputRequest = new AJ71ReadRequest(1120, 1);
		}

		if (mPerformRequests) {
			// Retrieve values from valve
			if (getResources().getBoolean(R.bool.multiread) == false) {
				// Single-read mode: each request is sent on its own, and its callback from
				// readRequest re-sends it after every response, so each parameter is polled
				// continuously.
				for (Parameter parameter : mParameterMap.values()) {
					AJ71ReadRequest request = readRequest(parameter);
					requests.add(request);
				}

				for (AJ71ReadRequest request : requests) {
					 if(mValve != null)  mValve.performReadRequest(request);
				}
			}
			else {
				// The input-type word is placed first in the multiread list and read as an
				// unsigned 16-bit value.
				if(inputRequest != null) {
					inputRequest.unsigned = true;
					inputRequest.b_32_bit = false;
					requests.add(inputRequest);
				}
				for (Parameter parameter : mParameterMap.values()) {
					AJ71ReadRequest request = readRequest(parameter);
					// uint16 and uint32 are read unsigned, sint32 and uint32 as 32-bit, and
					// writable parameters are flagged with is_parameter.
					if (parameter.dataType.equals("uint16") || parameter.dataType.equals("uint32"))
						request.unsigned = true;
					if (parameter.dataType.equals("sint32") || parameter.dataType.equals("uint32"))
						request.b_32_bit = true;
					request.is_parameter = parameter.writeable;
					if (request != null) {
						requests.add(request);
					}
				}

				// The callback starts the next multiread cycle after each finished one
				Valve.ManyReadCallback cb = new Valve.ManyReadCallback() {
					// Success and failure both start the same list again with this callback, so
					// the loop runs until onPause nulls mValve.
					@Override
					public void onManyReadSuccess() {
						Date d = new Date();
						if (mValve != null) {
							mValve.performManyReadRequests(requests, this);
							Date e = new Date();
						}
					}

					@Override
					public void onManyReadFailure() {
						if (mValve != null) {
							mValve.performManyReadRequests(requests, this);
							Date d = new Date();
							Log.v(LOG_TAG,"Multiread onManyReadFail @"+d.getTime());
						}
					}
				};

				// Starts the first cycle; with no connected valve nothing is sent and the list
				// just stays built.
				if (mValve != null) {
					mValve.performManyReadRequests(requests, cb);
					Date d = new Date();
				}
			}
		}

		// Registers for edits only when hosted by NavigationActivity; in other activities
		// didChangeValue is not wired up here.
		if(getActivity() instanceof NavigationActivity) {
			NavigationActivity navAct = (NavigationActivity)getActivity();
			navAct.setChangeListener(this);
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		if (mValve != null)
		{
			mValve.flushRequestQueue();
			// A fresh list keeps the next onResume from appending to the old requests.
			requests = new ArrayList<AJ71ReadRequest>();
			mValve = null;
		}

		// Flush cached preference values
		HAWEPreference.flushValueCache();
	}

	/**
	 * Runs from onCreate after the layout is added, so it appends to that layout: the optional
	 * input selection first, then each category's parameters in configuration order.
	 */
	protected void loadConfiguration()
	{
		PreferenceScreen preferenceScreen = getPreferenceScreen();

		//get configuration from configuration manager
		ScreenConfigurationManager configurationManager = ((ValveApplication)getActivity().getApplication()).getScreenConfigurationManager();
		ScreenConfiguration configuration = configurationManager.getConfiguration(mScreenTitle);

		// The input selection goes at the top inside its own grey category, whose title is three
		// spaces.
		HAWEPreference selectionPreference = PreferenceFactory.getInputSelection(mScreenTitle, getContext());
		if (selectionPreference != null) {
			PreferenceCategory preferenceCategory = new PreferenceCategory(getContext());
			preferenceCategory.setTitle("   ");
			preferenceCategory.setLayoutResource(R.layout.grey_preference_category);
			preferenceScreen.addPreference(preferenceCategory);
			preferenceCategory.addPreference(selectionPreference);
		}

		//resolve all categories
		for (Category category : configuration.getCategories())
		{
			PreferenceCategory preferenceCategory = null;

			// A category title is a string resource name; getString throws
			// Resources.NotFoundException when getIdentifier returns 0, so every title used here
			// must exist as a string.
			if (!category.categoryTitle.equals("") && !category.categoryTitle.equals("_CATEGORY_TITLE_NOT_USED_"))
			{
				int id = getResources().getIdentifier(category.categoryTitle, "string", getActivity().getApplication().getPackageName());
				String categoryTitle = getString(id);
				// If the layout has a preference keyed "Settings", that category is reused and the
				// looked-up title is ignored; a new category gets no key, so each later titled
				// category creates another one.
				preferenceCategory = (PreferenceCategory)findPreference("Settings");

				if(preferenceCategory == null) {
					preferenceCategory = new PreferenceCategory(getContext());
					preferenceCategory.setTitle(categoryTitle);
					preferenceCategory.setLayoutResource(R.layout.grey_preference_category);

					preferenceScreen.addPreference(preferenceCategory);
				}
			}
			else if ("Settings".equals(mScreenTitle) && category.categoryTitle.equals("_CATEGORY_TITLE_NOT_USED_")) {
				// On the Settings screen, untitled parameters join the layout's "Settings"
				// category, or go straight onto the screen when the layout has none.
				preferenceCategory = (PreferenceCategory)findPreference("Settings");
			}

			//resolve all parameters per category
			for (Parameter parameter : category.getParameters())
			{
				// A null from the factory means no preference and no entry in mParameterMap, so
				// that parameter is never read.
				Preference preference = PreferenceFactory.getPreference(preferenceScreen, parameter, getContext());
				if (preference != null)
				{
					if (preferenceCategory != null)
					{
						preferenceCategory.addPreference(preference);
					}
					else
					{
						preferenceScreen.addPreference(preference);
					}

					// build map used for read requests
					if (parameter.readable)
						mParameterMap.put(parameter.name, parameter);
				}
			}
		}
	}


	/**
	 * The read length is in 16-bit words, ceil(dataLength / 2): dataLength 1 gives 1 word, while 3
	 * or 4 give 2 words.
	 */
	private AJ71ReadRequest readRequest(final Parameter parameter)
	{
		AJ71ReadRequest readRequest = new AJ71ReadRequest(parameter.indexAJ71, (int) Math.ceil(parameter.dataLength / 2.0));

		readRequest.setResponseCallback(new AJ71Request.ResponseCallback()
		{
			@Override
			public void didReceiveResponseForRequest(AJ71Request request)
			{
				if (request instanceof AJ71ReadRequest)
				{
					AJ71ReadRequest rq = (AJ71ReadRequest) request;
					setValue(rq, parameter);
					if (mValve != null)
					{
						// reset request
						request.setResponseCallback(this);
						// The reused request starts from an empty value list before it is sent
						// again.
						request.setValues(new ArrayList<Integer>());

						// In multiread mode the many-read loop re-sends the list, so only
						// single-read mode re-sends here; after a missing response it re-sends in
						// either mode.
						if(getResources().getBoolean(R.bool.multiread) == false)
						{
							mValve.performReadRequest(request);
						}
					}
				}
			}

			@Override
			public void didNotReceiveResponseForRequest(AJ71Request request)
			{
				Log.d("ParameterUpdate", "Could not receive data for read request. Param Index: "+request.getIndex());
				if (mValve != null)
				{
					// reset request
					request.setResponseCallback(this);
					request.setValues(new ArrayList<Integer>());
					mValve.performReadRequest(request);
				}
			}
		});

		return readRequest;
	}

	/**
	 * Does nothing once detached (no activity); a null value list shows "-", while an empty list
	 * changes nothing.
	 */
	protected void setValue(AJ71ReadRequest readRequest, final Parameter parameter )
	{
		if (getActivity() !=null)
		{
			PreferenceScreen screen = getPreferenceScreen();
			if (readRequest.getValues() != null)
			{
				List<Integer> values = readRequest.getValues();
				if (values.size() > 0)
				{
					int readVal = values.get(0);
					// With two words the second is the high half: values [0x0010, 0x0002] give
					// 0x00020010, which is 131088.
					if (readRequest.getLength() > 1 && values.size() > 1) {
						// 32 bit value
						readVal = (values.get(1) & 0xffff) << 16;
						readVal |= (values.get(0) & 0xffff);
					}

					// Both input-type indices pass the raw word to setInputType before any
					// conversion.
					if(parameter.indexAJ71 == 1120)
				        setInputType(readVal);

					if(parameter.indexAJ71 == 1121)
						setInputType(readVal);

					// Example: raw 250 with converter 0.1 and offset "-5" gives 20.0.
					float value = readVal * parameter.converter();		// conversion factor applied if existing

					if ( (parameter.offset() != null) && (!parameter.offset().isEmpty()) ) {
						value += Float.parseFloat(parameter.offset());
					}

					String valueStr;
					int color = ContextCompat.getColor(getContext(), R.color.text_darkgray);
					// For the password index only zero versus non-zero in the first word is shown,
					// never the number.
					if (parameter.indexAJ71 == getResources().getInteger(R.integer.idxAJ71password))
					{
						if (values.get(0) == 0)
						{
							valueStr = getString(R.string.PASSWORD_DISABLED_KEY);
						}
						else
						{
							valueStr = getString(R.string.PASSWORD_SECURED_KEY);
						}
					}
					else
					if ((parameter.indexAJ71 == getResources().getInteger(R.integer.idxAJ71Ai1Raw)
                            || parameter.indexAJ71 == getResources().getInteger(R.integer.idxAJ71Ai2Raw)) && (values.get(0) == -22222))
					{
						// A raw analog-input word of -22222 is shown as the invalid text in red
						// instead of a number.
						color = ContextCompat.getColor(getContext(), R.color.hawe_red);
						valueStr = getString(R.string.INVALID_VALUE_KEY);
					}
					else if ( parameter.formatter().equals("") )
					{
						// Rounds to a whole number, so 20.6 becomes "21", and that text is the key
						// used for the caption lookup.
						valueStr = String.format("%.0f", value);

						if ( parameter.captions != null )
						{
							String cap = parameter.captionForValue(valueStr);
							if ( !"".equals(cap) && cap!=null )
							{
								int id = getResources().getIdentifier(cap, "string", getActivity().getApplication().getPackageName());
								try
								{
									// An unknown caption name gives id 0, getString throws, the
									// error is logged and the number is kept.
									valueStr = getString(id);
								}
								catch ( Exception e ) {
									Log.e(LOG_TAG, "Could not find caption " + cap + " for " + parameter.name);
								}
							}

							// a leading marker character selects the text color
							if ( valueStr.charAt(0) == '#' )
							{
								// '#' gives green, '!' red and '%' yellow, and the marker is
								// removed before the text is shown.
								valueStr = valueStr.substring(1);
								color = ContextCompat.getColor(getContext(), R.color.text_green);
							}
							else if ( valueStr.charAt(0) == '!' )
							{
								valueStr = valueStr.substring(1);
								color = ContextCompat.getColor(getContext(), R.color.hawe_red);
							}
							else if ( valueStr.charAt(0) == '%' )
							{
								valueStr = valueStr.substring(1);
								color = ContextCompat.getColor(getContext(), R.color.text_yellow);
							}
							else
							{
								color = ContextCompat.getColor(getContext(), R.color.text_darkgray);
							}
						}
					}
					else
					{
						// String.format uses the default locale, so "%.1f" with 20.0 shows "20.0"
						// or "20,0" depending on it.
						String tempStr = String.format(parameter.formatter(), value);
						valueStr = tempStr;
						color = ContextCompat.getColor(getContext(), R.color.text_darkgray);
					}

					final String displayStr = valueStr;
					final int col = color;
					// runOnUiThread runs the update at once when called on the UI thread and posts
					// it otherwise.
					final Preference preference = screen.findPreference(parameter.name);
					getActivity().runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							if (preference instanceof HAWEPreference)
							{
								HAWEPreference hawePreference = (HAWEPreference)preference;
								hawePreference.setSummaryViewColor(col);

								if ( !parameter.displayUnit().isEmpty() )
								{
									// Skipped when the fragment is no longer added by the time the
									// update runs; an unknown unit name shows "V?".
									if (isAdded()) {
										int id = getResources().getIdentifier(parameter.displayUnit(), "string", getActivity().getApplication().getPackageName());

										String unitStr;
										if ( id != 0 ) {
											unitStr = getString(id);
										} else {
											unitStr = "V?";
										}

										hawePreference.setText( displayStr + " " + unitStr, parameter.name);
									}
								}
								else
								{
									hawePreference.setText(displayStr, parameter.name);
								}
							}
						}
					});
				}
			}
			else
			{
				// A null value list shows "-" in the preference.
				final Preference preference = screen.findPreference(parameter.name);
				getActivity().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						if (preference instanceof HAWEPreference)
						{
							HAWEPreference hawePreference = (HAWEPreference)preference;
							hawePreference.setText("-", parameter.name);
						}
					}
				});
			}
		}
	}



	@Override
	public void didChangeValue(String parameterName, String displayValue, String value)
	{
		// Empty values are ignored; any other value must parse as an int, or Integer.parseInt
		// throws NumberFormatException.
		if(!value.equals(""))
		{
			// Picks up the connected valve when an edit arrives while mValve is null, such as
			// after onPause.
			if(mValve == null) {
				ValveManager valveManager = ((ValveApplication) getContext().getApplicationContext()).getValveManager();
				Valve connectedValve = valveManager.getConnectedValve();
				if (connectedValve != null) {
					mValve = connectedValve;
				}
			}

			Parameter parameter;
			FragmentActivity activity = getActivity();
			ValveApplication application = ((ValveApplication)activity.getApplication());
			ScreenConfigurationManager configurationManager =  application.getScreenConfigurationManager();
			// The parameter is looked up by name in the shared configuration manager, not in this
			// screen's map.
			parameter = configurationManager.getParameter(parameterName);

			if(parameter != null && mPerformRequests)
			{
				int intValue = Integer.parseInt(value);
				newValueForParameter(parameter,intValue);
			}
		}
	}

	/**
	 * Writes nothing when no valve is connected or the BLE valve reports a wrong password.
	 */
	public void newValueForParameter(final Parameter parameter, final int value) {
		ValveManager valveManager = ((ValveApplication)getActivity().getApplication()).getValveManager();
		final Valve valve = valveManager.getConnectedValve();
		if(valve != null)
		{
			if ( valve.getBleValve().isWrongPW() )
				return;

			// Short values are sent as one word; a failed write is re-sent while its timeout count
			// is below 3.
			if(parameter.dataLength < 4) { // every dataType under uint24
				ArrayList<Integer> values = new ArrayList<>();
				values.add(value);
				AJ71WriteRequest writeRequest = new AJ71WriteRequest(parameter.indexAJ71, values);

				writeRequest.setResponseCallback(new AJ71Request.ResponseCallback() {
					@Override
					public void didReceiveResponseForRequest(AJ71Request request) {
						Log.d("WriteValue", "Success on writing value to " + request.getIndex());
					}

					@Override
					public void didNotReceiveResponseForRequest(AJ71Request request) {
						Log.d("WriteValue", "Failed to write value to " + request.getIndex());
						if (request.getTimeoutCount() < 3) {
						valve.performPriorityRequest(request);
						}
					}
				});

				valve.performPriorityRequest(writeRequest);
			} else {
				ArrayList<Integer> wvalues = new ArrayList<>();
				// The low word comes first and the high word uses an arithmetic shift: 70000
				// becomes [4464, 1], and -1 becomes [65535, -1].
				wvalues.add(0xffff&value);
				wvalues.add(value >> 16);
				AJ71WriteRequest writeRequest = new AJ71WriteRequest(parameter.indexAJ71, wvalues);

				writeRequest.setResponseCallback(new AJ71Request.ResponseCallback() {
					@Override
					public void didReceiveResponseForRequest(AJ71Request request) {
						Log.d("WriteValue", "Success on writing 32-bit- value to " + request.getIndex());
					}

					@Override
					public void didNotReceiveResponseForRequest(AJ71Request request) {
						Log.d("WriteValue", "Failed to write value to " + request.getIndex());
					}
				});

				valve.performPriorityRequest(writeRequest);

				// Two words are read back from the same index and shown through setValue; this
				// read is re-sent after every missing response with no limit.
				final AJ71ReadRequest readRequest = new AJ71ReadRequest(parameter.indexAJ71, 2);

				readRequest.setResponseCallback(new AJ71Request.ResponseCallback() {
					@Override
					public void didReceiveResponseForRequest(AJ71Request request) {
						setValue(readRequest, parameter);
						// The BLE valve stores the new password only after the read-back gets a
						// response.
						if(parameter.name.equals("password"))
						  valve.getBleValve().setPassword(value);
					}

					@Override
					public void didNotReceiveResponseForRequest(AJ71Request request) {
						Log.d("Retry", "writing value to " + request.getIndex());
						valve.performPriorityRequest(readRequest);
					}
				});

				valve.performPriorityRequest(readRequest);
			}
		}
	}

	/**
	 * Only parameters in this screen's mParameterMap receive the new input type.
	 */
	public void setInputType(int itype) {
    	inputType = itype;
		for (Parameter p : mParameterMap.values()) {
			p.inputType = itype;
		}
	}
}
