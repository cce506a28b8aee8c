/*
 * Static helpers that show dates in the default locale's format and time zone, and find a
 * country's flag drawable; SYNC_DEBUG_BET_THRESHOLD is read by MyRepository when it syncs stats.
 */
package com.valrivio.joe.jambo.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Utils {

	static final int SYNC_DEBUG_BET_THRESHOLD = 500;

	public static String formatDateTime(long dateTime) {
		DateFormat dateFormat = SimpleDateFormat.getDateTimeInstance();
		return getDate(dateTime, dateFormat);
	}

	public static String formatDate(long dateTime) {
		DateFormat dateFormat = SimpleDateFormat.getDateInstance();
		return getDate(dateTime, dateFormat);
	}

	/**
	 * Each caller supplies a new formatter, so setting its zone here affects no other call.
	 */
	private static String getDate(long dateTime, DateFormat df) {
		df.setTimeZone(TimeZone.getDefault());
		return df.format(new Date(dateTime));
	}

	public static Drawable getCountryDrawable(Context context, String countryCode) {
		Drawable d;
		int flagID;
		try {
			// The code "FR" becomes the resource name "fr_flag"; a null code throws
			// NullPointerException here.
			String flagResName = countryCode.toLowerCase(Locale.ROOT) + "_flag";
			flagID = context.getResources().getIdentifier(flagResName,
					"drawable", context.getPackageName()
			);
			// An unknown name makes getIdentifier return 0 and getDrawable throw
			// NotFoundException, so both failures return null.
			d = context.getResources().getDrawable(flagID, null);

		}
		catch (NullPointerException | Resources.NotFoundException e) {
			e.printStackTrace();
			d = null;
		}

		return d;
	}
}
