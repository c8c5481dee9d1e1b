/*
 * Gson reads the getPrivacyTnC reply into this class: the page body as a list of
 * ArticleContentItem under "page_info", plus a response code string. A missing list stays null.
 */
package com.evtevio.onemercerapp.privacy;

import com.google.gson.annotations.SerializedName;
import com.evtevio.onemercerapp.articlemodel.ArticleContentItem;

import java.util.ArrayList;

public class PrivacyPageResponse {

    @SerializedName("page_info")
    private ArrayList<ArticleContentItem> pageInfo;

    @SerializedName("responseCode")
    private String responseCode;

    public String getResponseCode() {
        return responseCode;
    }

    public ArrayList<ArticleContentItem> getPageInfo() {
        return pageInfo;
    }

}
