package com.galterio.cagtaxi.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;

import com.galterio.cagtaxi.CAGTaxi;
import com.galterio.cagtaxi.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Helpers {

	public static final String FLURRY_KEY = "YOUR_FLURRY_KEY";

	/**
	 * SimpleDateFormat is not thread-safe, so each of these shared instances should be used by one
	 * thread at a time. The English locale keeps day and month names fixed whatever the device
	 * language.
	 */
	public static final SimpleDateFormat DATEFORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
	/**
	 * The quoted 'Z' is matched as a literal letter. Parsing and formatting use the device default
	 * time zone unless one is set on the formatter.
	 */
	public static final SimpleDateFormat DATETIMEFORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
	public static final SimpleDateFormat DATEFORMAT_WS = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S'Z'", Locale.ENGLISH);
	/**
	 * ZZZ reads and writes a numeric offset such as +0800.
	 */
	public static final SimpleDateFormat DATEFORMAT_WS2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ", Locale.ENGLISH);
	public static final SimpleDateFormat FULLDATEFORMAT = new SimpleDateFormat("EEEE, dd MMMM yyyy", Locale.ENGLISH);
	public static final SimpleDateFormat FULLDATETIMEFORMAT = new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.ENGLISH);
	public static final SimpleDateFormat FULLTIMEFORMAT = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
	public static final SimpleDateFormat SHORTDATEFORMAT = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
	public static final SimpleDateFormat SHORTDATEFORMATWITHDAY = new SimpleDateFormat("EEE, dd MMM yyyy", Locale.ENGLISH);

    /**
     * Uses a fixed GMT+8 offset rather than a regional zone, so no daylight-saving rules apply.
     * The Calendar holds the current instant, not midnight.
     */
    public static Calendar getTodaySGT() {
        return Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
    }

	/**
	 * Counts the device as online when the active network is connected or still connecting. A
	 * missing ConnectivityManager counts as offline. The alert only appears when the context is a
	 * running Activity.
	 */
	public static boolean checkConnectionAndShowAlert(Context appContext) {
		ConnectivityManager conMgr = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean connected = (conMgr != null)
				&& conMgr.getActiveNetworkInfo() != null
				&& conMgr.getActiveNetworkInfo().isConnectedOrConnecting();
		if (!connected) {
			showSimpleDialogAlert(appContext, R.string.alert_no_connection);
		}

		return connected;
	}

	public static void showSimpleDialogAlert(Context appContext, String errorMsg) {
		// dialogs are only shown on a running activity
		if (!(appContext instanceof Activity) || ((Activity) appContext).isFinishing()) {
			return;
		}

		// The title is wrapped in a font tag to force a dark grey colour.
		AlertDialog ad = new AlertDialog.Builder(appContext)
				.setTitle(Html.fromHtml("<font color='#333333'>"
						+ appContext.getString(R.string.app_name) + "</font>"))
				.setMessage(errorMsg)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();

		ad.show();
	}

	public static void showSimpleDialogAlert(Context appContext, int errorMsgId) {
		showSimpleDialogAlert(appContext, appContext.getString(errorMsgId));
	}

	/**
	 * Returns null when the asset cannot be opened or decoded. Every exception is swallowed,
	 * including the one from closing a stream that never opened.
	 */
	public static Bitmap getImage(AssetManager assets, String path) {
		InputStream open = null;
		Bitmap image = null;
		try {
			// get input stream
			open = assets.open(path);
			// create a bitmap from the stream
			image = BitmapFactory.decodeStream(open);
		} catch (Exception ex) {
		} finally {
			try {
				open.close();
			} catch (Exception ex) {
			}
		}
		return image;
	}

	/**
	 * Input must be yyyy-MM-dd. For "zh", "2014-03-07" becomes "3月 7日". Any other value gives "07
	 * Mar", with the month name in the device locale. Unparseable input, or a null linkLocal,
	 * returns s unchanged.
	 */
	public static String timeConverterFlightList(String s, String linkLocal){
		String changed = "";
		try {
			SimpleDateFormat inputFormatter = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat only_month_formatter;
			Date inputDate = inputFormatter.parse(s);
			if(linkLocal.equalsIgnoreCase("zh")){
				Calendar c = Calendar.getInstance();
				c.setTime(inputDate);
				int month = ((c.get(Calendar.MONTH)+1));

				Log.d("Month", "----> " + month);

				int day = c.get(Calendar.DAY_OF_MONTH);
				int year = c.get(Calendar.YEAR);
				changed = (String.valueOf(month))+"月 "+String.valueOf(day)+"日";
			} else{
				only_month_formatter =  new SimpleDateFormat("dd MMM");
				changed = only_month_formatter.format(inputDate);
			}

		} catch (Exception e) {
			e.printStackTrace();
			return s;
		}
		return changed;
	}

	/**
	 * Writes a JPEG (quality 90) into the cache directory, named after the current milliseconds.
	 * The path is returned even when writing failed with an IOException.
	 */
	public static String getVdoThumbnail(File vdo,Context context) {
		Bitmap thumbnailBitmap = ThumbnailUtils.createVideoThumbnail(vdo.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);
		String path_thumbnail = String.format("%s/%s.jpg",context.getCacheDir(), System.currentTimeMillis());
		try {

			FileOutputStream out = new FileOutputStream(path_thumbnail);
			thumbnailBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		}catch (IOException e){
			e.printStackTrace();
		}
		return path_thumbnail;
	}

	/**
	 * The MIME type picks the image or video data column, and an unknown type is treated as an
	 * image. Returns null for a null uri or when the cursor has no row or no such column, and falls
	 * back to uri.getPath() when the query gives no cursor.
	 */
	public static String getPath(Context context,Uri uri) {
		String result = null;
		if (uri == null)
			return null;
		String scheme = context.getContentResolver().getType(uri);
		if (scheme == null)
			scheme = "image";
		String[] proj = { scheme.contains("image") ? MediaStore.Images.Media.DATA : MediaStore.Video.Media.DATA };
		Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null);
		if (cursor != null) {
			int columnIndex = cursor.getColumnIndex(proj[0]);
			if (columnIndex >= 0 && cursor.moveToFirst())
				result = cursor.getString(columnIndex);
			cursor.close();
			Log.e("uri.getPath()", uri.getPath() + ": " + result);

			return result;
		} else
			return uri.getPath();
	}

	/**
	 * Decodes, applies the EXIF rotation, then saves a JPEG at quality 65 plus a 280x300
	 * thumbnail. Returns null if decoding or rotation fails or the temp directory cannot be
	 * created. If a file with the generated name already exists, nothing is written and that file
	 * is returned.
	 */
	public static File saveScaledRotatedImg(File imgFile) throws IOException, OutOfMemoryError {
		Bitmap bitmap = Helpers.getScaledBitmap(imgFile.getAbsolutePath());
		if (bitmap == null) return null;
		bitmap = Helpers.getRotatedBitmap(imgFile.getAbsolutePath(), bitmap);
		if (bitmap == null) return null;

		File tmpDir = Helpers.getTmpDirectory();
		if (!tmpDir.exists()) {
			if (!tmpDir.mkdirs()) {
				return null;
			}
		}

		// Gives names such as TEMP_IMG_<millis>.jpg.
		String fname = String.format("%s_%s.jpg", TEMP_FILE_PREFIX, System.currentTimeMillis());
		File destinationImg = new File(tmpDir.getPath(), fname);

		if (destinationImg.createNewFile()) {
			OutputStream stream = new FileOutputStream(destinationImg);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 65, stream);
			stream.flush();
			stream.close();

			Helpers.generateThumbnail(destinationImg, 280, 300);
		}

		return destinationImg;
	}


	/*
 * getScaledBitmap method
 *
 * - Instantiate a BitmapFactory Options so we can decode the image bounds only
 * - Get the actual image height and width
 * - Set the amount to sample *down* by (as an int)
 * - Keep halving while the sampled-down amount is larger than required
 * - Power of 2 is best as this is what the Android API uses
 */

	/** Get and sample a bitmap from given image file
	 *
	 * @param absolutePath
	 * @return
	 * @throws OutOfMemoryError
	 */
	public static Bitmap getScaledBitmap(String absolutePath, int reqWidth, int reqHeight) throws OutOfMemoryError {
		// Get the dimensions
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(absolutePath, options);
		int imgWidth = options.outWidth;
		int imgHeight = options.outHeight;

		// Determine how much to scale down the image
		int widthScale = 1;
		// Doubles only while both halved dimensions still exceed the request. Example: a 4000x3000
		// image with a 1000x750 request. At scale 1, 1500>750 and 2000>1000, so the scale becomes
		// 2. At scale 2, 750>750 fails, so the scale stays 2.
		while((imgHeight / 2) / widthScale > reqHeight && (imgWidth / 2) / widthScale > reqWidth) {
			widthScale *= 2;
		}


		// Decode the image file into a Bitmap using sample size
		options.inJustDecodeBounds = false;
		options.inDither = false; // If set to true, the decoder will attempt to dither the decoded image. The default is false
		options.inSampleSize = widthScale;
		options.inScaled = false; // If set to true, the decoder will consider the image to be dependent on the density options below.
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;

		return BitmapFactory.decodeFile(absolutePath, options);
	}

	/**
	 * same method as above but without consideration of bitmap size (except crash).
	 * @param absolutePath
	 * @return
	 * @throws OutOfMemoryError
	 * @throws FileNotFoundException
	 */
	public static Bitmap getScaledBitmap(String absolutePath) throws OutOfMemoryError, FileNotFoundException {
		// Get the dimensions

		BitmapFactory.Options options = new BitmapFactory.Options();
		// A bounds-only decode returns no bitmap, so the loop runs for any readable image and the
		// smallest sample size used is 2. A failed decode sets outWidth to -1, and the sample size
		// never grows past the width, so a missing or undecodable file gives null.
		options.inJustDecodeBounds = true;
		int inSampleSize = 1;

		Bitmap bitmap = BitmapFactory.decodeFile(absolutePath, options);
		while (bitmap == null && inSampleSize < options.outWidth) {
			options.inJustDecodeBounds = false;
			inSampleSize *= 2;
			options.inSampleSize = inSampleSize;

			bitmap = BitmapFactory.decodeFile(absolutePath, options);
		}

		return bitmap;
	}

	/* Get the rotation bitmap(if required) using camera-rotation exif interface.
*/

	public static Bitmap getRotatedBitmap(String srcPath, Bitmap bitmap) throws IOException {
		ExifInterface exif = new ExifInterface(srcPath);
		String orientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);

		int rotationAngle = 0;
		if(orientation != null) {
			// Only the three pure rotations are handled. Normal, flipped and transposed
			// orientations leave the angle at 0.
			switch (Integer.parseInt(orientation)) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotationAngle = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotationAngle = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotationAngle = 270;
					break;
			}
		}

		Matrix matrix = new Matrix();
		matrix.setRotate(rotationAngle);

		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	private static final String TEMP_FILE_PREFIX = "TEMP_IMG";
	private static final String DIR_THUMBS = "thumbs";

	private static File getTmpDirectory() {
		File dcimDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "In.Touch");
		return new File(dcimDirectory, ".tmp");
	}

	/**
	 * Uses mkdir, not mkdirs, so the temp directory must already exist. An existing thumbnail with
	 * the same name is returned as is, without being regenerated.
	 */
	public static File generateThumbnail(File imgFile, int reqWidth, int reqHeight) throws IOException {
		File thumbDir = new File(getTmpDirectory().getPath(), DIR_THUMBS);
		if (!thumbDir.exists()) {
			if (!thumbDir.mkdir()) {
				return null;
			}
		}

		File thumbnail = new File(thumbDir, imgFile.getName());
		if (thumbnail.createNewFile()) {
			Bitmap bitmap = Helpers.decodeSampledBitmapFromFile(imgFile, reqWidth, reqHeight);
			OutputStream stream = new FileOutputStream(thumbnail);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			stream.flush();
			stream.close();
		}

		return thumbnail;
	}

	public static Bitmap decodeSampledBitmapFromFile(File imageFile, int reqWidth, int reqHeight) {
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imageFile.getPath(), options);

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
	}

	/**
	 * Steps by 1, not by powers of two. Example: a 2000x1500 image with a 280x300 request gives
	 * halves of 1000x750. At 1, 750>=300 and 1000>=280, so it goes to 2. At 2, 375>=300 and
	 * 500>=280, so it goes to 3. At 3, 250>=300 fails, so the result is 3.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options,  int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int imgHeight = options.outHeight;
		final int imgWidth = options.outWidth;
		int inSampleSize = 1;

		if (imgHeight > reqHeight || imgWidth > reqWidth) {
			final int halfHeight = imgHeight / 2;
			final int halfWidth = imgWidth / 2;

			while ((halfHeight / inSampleSize) >= reqHeight
					&& (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize++;
			}
		}

		return inSampleSize;
	}

	/**
	 * Returns the offline flag, so true means there is no usable network. Only the CONNECTED state
	 * counts as online, and CONNECTING is treated as offline. The app-wide flag is updated as a
	 * side effect.
	 */
	public static boolean checkNetworkConnection(Context context){
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();

		if(activeNetwork != null){
			if(activeNetwork.getDetailedState() == NetworkInfo.DetailedState.CONNECTED){
				CAGTaxi.getInstance().offline = false;
			} else{
				CAGTaxi.getInstance().offline = true;
			}
		} else{
			CAGTaxi.getInstance().offline = true;
		}

		return CAGTaxi.getInstance().offline;
	}

}
