/*
 * Immutable pair of an int id and a title, set once in the constructor with no setters.
 */
package com.dorbenex.taropoud.models;

public class positionModel {
    private int id;
    private String title;

    public positionModel(int id, String title) {
        this.id = id;
        this.title = title;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
