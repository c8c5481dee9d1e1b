/*
 * Gson reads the getBrightcoveData reply into this class: a list of video entries under
 * "videos_data", plus a total count and a response code. Both of those are kept as strings, and
 * any key missing from the JSON leaves its field null.
 */
package com.evtevio.onemercerapp.brightcove;

import com.google.gson.annotations.SerializedName;
import com.evtevio.onemercerapp.model.VideoEntry;

import java.util.ArrayList;

public class BrightcoveVideoResponse {
    @SerializedName("videos_data")
    private ArrayList<VideoEntry> videos;
    @SerializedName("totalResult")
    private String totalResult;
    @SerializedName("responseCode")
    private String responseCode;

    public ArrayList<VideoEntry> getVideos() {
        return videos;
    }

    public String getTotalResult() {
        return totalResult;
    }

    public String getResponseCode() {
        return responseCode;
    }
}
