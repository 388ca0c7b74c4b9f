package com.dorbenex.taropoud.models;

/**
 * Holds one user's profile and store details as private fields behind getters and setters that
 * store and return values unchanged, with no checks or defaults beyond Java's 0, false and null.
 */
public class userModel {
    private int id;
    private String avatar;
    private String first_name;
    private String last_name;
    /**
     * name is its own field; nothing here builds it from first_name and last_name or keeps them in
     * step.
     */
    private String name;
    /**
     * cellphone and national_code are Strings, so leading zeros are kept and no format is checked.
     */
    private String cellphone;
    private String national_code;
    private String email;
    private String gender;
    private boolean is_active;
    private String address;
    private String job;
    /**
     * The store_ fields hold store data on the same object as the person's details, and each reads
     * null until set.
     */
    private String store_title;
    private String store_description;
    private String store_type;
    /**
     * store_header_img and avatar are Strings; no image is loaded or checked here.
     */
    private String store_header_img;

    public int getId() {
        return id;
    }

    /**
     * Any int id is accepted, including 0, which is also the value before any set.
     */
    public void setId(int id) {
        this.id = id;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getFirst_name() {
        return first_name;
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public String getLast_name() {
        return last_name;
    }

    public void setLast_name(String last_name) {
        this.last_name = last_name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCellphone() {
        return cellphone;
    }

    public void setCellphone(String cellphone) {
        this.cellphone = cellphone;
    }

    public String getNational_code() {
        return national_code;
    }

    public void setNational_code(String national_code) {
        this.national_code = national_code;
    }

    public String getEmail() {
        return email;
    }

    /**
     * setEmail stores the text as given, with no format check.
     */
    public void setEmail(String email) {
        this.email = email;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setIs_active(boolean is_active) {
        this.is_active = is_active;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getJob() {
        return job;
    }

    public void setJob(String job) {
        this.job = job;
    }

    public String getStore_title() {
        return store_title;
    }

    public void setStore_title(String store_title) {
        this.store_title = store_title;
    }

    public String getStore_description() {
        return store_description;
    }

    public void setStore_description(String store_description) {
        this.store_description = store_description;
    }

    public String getStore_type() {
        return store_type;
    }

    public void setStore_type(String store_type) {
        this.store_type = store_type;
    }

    public String getStore_header_img() {
        return store_header_img;
    }

    public void setStore_header_img(String store_header_img) {
        this.store_header_img = store_header_img;
    }
}
