/*
 * Gson reads the getHomePageContent reply into this class: article, video and theme lists under
 * "articles_data", "videos_data" and "themes_data", plus a response code string. Any list missing
 * from the JSON stays null, so check each one before iterating.
 */
package com.evtevio.onemercerapp.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class HomePageContent {
    @SerializedName("articles_data")
    private ArrayList<ArticleItem> articles;
    @SerializedName("videos_data")
    private ArrayList<VideoEntry> videos;
    @SerializedName("themes_data")
    private ArrayList<ThemeItem> themes;
    @SerializedName("responseCode")
    private String responseCode;

    public ArrayList<ArticleItem> getArticles() {
        return articles;
    }

    public ArrayList<VideoEntry> getVideos() {
        return videos;
    }

    public ArrayList<ThemeItem> getThemes() {
        return themes;
    }

    public String getResponseCode() {
        return responseCode;
    }
}
