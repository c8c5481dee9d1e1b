package com.evtevio.onemercerapp.analytics;

import com.a.a.d_2;

import java.util.HashMap;

/**
 * Static pass-throughs; the event or page name and the data map go on unchanged.
 */
public class Analytics {

    /**
     * Track Event
     */
    public static void trackEvent(String eventName, HashMap<String, Object> saModel){
        d_2.a(eventName,saModel);
    }

    /**
     * Track Page
     */
    public static void trackView(String pageName, HashMap<String, Object> saModel){
        d_2.b(pageName, saModel);
    }

}
