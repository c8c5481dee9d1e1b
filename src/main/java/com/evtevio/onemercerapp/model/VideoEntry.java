/*
 * Describes one video parsed by Gson from "video_"-prefixed keys plus a hero banner image and an
 * "isBannerVideo" flag; BrightcoveVideoResponse and HomePageContent both hold lists of it. Four
 * more fields (selected, viewed, position and watched) carry no SerializedName and are set through
 * setters. It is Serializable, and every field type here is a string, boolean or int, so the whole
 * object can go through Java serialization.
 */
package com.evtevio.onemercerapp.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so Java derives one from the class structure. Adding, removing
 * or renaming fields changes the identifier that deserialization checks.
 */
public class VideoEntry implements Serializable {
    @SerializedName("video_id")
    private String videoId;
    @SerializedName("video_title")
    private String title;
    @SerializedName("video_kicker_title")
    private String kickerTitle;
    @SerializedName("video_description")
    private String description;
    @SerializedName("video_thumbnail_image_path")
    private String thumbnailPath;
    /**
     * Kept as the raw string from the reply; nothing here parses or validates the duration.
     */
    @SerializedName("video_duration")
    private String duration;
    @SerializedName("hero_video_banner_image")
    private String heroBannerImage;
    /**
     * This key drops the "video_" prefix and must match "isBannerVideo" exactly; if it is missing
     * from the JSON the flag stays false.
     */
    @SerializedName("isBannerVideo")
    private boolean bannerVideo;
    /**
     * selected, viewed and watched are three separate flags with their own setters; setting one
     * never changes the others.
     */
    private boolean selected = false;
    private boolean viewed = false;
    private int position;
    private boolean watched = false;

    public String getVideoId() {
        return videoId;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public void setBannerVideo(boolean bannerVideo) {
        this.bannerVideo = bannerVideo;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getKickerTitle() {
        return kickerTitle;
    }

    public void setKickerTitle(String kickerTitle) {
        this.kickerTitle = kickerTitle;
    }

    public void setViewed(boolean viewed) {
        this.viewed = viewed;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setWatched(boolean watched) {
        this.watched = watched;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getHeroBannerImage() {
        return heroBannerImage;
    }

    public void setHeroBannerImage(String heroBannerImage) {
        this.heroBannerImage = heroBannerImage;
    }

    public boolean isBannerVideo() {
        return bannerVideo;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isViewed() {
        return viewed;
    }

    public int getPosition() {
        return position;
    }

    public boolean isWatched() {
        return watched;
    }
}
