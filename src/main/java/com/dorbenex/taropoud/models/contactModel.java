package com.dorbenex.taropoud.models;

/**
 * Holds one contact entry as an int id, a title, a value and an int type, with plain accessors and
 * no checks.
 */
public class contactModel {
    private int id;
    private String title;
    private String value;
    /**
     * type is a bare int, and no constants here name its values.
     */
    private int type;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
