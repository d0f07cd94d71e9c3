/*
 * Holds a named list of unsigned bytes; the managers save it to a file and load it back. Two
 * instances are equal when their names are equal, whatever their data.
 */
package de.talrolor.hawe.econtrol;

import java.util.List;

import org.joou.UByte;

public class ValveConfiguration  {
    private String mName;
    private List<UByte> mData;

    public ValveConfiguration(String name, List<UByte> data) {
        mName = name;
        mData = data;
    }

    public String getName() {
        return mName;
    }

    public List<UByte> getData() {
        return mData;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ValveConfiguration)) {
            return false;
        } else {
            ValveConfiguration other = (ValveConfiguration) o;
            // Compares only names, so a configuration and a reloaded copy with different bytes
            // still count as equal.
            return this.mName.equals(other.getName());
        }
    }
}
