package com.talsavia.ptsdk.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;

import com.talsavia.ptsdk.core.common.CoreConstants;

import java.io.File;

/**
 * Small helpers about the device: free space, installed packages, installing and cleaning up APKs.
 */
public class AppUtils {
	private static final String TAG = "AppUtils";

	public static long getExternalFreeSpace() {
		return Environment.getExternalStorageDirectory().getUsableSpace();
	}

	public static long getInternalFreeSpace() {
		return Environment.getDataDirectory().getUsableSpace();
	}

	public static boolean isPackageInstalled(Context ctx, String packageName) {
		try {
			ctx.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** Asks the system installer, from the current activity, to install the APK at path. */
	public static void installApk(String path) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The installer reads it from the app's own folder.
		new File(path).setReadable(true, false);
		if (CoreConstants.activity == null) {
			Logger.warn(TAG, "No activity to install " + path);
			return;
		}
		CoreConstants.activity.startActivity(intent);
	}

	/** Deletes the files in dir named prefix*.apk or prefix*.apk_tmp. */
	public static void removeCachedApks(String dir, String prefix) {
		if (dir == null) {
			return;
		}
		File[] files = new File(dir).listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			String name = f.getName();
			if (f.isFile() && name.startsWith(prefix == null ? "" : prefix)
					&& (name.endsWith(".apk") || name.endsWith(".apk_tmp"))) {
				if (!f.delete()) {
					Logger.warn(TAG, "Cannot delete " + f);
				}
			}
		}
	}
}
