/*
 * Callback reporting a preference value change with its key and parameter name.
 */
package de.talrolor.hawe.econtrol.XMLConfiguration.Preferences;

public interface HAWEPreferenceListener
{
    void didChangeValue(String preferenceKey, String value, String paramName);
}
