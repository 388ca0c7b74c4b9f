/*
 * Holds one ad's data as private fields behind getters and setters that store and return values
 * without checks, copies or defaults. Category, province, city and state each keep both a display
 * text and an int id, while structured data such as gallery, features and filters stays as raw
 * strings.
 */
package com.dorbenex.taropoud.models;

public class adsModel {
    private int id;
    private String title;
    private String description;
    private String category;
    /**
     * The int ids read 0 until set, while the String fields read null.
     */
    private int category_id;
    private String category_parent;
    private String province;
    private int province_id;
    private String city;
    private int city_id;
    private String neighbour;
    private String image;
    /**
     * gallery is one String; this class does not split or parse it.
     */
    private String gallery;
    private String mobile;
    private String type;
    private String phone;
    /**
     * created, accepted and total_view are kept as text, so no date or number parsing happens
     * here.
     */
    private String created;
    private String accepted;
    private String total_view;
    private String state;
    private int state_id;
    /**
     * hint and placeholder are stored per ad; categoryModel carries fields with the same names.
     */
    private String hint;
    private String placeholder;
    /**
     * features and filters are raw strings with no parsing in this class.
     */
    private String features;
    private String filters;
    /**
     * user_roles is one String, not a list.
     */
    private String user_roles;

    public int getId() {
        return id;
    }

    /**
     * Any int is accepted, including 0 or a negative value; no range is checked.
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * Returns 0 when no id was set, the same value a real id of 0 would give.
     */
    public int getCategory_id() {
        return category_id;
    }

    public void setCategory_id(int category_id) {
        this.category_id = category_id;
    }

    public String getCategory_parent() {
        return category_parent;
    }

    public void setCategory_parent(String category_parent) {
        this.category_parent = category_parent;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public int getProvince_id() {
        return province_id;
    }

    public void setProvince_id(int province_id) {
        this.province_id = province_id;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public int getCity_id() {
        return city_id;
    }

    public void setCity_id(int city_id) {
        this.city_id = city_id;
    }

    public void setNeighbour(String neighbour) {
        this.neighbour = neighbour;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getGallery() {
        return gallery;
    }

    public void setGallery(String gallery) {
        this.gallery = gallery;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    /**
     * type is free text; no set of allowed values is checked here.
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * phone and mobile are two separate Strings, and neither is validated nor formatted.
     */
    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public void setAccepted(String accepted) {
        this.accepted = accepted;
    }

    public void setTotal_view(String total_view) {
        this.total_view = total_view;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    /**
     * state and state_id are set separately, so nothing keeps the text and the id in step.
     */
    public int getState_id() {
        return state_id;
    }

    public void setState_id(int state_id) {
        this.state_id = state_id;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }

    public String getFeatures() {
        return features;
    }

    public void setFeatures(String features) {
        this.features = features;
    }

    public String getFilters() {
        return filters;
    }

    public void setFilters(String filters) {
        this.filters = filters;
    }

    public String getUser_roles() {
        return user_roles;
    }

    public void setUser_roles(String user_roles) {
        this.user_roles = user_roles;
    }
}
