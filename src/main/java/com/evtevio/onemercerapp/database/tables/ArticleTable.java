/*
 * Maps ArticleItem objects to and from rows of ARTICLE_TABLE on a database supplied by the caller.
 * articleValues turns an item into column values for both insert and update, and readArticles
 * turns a positioned cursor back into items. The row ID travels in the item's position field.
 * queryArticles builds one SELECT from whichever filter is given first, hands the cursor to
 * readArticles, and closes the cursor on every path.
 */
package com.evtevio.onemercerapp.database.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.evtevio.onemercerapp.model.ArticleItem;
import com.evtevio.onemercerapp.util.AppUtils;

import java.util.ArrayList;

public class ArticleTable {
    /**
     * This is the connection supplied by the constructor; this class never opens or closes it.
     */
    private SQLiteDatabase database;

    public ArticleTable(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Expects the cursor already on its first row and reads exactly getCount() rows, advancing
     * after each one. A flag is set only when its column reads as "1", as articleValues stores a
     * Boolean; any other text clears it.
     */
    private ArrayList<ArticleItem> readArticles(Cursor cursor) {
        ArrayList<ArticleItem> articleModalList = new ArrayList<>();
        // getCount is read again on each pass but does not change, so the loop runs once per row.
        // The moveToNext call at the end of the body keeps the cursor in step with i.
        for (int i = 0; i < cursor.getCount(); i++) {
            ArticleItem article = new ArticleItem();
            // ID becomes the item's position, which updateArticle later uses as the row key.
            article.setPosition(cursor.getInt(cursor.getColumnIndex("ID")));
            article.setTitle(cursor.getString(cursor.getColumnIndex("ARTICLE_TITLE")));
            article.setKickerTitle(cursor.getString(cursor.getColumnIndex("ARTICLE_KICKER_TITLE")));
            article.setDescription(cursor.getString(cursor.getColumnIndex("ARTICLE_DESC")));
            article.setPath(cursor.getString(cursor.getColumnIndex("ARTICLE_PATH")));
            article.setImageUrl(cursor.getString(cursor.getColumnIndex("ART_IMAGE_URL")));

            article.setCategory(cursor.getString(cursor.getColumnIndex("ART_CATEGORY")));
            article.setPublishedDate(cursor.getString(cursor.getColumnIndex("ART_PUB_DATE")));
            article.setSubtitle(cursor.getString(cursor.getColumnIndex("ART_TOPICS_TITLE")));
            article.setSource(cursor.getString(cursor.getColumnIndex("ART_THEME_TITLE")));
            // IS_HOME_PAGE is read into viewed and IS_BANNER_ART into heroBanner, the same pairing
            // articleValues uses when writing them back.
            if (cursor.getString(cursor.getColumnIndex("IS_HOME_PAGE")).equals("1")) {
                article.setViewed(true);
            } else {
                article.setViewed(false);
            }
            if (cursor.getString(cursor.getColumnIndex("IS_BANNER_ART")).equals("1")) {
                article.setHeroBanner(true);
            } else {
                article.setHeroBanner(false);
            }

            articleModalList.add(article);
            cursor.moveToNext();
        }
        AppUtils.log("articleModalList.Size:" + articleModalList.size(), Log.VERBOSE);
        return articleModalList;
    }

    private ContentValues articleValues(ArticleItem item) {
        // ID is never put, so an update cannot change a row's key and an insert leaves the key to
        // the table.
        ContentValues values = new ContentValues();
        values.put("ARTICLE_TITLE", item.getTitle());
        values.put("ARTICLE_KICKER_TITLE", item.getKickerTitle());
        values.put("ARTICLE_DESC", item.getDescription());
        values.put("ARTICLE_PATH", item.getPath());
        values.put("ART_IMAGE_URL", item.getImageUrl());
        values.put("ART_CATEGORY", item.getCategory());
        values.put("ART_PUB_DATE", item.getPublishedDate());
        values.put("ART_TOPICS_TITLE", item.getSubtitle());
        values.put("ART_THEME_TITLE", item.getSource());
        values.put("IS_HOME_PAGE", item.isViewed());
        values.put("IS_BANNER_ART", item.isHeroBanner());
        return values;
    }

    public int insertArticle(ArticleItem item) {
        // SQLiteDatabase.insert returns the new row id, or -1 on failure, and the cast keeps -1 as
        // -1.
        return (int) database.insert("ARTICLE_TABLE", null, articleValues(item));
    }

    // Returns null when no rows match or the query fails
    public ArrayList<ArticleItem> queryArticles(String path, int id, String theme_title, String topic_title) {
        String selectQuery = "SELECT * FROM ARTICLE_TABLE";
        String[] selectionArgs = null;
        // A path made only of spaces counts as absent. For example, path "  " with id 0 and theme
        // "Health" selects the rows whose ART_THEME_TITLE is "Health".
        if (path != null && path.trim().length() > 0) {
            selectQuery = "SELECT * FROM ARTICLE_TABLE WHERE ARTICLE_PATH = ?";
            selectionArgs = new String[]{path};
        } else if (id > 0) {
            // Only a positive id filters. An id of 0 or below falls through to the theme check.
            selectQuery = "SELECT * FROM ARTICLE_TABLE WHERE ID =  '" + id + "' ";
        } else if (theme_title != null) {
            // Any non-null theme filters, even an empty one, so topic is used only when theme is
            // null.
            selectQuery = "SELECT * FROM ARTICLE_TABLE WHERE ART_THEME_TITLE = ?";
            selectionArgs = new String[]{theme_title};
        } else if (topic_title != null) {
            selectQuery = "SELECT * FROM ARTICLE_TABLE WHERE ART_TOPICS_TITLE = ?";
            selectionArgs = new String[]{topic_title};
        }
        AppUtils.log("selectQuery:" + selectQuery, Log.VERBOSE);
        Cursor cursor = null;
        try {
            cursor = this.database.rawQuery(selectQuery, selectionArgs);
            // This leaves the cursor on its first row, which is where readArticles expects to
            // start.
            cursor.moveToFirst();
            int count = 0;
            if (cursor.getCount() > 0) {
                count = cursor.getCount();
            }
            // When there are zero rows, this check fails and the method falls through to the null
            // return below.
            if (count > 0) {
                ArrayList<ArticleItem> readArticles = readArticles(cursor);
                if (cursor != null) {
                    cursor.close();
                }
                return readArticles;
            }
            if (cursor != null) {
                cursor.close();
            }
            return null;
        } catch (Exception e) {
            // Any exception from the query or from reading the rows is printed and turned into
            // null, the same result as an empty match.
            e.printStackTrace();
            if (cursor != null) {
                cursor.close();
            }
            return null;
        } catch (Throwable th) {
            // Only throwables that are not Exceptions reach this branch; the cursor is still
            // closed before they propagate.
            if (cursor != null) {
                cursor.close();
            }
            throw th;
        }
    }

    public int updateArticle(ArticleItem item) {
        // Updates the row whose ID equals the item's position, so the item should carry the ID
        // read by queryArticles. It returns the number of rows changed, which is 0 when no row has
        // that ID.
        return this.database.update("ARTICLE_TABLE", articleValues(item), "ID = " + item.getPosition(), null);
    }
}
