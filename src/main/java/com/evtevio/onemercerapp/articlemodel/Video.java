/*
 * Gson model holding one video's identifier from the "video_id" key.
 */
package com.evtevio.onemercerapp.articlemodel;

import com.google.gson.annotations.SerializedName;

public class Video {

    @SerializedName("video_id")
    private String videoId;

    public String getVideoId() {
        return videoId;
    }
}
