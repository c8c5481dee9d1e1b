/*
 * Gson maps an article response onto this model: body content items, videos and authors as lists,
 * and title, description, image URL, date, path and response metadata as strings. The getters
 * return fields unchanged, except for the match count and article index, which turn a null or
 * blank value into an empty string.
 */
package com.evtevio.onemercerapp.articlemodel;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Article {

    @SerializedName("article_content")
    private ArrayList<ArticleContentItem> articleContent;

    @SerializedName("videos")
    private ArrayList<Video> videos;

    @SerializedName("article_title")
    private String title;

    @SerializedName("article_description")
    private String description;

    @SerializedName("article_image_url")
    private String imageUrl;

    @SerializedName("article_published_date")
    private String publishedDate;

    @SerializedName("article_path")
    private String path;

    /**
     * Kept as the string sent in the JSON; if the key is absent, Gson leaves it null.
     */
    @SerializedName("responseCode")
    private String responseCode;

    @SerializedName("authors")
    private ArrayList<Author> authors;

    @SerializedName("totalMatches")
    private String totalMatches;

    @SerializedName("currentArticleIndex")
    private String currentArticleIndex;

    public ArrayList<ArticleContentItem> getArticleContent() {
        return articleContent;
    }

    public ArrayList<Video> getVideos() {
        return videos;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getPublishedDate() {
        return publishedDate;
    }

    public String getPath() {
        return path;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public ArrayList<Author> getAuthors() {
        return authors;
    }

    /**
     * A null or whitespace-only value such as "  " yields ""; any other value comes back
     * untrimmed, so " 12 " stays " 12 ".
     */
    public String getTotalMatches() {
        return (totalMatches != null && totalMatches.trim().length() > 0) ? totalMatches :"";
    }

    /**
     * Follows the same rule as getTotalMatches, so callers never get null here.
     */
    public String getCurrentArticleIndex() {
        return (currentArticleIndex != null && currentArticleIndex.trim().length()>0)?currentArticleIndex:"";
    }
}
