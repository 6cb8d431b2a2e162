/*
 * Caches byte or string payloads under a path, each with an expiry time. Each path's preference
 * entry holds "cachetime----expiry----filename", where filename is the MD5 hex of the path, and
 * the payload sits under webcachehelper in the external cache directory. Reads parse the entry,
 * treat a missing, malformed or expired one as absent, and then read the file. The first
 * getInstance call runs cleanup, which drops expired entries and orphaned files.
 */
package com.galterio.cagtaxi.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.galterio.cagtaxi.CAGTaxi;
import com.google.common.hash.Hashing;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

public class WebCacheHelper {
	private static final String PREFERENCES_WEBCACHE = "webcache";
	/**
	 * 7 × 86,400,000 = 604,800,000 milliseconds.
	 */
	private static final long DEFAULT_EXPIRY = 7 * 24 * 60 * 60 * 1000;// 7days

	private static WebCacheHelper instance;

	private WebCacheHelper() {
	}

	/**
	 * Runs cleanup only when it creates the instance, so once per process.
	 */
	public static WebCacheHelper getInstance() {
		if (instance != null) {
			return instance;
		}

		instance = new WebCacheHelper();
		cleanup();
		return instance;
	}

	@SuppressWarnings("deprecation")
	public void put(String path, String payload) {
		put(path, payload, DEFAULT_EXPIRY);
	}

	@SuppressWarnings("deprecation")
	public void put(String path, String payload, long expirytime) {
		try {
			put(path, payload.getBytes("UTF-8"), expirytime);
		} catch (UnsupportedEncodingException e) {
			Log.e("WebCacheHelper", "Error putting cache " + path + ". UnsupportedEncodingException");
			e.printStackTrace();
		}
	}

	public void put(String path, byte[] payload) {
		put(path, payload, DEFAULT_EXPIRY);
	}

	public void put(String path, byte[] payload, long expirytime) {
		String key = Hashing.md5().hashUnencodedChars(path).toString();
		// The GMT calendar does not change getTime(), which is epoch milliseconds in any zone.
		String entry = makeEntry(key, Calendar.getInstance(TimeZone.getTimeZone("gmt")).getTime(), expirytime);
		// The entry is committed on the calling thread while the file is written on a background
		// thread. An immediate getAsString can therefore find the entry before the file exists,
		// and in that case it returns null.
		writeToFile(key, payload);
		getPrefs().edit().putString(path, entry).commit();
	}

	@SuppressWarnings("deprecation")
	public boolean contains(String path) {
		CacheItem item = getCacheItem(path);
		if (item == null) {
			return false;
		}
		Date now = Calendar.getInstance(TimeZone.getTimeZone("gmt")).getTime();
		// Checks only the entry's expiry, not whether the file exists.
		return now.getTime() < item.expiry;
	}

	@SuppressWarnings("deprecation")
	public long getCacheTime(String path) {
		CacheItem item = getCacheItem(path);
		if (item == null) {
			return 0;
		}
		Date now = Calendar.getInstance(TimeZone.getTimeZone("gmt")).getTime();
		if (now.getTime() >= item.expiry) {
			return 0;
		}
		return item.cachetime;
	}

	@SuppressWarnings("deprecation")
	public String getAsString(String path) {
		CacheItem item = getCacheItem(path);
		if (item == null) {
			return null;
		}

		Date now = Calendar.getInstance(TimeZone.getTimeZone("gmt")).getTime();
		if (now.getTime() >= item.expiry) {
			return null;
		}

		byte[] data = readCacheFile(item.filename);
		if (data == null) {
			return null;
		}

		try {
			return new String(data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.e("WebCacheHelper", "Error reading from cache " + item.filename + ". UnsupportedEncodingException");
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns null when external storage is unmounted or the file cannot be read.
	 */
	private static byte[] readCacheFile(String filename) {
		File dir = getCacheDir();
		if (dir == null) {
			return null;
		}

		File file = new File(dir, "/webcachehelper/" + filename);
		try {
			return Files.asByteSource(file).read();
		} catch (IOException e) {
			Log.e("WebCacheHelper", "Error reading from cache " + filename);
			e.printStackTrace();
			return null;
		}
	}

	private static void writeToFile(final String filename, final byte[] payload) {
		new Thread() {
			@Override
			public void run() {
				File dir = getCacheDir();
				if (dir == null) {
					return;
				}

				File file = new File(dir, "/webcachehelper/" + filename);
				try {
					Files.write(payload, file);
				} catch (Exception e) {
					Log.e("WebCacheHelper", "Error writing to cache file " + filename);
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Returns null unless external storage is mounted, and every caller treats null as no cache.
	 */
	private static File getCacheDir() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// we can't write to cache dir
			return null;
		}

		return CAGTaxi.getInstance().getExternalCacheDir();
	}

	/**
	 * A missing key yields "", and splitting that gives one part, so the method returns null; it
	 * also returns null for non-numeric times.
	 */
	private static CacheItem getCacheItem(String path) {
		SharedPreferences prefs = getPrefs();
		String entry = prefs.getString(path, "");
		String[] parts = entry.split("----");
		if (parts.length < 3) {
			return null;
		}

		CacheItem ci = new CacheItem();
		try {
			ci.cachetime = Long.parseLong(parts[0]);
			ci.expiry = Long.parseLong(parts[1]);
		} catch (NumberFormatException e) {
			return null;
		}
		ci.filename = parts[2];
		return ci;
	}

	/**
	 * For example, cacheTime 1,000 ms with expiry 604,800,000 gives "1000----604801000----<md5>".
	 */
	@SuppressWarnings("deprecation")
	private static String makeEntry(String filename, Date cacheTime, long expiryTime) {
		long expiry = cacheTime.getTime() + expiryTime;
		return cacheTime.getTime() + "----" + expiry + "----" + filename;
	}

	@SuppressWarnings("deprecation")
	private static void cleanup() {
		ArrayList<String> existingfiles = new ArrayList<String>();
		Map<String, ?> entries = getPrefs().getAll();
		SharedPreferences.Editor editor = getPrefs().edit();

		// cleanup preferences
		for (Map.Entry<String, ?> e : entries.entrySet()) {
			CacheItem item = getCacheItem(e.getKey());
			if (item == null) {
				editor.remove(e.getKey());
			} else {
				Date now = Calendar.getInstance(TimeZone.getTimeZone("gmt")).getTime();
				if (now.getTime() >= item.expiry) {
					editor.remove(e.getKey());
				} else {
					existingfiles.add(item.filename);
				}
			}
		}
		editor.commit();

		// cleanup cache files
		File dir = getCacheDir();
		if (dir == null) {
			return;
		}
		File cachedir = new File(dir, "/webcachehelper/");
		cachedir.mkdirs();
		for (File file : cachedir.listFiles()) {
			if (!existingfiles.contains(file.getName())) {
				file.delete();
			}
		}
	}

	private static SharedPreferences getPrefs() {
		return CAGTaxi.getInstance().getSharedPreferences(PREFERENCES_WEBCACHE, Context.MODE_PRIVATE);
	}

	/**
	 * Parsed form of an entry; both times are epoch milliseconds.
	 */
	private static class CacheItem {
		public long cachetime;
		public long expiry;
		public String filename;
	}
}
