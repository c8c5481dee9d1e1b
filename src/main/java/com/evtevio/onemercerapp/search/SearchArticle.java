/*
 * One article in a search reply, read by Gson from "article_"-prefixed keys for title,
 * description, path, image URL and published date. position, selected, tag, source and viewed
 * carry no SerializedName. When the object is built through its no-arg constructor they start at
 * 0, false, "", "" and false.
 */
package com.evtevio.onemercerapp.search;

import com.google.gson.annotations.SerializedName;

public class SearchArticle {
    @SerializedName("article_title")
    private String title;
    @SerializedName("article_description")
    private String description;
    @SerializedName("article_path")
    private String path;
    @SerializedName("article_image_url")
    private String imageUrl;
    @SerializedName("article_published_date")
    private String publishedDate;
    /**
     * This class has no setter for position, so it stays 0 unless the parsed JSON has a "position"
     * key.
     */
    private int position;
    private boolean selected = false;
    private String tag = "";
    private String source = "";
    private boolean viewed = false;

    public String getTitle() {
        return title;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setViewed(boolean viewed) {
        this.viewed = viewed;
    }

    public String getDescription() {
        return description;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getPath() {
        return path;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getPublishedDate() {
        return publishedDate;
    }

    public String getTag() {
        return tag;
    }

    public String getSource() {
        return source;
    }

    public int getPosition() {
        return position;
    }

    public boolean isViewed() {
        return viewed;
    }
}
