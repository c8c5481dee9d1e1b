/*
 * Persists video entries in the table literally named VIDEO_TABLE_NAME, with VideoEntry as the row
 * model. videoValues supplies the columns for insert and update, readVideos rebuilds entries from
 * a cursor, and queryVideos picks a VIDEO_ID filter, an ID filter or the whole table. Unlike the
 * other tables, updates find their row by VIDEO_ID rather than by the ID kept in position.
 */
package com.evtevio.onemercerapp.database.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evtevio.onemercerapp.model.VideoEntry;

import java.util.ArrayList;

public class VideoTable {
    /**
     * This is the connection handed in by the owner; it is never closed here.
     */
    private SQLiteDatabase database;

    public VideoTable(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Expects the cursor on its first row and reads getCount() rows. Each flag is set only when its
     * column reads as "1", as videoValues stores a Boolean.
     */
    private ArrayList<VideoEntry> readVideos(Cursor cursor) {
        ArrayList<VideoEntry> videoList = new ArrayList<>();
        for (int i = 0; i < cursor.getCount(); i++) {
            VideoEntry modal = new VideoEntry();
            // ID goes into position but is not used for updates, which match on VIDEO_ID instead.
            modal.setPosition(cursor.getInt(cursor.getColumnIndex("ID")));
            modal.setVideoId(cursor.getString(cursor.getColumnIndex("VIDEO_ID")));
            modal.setTitle(cursor.getString(cursor.getColumnIndex("VIDEO_TITLE")));
            modal.setKickerTitle(cursor.getString(cursor.getColumnIndex("VIDEO_KICKER_TITLE")));
            modal.setDescription(cursor.getString(cursor.getColumnIndex("VIDEO_DESC")));
            modal.setThumbnailPath(cursor.getString(cursor.getColumnIndex("VIDEO_IMAGE_PATH")));
            modal.setDuration(cursor.getString(cursor.getColumnIndex("VIDEO_DURATION")));
            modal.setHeroBannerImage(cursor.getString(cursor.getColumnIndex("HERO_VIDEO_IMAGE_URL")));
            // The flags are read the same way videoValues writes them: BANNER_VIDEO to
            // bannerVideo, HOME_PAGE_VIDEO to selected, and VIDEO_LSITING_PAGE to viewed.
            if (cursor.getString(cursor.getColumnIndex("BANNER_VIDEO")).equals("1")) {
                modal.setBannerVideo(true);
            } else {
                modal.setBannerVideo(false);
            }
            if (cursor.getString(cursor.getColumnIndex("HOME_PAGE_VIDEO")).equals("1")) {
                modal.setSelected(true);
            } else {
                modal.setSelected(false);
            }
            if (cursor.getString(cursor.getColumnIndex("VIDEO_LSITING_PAGE")).equals("1")) {
                modal.setViewed(true);
            } else {
                modal.setViewed(false);
            }
            videoList.add(modal);
            // Advances after each row so the next pass reads the following one.
            cursor.moveToNext();
        }
        return videoList;
    }

    private ContentValues videoValues(VideoEntry item) {
        // ID is not put, so an update never rewrites the key column. Every other column, including
        // the three flags, is set from the item.
        ContentValues values = new ContentValues();
        values.put("VIDEO_ID", item.getVideoId());
        values.put("VIDEO_TITLE", item.getTitle());
        values.put("VIDEO_KICKER_TITLE", item.getKickerTitle());
        values.put("VIDEO_DESC", item.getDescription());
        values.put("VIDEO_IMAGE_PATH", item.getThumbnailPath());
        values.put("VIDEO_DURATION", item.getDuration());
        values.put("BANNER_VIDEO", item.isBannerVideo());
        values.put("HOME_PAGE_VIDEO", item.isSelected());
        values.put("VIDEO_LSITING_PAGE", item.isViewed());
        values.put("HERO_VIDEO_IMAGE_URL", item.getHeroBannerImage());
        return values;
    }

    public int insertVideo(VideoEntry item) {
        // Returns the new row id as an int, or -1 if the insert failed.
        return (int) database.insert("VIDEO_TABLE_NAME", null, videoValues(item));
    }

    // Returns null when no rows match or the query fails
    public ArrayList<VideoEntry> queryVideos(int id, String videoId) {
        String selectQuery;
        String[] selectionArgs = null;
        // Only an empty videoId is skipped. A string of spaces is not trimmed and still filters on
        // VIDEO_ID.
        if (videoId != null && videoId.length() > 0) {
            selectQuery = "SELECT * FROM VIDEO_TABLE_NAME WHERE VIDEO_ID = ?";
            selectionArgs = new String[]{videoId};
        } else if (id != 0) {
            // When no videoId is given, any non-zero id filters by ID, negative ones included.
            selectQuery = "SELECT * FROM VIDEO_TABLE_NAME WHERE ID =  '" + id + "' ";
        } else {
            // With neither filter given, every video is returned.
            selectQuery = "SELECT * FROM VIDEO_TABLE_NAME";
        }
        Cursor cursor = null;
        try {
            cursor = this.database.rawQuery(selectQuery, selectionArgs);
            // Positions the cursor on its first row for readVideos.
            cursor.moveToFirst();
            int count = 0;
            if (cursor.getCount() > 0) {
                count = cursor.getCount();
            }
            if (count > 0) {
                ArrayList<VideoEntry> readVideos = readVideos(cursor);
                if (cursor != null) {
                    cursor.close();
                }
                return readVideos;
            }
            if (cursor != null) {
                cursor.close();
            }
            return null;
        } catch (Exception e) {
            // Failures while querying or reading are printed and returned as null, the same as no
            // match.
            e.printStackTrace();
            if (cursor != null) {
                cursor.close();
            }
            return null;
        } catch (Throwable th) {
            // Other throwables close the cursor and are rethrown.
            if (cursor != null) {
                cursor.close();
            }
            throw th;
        }
    }

    public int updateVideo(VideoEntry item) {
        String videoId = item.getVideoId();
        // A null id matches no row
        if (videoId == null) {
            return 0;
        }
        // Every row with this VIDEO_ID gets the same values, so duplicates are all overwritten,
        // and the method returns how many rows changed. An empty id is still used and matches only
        // rows with an empty VIDEO_ID.
        return this.database.update("VIDEO_TABLE_NAME", videoValues(item), "VIDEO_ID = ?", new String[]{videoId});
    }
}
