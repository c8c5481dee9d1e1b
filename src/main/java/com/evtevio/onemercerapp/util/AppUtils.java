/*
 * Stateless static helpers used across the app. They cover font loading from assets, date and
 * duration formatting, opening the error screen, hiding the keyboard, sending email through a
 * chooser, leveled logging gated by AppConfig.loggingEnabled, regex checks for email and URL
 * strings, device and OS naming, and a connectivity check.
 */
package com.evtevio.onemercerapp.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.evtevio.onemercerapp.OneMercerApp;
import com.evtevio.onemercerapp.activities.error_page.ErrorPageActivity;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppUtils {

	/**
	 * Loads a custom Font Regular to your views
	 * 
	 * @param c
	 *            context
	 * @return a Regular Font Typeface
	 */
	public static Typeface loadRegularFont(Context c) {
		// Builds a new Typeface on every call. createFromAsset throws if the asset path does not
		// exist.
		return Typeface.createFromAsset(c.getAssets(),
				"fonts/proxima_nova_regular.otf");
	}

	public static String currentDateTime() {
		String currentDateTime;
		// Uses the default locale. "HH" gives a 24-hour hour, while "a" still adds the AM/PM
		// marker.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"EEEE,MMMM d yyyy HH:mm a");

		currentDateTime = simpleDateFormat.format(System.currentTimeMillis());

		return currentDateTime;
	}

	/**
	 * Formats a duration given in milliseconds
	 * 
	 * @For example
	 * @input 86460000 :milliseconds
	 * @expected value 24 hrs 1 min
	 */

	@SuppressLint("DefaultLocale")
	public static String formatDuration(int duration) {

		try {
			String hoursText = "";
			long milliseconds = duration;

			// Each unit is what remains after the larger units are taken out. For 86460000 ms this
			// gives 24 hours, 1 minute and 0 seconds.
			int hours = (int) TimeUnit.MILLISECONDS.toHours(milliseconds);
			int minutes = (int) (TimeUnit.MILLISECONDS.toMinutes(milliseconds) - TimeUnit.HOURS
					.toMinutes(TimeUnit.MILLISECONDS.toHours(milliseconds)));
			int secs = (int) (TimeUnit.MILLISECONDS.toSeconds(milliseconds) - TimeUnit.MINUTES
					.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliseconds)));

			// Only the word style rounds to the nearest minute; the clock style shows the seconds.
			if (secs > 30 && AppConfig.notificationsEnabled) {
				if (minutes == 59) {
					hours = hours + 1;
					minutes = 0;
				} else {
					minutes = minutes + 1;
				}

			}

			// Clock style omits the hour when it is zero. For example, 125000 ms gives "02:05",
			// and 3605000 ms gives "01:00:05".
			if (!AppConfig.notificationsEnabled) {
				if (hours == 0)
					hoursText = String.format("%02d:%02d", minutes, secs);
				else
					hoursText = String.format("%02d:%02d:%02d", hours, minutes,
							secs);
			} else {
				// Zero parts are dropped. When hours is 0 the text starts with a space, so 300000
				// ms gives " 5 min". Under 31 seconds both parts are 0 and the result is "".
				if (hours > 0) {
					if (hours == 1)
						hoursText = (hours + " hr");
					else
						hoursText = (hours + " hrs");
				}
				if (minutes > 0) {
					hoursText += (" " + minutes + " min");
				}
			}
			return hoursText;
		} catch (Exception e) {
			e.printStackTrace();
			// Returned on any exception instead of propagating it.
			return "ERR_CONV";
		}
	}

	/**
	 * Load an Error page
	 * 
	 * @param activity
	 *            the activity to replace with the error page
	 */
	public static void openErrorPage(final Activity activity, String errorType) {
		// The error screen receives the caller's class name and the error type as extras.
		Intent intent = new Intent(activity, ErrorPageActivity.class);
		intent.putExtra("SELECT_SCREEN",
				activity.getLocalClassName());
		intent.putExtra("ERROR_PAGE_ERROR_TYPE", errorType);
		activity.startActivity(intent);
		// Finishing the caller means Back from the error page does not return to it.
		activity.finish();
	}

	/**
	 * Hides the soft keyboard
	 */
	public static void hideKeyboard(Context context, View view) {
		InputMethodManager inputMethodManager = (InputMethodManager) context
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		// The view must be attached to a window, because its window token identifies which input
		// to close.
		inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static void sendEmail(Context context, String subject, String body,
			String html) {

		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type limits the chooser to apps that handle email. Both plain and
		// HTML bodies are attached, and the receiving app picks one.
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(android.content.Intent.EXTRA_HTML_TEXT, html);
		emailIntent.putExtra(Intent.EXTRA_TEXT, body);

		try {
			context.startActivity(Intent.createChooser(emailIntent,
					"Send mail..."));
		} catch (ActivityNotFoundException ex) {
			// Thrown when no app can handle the intent. The dialog path casts the context to
			// Activity, so a non-Activity context fails here.
			AlertManager
					.showNonCancelableDialog(context, "Error",
							"There are no emails client installed on your device",
							"OK", null);
		}
	}

	/**
	 * level uses android.util.Log constants. Any level other than DEBUG, ERROR or INFO, such as
	 * VERBOSE, falls to Log.v.
	 */
	public static void log(String message, int level) {
		if (AppConfig.loggingEnabled) {
			// The tag comes from the application instance, so every message shares one log tag.
			logWithLevel(OneMercerApp.getInstance().getTag(), message, level);
		}
	}

	private static void logWithLevel(String entity, String message, int level) {
		switch (level) {
		case Log.DEBUG:
			Log.d(entity, message);
			break;

		case Log.ERROR:
			Log.e(entity, message);
			break;
		case Log.INFO:
			Log.i(entity, message);
			break;
		default:
			Log.v(entity, message);
			break;
		}
	}

	public static boolean isValidEmail(String emailAddress) {
		String expression = "[a-zA-Z0-9._-]+@([a-zA-Z0-9-]+\\.)+[a-zA-Z]+";

		Pattern pattern = Pattern.compile(expression);
		Matcher matcher = pattern.matcher(emailAddress);
		return matcher.matches();
	}

	public static Typeface loadBoldFont(Context c) {
		return Typeface.createFromAsset(c.getAssets(),
				"fonts/proxima_nova_bold.ttf");
	}

	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		return manufacturer + " " + model;
	}

	public static boolean isValidUrl(String url) {
		String urlRegex = "^(http|https)://[-a-zA-Z0-9+&@#/%?=~_|,!:.;]*[-a-zA-Z0-9+@#/%=&_|]";

		Pattern patt = Pattern.compile(urlRegex);

		Matcher matcher = patt.matcher(url);

		return matcher.matches();
	}

	public static Typeface loadSemiBoldFont(Context c) {
		return Typeface.createFromAsset(c.getAssets(),
				"fonts/proxima_nova_semi_bold.ttf");
	}

	public static String getAndroidVersion() {
		Field[] fields = Build.VERSION_CODES.class.getFields();
		String codeName = "Android ";
		// The fields are not in version order (L and LOLLIPOP share 21), so the name is the
		// field whose value is SDK_INT.
		for (Field field : fields) {
			try {
				// If several constants equal SDK_INT, the last one in getFields order supplies the
				// name.
				if (field.getInt(null) == Build.VERSION.SDK_INT)
					codeName = "Android " + field.getName();
			} catch (Exception e) {
				// not a version constant
			}
		}
		return codeName;
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no default network, which counts as
		// unavailable.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
}
