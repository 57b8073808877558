/*
 * Serializable holder of a code, name, description and extra string, set together by the
 * constructor and changeable one at a time; values are stored as given with no checks.
 */
package com.bravilia.android.objects;

import java.io.Serializable;

public class Option implements Serializable {

    private String code;
    private String name;
    private String description;
    private String extra;

    /**
     * Nothing is validated, so any argument may be null.
     */
    public Option(String code, String name, String description, String extra) {
        this.code = code;
        this.name = name;
        this.description = description;
        this.extra = extra;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getExtra() {
        return extra;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
