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
 * Holds app-wide state: a shared tracker, config and a flag that screens set on resume and clear
 * on pause.
 */
public class OneMercerApp extends Application {

    private final String tag = OneMercerApp.class.getSimpleName();
    private DataStore tracker;
    private DatabaseHelper config;
    private boolean resumed = false;
    private static OneMercerApp instance = null;

    /**
     * Returns one shared instance, creating it on the first call.
     */
    public static OneMercerApp getInstance() {
        if(instance == null){
            instance = new OneMercerApp();
        }
        return instance;
    }

    public void setTracker(DataStore tracker) {
        this.tracker = tracker;
    }
    public void setConfig(DatabaseHelper config) { this.config = config; }
    public void setResumed(boolean resumed){this.resumed = resumed;}
    public DatabaseHelper getConfig() { return config; }
    public DataStore getTracker() { return tracker; }
    public String getTag() { return tag; }
    public boolean isResumed(){ return resumed;}

    @Override
    public void onCreate() {
        super.onCreate();
        VocService.createVocService(getApplicationContext());
        VocConfigBuilder configBuilder = new VocConfigBuilder(getApplicationContext());
        // Host names in this set are passed to setBlacklist on the builder created just above; add
        // further hosts here.
        final Set<String> denylist = new HashSet<> ();
        denylist.add("edge.api.brightcove.com");
        configBuilder.setBlacklist(denylist);
        Logger.setLevel(Logger.LEVEL.DEBUG);
        AppUtils.log("!!!!! Application started !!!!", Log.VERBOSE);

    }

}
