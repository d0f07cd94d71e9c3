/*
 * Contract for storing named byte configurations: save, delete, load all, and get a shareable URI
 * for a stored entry.
 */
package de.talrolor.hawe.econtrol;

import android.net.Uri;

import java.io.IOException;
import java.util.List;

public interface ValveConfigurationManager {
    void save(ValveConfiguration config) throws IOException;
    void delete(ValveConfiguration config);
    List<ValveConfiguration> loadAll() throws IOException;
    Uri getResourceUri(ValveConfiguration config);
}
