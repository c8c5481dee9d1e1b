/*
 * A theme with title, category and image URL, read by Gson from "theme_"-prefixed keys; a missing
 * key leaves its field null. The setters overwrite fields without checks, and HomePageContent and
 * ContentSection hold lists of this type.
 */
package com.evtevio.onemercerapp.model;

import com.google.gson.annotations.SerializedName;

public class ThemeItem {
    @SerializedName("theme_title")
    private String title;
    @SerializedName("theme_category")
    private String category;
    @SerializedName("theme_image_url")
    private String imageUrl;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
