/*
 * Keeps the saved-for-later list in SAVED_LATER_TABLE, where each row points at an article, a
 * video or a podcast through the ART_ID, VIDEO_ROW_ID and PODCAST_ID columns. Rows travel as
 * Insets objects: left holds the row ID, top the article id, right the video row id and bottom the
 * podcast id. querySavedLater and deleteSavedLater both take a type string that chooses which
 * column an id is compared with. The two methods map unrecognised strings differently.
 */
package com.evtevio.onemercerapp.database.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.evtevio.onemercerapp.model.Insets;
import com.evtevio.onemercerapp.util.AppUtils;

import java.util.ArrayList;

public class SavedForLaterTable {
    private SQLiteDatabase database;

    public SavedForLaterTable(SQLiteDatabase database) {
        this.database = database;
    }

    private ArrayList<Insets> readSavedLater(Cursor cursor) {
        // Reads from the row the caller already moved to and advances once per row, so the cursor
        // must start on its first row.
        ArrayList<Insets> savedItems = new ArrayList<>();
        for (int i = 0; i < cursor.getCount(); i++) {
            Insets savedItem = new Insets();
            savedItem.setLeft(cursor.getInt(cursor.getColumnIndex("ID")));
            savedItem.setTop(cursor.getInt(cursor.getColumnIndex("ART_ID")));
            savedItem.setRight(cursor.getInt(cursor.getColumnIndex("VIDEO_ROW_ID")));
            savedItem.setBottom(cursor.getInt(cursor.getColumnIndex("PODCAST_ID")));
            savedItems.add(savedItem);
            cursor.moveToNext();
        }
        return savedItems;
    }

    private ContentValues savedLaterValues(Insets item) {
        // left is not written, so the row ID comes from the table. A zero in top, right or bottom
        // is stored as it is; for ART_ID, zero is the value the home page query leaves out.
        ContentValues values = new ContentValues();
        values.put("ART_ID", item.getTop());
        values.put("PODCAST_ID", item.getBottom());
        values.put("VIDEO_ROW_ID", item.getRight());
        return values;
    }

    public int countSavedLater() {
        int savedLaterCount = 0;
        // Counts by fetching every row. An error here is not caught and reaches the caller.
        Cursor cursor = this.database.rawQuery("SELECT * FROM " + "SAVED_LATER_TABLE", null);
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            savedLaterCount = cursor.getCount();
        }
        cursor.close();
        return savedLaterCount;
    }

    public int deleteSavedLater(int primaryKeyId, String articleVideo) {
        int deleted;
        // articleVideo must be non-null, or equalsIgnoreCase throws NullPointerException. Matching
        // ignores case, so "video" and "VIDEO" both delete by VIDEO_ROW_ID.
        if (articleVideo.equalsIgnoreCase("Article")) {
            deleted = this.database.delete("SAVED_LATER_TABLE", "ART_ID = " + primaryKeyId, null);
        } else if (articleVideo.equalsIgnoreCase("Video")) {
            deleted = this.database.delete("SAVED_LATER_TABLE", "VIDEO_ROW_ID = " + primaryKeyId, null);
        } else if (articleVideo.equalsIgnoreCase("Pod cast title")) {
            deleted = this.database.delete("SAVED_LATER_TABLE", "PODCAST_ID = " + primaryKeyId, null);
        } else {
            // Any other text, including an empty string, deletes by the row's own ID. For example,
            // ("Podcast", 4) removes the row whose ID is 4, not the one with PODCAST_ID 4, because
            // only "Pod cast title" selects PODCAST_ID.
            deleted = this.database.delete("SAVED_LATER_TABLE", "ID = " + primaryKeyId, null);
        }
        AppUtils.log("Saved_For_Later_Record_DELETED:" + deleted, Log.VERBOSE);
        return deleted;
    }

    public int insertSavedLater(Insets item) {
        // Returns the new row id, or -1 if the insert failed.
        return (int) this.database.insert("SAVED_LATER_TABLE", null, savedLaterValues(item));
    }

    // Returns null when no rows match or the query fails
    public ArrayList<Insets> querySavedLater(int id, String articleVideo, boolean isHomePage, boolean sortDescending) {
        Cursor cursor = null;
        String selectQuery = "SELECT * FROM SAVED_LATER_TABLE";
        // A null or blank type skips to the id and sort checks below.
        if (articleVideo != null && articleVideo.trim().length() > 0) {
            if (articleVideo.equalsIgnoreCase("Article")) {
                // When isHomePage is set, id is ignored and every row with a non-zero ART_ID is
                // returned.
                if (isHomePage) {
                    selectQuery = "SELECT * FROM SAVED_LATER_TABLE WHERE ART_ID != 0";
                } else {
                    selectQuery = "SELECT * FROM SAVED_LATER_TABLE WHERE ART_ID =  '" + id + "' ";
                }
            } else if (articleVideo.equalsIgnoreCase("Video")) {
                selectQuery = "SELECT * FROM SAVED_LATER_TABLE WHERE VIDEO_ROW_ID =  '" + id + "' ";
            } else {
                // Any other non-blank type filters on PODCAST_ID. For example, ("Podcast", 7)
                // selects rows with PODCAST_ID 7, where deleteSavedLater would match ID 7 instead.
                selectQuery = "SELECT * FROM SAVED_LATER_TABLE WHERE PODCAST_ID =  '" + id + "' ";
            }
        } else if (id != 0) {
            // With no type given, a non-zero id matches the row's own ID.
            selectQuery = "SELECT * FROM SAVED_LATER_TABLE WHERE ID =  '" + id + "' ";
        } else if (sortDescending) {
            // Reached only with no type and id 0, and returns the highest IDs first. Without
            // sortDescending, every row comes back in the default order.
            selectQuery = "SELECT * FROM SAVED_LATER_TABLE ORDER BY ID DESC";
        }
        try {
            cursor = this.database.rawQuery(selectQuery, null);
            cursor.moveToFirst();
            int count = 0;
            if (cursor.getCount() > 0) {
                count = cursor.getCount();
            }
            if (count > 0) {
                ArrayList<Insets> readSavedLater = readSavedLater(cursor);
                if (cursor != null) {
                    cursor.close();
                }
                return readSavedLater;
            }
            if (cursor != null) {
                cursor.close();
            }
            return null;
        } catch (Exception e) {
            // Query or read errors are printed and returned as null, which looks the same as no
            // match.
            e.printStackTrace();
            if (cursor != null) {
                cursor.close();
            }
            return null;
        } catch (Throwable th) {
            // Throwables that are not Exceptions close the cursor and propagate.
            if (cursor != null) {
                cursor.close();
            }
            throw th;
        }
    }
}
