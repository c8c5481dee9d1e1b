/*
 * Holds one video read by Gson using the same JSON keys as VideoEntry for id, title, description,
 * thumbnail, duration and hero banner image, but it has no kicker title or banner flag. position,
 * featured and hero carry no SerializedName and are set by setters; they start at 0, false and
 * false. It is Serializable, and all its field types are serializable.
 */
package com.evtevio.onemercerapp.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class VideoItem implements Serializable {
    @SerializedName("video_id")
    private String videoId;
    @SerializedName("video_title")
    private String title;
    @SerializedName("video_description")
    private String description;
    @SerializedName("video_thumbnail_image_path")
    private String thumbnailPath;
    /**
     * Kept as the string the reply carries; no parsing happens here.
     */
    @SerializedName("video_duration")
    private String duration;
    @SerializedName("hero_video_banner_image")
    private String heroBannerImage;
    private int position;
    /**
     * featured and hero are independent flags; setFeatured and setHero each change only their own
     * field.
     */
    private boolean featured;
    private boolean hero;

    public String getVideoId() {
        return videoId;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public void setFeatured(boolean featured) {
        this.featured = featured;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setHero(boolean hero) {
        this.hero = hero;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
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

    public int getPosition() {
        return position;
    }

    public boolean isFeatured() {
        return featured;
    }

    public boolean isHero() {
        return hero;
    }
}
