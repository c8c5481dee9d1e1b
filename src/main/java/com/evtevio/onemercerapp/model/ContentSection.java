/*
 * Groups a titled set of themes and topics with featured and hidden flags. The constructor stores
 * every argument through its setter, so each setter is the only place that writes its field. The
 * lists are kept by reference, so changes the caller makes to them show through getThemes and
 * getTopics.
 */
package com.evtevio.onemercerapp.model;

import java.util.ArrayList;

public class ContentSection {
    private String title;
    private ArrayList<ThemeItem> themes;
    private ArrayList<TopicItem> topics;
    private boolean featured = false;
    private boolean hidden = false;

    /**
     * No argument is checked; null lists are stored as given and returned unchanged by the
     * getters.
     */
    public ContentSection(String title, ArrayList<ThemeItem> themes, ArrayList<TopicItem> topics,
                          boolean featured, boolean hidden) {
        setTitle(title);
        setThemes(themes);
        setTopics(topics);
        setFeatured(featured);
        setHidden(hidden);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setThemes(ArrayList<ThemeItem> themes) {
        this.themes = themes;
    }

    public void setFeatured(boolean featured) {
        this.featured = featured;
    }

    public ArrayList<ThemeItem> getThemes() {
        return themes;
    }

    public void setTopics(ArrayList<TopicItem> topics) {
        this.topics = topics;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public ArrayList<TopicItem> getTopics() {
        return topics;
    }

    public boolean isFeatured() {
        return featured;
    }

    public boolean isHidden() {
        return hidden;
    }
}
