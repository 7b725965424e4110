/*
 * Wraps the string data of a push message, built from a map or an Android Bundle. From that data
 * it produces a notification title, the Intent and PendingIntent opened on tap, and a NewsItem for
 * news messages. The "type" entry selects the behaviour: driver_news opens the news screen, and
 * any other value, or none, maps to unknown and opens the main screen.
 */
package ru.zenrenix.www.fcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.News.NewsItem;
import ru.zenrenix.www.ui.MainAct;
import ru.zenrenix.www.ui.NewsAct;
import ru.zenrenix.www.utils.Utils;

class FCMMessage {
	private enum Type {
		unknown, driver_news;

		/**
		 * Matches enum names ignoring case; null or unmatched values give unknown.
		 */
		static Type parse(String val) {
			for (Type each : values())
				if (each.toString().equalsIgnoreCase(val))
					return each;
			return unknown;
		}
	}

	// NEWS
	private final static String VERSION = "version";
	private final static String NEWS_ID = "news_id";
	private final static String CHANGE_TIME = "change_time";

	private HashMap<String, String> data = null;

	private boolean isNotOpenApp = false;

	private FCMMessage() {
		data = new HashMap<String, String>();
	}

	/**
	 * A null or empty map leaves the data empty, so every lookup returns null.
	 */
	FCMMessage(Map<String, String> aData) {
		this();

		if (!(aData == null || aData.size() <= 0))
			data.putAll(aData);
	}

	/**
	 * Only String values are copied; Bundle entries of other types are skipped.
	 */
	FCMMessage(Bundle bundleData) {
		this();

		if (!(bundleData == null)) {

			for (String key : bundleData.keySet()) {
				if (bundleData.get(key) instanceof String)
					data.put(key, (String) bundleData.get(key));
			}

		}
	}

	/**
	 * The flag is passed on as the "special" extra when a news screen is opened.
	 */
	FCMMessage(Bundle bundleData, boolean isNotOpenApp) {
		this();

		this.isNotOpenApp = isNotOpenApp;

		if (!(bundleData == null)) {

			for (String key : bundleData.keySet()) {
				if (bundleData.get(key) instanceof String)
					data.put(key, (String) bundleData.get(key));
			}

		}
	}

	String getTitle(Context context) {
		Type type = getType();

		switch (type) {
		case driver_news:
			return context.getString(R.string.news);
		default:
			return context.getString(R.string.s_new_message);
		}
	}

	PendingIntent getPendingIntent(Context context) {

		int requestCode = 0;

		// Fixed request code 0. FLAG_ONE_SHOT lets the intent be sent only once;
		// FLAG_UPDATE_CURRENT replaces the extras with those of the newest message.
		PendingIntent notifyPIntent = PendingIntent.getActivity(context,
				requestCode, getIntent(context),
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
		return notifyPIntent;
	}

	Intent getIntent(Context context) {
		Type type = getType();
		Intent intent;

		switch (type) {
			case driver_news:
				intent = new Intent(context, NewsAct.class);
				intent.setAction(Intent.ACTION_MAIN);
				// NEW_TASK puts the news screen over the app's task; CLEAR_TASK would destroy MainAct,
				// which kills the process. "special" tells it whether the app was not open.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("header", getValue("header"));
				intent.putExtra("body", getValue("body"));
				intent.putExtra("special", isNotOpenApp);
				break;

			default:
				// Brings the main screen forward; CLEAR_TOP removes activities stacked above an
				// existing MainAct.
				intent = new Intent(context, MainAct.class);
				intent.setAction(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		}

		return intent;
	}

	/**
	 * Returns null for every type except driver_news.
	 */
	Object getObject() {
		Type type = getType();
		Object obj = null;

		switch (type) {
		case driver_news:
			NewsItem newsItem = new NewsItem();
			// -1 is passed to str2Int as the fallback for both ids.
			newsItem.id = Utils.str2Int(getValue(NEWS_ID), -1);
			newsItem.version = Utils.str2Int(getValue(VERSION), -1);
			newsItem.header = getValue("header");
			newsItem.body = getValue("body");
			// The ISO change time is read in milliseconds and stored in seconds; the item is
			// marked as not new.
			newsItem.changeTimeSec = Utils.strIso2Msec(getValue(CHANGE_TIME)) / 1000;
			newsItem.isNew = false;
			obj = newsItem;
			break;

		default:
			break;
		}

		return obj;
	}

	private Type getType() {
		return Type.parse(getValue("type"));
	}

	private String getValue(String key) {
		return data.get(key);
	}
}
