// Stand-in for the Brightcove player SDK (com.brightcove.player), which is not served here.
// Only what the app calls: the id and the property map ("duration" Integer ms, "stillImageUri").
package com.brightcove.player.model;

import java.util.Map;

public class Video {

    private final Map<String, Object> properties;

    public Video(Map<String, Object> properties) {
        this.properties = properties;
    }

    public String getId() {
        return (String) properties.get("id");
    }

    public Map<String, Object> getProperties() {
        return properties;
    }
}
