/*
 * Converts date strings between database form (yyyy-MM-dd…) and display form (dd.MM.yyyy…),
 * choosing the source pattern from the input's length, and selects a spinner item by its "id"
 * value. Every date method ends in dateFormat, which parses and then reformats. Parse failures and
 * unexpected lengths come back as "FORMAT ERROR: " plus the input rather than as an exception.
 */
package bz.its.client.Utils;

import android.widget.SimpleAdapter;

import com.actionbarsherlock.internal.widget.IcsSpinner;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Helper class providing methods and constants common to other classes in the
 * app.
 */
public final class CommonUtilities {

	/**
	 * Google API project id registered to use GCM.
	 */
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	/**
	 * Tag used on log messages.
	 */
	public static final String TAG = "bz.its.client";

	/**
	 * Uses the default display pattern, so "2013-05-01 14:30:00" (19 characters) becomes
	 * "01.05.2013 14:30".
	 */
	public static String dateFromMysql(String date) {
		return dateFromMysql(date, "dd.MM.yyyy HH:mm");
	}

	public static String dateFromMysql(String date, String format) {
		// Only lengths 10, 16 and 19 are recognised. Any other length returns the FORMAT ERROR
		// text without parsing.
		if        (date.length() == 10) {
			return dateFormat(date, format, "yyyy-MM-dd");
		} else if (date.length() == 16) {
			return dateFormat(date, format, "yyyy-MM-dd HH:mm");
		} else if (date.length() == 19) {
			return dateFormat(date, format, "yyyy-MM-dd HH:mm:ss");
		} else {
			return "FORMAT ERROR: " + date;
		}
	}
	
	/**
	 * The target pattern follows the input's length, so precision is kept: "01.05.2013 14:30"
	 * becomes "2013-05-01 14:30".
	 */
	public static String dateToMysql(String date) {
		if        (date.length() == 10) {
			return dateToMysql(date, "yyyy-MM-dd");
		} else if (date.length() == 16) {
			return dateToMysql(date, "yyyy-MM-dd HH:mm");
		} else if (date.length() == 19) {
			return dateToMysql(date, "yyyy-MM-dd HH:mm:ss");
		} else {
			return "FORMAT ERROR: " + date;
		}
	}
	
	public static String dateToMysql(String date, String format) {
		if        (date.length() == 10) {
			return dateFormat(date, format, "dd.MM.yyyy");
		} else if (date.length() == 16) {
			return dateFormat(date, format, "dd.MM.yyyy HH:mm");
		} else if (date.length() == 19) {
			return dateFormat(date, format, "dd.MM.yyyy HH:mm:ss");
		} else {
			return "FORMAT ERROR: " + date;
		}
	}
	
	/**
	 * Takes the target pattern before the source pattern. Input containing "0000", such as
	 * "0000-00-00", or empty input returns "", which callers test for.
	 */
	public static String dateFormat(String date, String toFormat, String fromFormat) {
		if (date.contains("0000") || date.equals("")) {
			return "";
		}

		String result;

		// Locale.ENGLISH keeps parsing independent of the device locale. SimpleDateFormat is
		// lenient by default, so out-of-range fields roll over, for example month 13 turns into
		// January of the next year.
		DateFormat dbFormat = new SimpleDateFormat(fromFormat, Locale.ENGLISH);

		Date parsed;
		try {
			parsed = dbFormat.parse(date);

			SimpleDateFormat formatter = new SimpleDateFormat(toFormat, Locale.ENGLISH);
			try {
				// A midnight time at the end (" 00:00:00" or " 00:00") is stripped, so
				// "01.05.2013 00:00:00" becomes "01.05.2013" and "01.05.2013 00:00:15" stays whole.
				result = formatter.format(parsed).replaceAll(" 00:00(:00)?$", "");
			} catch (Exception e) {
				result = "FORMAT ERROR: " + date;
				e.printStackTrace();
			}
		} catch (ParseException e) {
			result = "FORMAT ERROR: " + date;
			e.printStackTrace();
		}

		return result;
	}
	
	/**
	 * The adapter must be a SimpleAdapter whose items are maps with an "id" key. A null value is
	 * matched as "", items without an id are skipped, the first match is selected, and no match
	 * leaves the selection unchanged.
	 */
	public static void selectSpinnerItemByValue(IcsSpinner spnr, String value) {
		SimpleAdapter adapter = (SimpleAdapter) spnr.getAdapter();
		if (value == null) value = "";
		for (int position = 0; position < adapter.getCount(); position++) {
			@SuppressWarnings("unchecked")
			HashMap<String, String>  map = (HashMap<String, String>) adapter.getItem(position);
			String id = map.get("id");
			if (id == null) {continue;}
			if (id.contentEquals(value)) {
				spnr.setSelection(position);
				return;
			}
		}
	}
	
}
