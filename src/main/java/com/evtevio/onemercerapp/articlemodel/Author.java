/*
 * Gson model of one article author: name, title, description and image URL as strings, plus a list
 * of contact entries. The getters return the mapped fields as they are, or null where the JSON had
 * no such key.
 */
package com.evtevio.onemercerapp.articlemodel;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Author {

    @SerializedName("author_description")
    private String description;

    @SerializedName("author_image")
    private String imageUrl;

    @SerializedName("author_name")
    private String name;

    @SerializedName("author_title")
    private String title;

    /**
     * Filled from the "contact" array; it is null if the key is missing.
     */
    @SerializedName("contact")
    private ArrayList<Contact> contacts;

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public ArrayList<Contact> getContacts() {
        return contacts;
    }
}
