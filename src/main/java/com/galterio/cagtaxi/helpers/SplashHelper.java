/*
 * Chooses a splash image for an ImageView from the screen's portrait aspect ratio and keeps a
 * downloaded copy current. Both setSplashScreen and downloadSplashScreens place getRatio's result
 * on the same threshold ladder. A download sends a HEAD request and compares its Last-Modified
 * with the value stored under the URL. It issues a GET only when the server copy is newer, and
 * updateSplashFiles then copies all finished tasks into place together.
 */
package com.galterio.cagtaxi.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;

import androidx.collection.ArrayMap;

import com.galterio.cagtaxi.CAGTaxi;
import com.galterio.cagtaxi.R;
import com.galterio.cagtaxi.helpers.WSHelper.WSHelper;
import com.google.common.io.Files;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.client.utils.DateUtils;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class SplashHelper {
	private static final String SPLASH_PATH = "/splash_helper/";
	private static final String SPLASH_FILENAME = "splash.jpg";
	private static final String PREFERENCES_SPLASHLASTMODIFIED = "splash_last_modified";

	/**
	 * Portrait height/width ratios at two decimals, matching getRatio's rounding; for example,
	 * 1920/1080 becomes 1.78.
	 */
	private static final double AR32 = 1.5;
	private static final double AR43 = 1.33;
	private static final double AR53 = 1.67;
	private static final double AR169 = 1.78;
	private static final double AR85 = 1.6;
	private static ArrayList<SplashDownloadTask> requests = new ArrayList<SplashHelper.SplashDownloadTask>();
	/**
	 * Ratio-to-URL map, refilled on every downloadSplashScreens call, where put replaces the
	 * earlier values.
	 */
	private static final ArrayMap<Double, String> ars = new ArrayMap<Double, String>(5);

	public static void setSplashScreen(Context ctx, ImageView img) {
		double ratio = getRatio(ctx);

		// Takes the largest threshold not above the ratio: 1.70 gets splashar53 and 1.55 gets
		// splashar85. Ratios under 1.33 set no image, and that includes the 0 returned in
		// landscape. Every branch tries the same downloaded file first; only the bundled fallback
		// differs.
		if (ratio >= AR43) {// 1.33
			if (ratio >= AR32) {// 1.5
				if (ratio >= AR85) {// 1.6
					if (ratio >= AR53) {// 1.67
						if (ratio >= AR169) {// 1.78
							loadImage(img, SplashHelper.SPLASH_FILENAME, R.drawable.splashar169);
						} else {
							loadImage(img, SplashHelper.SPLASH_FILENAME, R.drawable.splashar53);
						}
					} else {
						loadImage(img, SplashHelper.SPLASH_FILENAME, R.drawable.splashar85);
					}
				} else {
					loadImage(img, SplashHelper.SPLASH_FILENAME, R.drawable.splashar85);
				}
			} else {
				loadImage(img, SplashHelper.SPLASH_FILENAME, R.drawable.splashar43);
			}
		}
	}

	public static void downloadSplashScreens(Context ctx) {
		ars.put(AR169, "http://cdn.splash-media.example/public/splash/taxi-android-1080x1920.jpg");
		ars.put(AR53, "http://cdn.splash-media.example/public/splash/taxi-android-1152x1920.jpg");
		ars.put(AR85, "http://cdn.splash-media.example/public/splash/taxi-android-1200x1920.jpg");
		ars.put(AR32, "");
		ars.put(AR43, "http://cdn.splash-media.example/public/splash/taxi-android-1536x2048.jpg");
		String downloadpath = "";

		// Aborts earlier HEAD and GET requests and empties the list, so updateSplashFiles waits
		// only on the task added below.
		cancelAllRequests();

		double ratio = getRatio(ctx);
		if (ars.containsKey(ratio)) {
			downloadpath = ars.get(ratio);
		}

		// fallback function to default
		if (downloadpath.length() == 0 && ratio >= AR43) {// 1.33
			// Used when the rounded ratio is not an exact key. For example, 1.70 falls between
			// 1.67 and 1.78 and takes the AR53 URL. Below 1.33 the path stays empty.
			if (ratio >= AR32) {// 1.5
				if (ratio >= AR85) {// 1.6
					if (ratio >= AR53) {// 1.67
						if (ratio >= AR169) {// 1.78
							downloadpath = ars.get(AR169);
						} else {
							downloadpath = ars.get(AR53);
						}
					} else {
						downloadpath = ars.get(AR85);
					}
				} else {
					downloadpath = ars.get(AR32);
				}
			} else {
				downloadpath = ars.get(AR43);
			}
		}

		// add to task & start download
		SplashDownloadTask task = new SplashDownloadTask(SplashHelper.SPLASH_FILENAME, downloadpath);
		requests.add(task);
		download(task);
	}

	/**
	 * Needs ctx to be an Activity. Formats height/width with two decimals in the US locale so that
	 * Double.valueOf can parse the decimal point: 1080x1920 gives 1.777…, which becomes "1.78".
	 * Landscape and square screens give 0.
	 */
	@SuppressWarnings("deprecation")
	private static double getRatio(Context ctx) {
		// display size
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) ctx).getWindowManager().getDefaultDisplay().getMetrics(dm);
		DecimalFormat df = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));
		double ratio = 0;
		if (dm.heightPixels > dm.widthPixels) {// works on portrait only
			ratio = Double.valueOf(df.format((double) dm.heightPixels / dm.widthPixels));
		}
		return ratio;
	}

	/**
	 * Prefers the saved file and falls back to the bundled resource when the file is missing or
	 * fails to load. The background then takes the image's top-left pixel colour, or black if that
	 * pixel cannot be read.
	 */
	private static void loadImage(ImageView img, String filename, int defaultres) {
		Drawable image = null;
		try {
			File file = new File(getSplashDir(), filename);
			if (file.exists()) {
				image = new BitmapDrawable(img.getResources(), file.getAbsolutePath());
			}
		} catch (Exception e) {
			// ignore, we'll use default image
		}

		if (image == null) {// fall back to default image
			image = img.getResources().getDrawable(defaultres);
		}

		img.setImageDrawable(image);

		// set bg color to image top left color
		int toppixel = img.getResources().getColor(android.R.color.black);
		try {
			toppixel = ((BitmapDrawable) image).getBitmap().getPixel(0, 0);
		} catch (Exception e) {
			// ignore, we'll set placeholder image to black
		}
		img.setBackgroundColor(toppixel);
	}

	/**
	 * Sends the Last-Modified text saved under the URL as If-Modified-Since; a missing or
	 * unparsable value counts as epoch 0. A 304 reply arrives in onFailure and means the file is
	 * already up to date.
	 */
	private static void download(final SplashDownloadTask task) {
		final SharedPreferences prefs = getPrefs();
		final String lastmodifiedstr = prefs.getString(task.url, "");
		Date lastmodifieddate = new Date(0);
		if (lastmodifiedstr != "") {
			try {
				lastmodifieddate = DateUtils.parseDate(lastmodifiedstr);
			} catch (Exception e) {
				// ignore
			}
		}
		final Date lastModifiedDate = lastmodifieddate;

		final AsyncHttpClient ahc = new AsyncHttpClient();
		ahc.setUserAgent(WSHelper.getUserAgent());
		ahc.addHeader("If-Modified-Since", lastmodifiedstr);
		Log.v(SplashHelper.class.getName(), task.splashFilename + ". Cached Last Modified: " + lastmodifiedstr);

		task.requestHandleHead = ahc.head(task.url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] body) {
				Date remoteLastModifiedDate = new Date(0);
				// Without a parsable Last-Modified header the remote date stays at epoch 0, so the
				// check below fails and nothing is downloaded.
				for (Header h : headers) {
					if ("last-modified".equalsIgnoreCase(h.getName())) {
						try {
							task.responseLastModified = h.getValue();
							remoteLastModifiedDate = DateUtils.parseDate(task.responseLastModified);
							Log.v(SplashHelper.class.getName(), task.splashFilename + ". Response Last Modified: " + task.responseLastModified);
						} catch (Exception e) {
							// ignore
						}
					}
				}

				// Downloads only when the server date is strictly later than the stored one; with
				// nothing stored, any real date qualifies.
				if (statusCode == 200 && lastModifiedDate.compareTo(remoteLastModifiedDate) < 0) {
					Log.v(SplashHelper.class.getName(), task.splashFilename + ". We are going to download new file.");
					task.requestHandleGet = ahc.get(task.url, new FileAsyncHttpResponseHandler(CAGTaxi.getInstance()) {
						@Override
						public void onSuccess(int statusCode, Header[] headers, File response) {
							Log.v(SplashHelper.class.getName(), "Splash file downloaded at " + response.getAbsolutePath() + ".");
							task.success = true;
							task.result = response;
							updateSplashFiles();
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, Throwable e, File response) {
							// success stays false, so updateSplashFiles skips this batch and the
							// stored date is kept, letting a later call try again.
							Log.w(SplashHelper.class.getName(), task.splashFilename + ". Fail downloading file.", e);
						}
					});
				} else {
					Log.v(SplashHelper.class.getName(), task.splashFilename + ". Already has latest file.");
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
				if (statusCode == 304) {
					Log.v(SplashHelper.class.getName(), task.splashFilename + ". Already has latest file.");
				} else {
					Log.w(SplashHelper.class.getName(), task.splashFilename + ". Fail checking HEAD.", error);
				}
			}
		});
	}

	private static void cancelAllRequests() {
		for (SplashDownloadTask t : requests) {
			if (t.requestHandleHead != null) {
				t.requestHandleHead.cancel(true);
			}
			if (t.requestHandleGet != null) {
				t.requestHandleGet.cancel(true);
			}
		}
		requests.clear();
	}

	/**
	 * Does nothing until every task in requests has succeeded. It then copies each result into the
	 * splash directory under its filename and stores its Last-Modified under its URL. A copy that
	 * throws stores no date, so a later check fetches that file again.
	 */
	private static synchronized void updateSplashFiles() {
		// waits for all downloads to finish, then continue
		for (SplashDownloadTask currenttask : requests) {
			if (!currenttask.success) {
				return;
			}
		}

		SharedPreferences prefs = getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		for (SplashDownloadTask currenttask : requests) {
			try {
				File dest = new File(getSplashDir(), currenttask.splashFilename);
				Files.copy(currenttask.result, dest);
				Log.v(SplashHelper.class.getName(), currenttask.splashFilename + ". Copied to " + dest.getAbsolutePath());

				editor.putString(currenttask.url, currenttask.responseLastModified);
			} catch (IOException e) {
				Log.e(SplashHelper.class.getName(), currenttask.splashFilename + ". Error saving image file.", e);
			}
		}

		editor.commit();
		requests.clear();
	}

	/**
	 * Created on every call, so callers can write into it directly.
	 */
	private static File getSplashDir() {
		File image = new File(CAGTaxi.getInstance().getFilesDir(), SPLASH_PATH);
		image.mkdirs();
		return image;
	}

	/**
	 * Maps each splash URL to the Last-Modified text last saved for it.
	 */
	private static SharedPreferences getPrefs() {
		return CAGTaxi.getInstance().getSharedPreferences(PREFERENCES_SPLASHLASTMODIFIED, Context.MODE_PRIVATE);
	}

	/**
	 * The request handles let cancelAllRequests abort the task, and the callbacks fill in success,
	 * result and responseLastModified for updateSplashFiles.
	 */
	private static class SplashDownloadTask {
		boolean success;
		String url;
		RequestHandle requestHandleGet;
		RequestHandle requestHandleHead;
		File result;
		String responseLastModified;
		String splashFilename;

		public SplashDownloadTask(String splashFilename, String url) {
			success = false;
			this.splashFilename = splashFilename;
			this.url = url;
		}
	}
}
