/*
 * Gson reads the getSearchResults reply into this class: matched articles under "articles_data", a
 * response code, and totalMatches. totalMatches is a string that can also be set, so parse it
 * before doing arithmetic with it.
 */
package com.evtevio.onemercerapp.search;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class SearchResponse {
    @SerializedName("articles_data")
    private ArrayList<SearchArticle> articles;
    @SerializedName("responseCode")
    private String responseCode;
    @SerializedName("totalMatches")
    private String totalMatches;

    public ArrayList<SearchArticle> getArticles() {
        return articles;
    }

    public void setTotalMatches(String totalMatches) {
        this.totalMatches = totalMatches;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public String getTotalMatches() {
        return totalMatches;
    }
}
