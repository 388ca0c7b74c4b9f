package com.dorbenex.taropoud.models;

/**
 * Holds one feature definition as plain fields, each with a getter and setter that store and
 * return values unchanged.
 */
public class featuresModel {
    private int id;
    private String title;
    private String kind;
    /**
     * show, kind and filter are free text with no allowed values checked.
     */
    private String show;
    /**
     * items is one raw String; any list inside it is not split here.
     */
    private String items;
    /**
     * is_mandatory reads false until set.
     */
    private boolean is_mandatory;
    private String filter;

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

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public String getShow() {
        return show;
    }

    public void setShow(String show) {
        this.show = show;
    }

    public String getItems() {
        return items;
    }

    public void setItems(String items) {
        this.items = items;
    }

    public boolean getIs_mandatory() {
        return is_mandatory;
    }

    public void setIs_mandatory(boolean is_mandatory) {
        this.is_mandatory = is_mandatory;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }
}
