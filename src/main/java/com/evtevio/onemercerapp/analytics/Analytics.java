/*
 * Static wrappers that pass an event name as an action, or a page name as a state, with optional
 * context data to the Adobe Mobile analytics calls.
 */
package com.evtevio.onemercerapp.analytics;

import java.util.HashMap;

public class Analytics {

    /**
     * Track Event
     */
    public static void trackEvent(String eventName, HashMap<String, Object> contextData){
        com.adobe.mobile.Analytics.trackAction(eventName,contextData);
    }

    /**
     * Track Page
     */
    public static void trackView(String pageName, HashMap<String, Object> contextData){
        com.adobe.mobile.Analytics.trackState(pageName, contextData);
    }

}
