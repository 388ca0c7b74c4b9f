package com.dorbenex.taropoud.models;

/**
 * Holds one category as private fields behind getters and setters that store and return values
 * unchanged. Ints read 0 and Strings read null until set, and nothing checks values or links
 * fields together.
 */
public class categoryModel {
    private int id;
    private String title;
    private String slug;
    /**
     * parent is a String while id is an int, so comparing them needs a conversion.
     */
    private String parent;
    private String icon;
    /**
     * features is one raw String; this class does not parse it.
     */
    private String features;
    private String description;
    private String hint;
    private int childs;
    private String placeholder;
    /**
     * price and discount_price are plain ints with no check between them, so a discount_price
     * above price is stored as given.
     */
    private int price;
    private int discount_price;

    public int getId() {
        return id;
    }

    /**
     * Any int is accepted as id, including 0, the value before any set.
     */
    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSlug() {
        return slug;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getFeatures() {
        return features;
    }

    public void setFeatures(String features) {
        this.features = features;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public int getChilds() {
        return childs;
    }

    public void setChilds(int childs) {
        this.childs = childs;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public int getDiscount_price() {
        return discount_price;
    }

    public void setDiscount_price(int discount_price) {
        this.discount_price = discount_price;
    }
}
