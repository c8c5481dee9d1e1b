/*
 * Copies the id, description and language of the cursor's current row into an immutable object;
 * the cursor must already be positioned on a row.
 */
package com.akamai.android.sdk.model;

import android.database.Cursor;

/**
 * One row of the contentsource table.
 */
public class AnaContentSource {
    private final String id;
    private final String description;
    private final String language;

    public AnaContentSource(Cursor cursor) {
        id = getString(cursor, "_id");
        description = getString(cursor, "description");
        language = getString(cursor, "language");
    }

    private static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // A column missing from the cursor's projection gives null instead of a read at index -1.
        return index >= 0 ? cursor.getString(index) : null;
    }

    public String getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public String getLanguage() {
        return language;
    }
}
