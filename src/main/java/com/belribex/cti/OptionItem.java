/*
 * Holds the fixed data for one row of an options list: a drawable resource id, a title and a
 * description. All three are set at construction and read only through the getters.
 */
package com.belribex.cti;

/**
 * One row of OptionsDialog: a title, an optional description and an optional drawable id.
 */
public class OptionItem {
    private int icon;
    private String title;
    private String description;

    public OptionItem(int icon, String title, String description) {
        this.icon = icon;
        this.title = title;
        this.description = description;
    }

    public int getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
