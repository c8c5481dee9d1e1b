package com.evtevio.onemercerapp.articlemodel;

import com.google.gson.annotations.SerializedName;

/**
 * One block of an article or page body: its type (an HtmlTags name), its content and its style.
 * Each is null when its key is absent.
 */
public class ArticleContentItem {

    @SerializedName("type")
    private String type;

    @SerializedName("content")
    private String content;

    @SerializedName("style")
    private String style;

    public String getType() {
        return type;
    }

    public String getContent() {
        return content;
    }

    public String getStyle() {
        return style;
    }
}
