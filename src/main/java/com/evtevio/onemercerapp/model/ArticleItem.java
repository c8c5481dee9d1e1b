/*
 * Describes one article from the home page content reply, with title, kicker, description, path,
 * hero flag, image URL, category and published date read by Gson from keys mostly prefixed
 * "article_". Five more fields (position, viewed, source, subtitle and selected) carry no
 * SerializedName and are changed through setters. No accessor checks its input.
 */
package com.evtevio.onemercerapp.model;

import com.google.gson.annotations.SerializedName;

public class ArticleItem {
    @SerializedName("article_title")
    private String title;
    @SerializedName("article_kickertitle")
    private String kickerTitle;
    @SerializedName("article_description")
    private String description;
    /**
     * Holds the same kind of value that ApiService.getArticleDetails sends as its "article_path"
     * query.
     */
    @SerializedName("article_path")
    private String path;
    /**
     * Unlike its neighbours, this key has no "article_" prefix, so the JSON must use exactly
     * "isHeroBanner"; if it is absent the flag stays false.
     */
    @SerializedName("isHeroBanner")
    private boolean heroBanner;
    @SerializedName("article_image_url")
    private String imageUrl;
    @SerializedName("article_category")
    private String category;
    /**
     * Stored as the raw string from the reply; this class does no date parsing.
     */
    @SerializedName("article_published_date")
    private String publishedDate;
    private int position;
    /**
     * These start values apply when the object is built through its no-arg constructor. Gson still
     * overwrites a field if the JSON has a key with the same name as the field.
     */
    private boolean viewed = false;
    private String source = "";
    private String subtitle = "";
    private boolean selected = false;

    public String getTitle() {
        return title;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setHeroBanner(boolean heroBanner) {
        this.heroBanner = heroBanner;
    }

    public String getKickerTitle() {
        return kickerTitle;
    }

    public void setKickerTitle(String kickerTitle) {
        this.kickerTitle = kickerTitle;
    }

    public void setViewed(boolean isViewed) {
        this.viewed = isViewed;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public boolean isHeroBanner() {
        return heroBanner;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getCategory() {
        return category;
    }

    public void setPublishedDate(String publishedDate) {
        this.publishedDate = publishedDate;
    }

    public String getPublishedDate() {
        return publishedDate;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public boolean isViewed() {
        return viewed;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getSource() {
        return source;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public int getPosition() {
        return position;
    }

    public boolean isSelected() {
        return selected;
    }
}
