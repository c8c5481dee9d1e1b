/*
 * Encrypts a whole cached body in one call with the SDK's keystore-backed cipher and returns the
 * ciphertext bytes for the caller to write.
 */
package com.akamai.android.sdk.internal;

import android.content.Context;

import com.akamai.android.sdk.net.KeyStoreCipherHelper;

import javax.crypto.Cipher;

/**
 * Encrypts cached HTTPS web content before it is written to disk. AkaURLConnection reads it back
 * through a CipherInputStream with KeyStoreCipherHelper's decrypt cipher (AES/CBC/PKCS5).
 */
public class SecureContentProcessor {

    private final KeyStoreCipherHelper cipherHelper;

    public SecureContentProcessor(Context context) {
        cipherHelper = new KeyStoreCipherHelper(context.getApplicationContext());
    }

    /** Throws when no key is available; the caller then skips caching the item. */
    public byte[] process(byte[] content) throws Exception {
        // The whole body is encrypted in memory in one doFinal, so the result is the full
        // ciphertext with its padding.
        return cipherHelper.getCipher(Cipher.ENCRYPT_MODE).doFinal(content);
    }
}
