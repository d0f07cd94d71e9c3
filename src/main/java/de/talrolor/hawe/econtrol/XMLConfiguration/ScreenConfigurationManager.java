/*
 * Loads the parameter definitions and then the screen layouts from two XML resources, and keeps
 * both for lookup by name. Parameters must be parsed first because the screen parser resolves each
 * referenced parameter through that map. If parameter parsing fails, screens are not parsed and
 * both fields stay null.
 */
package de.talrolor.hawe.econtrol.XMLConfiguration;

import android.content.Context;
import android.content.res.XmlResourceParser;

import de.talrolor.hawe.econtrol.XMLConfiguration.Entities.Parameter;
import de.talrolor.hawe.econtrol.XMLConfiguration.Entities.ScreenConfiguration;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

public class ScreenConfigurationManager {

    private List<ScreenConfiguration> configurations = null;
	private Map<String, Parameter> mParameterMap = null;

    public ScreenConfigurationManager(XmlResourceParser parametersRaw, XmlResourceParser screenConfigurationsRaw, Context context) {

        ParameterParser parameterParser = new ParameterParser(context);


        Map<String, Parameter> parameters = null;
        try {
            parameters = parameterParser.parse(parametersRaw);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        ScreensXMLParser screensXMLParser = new ScreensXMLParser();
        screensXMLParser.parameters = parameters;

        if (parameters != null) {
            try {
				// The map is stored before screen parsing, so it stays available even if the
				// screen XML fails and configurations remains null.
				mParameterMap = parameters;
                configurations = screensXMLParser.parse(screenConfigurationsRaw);
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public List<ScreenConfiguration> getConfigurations() {
        return configurations;
    }

    /**
     * Linear search returning the first screen whose name exactly equals forScreen, or null if
     * none matches.
     */
    public ScreenConfiguration getConfiguration(String forScreen) {

        for (ScreenConfiguration confList : configurations) {
            if (confList.screenName.equals(forScreen)) {
                return confList;
            }
        }
        return null;
    }


	/**
	 * Returns null when the parameters never loaded or the key is unknown.
	 */
	public Parameter getParameter(String key) {
		if (mParameterMap != null)
			return mParameterMap.get(key);

		return null;
	}

	public Map<String, Parameter> getParameterMap() {
		return mParameterMap;
	}
}
