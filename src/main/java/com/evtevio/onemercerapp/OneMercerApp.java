/*
 * Application class whose onCreate starts the VocService SDK, prepares a config builder with one
 * host in its denylist, and turns SDK logging to debug before logging the start. The DataStore,
 * DatabaseHelper and resumed flag are kept here, not in any one screen, so they outlive single
 * screens; BaseActivity sets resumed in its onResume and onPause.
 */
package com.evtevio.onemercerapp;

import android.app.Application;
import android.util.Log;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.VocConfigBuilder;
import com.akamai.android.sdk.VocService;
import com.evtevio.onemercerapp.database.DatabaseHelper;
import com.evtevio.onemercerapp.database.DataStore;
import com.evtevio.onemercerapp.util.AppUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * Holds app-wide state: the shared DataStore and DatabaseHelper, and a flag that screens set on
 * resume and clear on pause.
 */
public class OneMercerApp extends Application {

    private final String tag = OneMercerApp.class.getSimpleName();
    private DataStore dataStore;
    private DatabaseHelper databaseHelper;
    private boolean resumed = false;
    private static OneMercerApp instance = null;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static OneMercerApp getInstance() {
        if(instance == null){
            instance = new OneMercerApp();
        }
        return instance;
    }

    public void setDataStore(DataStore dataStore) {
        this.dataStore = dataStore;
    }
    public void setDatabaseHelper(DatabaseHelper databaseHelper) { this.databaseHelper = databaseHelper; }
    public void setResumed(boolean resumed){this.resumed = resumed;}
    public DatabaseHelper getDatabaseHelper() { return databaseHelper; }
    public DataStore getDataStore() { return dataStore; }
    public String getTag() { return tag; }
    public boolean isResumed(){ return resumed;}

    @Override
    public void onCreate() {
        super.onCreate();
        // The service is created from the application context before the config builder, which
        // takes the same context.
        VocService.createVocService(getApplicationContext());
        VocConfigBuilder configBuilder = new VocConfigBuilder(getApplicationContext());
        // The denylist holds a single host name and is handed to the builder's setBlacklist.
        final Set<String> denylist = new HashSet<> ();
        denylist.add("edge.api.brightcove.com");
        configBuilder.setBlacklist(denylist);
        // Debug level makes the SDK logger print its most detailed output.
        Logger.setLevel(Logger.LEVEL.DEBUG);
        AppUtils.log("!!!!! Application started !!!!", Log.VERBOSE);

    }

}
