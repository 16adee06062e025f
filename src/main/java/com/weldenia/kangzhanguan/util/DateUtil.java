package com.weldenia.kangzhanguan.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateUtil {
	private static final long MINUTE = 60 * 1000L;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;

	/**
	 * A release time "yyyy-MM-dd HH:mm:ss" as how long ago: 刚刚, n分钟前, n小时前, n天前 within a
	 * week, older as its date "yyyy-MM-dd". A time it cannot parse comes back unchanged.
	 */
	public static String elapsedTime(String releaseTime) {
		long time;
		try {
			time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(releaseTime).getTime();
		} catch (ParseException e) {
			return releaseTime;
		}
		long diff = System.currentTimeMillis() - time;
		if (diff < MINUTE) {
			return "刚刚";
		} else if (diff < HOUR) {
			return diff / MINUTE + "分钟前";
		} else if (diff < DAY) {
			return diff / HOUR + "小时前";
		} else if (diff < 7 * DAY) {
			return diff / DAY + "天前";
		}
		return releaseTime.substring(0, 10);
	}
}
