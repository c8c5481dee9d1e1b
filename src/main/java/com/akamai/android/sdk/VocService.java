package com.akamai.android.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.internal.AnaCacheService;
import com.akamai.android.sdk.internal.AnaDownloadManager;
import com.akamai.android.sdk.internal.AnaGooglePlaySdkWrapper;
import com.akamai.android.sdk.internal.AnaServiceUtil;
import com.akamai.android.sdk.internal.AnaStatusHelper;
import com.akamai.android.sdk.model.MapConnectionParameters;
import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaUtils;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * VocService provides the public API of the SDK to the application.
 */
public class VocService {

	/**
	 * ResultReceiver based callback that will be invoked for asynchronous SDK methods.
	 */

	public abstract static class VocAysncResponseHandler extends ResultReceiver {
		/**
		 * The handler decides which thread receives the onSuccess and onFailure callbacks.
		 */
		public VocAysncResponseHandler(Handler handler) {
			super(handler);
		}

		/**
		 * Called when an error occurs
		 *
		 * @param error
		 *            the error message
		 */
		public abstract void onFailure(String error);

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			// Result code 0 means success and any other code means failure. On failure resultData
			// must be non-null, and a missing message is passed on as "".
			if (resultCode == 0) {
				onSuccess();
			} else {
				String errorMessage = resultData.getString("error_message");
				onFailure(errorMessage != null ? errorMessage : "");
			}
		}

		/**
		 * Called when the operation has been performed successfully
		 */
		public abstract void onSuccess();
	}

	/**
	 * The static instance holds only the application context.
	 */
	@SuppressLint("StaticFieldLeak")
	private static VocService instance;
	private static boolean rootedDevice = false;
	/**
	 * This map is static, so it is shared by every caller. ConcurrentHashMap rejects null keys and
	 * values, so lookups or puts with a null hostname throw.
	 */
	private static final Map<String, MapConnectionParameters> connectionParameters = new ConcurrentHashMap<>();

	private Context appContext;

	private VocService(Context context) {
		appContext = context.getApplicationContext();
		// load defaults on a thread with a Looper object
		if (Looper.myLooper() == null) { // not on a thread with a Looper
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					loadDefaultPrefs();
				}
			});
		} else {
			loadDefaultPrefs();
		}
	}

	/**
	 * Synchronized so concurrent calls check the state one at a time. A thread is started only
	 * when the SDK is inactive, no lookup has been done, and the user has not unregistered.
	 */
	private synchronized void registerIfNeeded() {
		SharedPreferences sharedPreferences = AnaUtils.getSDKSharedPreferences(appContext);
		// unregister() sets this flag so that automatic registration stops.
		boolean userUnregistered = sharedPreferences.getBoolean("sdk_unregistered", false);
		if (!getRegistrationStatus().isActive() && !AnaUtils.isLookupDone(appContext) && !userUnregistered) {
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					XmlResourceParser xml = null;
					try {
						// Get the package info for this app
						PackageManager pm = appContext.getApplicationContext().getPackageManager();
						// A missing metaData bundle throws here, and the catch below logs it.
						ApplicationInfo appInfo = pm.getApplicationInfo(appContext.getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);

						// We need the resource id associated with the meta-data key "com.akamai.android.sdk"
						final int resourceId;
						// getInt returns 0 when the key is absent, so only a positive resource id
						// is used.
						if ((resourceId = appInfo.metaData.getInt("com.akamai.android.sdk")) > 0) {
							// We have the SDK resource id, let's extract the registration info if it's available and register

							VocRegistrationInfo registrationInfo = new VocRegistrationInfo("");

							xml = appContext.getApplicationContext().getResources().getXml(resourceId);
							// This skips the START_DOCUMENT event.
							xml.next();

							int eventType = xml.getEventType();
							String tagName = "";

							while (eventType != XmlPullParser.END_DOCUMENT) {
								switch (eventType) {
								case XmlPullParser.START_TAG:
									// tagName is not reset on END_TAG, so every TEXT event is
									// attributed to the most recently opened element.
									tagName = xml.getName();
									break;

								case XmlPullParser.TEXT:
									if (!TextUtils.isEmpty(tagName)) {
										switch (tagName) {
										case "com_akamai_sdk_license_key":
											registrationInfo.setLicenseKey(xml.getText());
											break;

										case "com_akamai_sdk_region":
											registrationInfo.setRegion(xml.getText());
											break;

										case "com_akamai_sdk_sdk_user_id":
											registrationInfo.setSdkUserId(xml.getText());
											break;

										case "com_akamai_sdk_segments":
											// segments are a comma separated list
											registrationInfo.setSegments(xml.getText().trim().split(","));
											break;
										}
									}
									break;
								}
								eventType = xml.next();
							}
							if (!TextUtils.isEmpty(registrationInfo.getLicenseKey())) {
								// Either outcome is broadcast as a registration status intent,
								// since no caller is waiting on this automatic registration.
								register(registrationInfo, new VocService.VocAysncResponseHandler(new Handler(Looper.getMainLooper())) {
									@Override
									public void onFailure(String errorMessage) {
										Bundle extras = new Bundle();
										extras.putBoolean("com.akamai.android.sdk.ACTION_VOC_REGISTRATION_STATUS", false);
										extras.putString("com.akamai.android.sdk.ACTION_VOC_REGISTRATION_STATUS_MESSAGE", errorMessage);

										appContext.sendBroadcast(AnaStatusHelper.createRegistrationStatusIntent(appContext.getApplicationContext(), extras));
									}

									@Override
									public void onSuccess() {
										Bundle extras = new Bundle();
										extras.putBoolean("com.akamai.android.sdk.ACTION_VOC_REGISTRATION_STATUS", true);
										extras.putString("com.akamai.android.sdk.ACTION_VOC_REGISTRATION_STATUS_MESSAGE", "");

										appContext.sendBroadcast(AnaStatusHelper.createRegistrationStatusIntent(appContext.getApplicationContext(), extras));
									}

								});
							}
						} else {
							Logger.e("registerIfNeeded: Couldn't find resource file for meta-data key com.akamai.android.sdk!");
						}
					} catch (Exception ex) {
						// Any failure here is only logged, and no status broadcast is sent.
						Logger.e("registerIfNeeded: Exception raised, error message = " + ex.getMessage());
					} finally {
						if (xml != null) {
							xml.close();
						}
					}
				}
			});
			t.start();
		}
	}

	/**
	 * Applies debug-related options from the SDK properties.
	 */
	private static void applyDebugOptions(final Context appContext) {
		// This runs on a background thread. It is started while createVocService holds its lock,
		// so the createVocService calls inside wait for that first call to finish and then get the
		// same instance. The order matters: setLogLevelDebug comes after the two logging steps,
		// which restore the previous level, so only it has a lasting effect.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				SdkProperties props = SdkProperties.getInstance();
				// load the debug properties
				if (props.loadProperties(appContext)) {
					applyLogConfig(props); // Apply debug log
					applyLogContent(props); // Apply log content
					applyLogLevel(props); // Apply LOG_LEVEL=Debug
					applyPrintTokens(props); // print tokens
					applyClearCache(props); 
					applyPerformCacheFill(props);		
					applySignOut(props); // sign out
				}
			}

			private void applyLogConfig(SdkProperties props) {
				if (props.getBoolean("logConfig", false)) {
					Logger.LEVEL currentLevel = Logger.getCurrentLogLevel();
					Logger.setLevel(Logger.LEVEL.DEBUG);
					try {
						Logger.logCurrentConfiguration(appContext);
					} catch (Exception e) {
						// do nothing
					} finally {
						// The previous level is restored so that the one-off dump does not change
						// logging for the rest of the run.
						Logger.setLevel(currentLevel);
					}
				}
			}
			private void applyLogContent(SdkProperties props) {
				if (props.getBoolean("logContent", false)) {
					Logger.LEVEL currentLevel = Logger.getCurrentLogLevel();
					Logger.setLevel(Logger.LEVEL.DEBUG);
					try {
						Logger.logExistingContent(appContext);
					} catch (Exception e) {
						// do nothing
					} finally {
						Logger.setLevel(currentLevel);
					}
				}
			}							
			private void applyLogLevel(SdkProperties props) {
				if (props.getBoolean("setLogLevelDebug", false)) {
					Logger.setLevel(Logger.LEVEL.DEBUG);
				}
			}

			private void applyPrintTokens(SdkProperties props) {
				if (props.getBoolean("printTokens", false)) {
					Logger.d("printTokens: accessToken: " + VocAccelerator.getInstance().getSecurePreferenceString("access_token", "") + ",\n" + "refreshToken: "
							+ VocAccelerator.getInstance().getSecurePreferenceString("refresh_token", "") + ",\n" + "expiry: "
							+ AnaUtils.getSDKSharedPreferences(appContext).getLong("token_expiry", 0L));
				}
			}
			private void applyClearCache(SdkProperties props) {
				if (props.getBoolean("clearCache", false)) {
					VocServiceResult result = VocService.createVocService(appContext).clearCache();
					if (!result.isSuccess()) {
						Logger.e("Unable to clear cache: " + result.getErrorMessage());
					}
				}
			}
			private void applyPerformCacheFill(SdkProperties props) {
				if (props.getBoolean("performCacheFill", false)) {
					VocServiceResult result = VocService.createVocService(appContext).performCacheFill();
					if (!result.isSuccess()) {
						Logger.e("Unable to perform cache fill: " + result.getErrorMessage());
					}
				}
			}
			private void applySignOut(SdkProperties props) {
				if (props.getBoolean("signOut", false)) {
					VocService.createVocService(appContext).signOut(null);
				}
			}
		});
		t.start();
	}

	/**
	 * Load default app-provided SharedPreferences values
	 */
	private void loadDefaultPrefs() {
		AnaUtils.loadDefaultPrefs(appContext);
	}

	/**
	 * A device counts as rooted if an "su" file exists in any of these fixed directories.
	 */
	private static boolean isRooted() {
		String[] paths = { "/sbin/", "/system/bin/", "/system/xbin/", "/data/local/xbin/", "/data/local/bin/", "/system/sd/xbin/", "/system/bin/failsafe/",
				"/data/local/" };
		for (String path : paths) {
			File f = new File(path + "su");
			if (f.exists()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the service instance, creating it on first use.
	 *
	 * @param context
	 *            the context
	 * @return the VocService instance
	 */
	public static synchronized VocService createVocService(Context context) {
		// Only the first call uses its context; later calls ignore it.
		if (instance == null) {
			instance = new VocService(context);
			AnaProviderContract.initialize(context);
			VocAccelerator.getInstance().init(context.getApplicationContext(), instance);
			// Emulators are never marked rooted. rootedDevice is set only here, and register()
			// then refuses for the rest of the process.
			if (!AnaUtils.isEmulator() && isRooted()) {
				rootedDevice = true;
				// sign out rooted devices
				if (instance.getRegistrationStatus().isActive()) {
					instance.signOut(new VocAysncResponseHandler(new Handler(Looper.getMainLooper())) {
						@Override
						public void onFailure(String errorMessage) {
							Logger.d("VocService: Rooted device, SDK unable to unregister at this time");
						}

						@Override
						public void onSuccess() {
							Logger.d("VocService: Rooted device, SDK successfully unregistered");
						}
					});
				}
			}
			applyDebugOptions(context.getApplicationContext());
		}

		// This runs on every call, not just the first, so a later call can start registration once
		// the conditions hold.
		instance.registerIfNeeded();

		return instance;
	}

	public VocServiceResult clearCache() {
		VocServiceResult sdkServiceResult = new VocServiceResult();
		// While a sync is in progress the request is refused, not queued.
		if (!AnaCacheService.isSyncInProgress()) {
			Intent cacheIntent = new Intent(appContext, AnaCacheService.class);
			cacheIntent.setAction("com.akamai.anaina.CLEAR_CACHE");
			AnaCacheService.enqueueWork(appContext, cacheIntent);
		} else {
			// ongoing sync operation, cannot perform clear cache operation at this time
			sdkServiceResult.setSuccess(false);
			sdkServiceResult.setErrorMessage("Sync with server in progress");
		}
		return sdkServiceResult;
	}

	public MapConnectionParameters getConnectionParameters(String hostname) {
		return connectionParameters.get(hostname);
	}

	/**
	 * Returns the current network quality, or -1 if congestion control is not enabled
	 */
	public int getNetworkQuality() throws VocServiceException {
		try {
			// Without congestion control, -1 is returned without querying anything.
			if (!AnaUtils.isCongestionControlEnabled()) {
				// congestion control is not enabled, we return as unknown
				return -1;
			}
			return AnaServiceUtil.getNetworkQuality(appContext).networkQuality;
		} catch (Exception e) {
			// Any exception, including the unknown case, is rethrown as EC_INVALID_REQUEST.
			throw new VocServiceException(VocServiceException.EC_INVALID_REQUEST, e.toString());
		}
	}

	/**
	 * Returns status of registration and registration id if exists
	 *
	 * @return VocRegistrationStatus
	 */
	public VocRegistrationStatus getRegistrationStatus() {
		String registrationId = AnaGooglePlaySdkWrapper.getInstance().getRegistrationId(appContext);
		// The status is active exactly when the registration id is non-empty.
		boolean isSuccess = !registrationId.isEmpty();
		return new VocRegistrationStatus(registrationId, isSuccess);
	}

	/**
	 * Logs an event with the current time.
	 *
	 * @param eventName
	 *            the name of the event to log
	 */
	public void logEvent(String eventName) {
		if (!TextUtils.isEmpty(eventName)) {
			long clientMediaTime = AnaUtils.getCurrentUTCTimeInMillis();
			VocAccelerator.getInstance().logEvent(eventName, clientMediaTime);
		}
	}

	/**
	 * Requests a cache fill, unless a sync with the server is in progress.
	 */
	public VocServiceResult performCacheFill() {
		VocServiceResult sdkServiceResult = new VocServiceResult();
		if (!AnaCacheService.isSyncInProgress()) {
			Intent cacheIntent = new Intent(appContext, AnaCacheService.class);
			cacheIntent.setAction("com.akamai.anaina.FORCE_FILL_CACHE");
			AnaCacheService.enqueueWork(appContext, cacheIntent);
		} else {
			// ongoing sync operation, cannot perform cache fill operation at this time
			sdkServiceResult.setSuccess(false);
			sdkServiceResult.setErrorMessage("Sync with server in progress");
		}
		return sdkServiceResult;
	}

	/**
	 * Sends the registration information to the registration server.
	 *
	 * @param regInfo
	 *            info for registration
	 * @param handler
	 *            handler for processing call backs
	 */
	public void register(VocRegistrationInfo regInfo, final VocAysncResponseHandler handler) throws VocServiceException {
		// check for rooted devices
		if (rootedDevice) {
			// rooted device, we cant support
			Logger.e("VocService: Rooted device, SDK is not supported on rooted devices");
			// onFailure is called directly on the caller's thread, not through the ResultReceiver,
			// so handler must be non-null here.
			handler.onFailure("Rooted device, SDK is not supported on rooted devices");
		} else if (AnaUtils.getSDKSharedPreferences(appContext).getBoolean("kill_switch", false)) {
			Logger.e("VocService: Service disabled, SDK not available");
			handler.onFailure("Service disabled, SDK not available");
		} else {
			Bundle data = AnaServiceUtil.bundleRegistration(appContext, regInfo);

			// Registration info is persisted before the request is sent, even if the request later
			// fails.
			AnaServiceUtil.persistRegistrationInfo(regInfo, appContext);

			AnaGooglePlaySdkWrapper.getInstance().register(appContext, data, handler);
			// This clears the signed-out state so that downloads can resume after re-registering.
			AnaDownloadManager.getInstance(appContext).setSignOut(false); // not signed out


		}
	}

	public void setCustomConnectionParameters(String hostname, MapConnectionParameters mapConnectionParameters) {
		MapConnectionParameters currentParams = connectionParameters.get(hostname);
		// Passing null removes an existing entry. Null for a hostname with no entry does nothing.
		if (currentParams != null && mapConnectionParameters == null) {
			// remove hostname from hash
			connectionParameters.remove(hostname);
		} else if (mapConnectionParameters != null) {
			connectionParameters.put(hostname, mapConnectionParameters);
		}
	}

	/**
	 * Signs out of the SDK.
	 * 
	 * @param handler
	 *            handler for processing call backs
	 */

	public void signOut(VocAysncResponseHandler handler) {
		AnaServiceUtil.signOut(appContext, handler);
	}

	/**
	 * Indicates the start of an event with the current time.
	 *
	 * @param eventName
	 *            the name of the event to log
	 */
	public void startEvent(String eventName) {
		if (!TextUtils.isEmpty(eventName)) {
			long clientMediaTime = AnaUtils.getCurrentUTCTimeInMillis();
			VocAccelerator.getInstance().startEvent(eventName, clientMediaTime);
		}
	}

	/**
	 * Indicates the stopping of an event with the current time.
	 *
	 * @param eventName
	 *            the name of the event to log
	 */
	public void stopEvent(String eventName) {
		if (!TextUtils.isEmpty(eventName)) {
			long clientMediaTime = AnaUtils.getCurrentUTCTimeInMillis();
			VocAccelerator.getInstance().stopEvent(eventName, clientMediaTime);
		}
	}

	/**
	 * Unregisters asynchronously
	 *
	 * @param handler
	 *            handler for processing call backs
	 */
	public void unregister(final VocAysncResponseHandler handler) throws VocServiceException {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				SharedPreferences.Editor editor = AnaUtils.getSDKSharedPreferences(appContext).edit();
				// The flag is written before unregistering so that registerIfNeeded will not
				// register again afterwards.
				editor.putBoolean("sdk_unregistered", true);
				editor.apply();
				AnaServiceUtil.unregister(appContext, handler);
			}
		});
		t.start();
	}

	/**
	 * Updates segments to which device should be subscribed to
	 *
	 * @param segments the array of segments
	 */
	public VocServiceResult updateSegmentSubscription(String[] segments) {
		if (segments == null) {
			// An empty array is allowed and stores "".
			throw new IllegalArgumentException("segments == null");
		}

		VocServiceResult sdkServiceResult = new VocServiceResult();
		// Fails at once, without starting a thread, when not registered.
		if (!getRegistrationStatus().isActive()) {
			sdkServiceResult.setSuccess(false);
			sdkServiceResult.setErrorMessage("Not registered");
			return sdkServiceResult;
		}

		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				StringBuilder strBldrSegments = new StringBuilder();
				// For example, {"a","b"} is joined as "a,b". Commas inside an element are not
				// escaped.
				if (segments.length != 0) {
					strBldrSegments.append(segments[0]);
					for (int i = 1; i < segments.length; i++) {
						strBldrSegments.append(",");
						strBldrSegments.append(segments[i]);
					}
				}
				// Holding this lock keeps the write from interleaving with registration updates
				// that read the same key.
				synchronized (AnaCacheService.REGISTER_UPDATE_LOCK) { // shared lock with registration updates
					SharedPreferences.Editor editor = AnaUtils.getSDKSharedPreferences(appContext).edit();
					editor.putString("segments_not_send", strBldrSegments.toString());
					editor.apply();
				}
			}
		});
		t.start();
		// The result is returned before the write happens, so success only means the update was
		// queued.
		return sdkServiceResult;
	}
}
