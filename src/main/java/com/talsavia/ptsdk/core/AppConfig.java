package com.talsavia.ptsdk.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.talsavia.ptsdk.util.AssetLoader;
import com.talsavia.ptsdk.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The game's settings: the package's own name and version, and the key=value asset ptsdk/config,
 * read once.
 */
public class AppConfig {
	/** runMode: input is turned into the game's own touches and keys (else: the native core). */
	public static final int modeEmu = 1;
	/** inputMode: events are dispatched on the activity (else: injected). */
	public static final int modeDirect = 1;
	/** touchMode: the virtual mouse dispatches on the activity (else: injected). */
	public static final int ACTIVITY_TOUCH_MODE = 1;

	public static String packageName = "";
	public static String appName = "";
	public static int versionCode;

	public static String vary = "";
	public static int metaVersion;
	public static int sdkVersionCode;
	public static String apkPrefix = "";
	public static int coreId;
	public static int currentCoreId;
	public static boolean infoEnabled;
	public static boolean touchEnabled;
	public static int runMode = modeEmu;
	public static int inputMode = modeDirect;
	public static int touchMode = ACTIVITY_TOUCH_MODE;
	/** Base URL of the product's server; every URL of the SDK is built on it. */
	public static String server = "https://front.gamehub.example";

	private static boolean loaded;

	public static void load(Context context, String name) {
		if (loaded) {
			return;
		}
		packageName = context.getPackageName();
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo info = pm.getPackageInfo(packageName, 0);
			versionCode = info.versionCode;
			appName = String.valueOf(info.applicationInfo.loadLabel(pm));
		} catch (PackageManager.NameNotFoundException e) {
			Logger.e("AppConfig", "Package not found: " + packageName);
		}
		Properties props = new Properties();
		InputStream is = AssetLoader.openStream(context, name);
		if (is != null) {
			try {
				props.load(is);
				is.close();
			} catch (IOException e) {
				Logger.e("AppConfig", "Cannot read " + name);
			}
		}
		vary = props.getProperty("vary", vary);
		metaVersion = Integer.parseInt(props.getProperty("metaVersion", "0"));
		sdkVersionCode = Integer.parseInt(props.getProperty("sdkVersionCode", "0"));
		apkPrefix = props.getProperty("apkPrefix", packageName);
		coreId = Integer.parseInt(props.getProperty("coreId", "0"));
		currentCoreId = Integer.parseInt(props.getProperty("currentCoreId", "0"));
		infoEnabled = Boolean.parseBoolean(props.getProperty("infoEnabled", "false"));
		touchEnabled = Boolean.parseBoolean(props.getProperty("touchEnabled", "false"));
		runMode = Integer.parseInt(props.getProperty("runMode", String.valueOf(modeEmu)));
		inputMode = Integer.parseInt(props.getProperty("inputMode", String.valueOf(modeDirect)));
		touchMode = Integer.parseInt(props.getProperty("touchMode", String.valueOf(ACTIVITY_TOUCH_MODE)));
		server = System.getProperty("ptsdk.server", props.getProperty("server", server));
		loaded = true;
	}
}
