/*
 * Interface to the optional mPulse add-on. The SDK first sets it up with a key, a server and a
 * context, then tags a view group and reports custom timers, request beacons and custom metrics
 * through it.
 */
package com.akamai.android.impulse;

import android.content.Context;

import java.net.URL;
import java.util.Date;

/**
 * The optional mPulse add-on, loaded by name (com.soasta.mpulse.android.AkaMpulseImpl) when it is
 * on the class path.
 */
public interface IAkaMpulse {

    void initializeWithAPIKey(String apiKey, URL serverUrl, Context context);

    void setViewGroup(String viewGroup);

    String getViewGroup();

    void resetViewGroup();

    void sendCustomTimer(String name, long durationMs);

    void sendBeacon(MapUrlBeaconInfo beaconInfo);

    void sendCustomMetric(String name, Number value, Date timeStamp);
}
