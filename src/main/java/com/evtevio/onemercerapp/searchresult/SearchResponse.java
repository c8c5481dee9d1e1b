/*
 * Gson model of a search result page: a list of article items, with the total match count and
 * response code kept as strings. Unlike Article's version, getTotalMatches here returns null or
 * blank values unchanged.
 */
package com.evtevio.onemercerapp.searchresult;

import com.google.gson.annotations.SerializedName;

import com.evtevio.onemercerapp.model.ArticleItem;

import java.util.ArrayList;

public class SearchResponse {

    @SerializedName("articles")
    private ArrayList<ArticleItem> articles;

    @SerializedName("totalMatches")
    private String totalMatches;

    @SerializedName("responseCode")
    private String responseCode;

    public ArrayList<ArticleItem> getArticles() {
        return articles;
    }

    public String getTotalMatches() {
        return totalMatches;
    }

    public String getResponseCode() {
        return responseCode;
    }
}
