/*
 * Creates the app's local SQLite database at version 1 with four tables: articles, podcasts,
 * videos, and saved-for-later rows. Each saved row refers to an article, podcast or video by an
 * integer id. Any version change deletes every table and builds it again.
 */
package com.evtevio.onemercerapp.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context) {
        // Passing a null factory gives default cursors. Raising the version number is what makes
        // Android call onUpgrade.
        super(context, "OneMercerApp", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

        sqLiteDatabase.execSQL(" CREATE TABLE ARTICLE_TABLE( ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,ARTICLE_TITLE TEXT, ARTICLE_KICKER_TITLE TEXT, ARTICLE_DESC TEXT, ARTICLE_PATH TEXT, ART_IMAGE_URL TEXT, ART_CATEGORY TEXT, ART_PUB_DATE TEXT, ART_TOPICS_TITLE TEXT, IS_HOME_PAGE TEXT, IS_BANNER_ART TEXT, ART_THEME_TITLE TEXT )");

        sqLiteDatabase.execSQL(" CREATE TABLE POD_CAST_TABLE( ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,VIDEO_ID TEXT, VIDEO_TITLE TEXT, VIDEO_DESC TEXT, VIDEO_IMAGE_PATH TEXT, VIDEO_DURATION TEXT, IS_HERO_VIDEO BOOLEAN, HERO_VIDEO_IMAGE_URL TEXT )");

        sqLiteDatabase.execSQL(" CREATE TABLE VIDEO_TABLE_NAME( ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,VIDEO_ID TEXT, VIDEO_TITLE TEXT, VIDEO_KICKER_TITLE TEXT, VIDEO_DESC TEXT, VIDEO_IMAGE_PATH TEXT, VIDEO_DURATION TEXT, BANNER_VIDEO BOOLEAN, HOME_PAGE_VIDEO BOOLEAN, VIDEO_LSITING_PAGE BOOLEAN, HERO_VIDEO_IMAGE_URL TEXT )");

        // The three id columns hold plain integers with no foreign keys, so the database does not
        // check that they point to existing rows.
        sqLiteDatabase.execSQL(" CREATE TABLE SAVED_LATER_TABLE( ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,ART_ID INTEGER, PODCAST_ID INTEGER, VIDEO_ROW_ID INTEGER )");

    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

        // Every stored row in all four tables is lost on upgrade, because the tables are dropped
        // and then recreated empty by onCreate.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS "+"ARTICLE_TABLE");

        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS "+"POD_CAST_TABLE");

        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS "+"VIDEO_TABLE_NAME");

        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS "+"SAVED_LATER_TABLE");
        
        onCreate(sqLiteDatabase);
    }
}
