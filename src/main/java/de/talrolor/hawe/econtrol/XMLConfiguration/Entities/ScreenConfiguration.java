package de.talrolor.hawe.econtrol.XMLConfiguration.Entities;

import java.util.List;

/**
 * Holds the categories of one screen of screens.xml
 */
public class ScreenConfiguration {
    /**
     * Name of the screen
     */
    public String screenName = null;

    private List<Category> categories;

    public ScreenConfiguration(List<Category> newCategories) {
        this.categories = newCategories;
    }

    public List<Category> getCategories() {
        return categories;
    }

    public String toString() {
        return "{Screen: \"" + screenName + "\" Categories: " + categories + "}\n";
    }
}
