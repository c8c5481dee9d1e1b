/*
 * Process-wide settings kept as mutable static fields and read directly by other code. Any change
 * takes effect at the next read.
 */
package com.evtevio.onemercerapp.util;

public class AppConfig {

    public static boolean developerMode;
    public static boolean offlineMode;
    public static boolean analyticsEnabled = true;
    /**
     * Also selects the output style of AppUtils.formatDuration: words when true, a clock style
     * when false.
     */
    public static boolean notificationsEnabled = true;
    public static boolean cacheEnabled = true;
    public static String serviceBaseUrl = "https://www.app-host.example/bin/app-services/appservice/";
    public static String sessionToken = "";
    /**
     * Package-private; it gates all output of AppUtils.log.
     */
    static boolean loggingEnabled = true;
}
