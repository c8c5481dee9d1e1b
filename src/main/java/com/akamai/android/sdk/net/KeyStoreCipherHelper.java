/*
 * getCipher loads the content key, or generates and stores one on first encrypt, then builds an
 * AES/CBC cipher whose IV is the same 16-byte device-derived value used to mask the key. While
 * ks_in_use is set, loadKey and storeKey treat skey as RSA-wrapped by the keystore entry; they
 * unwrap it, save the result through saveKeyBlob and delete the entry. If the entry has vanished
 * or unwrapping fails, clearKeys drops the key and purges HTTPS web content. The static lock
 * serializes these key changes across instances.
 */
package com.akamai.android.sdk.net;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.internal.AnaFeedController;
import com.akamai.android.sdk.util.AnaUtils;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/*
 * Provides the AES cipher for cached content. The key is kept XOR-masked in the
 * SDK preferences; a key still wrapped by the AndroidKeyStore is moved out of it.
 */
public class KeyStoreCipherHelper
{
	/**
	 * AES block and key length in bytes; sizes the IV and the XOR output.
	 */
	private final int blockSize = 16;	     // 128 bits
	private final static Object lock = new Object();
	
	private final Context context;
		
	public KeyStoreCipherHelper(Context context)
	{
		this.context = context;
	}

	/**
	 * Returns null when the alias is missing or anything fails. A null key then makes the RSA
	 * cipher's init fail in the caller, which leads to clearKeys.
	 */
	private PrivateKey getPrivateKey()
	{
		PrivateKey privateKey = null;
		
		try
		{
			KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
			ks.load(null);

			if (ks.containsAlias("aK@mA!"))
			{
				KeyStore.PrivateKeyEntry privKey = (KeyStore.PrivateKeyEntry)ks.getEntry("aK@mA!", null);
				privateKey = privKey.getPrivateKey();
			}
		}
		catch (Exception e)
		{
			Logger.e( "AKC: Unable to get private key.");
			e.printStackTrace();
		}
		
		return privateKey;
	}
	
	/**
	 * Always clears ks_in_use and deletes the keystore entry. With purgeWebContent it also removes
	 * skey and clears HTTPS web content on a new thread. Every call in this class passes true.
	 */
	private void clearKeys(boolean purgeWebContent)
	{
		SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(this.context);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putBoolean("ks_in_use", false);

		if (purgeWebContent)
		{
			editor.remove("skey");

			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					AnaFeedController.clearHttpsWebContent(context);
				}
			}).start();
		}

		editor.apply();

		try
		{
			KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
			ks.load(null);
			ks.deleteEntry("aK@mA!");			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * The bytes saved are the unwrapped, still XOR-masked key, so clearing ks_in_use makes later
	 * loads read skey directly.
	 */
	private void saveKeyBlob(byte[] bytes)
	{
		SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(this.context);
		SharedPreferences.Editor editor = prefs.edit();
		
		String encodedKeyBlob = Base64.encodeToString(bytes, Base64.NO_WRAP);

		editor.putString("skey", encodedKeyBlob);
		editor.putBoolean("ks_in_use", false);
		editor.apply();

		try
		{
			KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
			ks.load(null);
			ks.deleteEntry("aK@mA!");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * The output is always blockSize bytes, and the loop runs over bytes1's length. The result is
	 * null if either input is null, for example after generateAesKey failed. XOR twice restores
	 * the input: 0x0F ^ 0xF0 = 0xFF, and 0xFF ^ 0xF0 = 0x0F, so one method both masks and unmasks.
	 */
	private byte[] xorBytes(byte[] bytes1, byte[] bytes2)
	{
		byte[] ret = null;
		
		if (null != bytes1 && null != bytes2)
		{
			ret = new byte[blockSize];
			
			for (int i = 0; i < bytes1.length; i++)
			{
				ret[i] = (byte)(bytes1[i] ^ bytes2[i]);  
	        }		
		}		
		
		return ret;
	}
	
	/**
	 * Without the ks_in_use flag it returns false without touching the keystore. If the flag is
	 * set but the entry is gone, the stored key is unusable and is cleared.
	 */
	private boolean isKeystoreValid()
	{
		boolean isValid = false;
		SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(this.context);
		
		boolean ksInUse = prefs.getBoolean("ks_in_use", false);
		if (ksInUse)
		{
			try
			{
				KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
				ks.load(null);
				isValid = ks.containsAlias("aK@mA!");
				
				if (!isValid)
				{
					Logger.e( "AKC: KS purged...clear existing keys");
					clearKeys(true);								
				}				
			}
			catch(Exception e)
			{
				e.printStackTrace();
				isValid = false;
			}
		}
		
		return isValid;
	}
	
	private byte[] loadKey()
	{
		byte[] key = null;
		SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(this.context);
		
		String encodedKey = prefs.getString("skey", null);
		
		// A missing or empty skey yields null, which makes getCipher create a key when encrypting.
		if( !TextUtils.isEmpty(encodedKey) )
		{
			synchronized (lock)
			{
	            if (isKeystoreValid())
	            {
	                byte[] decodedKeyBlob = Base64.decode(encodedKey.getBytes(), Base64.NO_WRAP);
	                PrivateKey pk = getPrivateKey();

	                try
	                {
	                    Cipher oCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
	                    oCipher.init(Cipher.DECRYPT_MODE, pk);

	                    byte[] pkeyenc = oCipher.doFinal(decodedKeyBlob);

	                    // Saves the unwrapped form before returning, so the next load skips the
	                    // RSA step.
	                    saveKeyBlob(pkeyenc);
	                    return xorBytes(pkeyenc, getIv());
	                }
	                catch (Exception e)
	                {
	                    e.printStackTrace();
						Logger.e( "AKC: Clear existing keys");
						clearKeys(true);
						return null;
	                }
	            }
			}

		    // The key is not held in the keystore, so read the stored key directly. A key still
		    // flagged as in the keystore (which could not be loaded) is wrapped and cannot be read.
            encodedKey = prefs.getString("skey", null);
            if (!TextUtils.isEmpty(encodedKey) && !prefs.getBoolean("ks_in_use", false))
            {
				key = xorBytes(Base64.decode(encodedKey.getBytes(), Base64.NO_WRAP), getIv());
            }
		}
		
		return key;
	}
	
	/**
	 * Returns 16 bytes for the 128-bit key, or null on failure; storeKey then stores nothing.
	 */
	private byte[] generateAesKey() 
	{
		byte[] keyBytes = null;
		try
        {
            SecureRandom rand = SecureRandom.getInstance("SHA1PRNG");

            KeyGenerator keyGen = KeyGenerator.getInstance("AES");
            keyGen.init(128, rand);

            SecretKey key = keyGen.generateKey();
            keyBytes = key.getEncoded();
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }

		return keyBytes;
	}
	
	/**
	 * The seed string is encoded with the platform default charset, UTF-8 on Android. A
	 * byte-swapped character such as U+6100 encodes to three bytes, so the first 16 bytes can
	 * cover fewer than 16 seed characters.
	 */
	private byte[] getIv()
	{				
        byte[] seedBytes = getDeviceSeed().getBytes();
        byte[] ivBytes = new byte[blockSize];
        System.arraycopy(seedBytes, 0, ivBytes, 0, (seedBytes.length < blockSize) ? seedBytes.length : blockSize);

        return ivBytes;
	}
	
	/**
	 * Keeps even positions and byte-swaps odd ones, so 'a' (0x0061) becomes 0x6100. The appended
	 * suffix guarantees at least blockSize characters, so charAt cannot run past the end.
	 */
	@SuppressLint("HardwareIds")
    private String getDeviceSeed()
	{
		String deviceSeed = Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
	
		deviceSeed += this.context.getPackageName() + "1@2#3$4%s@t3lL1T";
	
		char[] ivChar = new char[blockSize];
	
		for(int i = 0; i < blockSize; i++)
		{
			if( (i & 1) == 0)
			{
				ivChar[i] = deviceSeed.charAt(i);
			}
			else
			{
				ivChar[i] = Character.reverseBytes(deviceSeed.charAt(i));
			}			
		}
	
		return new String(ivChar);
	}

    public Cipher getCipher(int mode) 
	{
		Cipher ciph = null;
		
	    // Any mode other than encrypt or decrypt is rejected before a key is touched.
	    if(mode != Cipher.ENCRYPT_MODE && mode != Cipher.DECRYPT_MODE)
	    {
	    	throw new UnsupportedOperationException("Only mode ENCRYPT and DECRYPT supported");
	    }
	
		byte[] key = loadKey();
		if (null == key)
		{
			// If key is not found and mode is decrypt, then no content to decrypt
			if(mode == Cipher.ENCRYPT_MODE)
			{
				storeKey();

				key = loadKey();
			}
		}
		
		if( key != null )
		{
			SecretKey aesKey = new SecretKeySpec(key, "AES");
			
	        try 
	        {
				Cipher encrDecr = null;				
			
				encrDecr = Cipher.getInstance("AES/CBC/PKCS5PADDING");
	
				// Every cipher uses the same device-derived IV.
				encrDecr.init(mode, aesKey, new IvParameterSpec( getIv() ));

				ciph = encrDecr;
			} 
	        catch (Exception e) 
			{
				e.printStackTrace();
			}
        }      

		// Null when no key is available or cipher setup failed.
		return ciph;
	}

	/**
	 * Generates and stores a masked key when skey is empty. Otherwise, while the keystore flag is
	 * valid, it unwraps the stored key and saves it in plain masked form. Holding the lock stops
	 * two callers from generating different keys; apply updates the in-memory preferences at once,
	 * so the loadKey that follows sees the new value.
	 */
	protected void storeKey()
	{
	    synchronized (lock)
        {
            SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(this.context);

            String encodedKey = prefs.getString("skey", null);

            if (TextUtils.isEmpty(encodedKey))
            {
                byte[] decodedKey = generateAesKey();
                byte[] encryptedKey = xorBytes(decodedKey, getIv());

                if (null != encryptedKey)
                {
                    SharedPreferences.Editor editor = prefs.edit();
                    encodedKey = Base64.encodeToString(encryptedKey, Base64.NO_WRAP);
                    editor.putString("skey", encodedKey);
                    editor.apply();
                }
            }
            else
            {
                if (isKeystoreValid())
                {
                    byte[] decodedKeyBlob = Base64.decode(encodedKey.getBytes(), Base64.NO_WRAP);
                    PrivateKey pk = getPrivateKey();

                    try
                    {
                        Cipher oCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                        oCipher.init(Cipher.DECRYPT_MODE, pk);
                        byte[] pkeyenc = oCipher.doFinal(decodedKeyBlob);

                        saveKeyBlob(pkeyenc);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        Logger.e( "AKC: Clear existing keys");
                        clearKeys(true);
                    }
                }
            }
        }
	}
}
