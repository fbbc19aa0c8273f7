// Stand-in for the Dropbox Android SDK 1.6 (com.dropbox.client2), which no registry serves:
// only the members the app and the other stand-in classes call.
package com.dropbox.client2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RESTUtility {
	/** The date form of Dropbox's "modified" fields, e.g. "Sat, 21 Aug 2010 22:31:20 +0000". */
	static final String DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss Z";

	/**
	 * Returns null for a date that does not parse.
	 */
	public static Date parseDate(String date) {
		try {
			return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(date);
		}
		catch (ParseException e) {
			return null;
		}
	}
}
