package com.evtevio.onemercerapp.database2;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DatabaseHelperTest {
    @Test
    public void createsTheFourTables() {
        SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        Cursor c = db.rawQuery("SELECT count(*) FROM sqlite_master WHERE type='table' AND name IN"
                + " ('ARTICLE_TABLE','POD_CAST_TABLE','VIDEO_TABLE_NAME','SAVED_LATER_TABLE')", null);
        c.moveToFirst();
        assertEquals(4, c.getInt(0));
    }
}
