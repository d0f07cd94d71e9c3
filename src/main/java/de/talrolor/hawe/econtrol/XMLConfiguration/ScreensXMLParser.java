/*
 * Reads a Screens XML document into a list of screen configurations, each holding titled
 * categories. Their parameter entries are resolved against a previously loaded parameter map.
 * Parsing descends Screens, Screen, Categories, Category and Parameter. Each reader consumes
 * events up to its own closing tag before control returns to the caller's loop.
 */
package de.talrolor.hawe.econtrol.XMLConfiguration;

import android.content.res.XmlResourceParser;

import de.talrolor.hawe.econtrol.XMLConfiguration.Entities.Category;
import de.talrolor.hawe.econtrol.XMLConfiguration.Entities.Parameter;
import de.talrolor.hawe.econtrol.XMLConfiguration.Entities.ScreenConfiguration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ScreensXMLParser {

    /**
     * Must be assigned before parse is called, because readCategory looks up every Parameter
     * element in it.
     */
    public Map<String, Parameter> parameters = null;

    // We don't use namespaces
    private static final String ns = null;

    public List<ScreenConfiguration> parse(XmlPullParser parser) throws XmlPullParserException, IOException {

        try {
            // The two next calls must leave the parser on the Screens start tag, or the require
            // call in readFeed throws.
            parser.next();
            parser.next();
            return readFeed(parser);
        } finally {
            // The resource parser is closed whether parsing succeeds or throws.
            if (parser instanceof XmlResourceParser) {
                ((XmlResourceParser) parser).close();
            }
        }
    }

    private List<ScreenConfiguration> readFeed(XmlPullParser parser) throws XmlPullParserException, IOException {

        List<ScreenConfiguration> screenConfigurations = new ArrayList<ScreenConfiguration>();

        parser.require(XmlPullParser.START_TAG, ns, "Screens");
        while (!(parser.next() == XmlPullParser.END_TAG && parser.getName().equals("Screens"))) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
				String name = parser.getName();
				if (name.equals("Screen")) {  //enter screen tag
					String title = parser.getAttributeValue(ns, "Name");
					// The Categories start tag must be the very next event after a Screen start
					// tag, because readScreenConfig requires it at once.
					parser.next();
					ScreenConfiguration conf = readScreenConfig(parser);
					conf.screenName = title;
					screenConfigurations.add(conf);
					System.out.print(conf.toString());

				} else {
					skip(parser); //skip all other elements
				}
			}
		}
		return screenConfigurations;

    }

    /**
     * Consumes an element and all its children, leaving the parser on the matching end tag.
     * Example: for <a><b/></a> depth goes 1, then 2 on <b>, 1 on </b> and 0 on </a>.
     */
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    //parses a config screen
    private ScreenConfiguration readScreenConfig(XmlPullParser parser) throws XmlPullParserException, IOException {

        parser.require(XmlPullParser.START_TAG, ns, "Categories");

        List<Category> categoryList = new ArrayList<Category>();
        String title = null;
        while (!(parser.next() == XmlPullParser.END_TAG && parser.getName().equals("Categories"))) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                // Start tags other than Category are passed over without skipping their content,
                // so tags nested inside them are still examined.
                if (parser.getName().equals("Category")) {
                    title = parser.getAttributeValue(ns, "Title");
                    Category category = readCategory(parser);
                    category.categoryTitle = title;
                    categoryList.add(category);
                }
            }
        }

        return new ScreenConfiguration(categoryList);
    }

    //parses a parameterlist
    private Category readCategory(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, "Category");

        List<Parameter> parameterList = new ArrayList<Parameter>();
        final String parameterTag = "Parameter";

        String title = null;
        while (!(parser.next() == XmlPullParser.END_TAG && parser.getName().equals("Category"))) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equals(parameterTag)) {
                    title = parser.getAttributeValue(ns, "Name");

                    // Falls back to the name with a trailing underscore. If neither key exists,
                    // null is added to the list, and getPreference returns null for such an entry.
                    Parameter parameter = parameters.get(title);
					if (parameter == null)
						parameter = parameters.get(title + "_");
                    parameterList.add(parameter);
                }
            }
        }
        return new Category(parameterList);
    }

}
