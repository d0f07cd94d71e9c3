/*
 * Holds a name and a selected flag; getNameValue and setNameValue read and write the public
 * nameScope field directly.
 */
package de.talrolor.hawe.econtrol;

public class ValuesScope {
    public String nameScope;
    public boolean isSelected;

    public void setNameValue(String nameValue) {
        this.nameScope = nameValue;
    }
    public String getNameValue() {
        return nameScope;
    }
    public boolean isSelected() {
        return isSelected;
    }
    public void setSelected(boolean selected) {
        isSelected = selected;
    }
}
