/*
 * Turns raw bytes into the Base64 text stored for secure preferences, handing the AES step to a
 * KeyStoreCipherHelper built once per instance.
 */
package com.akamai.android.sdk.internal;

import android.content.Context;
import android.util.Base64;

import com.akamai.android.sdk.net.KeyStoreCipherHelper;

import javax.crypto.Cipher;

/**
 * Encrypts secure preference keys and values the way net.EncryptedPrefs reads them back: the SDK's
 * AES/CBC key with its fixed IV (so equal input gives equal output, as key lookups need), then
 * Base64 NO_WRAP.
 */
class PrefsCipher {

    private final KeyStoreCipherHelper cipher;

    PrefsCipher(Context context) {
        cipher = new KeyStoreCipherHelper(context.getApplicationContext());
    }

    String encrypt(byte[] input) throws Exception {
        // A fresh encrypt cipher is requested on every call and finished in one doFinal, so no
        // cipher state carries over between values; key or cipher failures reach the caller
        // unchanged.
        byte[] encrypted = cipher.getCipher(Cipher.ENCRYPT_MODE).doFinal(input);
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }
}
