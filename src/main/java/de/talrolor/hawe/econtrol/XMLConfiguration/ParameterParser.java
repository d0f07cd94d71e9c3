/*
 * Builds a map of Parameter objects keyed by Name from an XML pull parser. parse advances to the
 * Parameters element and walks events until its end tag, making one Parameter from the attributes
 * of each Parameter start tag and skipping all other events. Numeric attributes are parsed only
 * when present and non-empty. Semicolon lists are split into arrays, and flags go through toBool.
 * A resource parser is closed afterwards.
 */
package de.talrolor.hawe.econtrol.XMLConfiguration;

import android.content.Context;
import android.content.res.XmlResourceParser;

import de.talrolor.hawe.econtrol.XMLConfiguration.Entities.Parameter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ParameterParser {

    /**
     * A null namespace matches tags and attributes written without a namespace.
     */
    private static final String ns = null;
    private Context mContext;

    public ParameterParser(Context context) {
        mContext = context;
    }

    public Map<String, Parameter> parse(XmlPullParser parser) throws XmlPullParserException, IOException {
        try {

            // The two next() calls must leave the parser on the Parameters start tag; require in
            // readParameters throws XmlPullParserException otherwise.
            parser.next();
            parser.next();
            return readParameters(parser);
        } finally {
            // Runs even when parsing throws; parsers of other types are left open for the caller.
            if (parser instanceof XmlResourceParser)
                ((XmlResourceParser) parser).close();
        }
    }

    private Map<String, Parameter> readParameters(XmlPullParser parser) throws XmlPullParserException, IOException {
        Map<String, Parameter> parameters = new HashMap<>();

        parser.require(XmlPullParser.START_TAG, ns, "Parameters");

        // Only an end tag named Parameters stops the loop, so end tags of nested elements are
        // passed over.
        while (parser.next() != XmlPullParser.END_TAG || !parser.getName().equals("Parameters")) {
            if (parser.getEventType() != XmlPullParser.START_TAG || !parser.getName().equals("Parameter"))
                continue;  // Skip all other tags
            Parameter parameter = new Parameter(mContext);
            parameter.name = parser.getAttributeValue(ns, "Name");

            // ConverterImperial must be present. An empty value gives the single factor 1.0;
            // otherwise "0.5;2" gives [0.5, 2.0], and a non-numeric piece throws
            // NumberFormatException.
            String s = parser.getAttributeValue(ns, "ConverterImperial");
            if (s.equals("")) {
                parameter.converterImperialArray = new Float[1];
                parameter.converterImperialArray[0] = 1.0f;
            } else {
                String[] splitted = s.split(";");
                parameter.converterImperialArray = new Float[splitted.length];
                for (int i = 0; i < splitted.length; i++) {
                    Float f = Float.parseFloat(splitted[i]);
                    parameter.converterImperialArray[i] = f;
                }
            }

            parameter.offsetImperial = parser.getAttributeValue(ns, "OffsetImperial");

            String datalength = parser.getAttributeValue(ns, "DataLength");
            // Missing or empty DataLength, Index, IndexAJ71, Max, Min and SubIndex leave the
            // Parameter's own defaults in place.
            if (datalength != null && !datalength.equals("")) {
                parameter.dataLength = Integer.parseInt(datalength);
            }
            parameter.readable = toBool(parser.getAttributeValue(ns, "IsReadable"));

            s = parser.getAttributeValue(ns, "ConverterMetric");
            if (s.equals("")) {
                parameter.converterMetricArray = new Float[1];
                parameter.converterMetricArray[0] = 1.0f;
            } else {
                String[] splitted = s.split(";");
                parameter.converterMetricArray = new Float[splitted.length];
                for (int i = 0; i < splitted.length; i++) {
                    Float f = Float.parseFloat(splitted[i]);
                    parameter.converterMetricArray[i] = f;
                }
            }
            parameter.offsetMetric = parser.getAttributeValue(ns, "OffsetMetric");

            parameter.cyclic = toBool(parser.getAttributeValue(ns, "IsCyclic"));

            // "a;b/c" gives default units [a, b] and imperial unit "c"; without a slash the
            // imperial unit stays unset.
            String [] displayUnits = parser.getAttributeValue(ns, "DisplayUnit").split("/");
            parameter.defaultDisplayUnits = displayUnits[0].split(";");

            if (displayUnits.length > 1) {
                parameter.displayUnitImperial = displayUnits[1];
            }
            parameter.displayName= parser.getAttributeValue(ns, "DisplayName");

            String index = parser.getAttributeValue(ns, "Index");
            if (index != null && !index.equals("")) {
                parameter.index = Integer.parseInt(parser.getAttributeValue(ns, "Index"));
            }

            parameter.writeable = toBool(parser.getAttributeValue(ns, "IsWriteable"));

            parameter.ScopeAvailable = toBool(parser.getAttributeValue(ns, "ScopeAvailable"));

            String indexAJ71 = parser.getAttributeValue(ns, "IndexAJ71");
            if (indexAJ71 != null && !indexAJ71.equals("")) {
                parameter.indexAJ71 = Integer.parseInt(indexAJ71);
            }

            String max = parser.getAttributeValue(ns, "Max");
            if (max != null && !max.equals("")) {
                parameter.max = Integer.parseInt(max);
            }

            String min = parser.getAttributeValue(ns, "Min");
            if (min != null && !min.equals("")) {
                parameter.min = Integer.parseInt(min);
            }

            String subIndex = parser.getAttributeValue(ns, "SubIndex");
            if (subIndex != null && !subIndex.equals("")) {
                parameter.subIndex = Integer.parseInt(subIndex);
            }
            parameter.dataType = parser.getAttributeValue(ns, "DataType");
            // Values, Caption and Formatter must be present; each is split on semicolons.
            parameter.values = parser.getAttributeValue(ns, "Values").split(";");
            parameter.captions = parser.getAttributeValue(ns, "Caption").split(";");
            parameter.formatterArray = parser.getAttributeValue(ns, "Formatter").split(";");
            String demoVal = parser.getAttributeValue(ns, "DefaultDemoValue");
            // An empty DefaultDemoValue leaves the default, which the demo valve uses to seed its
            // values.
            if (!demoVal.equals("")) {
                parameter.defaultDemoValue = Integer.parseInt(demoVal);
            }
            // A later Parameter with the same Name replaces an earlier one.
            parameters.put(parameter.name, parameter);
        }
        return parameters;
    }

    /**
     * Accepts True, true, yes and 1 as true; null and every other string give false.
     */
    private boolean toBool(String s) {
        if (s == null || s.equals(null))
            return false;
        if (s.equals("True") || s.equals("true") || s.equals("yes") || s.equals("1"))
            return true;
        if (s.equals("False") || s.equals("false") || s.equals("no") || s.equals("0"))
            return false;
        return false;
    }


}
