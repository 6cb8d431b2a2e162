/*
 * Shows centred toasts while suppressing repeats: a text already shown within the last three
 * seconds is dropped, and the call returns null instead of a Toast.
 */
package com.galterio.cagtaxi.helpers;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.widget.Toast;

import com.galterio.cagtaxi.CAGTaxi;

import java.util.HashSet;
import java.util.Set;

public class ToastUtils {

	public static Toast showToast(Context ctx, int resid) {
		return showToast(ctx, resid, Toast.LENGTH_SHORT);
	}

	public static Toast showToast(Context ctx, String text) {
		return showToast(ctx, text, Toast.LENGTH_SHORT);
	}

	private static Toast showToast(Context ctx, int resid, int length) {
		return showToast(ctx, ctx.getString(resid), length);
	}

	/**
	 * Texts shown during the last three seconds, created lazily on first use.
	 */
	private static Set<String> buckets;

	private static Toast showToast(Context ctx, final String text, int length) {
		if (buckets == null) {
			buckets = new HashSet<String>();
		}

		if (buckets.contains(text)) {
			return null;// wait for bucket to be emptied
		}
		buckets.add(text);

		Toast toast = Toast.makeText(ctx, text, length);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();

		// empty bucket
		final Handler handler = new Handler();
		// The Handler is built without a Looper argument, so it binds to the calling thread's
		// Looper; callers must run on a thread that has one, such as the main thread.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				buckets.remove(text);
			}
		}, 3000);// 3 seconds to allow another instance of the same toast msg

		return toast;
	}

	public static void showToast(String message) {
		showToast(CAGTaxi.getInstance(), message);
	}

	public static void showDebugToast(String message) {
		// debug toasts are disabled
	}
}
