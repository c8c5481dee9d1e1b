package com.akamai.android.sdk.internal;

import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.akamai.android.sdk.VocNetworkQualityStatus;

/**
 * Wraps Network Quality Status of device
 * 
 */
public class AnaNetworkQualityStatus
{
  /**
   * Version tag for this status record.
   */
  public static final String version = "tpv1";

  // network connection quality
  public int networkQuality = -1;

  // round trip time
  public long rtt = -1;

  // subtype: 2G/3G/4G
  public int networkSubType = -1;

  // subtype name: LTE, HSPA+, etc.
  public String networkGen = "";

  // wifi, cellular, etc.
  public int networkType = -1;
  
  // time stamp at which the network quality was last measured
  public long timeStamp = 0;

  AnaNetworkQualityStatus() {
  }

  /**
   * Gives e.g. "ts: 0, quality: ..., rtt: 120, type: cell, subtype: LTE". The subtype appears only
   * for mobile with a non-empty networkGen. Any other type, including the default -1, prints
   * "n/a".
   */
  @Override
  public String toString() {
    StringBuilder text = new StringBuilder();

    text.append("ts: ");
    text.append(timeStamp);
    
    text.append(", quality: ");
    text.append(VocNetworkQualityStatus.valueOf(networkQuality));
    
    text.append(", rtt: ");
    text.append(rtt);

    text.append(", type: ");
    if (networkType == ConnectivityManager.TYPE_WIFI) {
      text.append("wifi");
    } else if (networkType == ConnectivityManager.TYPE_MOBILE) {
      text.append("cell");
      if (!TextUtils.isEmpty(networkGen)) {
        text.append(", subtype: ");
        text.append(networkGen);
      }
    } else {
      text.append("n/a");
    }

    return text.toString();
  }

}
