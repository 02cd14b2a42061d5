package com.talsavia.ptsdk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Opens the SDK's resources: the updated copy under /data/data/<package>/ptsdk/ if the resource
 * updater wrote one, else the asset under ptsdk/.
 */
public class AssetLoader {
	private static final String TAG = "AssetLoader";

	/** Returns the resource's stream, or null when it is found nowhere. */
	public static InputStream openStream(Context ctx, String name) {
		File file = new File("/data/data/" + ctx.getPackageName() + "/ptsdk/" + name);
		if (file.isFile()) {
			try {
				return new FileInputStream(file);
			} catch (IOException e) {
				Logger.warn(TAG, "Cannot open " + file + ": " + e);
			}
		}
		try {
			return ctx.getAssets().open("ptsdk/" + name);
		} catch (IOException e) {
			Logger.warn(TAG, "Resource not found: " + name);
			return null;
		}
	}

	/** Decodes the resource as a bitmap, or returns null when it is absent. */
	public static Bitmap loadBitmap(Context ctx, String name) {
		InputStream is = openStream(ctx, name);
		if (is == null) {
			return null;
		}
		try {
			return BitmapFactory.decodeStream(is);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				// ignored
			}
		}
	}
}
