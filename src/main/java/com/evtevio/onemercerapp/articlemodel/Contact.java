/*
 * Gson model that pairs a contact's path with its type string, read through plain getters.
 */
package com.evtevio.onemercerapp.articlemodel;

import com.google.gson.annotations.SerializedName;

public class Contact {

    @SerializedName("contact_path")
    private String path;

    @SerializedName("contact_type")
    private String type;

    public String getPath() {
        return path;
    }

    public String getType() {
        return type;
    }
}
