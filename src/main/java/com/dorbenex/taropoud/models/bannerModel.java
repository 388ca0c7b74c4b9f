package com.dorbenex.taropoud.models;

/**
 * Holds the text of one banner in five String fields behind plain accessors with no checks or
 * defaults; only some fields have getters, so the others can be set but not read back here.
 */
public class bannerModel {
    private String ads;
    private String description;
    private String mobile_img;
    private String title;
    private String url;

    public String getAds() {
        return ads;
    }

    public void setAds(String ads) {
        this.ads = ads;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getMobile_img() {
        return mobile_img;
    }

    public void setMobile_img(String mobile_img) {
        this.mobile_img = mobile_img;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
