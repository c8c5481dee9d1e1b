/*
 * Plain holder for one request's measurements, passed to IAkaMpulse.sendBeacon. Every field is
 * public and is set directly.
 */
package com.akamai.android.impulse;

import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

/**
 * One finished request, as reported to mPulse.
 */
public class MapUrlBeaconInfo {
    public URL mUrl;
    public long mContentSize;
    public int mDuration;
    public int mResponseCode;
    public int mTtfb;
    public Date mTimeStamp;
    public String mReasonPhrase;
    public URLConnection mConnection;
}
