package com.bravilia.android.objects;

/**
 * A content language of the app (table apps_languages): its id (also called its code), its name
 * and its ISO code, plus whether the user picked it.
 */
public class Language {

    private String id;
    private String name;
    private String isoCode;
    private boolean selected;

    public Language(String id, String name, String isoCode) {
        this.id = id;
        this.name = name;
        this.isoCode = isoCode;
    }

    public String getId() {
        return id;
    }

    public String getCode() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIsoCode() {
        return isoCode;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
