/*
 * Stores and loads podcast entries in POD_CAST_TABLE, using VideoItem as the row model.
 * podCastValues gives the columns written by both insert and update, and readPodCasts rebuilds
 * items from a cursor. queryPodCasts chooses a VIDEO_ID filter, an ID filter or the whole table
 * before reading. The row ID travels in the item's position, which updatePodCast uses to find the
 * row again.
 */
package com.evtevio.onemercerapp.database.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evtevio.onemercerapp.model.VideoItem;

import java.util.ArrayList;

public class PodCastTable {
    /**
     * This is the connection passed in by the owner; it is kept for the life of the object and
     * never closed here.
     */
    private SQLiteDatabase database;

    public PodCastTable(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Same cursor contract as the other tables: starts on the first row and reads getCount() rows.
     * IS_HERO_VIDEO maps to featured only when it reads as "1", as podCastValues stores a Boolean.
     */
    private ArrayList<VideoItem> readPodCasts(Cursor cursor) {
        ArrayList<VideoItem> videoList = new ArrayList<>();
        for (int i = 0; i < cursor.getCount(); i++) {
            VideoItem modal = new VideoItem();
            // ID is copied into position so that updatePodCast can locate this row later.
            modal.setPosition(cursor.getInt(cursor.getColumnIndex("ID")));
            modal.setVideoId(cursor.getString(cursor.getColumnIndex("VIDEO_ID")));
            modal.setTitle(cursor.getString(cursor.getColumnIndex("VIDEO_TITLE")));
            modal.setDescription(cursor.getString(cursor.getColumnIndex("VIDEO_DESC")));
            modal.setThumbnailPath(cursor.getString(cursor.getColumnIndex("VIDEO_IMAGE_PATH")));
            modal.setDuration(cursor.getString(cursor.getColumnIndex("VIDEO_DURATION")));
            modal.setHeroBannerImage(cursor.getString(cursor.getColumnIndex("HERO_VIDEO_IMAGE_URL")));
            if (cursor.getString(cursor.getColumnIndex("IS_HERO_VIDEO")).equals("1")) {
                modal.setFeatured(true);
            } else {
                modal.setFeatured(false);
            }
            videoList.add(modal);
            cursor.moveToNext();
        }
        return videoList;
    }

    private ContentValues podCastValues(VideoItem item) {
        // ID is left out, so an update keeps the row's key and every other column is overwritten
        // from the item.
        ContentValues values = new ContentValues();
        values.put("VIDEO_ID", item.getVideoId());
        values.put("VIDEO_TITLE", item.getTitle());
        values.put("VIDEO_DESC", item.getDescription());
        values.put("VIDEO_IMAGE_PATH", item.getThumbnailPath());
        values.put("VIDEO_DURATION", item.getDuration());
        values.put("IS_HERO_VIDEO", item.isFeatured());
        values.put("HERO_VIDEO_IMAGE_URL", item.getHeroBannerImage());
        return values;
    }

    public int insertPodCast(VideoItem item) {
        // Returns the new row id cast to int, or -1 if the insert failed.
        return (int) database.insert("POD_CAST_TABLE", null, podCastValues(item));
    }

    // Returns null when no rows match or the query fails
    public ArrayList<VideoItem> queryPodCasts(int id, String videoId) {
        String selectQuery = "SELECT * FROM POD_CAST_TABLE";
        String[] selectionArgs = null;
        // Any non-null videoId filters, including an empty string, which then matches only rows
        // with an empty VIDEO_ID. In that case id is ignored.
        if (videoId != null) {
            selectQuery = "SELECT * FROM POD_CAST_TABLE WHERE VIDEO_ID = ?";
            selectionArgs = new String[]{videoId};
        } else if (id != 0) {
            // Any non-zero id filters, negative ones too. With id 0 and a null videoId, every
            // podcast is returned.
            selectQuery = "SELECT * FROM POD_CAST_TABLE WHERE ID =  '" + id + "' ";
        }
        Cursor cursor = null;
        try {
            cursor = this.database.rawQuery(selectQuery, selectionArgs);
            // Leaves the cursor on its first row, where readPodCasts starts reading.
            cursor.moveToFirst();
            int count = 0;
            if (cursor.getCount() > 0) {
                count = cursor.getCount();
            }
            if (count > 0) {
                ArrayList<VideoItem> readPodCasts = readPodCasts(cursor);
                if (cursor != null) {
                    cursor.close();
                }
                return readPodCasts;
            }
            if (cursor != null) {
                cursor.close();
            }
            return null;
        } catch (Exception e) {
            // Errors while querying or reading are printed and reported as null, just like an
            // empty result.
            e.printStackTrace();
            if (cursor != null) {
                cursor.close();
            }
            return null;
        } catch (Throwable th) {
            // Throwables that are not Exceptions still close the cursor, then propagate.
            if (cursor != null) {
                cursor.close();
            }
            throw th;
        }
    }

    public int updatePodCast(VideoItem item) {
        // The row is matched on ID equal to the item's position. Returns the number of rows
        // changed, which is 0 when no row has that ID.
        return this.database.update("POD_CAST_TABLE", podCastValues(item), "ID = " + item.getPosition(), null);
    }
}
