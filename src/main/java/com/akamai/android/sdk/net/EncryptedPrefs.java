/*
 * Reads SDK shared preferences whose keys and values are stored encrypted with the
 * KeyStoreCipherHelper cipher and Base64 encoded.
 */
package com.akamai.android.sdk.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.akamai.android.sdk.util.AnaUtils;

import javax.crypto.Cipher;

class EncryptedPrefs {

	private SharedPreferences prefs;
	
	private KeyStoreCipherHelper cipher;
		
	EncryptedPrefs(Context context) {
		prefs = AnaUtils.getSDKSharedPreferences(context);
		cipher = new KeyStoreCipherHelper(context.getApplicationContext());
	}
	
	/**
	 * Decrypted values carry a prefix before '&': "m&true" gives "true", and text after a second
	 * '&' is dropped.
	 */
	private String extractValue(String strValueWithEncMode)
	{
		return strValueWithEncMode.split("&")[1];
	}
	
	private String encrypt(byte[] input) throws Exception
	{
        byte[] encodedBytes = cipher.getCipher(Cipher.ENCRYPT_MODE).doFinal(input);
        return Base64.encodeToString(encodedBytes, Base64.NO_WRAP);
	}
	
	private String decrypt(String input) throws Exception
	{
		byte[] inputBytes = Base64.decode(input.getBytes(), Base64.NO_WRAP);
		byte[] decodedBytes = cipher.getCipher(Cipher.DECRYPT_MODE).doFinal(inputBytes);
        return new String(decodedBytes);
	}
	
	protected String getString(String key, String defValue) throws Exception {		
		// The entry is looked up under the encrypted, Base64 form of the key.
		String value = prefs.getString(encrypt(key.getBytes()), defValue);
		// A stored value equal to the default is returned without decrypting.
		if(!value.equals(defValue)){
			return extractValue(decrypt(value));
		}
		return value;
	}	
	
	protected boolean getBoolean(String key, boolean defValue) throws Exception
	{
		// parseBoolean gives false for anything other than "true" in any letter case.
		return Boolean.parseBoolean(getString(key, Boolean.toString(defValue)));
	}
}
