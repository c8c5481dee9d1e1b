/*
 * Keeps SDK settings in one shared Properties instance filled from sdk.properties in the SDK data
 * directory; until loadProperties succeeds, getBoolean can only return the defaults it is given.
 */
package com.akamai.android.sdk;

import android.content.Context;

import com.akamai.android.sdk.util.VocUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

class SdkProperties extends Properties {

	private static final SdkProperties instance = new SdkProperties();
	
	public static SdkProperties getInstance(){
		return instance;
	}
	
	/**
	 * Returns true only when the file exists and was read as UTF-8; a missing file or any
	 * exception while opening or reading it returns false.
	 */
	public boolean loadProperties(Context context) {
		try {
			String propertiesPath = VocUtils.getDataPath(context) + "sdk.properties";
			File file = new File(propertiesPath);
			if (file.exists()) {
				InputStream inputStream = new FileInputStream(file);
				load(new InputStreamReader(inputStream, "UTF-8"));
				inputStream.close();
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}
	
	private SdkProperties() {}


	public boolean getBoolean(String key, boolean defValue) {
		boolean res = defValue;
		try {
			// Only stored text equal to "true", ignoring case, gives true; any other stored text,
			// such as "yes", gives false rather than defValue.
			res = Boolean.parseBoolean(getProperty(key, String.valueOf(defValue)));
		} catch(Exception e) {
		}
		return res;
	}
}
