/*
 * Parses the JSON payload of an SDK notification into the configuration and policy timestamps, a
 * timestamp for each named segment, a disable flag and a VOC id. Keys that are missing keep the
 * defaults set in the constructor: 0, an empty map or string, and false. For example,
 * {"configuration":5,"segments":[{"name":"a","ts":7},{"name":"b"}]} yields configuration 5, policy
 * 0 and segment a at 7. Segment b is skipped because its ts is missing.
 */
package com.akamai.android.sdk.internal;

import android.text.TextUtils;

import com.akamai.android.sdk.Logger;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Json parser class to be used for notification payload parsing 
 * 
 */
public class AnaNotificationData {
	public final static String SETTINGS_NAME = "notification";
	public final static String NOTIFICATION_KEY = "com.akamai.vocsdk";
	
	private HashMap<String, Long> segmentTimeStamps ;
	private boolean disabled;
	private long configTimeStamp;
	private long policyTimeStamp;
	private String vocId;
	
	AnaNotificationData( String jsonString) {
		policyTimeStamp = configTimeStamp = 0l;
		segmentTimeStamps = new HashMap<String, Long>();
		vocId = "";
		
		try {
			// A null or empty string skips parsing and leaves every default in place.
			if( !TextUtils.isEmpty(jsonString) ){
				JSONObject jsonObject = new JSONObject( jsonString );
				if( jsonObject.has("configuration") ){
					configTimeStamp = jsonObject.getLong("configuration");
				}
				if( jsonObject.has("policy") ){
					policyTimeStamp = jsonObject.getLong("policy");
				}
				if( jsonObject.has("segments") ){
					JSONArray segArray = jsonObject.getJSONArray("segments");
					
					for( int i=0; i< segArray.length() ; i++){
						// A malformed segment entry is skipped alone, so the other segments are
						// still read.
						try{
							JSONObject segObj = segArray.getJSONObject(i);
							segmentTimeStamps.put(segObj.getString("name"), segObj.getLong("ts") );
						}catch (JSONException e) {
						}				
					}
				}
				if( jsonObject.has("disable") ){
					this.disabled = jsonObject.getBoolean("disable");
				}
				if( jsonObject.has("vocId") ){
					this.vocId = jsonObject.getString("vocId");
				}
			}
		} catch (JSONException e) {
			// A type error on a top-level key stops parsing there. Fields read before it keep
			// their values, and later ones keep their defaults.
			Logger.d("AnaNotificationData: exception ", e);
		}
	}
	
	public long getConfigTimeStamp(){
		return configTimeStamp;
	}
	
	public long getPolicyTimeStamp(){
		return policyTimeStamp;
	}
	
	/**
	 * Returns 0 for a segment the payload did not list.
	 */
	public long getSegmentsTSMap( String segmentId ){
		if( segmentTimeStamps.containsKey(segmentId) ){
			return segmentTimeStamps.get(segmentId).longValue();
		}
		return 0;
	}
	
	public String getVocId() {
		return vocId;
	}
	
	public boolean isDisabled(){
		return disabled;
	}

}
