/*
 * Routes every insert, query, update and delete for articles, podcasts, videos and saved-for-later
 * entries to one of four table objects. The constructor builds all four around a single
 * SQLiteDatabase. Each method passes its arguments through unchanged and returns the table's
 * result as it is, so a null from an empty query or a -1 from a failed insert reaches the caller
 * directly.
 */
package com.evtevio.onemercerapp.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.evtevio.onemercerapp.OneMercerApp;
import com.evtevio.onemercerapp.model.ArticleItem;
import com.evtevio.onemercerapp.model.Insets;
import com.evtevio.onemercerapp.model.VideoEntry;
import com.evtevio.onemercerapp.model.VideoItem;
import com.evtevio.onemercerapp.database.tables.ArticleTable;
import com.evtevio.onemercerapp.database.tables.PodCastTable;
import com.evtevio.onemercerapp.database.tables.SavedForLaterTable;
import com.evtevio.onemercerapp.database.tables.VideoTable;

import java.util.ArrayList;

/**
 * Facade over the four table classes. All of them share the one writable database taken from the
 * app's DatabaseHelper, so every read and write goes through the same connection.
 */
public class DataStore {
    /**
     * Each table field is set once in the constructor and holds the same database object as the
     * database field.
     */
    private ArticleTable articles;
    private PodCastTable podCasts;
    private SQLiteDatabase database;
    private SavedForLaterTable savedLater;
    private VideoTable videos;

    public DataStore(Context context) {
        // Reaches the database through the application singleton, so OneMercerApp.getInstance()
        // must already return the running instance when a DataStore is built.
        database = OneMercerApp.getInstance().getDatabaseHelper().getWritableDatabase();
        articles = new ArticleTable(database);
        videos = new VideoTable(database);
        podCasts = new PodCastTable(database);
        savedLater = new SavedForLaterTable(database);
    }

    /**
     * Counting loads every saved row. A query error here is not caught and reaches the caller,
     * unlike the query methods below.
     */
    public int countSavedLater() {
        return savedLater.countSavedLater();
    }

    public int insertArticle(ArticleItem item) {
        return articles.insertArticle(item);
    }

    public int insertPodCast(VideoItem item) {
        return podCasts.insertPodCast(item);
    }

    /**
     * Only the item's top, right and bottom values are stored; left is never written, so it does
     * not set the row ID.
     */
    public int insertSavedLater(Insets item) {
        return savedLater.insertSavedLater(item);
    }

    public int insertVideo(VideoEntry videoEntry) {
        return videos.insertVideo(videoEntry);
    }

    /**
     * A non-empty videoId takes priority over id, and with neither every video is returned. An
     * empty match comes back as null, not as an empty list.
     */
    public ArrayList<VideoEntry> getVideos(int id, String videoId) {
        return videos.queryVideos(id, videoId);
    }

    /**
     * The flags are passed by position as isHomePage and sortDescending.
     * sortDescending only matters when type is blank and id is 0.
     */
    public ArrayList<Insets> getSavedLater(int id, String type, boolean isArticleTypePresent, boolean sortDescending) {
        return savedLater.querySavedLater(id, type, isArticleTypePresent, sortDescending);
    }

    /**
     * Filters by the first usable argument, in the order path, id, theme, topic. With none of them
     * usable, every article is returned.
     */
    public ArrayList<ArticleItem> getArticles(String path, int id, String theme, String topic) {
        return articles.queryArticles(path, id, theme, topic);
    }

    public int updateArticle(ArticleItem item) {
        return articles.updateArticle(item);
    }

    public int updatePodCast(VideoItem item) {
        return podCasts.updatePodCast(item);
    }

    /**
     * The row is found by the entry's video id, not by its position.
     */
    public int updateVideo(VideoEntry videoEntry) {
        return videos.updateVideo(videoEntry);
    }

    /**
     * Unlike getVideos, an empty but non-null videoId still filters on VIDEO_ID here.
     */
    public ArrayList<VideoItem> getPodCasts(int id, String videoId) {
        return podCasts.queryPodCasts(id, videoId);
    }

    /**
     * articleVideo chooses which column primaryKeyId is compared with, and it must not be null.
     */
    public int deleteSavedLater(int primaryKeyId, String articleVideo) {
        return savedLater.deleteSavedLater(primaryKeyId, articleVideo);
    }
}
