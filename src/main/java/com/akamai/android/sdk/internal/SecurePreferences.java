/*
 * Stores preferences with both the key name and the value encrypted by PrefsCipher in the SDK
 * shared preferences. Each value is wrapped between two random numbers before encryption.
 */
package com.akamai.android.sdk.internal;

import android.content.Context;
import android.content.SharedPreferences;

import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaUtils;

import java.util.Random;

/**
 * Helper class to store secure preferences on the device. It uses PrefsCipher to store key-value
 * pairs.
 */
class SecurePreferences {
    private Context context;
    private SharedPreferences prefs;
    private PrefsCipher cipher;

    SecurePreferences(Context context) {
        this.context = context;
        prefs = AnaUtils.getSDKSharedPreferences(this.context);
        cipher = new PrefsCipher(context);
    }

    private String buildRandomizedValue(String value) {
        Random r = new Random();
        // upper lies between 1 and Integer.MAX_VALUE without overflow, so each part is a number
        // from 0 to upper minus 1. Example: "true" may become "8123&true&42".
        int upper = r.nextInt(Integer.MAX_VALUE) + 1;
        String prefix = Integer.toString(r.nextInt(upper));
        String suffix = Integer.toString(r.nextInt(upper));

        return prefix + "&" + value + "&" + suffix;
    }

    protected void removeEncryptedKey(String key){
        try {
            SharedPreferences.Editor editor = prefs.edit();

            // the key is encrypted the same way as when it was stored
            String encryptedkey = cipher.encrypt(key.getBytes());
            editor.remove(encryptedkey);
            editor.apply();
        } catch (Exception e) {
            // gracefully fail without throwing the error
        }
    }

    protected void putEncryptedString(String key, String value) throws Exception {
        SharedPreferences.Editor editor = prefs.edit();

        String encryptedkey = cipher.encrypt(key.getBytes());

        String randomizedValue = buildRandomizedValue(value);
        String encryptedValue = cipher.encrypt(randomizedValue.getBytes());

        editor.putString(encryptedkey, encryptedValue);
        editor.apply();
    }

    protected void putSecureBoolean(String key, boolean value) throws Exception {
        // The in-memory cache is updated before the encrypted write, which can throw.
        VocAccelerator.getInstance().putSecurePreferenceBooleanToCache(key,value);
        putEncryptedString(key, Boolean.toString(value));
    }

}
