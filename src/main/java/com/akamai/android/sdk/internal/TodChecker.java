/*
 * Decides whether registration should be delayed. Two SDK preferences are checked first. Otherwise
 * the time-of-day policy from AnaUtils is parsed into inclusive minute ranges stored as
 * "start-end" strings, and the current UTC time is tested against them. Slots are parsed on the
 * first call and reused afterwards, so a policy change after that is not seen. A policy that
 * yields no slots is parsed again on each call.
 */
package com.akamai.android.sdk.internal;

import android.content.Context;
import android.content.SharedPreferences;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.util.AnaUtils;

import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.TimeZone;

class TodChecker {
	
	private Context context;
	/**
	 * Each entry is "startMinute-endMinute" in minutes since midnight UTC, inclusive at both ends.
	 */
	private LinkedList<StringBuffer> slots = new LinkedList<StringBuffer>();

	TodChecker(Context context) {
		this.context = context;
	}

	/**
	 * Handles HH:mm ranges. For example, "22:00-02:30" gives from=1320 and to=150, which crosses
	 * midnight and becomes "1320-1439" plus "0-150". Parts without exactly one '-' are skipped,
	 * and malformed numbers or missing minutes fall to the catch, which skips that part.
	 */
	private void parseTimeSlots(String tod) {
		
		String[] slot = tod.split(",");

		if (null == slot || slot.length <= 0)
			return;

		for (String sltVal : slot) {
			try {
				String[] itm = sltVal.split("-");
				if (null == itm || itm.length != 2)
					continue;

				String[] fromTime = itm[0].split(":");
				// There is no range check: "9:5" becomes 9*60+5=545.
				long from = Integer.valueOf(fromTime[0]) * 60 + Integer.valueOf(fromTime[1]);

				String[] toTime = itm[1].split(":");
				long to = Integer.valueOf(toTime[0]) * 60 + Integer.valueOf(toTime[1]);

				StringBuffer sb = new StringBuffer();

				if (from <= to) {
					sb.append(from);
					sb.append("-");
					sb.append(to);
				} else {
					// This is case where time slot is expressed starting from
					// x upto midnight and midnight upto y.
					// We convert this to x-23:59 and 0:00 to y

					sb.append(from);
					sb.append("-");
					sb.append(23 * 60 + 59);
					// The first half of a wrapped slot is added here; the second half is added
					// after the branch.
					slots.add(sb);

					sb = new StringBuffer();

					sb.append(0);
					sb.append("-");
					sb.append(to);
				}

				slots.add(sb);
			} catch (Exception ex) {
				Logger.e("AnaTodChecker: Invalid Time of day format, skipping this slot " + tod);
			}
		}
	}

	private void loadTodPolicy() {
		String tod = AnaUtils.getTodPolicy(context);
		tod = tod.trim();

		// A policy with no ':' is read as plain hours, for example "9,13-17".
		if (!tod.contains(":")) {
			parseSimpleSlots(tod);
		} else {
			parseTimeSlots(tod);
		}
	}

	/**
	 * A single hour h from 0 to 23 covers 60h to 60h+59, so "9" gives 540-599. A range covers the
	 * whole end hour, so "13-17" gives 780-1079. Ranges whose end is not greater than their start
	 * are skipped. A part with more than one '-' stops parsing of all remaining parts.
	 */
	private void parseSimpleSlots(String tod) {
		String[] timeSlots = tod.split(",");
		for (String slot : timeSlots) {

			String[] workingSlot = slot.split("-");

			// An empty policy splits to one empty string, which lands here and is skipped through
			// the NumberFormatException catch.
			if (workingSlot.length == 1) {
				try {
					int time = Integer.valueOf(workingSlot[0]);
					if (time >= 0 && time < 24) {
						StringBuffer sb = new StringBuffer();
						sb.append(60 * time).append("-").append(60 * time + 59);
						slots.add(sb);
					}
				} catch (NumberFormatException ex) {
					Logger.e("AnaTodChecker: Invalid Time of day format, skipping this slot" + tod);
				}
			} else if (workingSlot.length == 2) {
				try {
					int startTime = Integer.valueOf(workingSlot[0]);
					int endTime = Integer.valueOf(workingSlot[1]);

					if (!(endTime > startTime)) {
						continue;
					}

					if (startTime >= 0 && startTime <= 24 && endTime >= 0
							&& endTime <= 24) {
						StringBuffer sb = new StringBuffer();
						sb.append(60 * startTime).append("-").append(60 * endTime + 59);
						slots.add(sb);
					}
				} catch (NumberFormatException ex) {
					Logger.e("AnaTodChecker: Invalid Time of day format, skipping this slot");
				}
			} else {
				// Stop parsing at a slot that is neither a single hour nor a range
				return;
			}
		}
	}

	/**
	 * Formats the time as HH:mm in UTC, converts it to minutes, and checks each slot inclusively.
	 * For example, 13:30 gives 810, which lies inside 780-1079. Any exception ends the scan with
	 * false.
	 */
	private boolean isCurrentTimeInSlot() {
		boolean retVal = false;
		try {
			SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm");
			timeFormatter.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));

			String today = timeFormatter.format(System.currentTimeMillis());

			for (StringBuffer s : slots) {

				String[] startBounds = (s.toString()).split("-");
				if (startBounds == null || startBounds.length != 2)
					continue;

				long startMins = Integer.valueOf(startBounds[0]);
				long endMins = Integer.valueOf(startBounds[1]);
				
				String[] currentTime = today.split(":");
				long currentMins = Integer.valueOf(currentTime[0]) * 60 + Integer.valueOf(currentTime[1]);

				if (currentMins >= startMins && currentMins <= endMins)
					return true;	// Current time falls in an active slot

			}
		} catch (Exception ignore) {
			// It is ok to ignore exception here
		}
		return retVal;
	}
	
	/**
	 * Returns true at once when both delay_registration and re_register_on_cache_fill are set.
	 * Otherwise the result is true only when the current UTC time falls in a slot, so a policy
	 * that yields no slots gives false.
	 */
	public boolean isRegistrationDelayed(){
		SharedPreferences settings = AnaUtils.getSDKSharedPreferences(context);
		boolean delayRegistrationToWifi = settings.getBoolean("delay_registration", false);
		boolean registerOnCache = settings.getBoolean("re_register_on_cache_fill", false);
		
		if(delayRegistrationToWifi && registerOnCache){
			return true;
		}
		
		// Evaluate ToD
		if (slots.isEmpty())
			loadTodPolicy();

		return isCurrentTimeInSlot();
	}
	
}
