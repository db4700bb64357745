package com.welvevia.kuaiqu.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MyTimeUtils {

	/** The current local time as a file-name part, e.g. "20240131235959". */
	public static String getNowDateString() {
		return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
	}
}
