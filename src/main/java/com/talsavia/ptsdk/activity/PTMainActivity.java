/*
 * Runs a full-screen, key-driven launch screen. onCreate shows a loading image, sets shared
 * statics, unpacks a bundled zip once and either starts a version check or, when a marker file
 * disables updates, builds the menu straight away. showMainMenu replaces the loading views with
 * two image buttons whose visibility follows uiState, and handleNavigationKey flips that state on
 * arrow keys. Other keys either step through background images until handing off to the app's own
 * main activity, or start or download a separate package behind a progress overlay. mainHandler is
 * shared with the background workers, and currentOverlay receives forwarded keys while it is set.
 */
package com.talsavia.ptsdk.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.talsavia.ptsdk.update.ResourceUpdater;
import com.talsavia.ptsdk.core.SdkManager;
import com.talsavia.ptsdk.core.AppConfig;
import com.talsavia.ptsdk.core.ActivityBinding;
import com.talsavia.ptsdk.stats.Analytics;
import com.talsavia.ptsdk.util.AssetLoader;
import com.talsavia.ptsdk.util.ApkDownloader;
import com.talsavia.ptsdk.util.DownloadInfo;
import com.talsavia.ptsdk.util.AppUtils;
import com.talsavia.ptsdk.util.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class PTMainActivity extends Activity {

	static String logTag = "PTMainActivity";

	/**
	 * In UI_STATE_MAIN_MENU the start-game shadow and the plain more-game image are visible; in
	 * UI_STATE_FOCUSED the more-game shadow and the plain start-game image are. The state also
	 * decides what a non-arrow key does.
	 */
	static final int UI_STATE_MAIN_MENU = 1;
	static final int UI_STATE_FOCUSED = 2;

	/**
	 * Set only after showMainMenu has created the four button views; until then onKeyUp skips
	 * handleNavigationKey, which dereferences them.
	 */
	boolean uiReady = false;
	int uiState = UI_STATE_MAIN_MENU;


	/**
	 * Created in onCreate before checkApkUpdate, and handed to the version check, resource
	 * updater, download view and update thread.
	 */
	ActivityHandler mainHandler;
	/**
	 * Non-null only while a menu-started download runs; it blocks starting a second download, and
	 * BACK cancels and clears it.
	 */
	ApkDownloader apkDownloader;
	DownloadInfo downloadInfo;
	com.talsavia.ptsdk.upgrade.UpdateThread apkUpdateThread;
	private RelativeLayout rootLayout;
	com.talsavia.ptsdk.ui.DownloadView progressTracker;
	com.talsavia.ptsdk.ui.LoadingView loadingView;
	private ImageView backgroundImage;

	// Background resource index
	private int backgroundIndex = 2;

	// Scaling (layout designed for 1920x1240)
	private float scaleX;
	private float scaleY;

	// UI buttons in bottom-right
	ImageView startGameButton;
	ImageView moreGameButton;
	ImageView startGameShadow;
	ImageView moreGameShadow;

	/**
	 * Set by addOverlay and cleared by removeOverlay; while non-null, onKeyUp forwards every
	 * key-up event to it.
	 */
	View currentOverlay;
	String lastVersion = "0";
	String currentVersion = "0";
	static String apkFileName;
	String pendingUrl = null;
	String apkSign = "0";
	/**
	 * Chosen in onCreate from free space; as a static it keeps whatever value it already had if
	 * neither storage passes the threshold.
	 */
	static String upgradeDir;
	/**
	 * Added to the fixed 20,000,000-byte margin in onCreate; with its value of 0 the required free
	 * space is 20,000,000 bytes.
	 */
	long minFreeBytes = 0;
	long upgradeStartTime;

	// Main game menu
	final void showMainMenu() {
		// The guard keeps repeated calls from adding a second set of buttons and listeners.
		if (!uiReady) {

			sdkManager.bindActivity(this);

			// Remove loading layout
			resetLayout();

			// Falls back from "1.p" to "dft.p". If neither decodes, it hands off to the main
			// activity and returns with uiReady still false.
			Bitmap bmp = BitmapFactory.decodeStream(AssetLoader.openStream(this, "1.p"));
			if (bmp != null) {
				rootLayout.setBackgroundDrawable(new BitmapDrawable(bmp));
			} else {
				bmp = BitmapFactory.decodeStream(AssetLoader.openStream(this, "dft.p"));
				if (bmp != null) {
					rootLayout.setBackgroundDrawable(new BitmapDrawable(bmp));
				} else {
					launchMainActivity();
					return;
				}
			}

			// uiReady is still false here, so loadBackgroundImage adds a new top-left view rather
			// than updating one.
			loadBackgroundImage();

			//startgame
			startGameButton = new ImageView(this);
			startGameButton.setScaleType(ImageView.ScaleType.FIT_END);
			bmp = AssetLoader.loadBitmap(this, "o/new_startgame.p");
			startGameButton.setImageBitmap(bmp);
			// Sizes come from the 1920x1240 design scaled to the screen. On 1280x720, scaleX is
			// about 0.667 and scaleY about 0.581, so each button is about 328x69 px and sits 116
			// px above the bottom.
			RelativeLayout.LayoutParams startGameLayout = new RelativeLayout.LayoutParams((int)(493*scaleX), (int)(120*scaleY));
			startGameLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			startGameLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			startGameLayout.setMargins(0, 0, (int)(5*scaleX), (int)(200*scaleY));
			rootLayout.addView(startGameButton, startGameLayout);

			//startgame shadow
			startGameShadow = new ImageView(this);
			startGameShadow.setScaleType(ImageView.ScaleType.FIT_END);
			bmp = AssetLoader.loadBitmap(this, "o/new_startgame_shadow.p");
			startGameShadow.setImageBitmap(bmp);
			RelativeLayout.LayoutParams startGameShadowLayout = new RelativeLayout.LayoutParams((int)(493*scaleX), (int)(120*scaleY));
			startGameShadowLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			startGameShadowLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			startGameShadowLayout.setMargins(0, 0, (int)(0*scaleX), (int)(200*scaleY));
			rootLayout.addView(startGameShadow, startGameShadowLayout);

			//moregame shadow
			moreGameShadow = new ImageView(this);
			moreGameShadow.setScaleType(ImageView.ScaleType.FIT_END);
			bmp = AssetLoader.loadBitmap(this, "o/new_moregame_shadow.p");
			moreGameShadow.setImageBitmap(bmp);
			RelativeLayout.LayoutParams moreGameShadowLayout = new RelativeLayout.LayoutParams((int)(493*scaleX), (int)(120*scaleY));
			moreGameShadowLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			moreGameShadowLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			moreGameShadowLayout.setMargins(0, 0, (int)(0*scaleX), (int)(85*scaleY));
			rootLayout.addView(moreGameShadow, moreGameShadowLayout);

			//moregame
			moreGameButton = new ImageView(this);
			moreGameButton.setScaleType(ImageView.ScaleType.FIT_END);
			bmp = AssetLoader.loadBitmap(this, "o/new_moregame.p");
			moreGameButton.setImageBitmap(bmp);
			RelativeLayout.LayoutParams moreGameLayout = new RelativeLayout.LayoutParams((int)(493*scaleX), (int)(120*scaleY));
			moreGameLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			moreGameLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			moreGameLayout.setMargins(0, 0, (int)(0*scaleX), (int)(85*scaleY));
			rootLayout.addView(moreGameButton, moreGameLayout);

			// This initial visibility matches UI_STATE_MAIN_MENU, the starting value of uiState.
			moreGameShadow.setVisibility(8);
			startGameShadow.setVisibility(0); //View.GONE=8, View.VISIBLE=0.
			startGameButton.setVisibility(8);
			moreGameButton.setVisibility(0);

			uiReady = true;
			startGameShadow.setOnClickListener(new ShowLoadingClickListener(this));
			startGameButton.setOnClickListener(new RetryClickListener(this));
			moreGameShadow.setOnClickListener(new InstallClickListener(this));
			moreGameButton.setOnClickListener(new UpdateButtonListener(this));

			com.talsavia.ptsdk.remote.RcManager.getInstance()
			.setListener(new ActivityCallbackImpl(this));

			keyMapper.addListener(new ActivityCallback(this));
		}
	}

	// Top-left image chosen by the session manager's state
	final void loadBackgroundImage() {
		String assetPath;
		// States 0 to 4 select g0 to g4; any other state also falls back to g4.
		switch (keyMapper.getState()) {
		case 0:
			assetPath = "i/g0.p";
			break;
		case 1:
			assetPath = "i/g1.p";
			break;
		case 2:
			assetPath = "i/g2.p";
			break;
		case 3:
			assetPath = "i/g3.p";
			break;
		case 4:
			assetPath = "i/g4.p";
			break;
		default:
			assetPath = "i/g4.p";
			break;
		}

		Bitmap bmp = BitmapFactory.decodeStream(AssetLoader.openStream(this, assetPath));

		// On later calls the existing view gets the new drawable, so repeated updates do not stack
		// views.
		if (uiReady && backgroundImage != null) {
			backgroundImage.setBackgroundDrawable(new BitmapDrawable(bmp));
		} else {
			ImageView ptgameImage = new ImageView(this);
			ptgameImage.setBackgroundDrawable(new BitmapDrawable(bmp));
			// Unlike the buttons, this view uses fixed pixel sizes and margins, not scaleX and
			// scaleY.
			RelativeLayout.LayoutParams ptgameLayout = new RelativeLayout.LayoutParams(280, 100);
			ptgameLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			ptgameLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			ptgameLayout.setMargins(30, 40, 0, 0);
			rootLayout.addView(ptgameImage, ptgameLayout);
			backgroundImage = ptgameImage;
		}
	}

	/**
	 * Reads the screen size from CoreConstants, so onCreate must call CoreConstants.init first.
	 */
	private void computeScaleFactors() {
		// Save default origin size 1920*1240
		double designWidth = 1920;
		double designHeight = 1240;
		// Screen size
		double screenWidth = com.talsavia.ptsdk.core.common.CoreConstants.screenWidth;
		double screenHeight = com.talsavia.ptsdk.core.common.CoreConstants.screenHeight;
		// Compute ratios
		scaleX = (float) (screenWidth / designWidth);
		scaleY = (float) (screenHeight / designHeight);
	}


	private boolean backPressExits = false;

	private RelativeLayout createRootLayout() {
		Bitmap dotOnBitmap = BitmapFactory.decodeStream(AssetLoader.openStream(this, "o/lo1.p"));
		Bitmap dotOffBitmap = BitmapFactory.decodeStream(AssetLoader.openStream(this, "o/lo2.p"));
		loadingView = new com.talsavia.ptsdk.ui.LoadingView(this, dotOnBitmap, dotOffBitmap);
		RelativeLayout root = new RelativeLayout(this);
		rootLayout = root;
		root.setBackgroundColor(Color.parseColor("#000000"));
		return root;
	}

	private void extractBundledAssets() {
		// The directory only acts as a marker: extraction runs only when it is missing, and it is
		// created before unpacking starts.
		File dir = new File(this.getApplicationInfo().dataDir + "/files/extracted");
		if (!dir.exists()) {
			dir.mkdirs();
			String baseDir = this.getApplicationInfo().dataDir;
			InputStream is;
			// If the asset cannot be opened, the marker directory has already been made, so later
			// starts skip extraction.
			try {
				is = this.getAssets().open("ptsdk/e/e.b");
				if (is == null)
					return;
			} catch (IOException e) {
				return;
			}
			// Entry names are resolved against the app data directory, not the marker directory.
			// For example, an entry "x/y" becomes dataDir + "/x/y".
			if (!baseDir.endsWith("/"))
				baseDir += "/";
			byte[] buf = new byte[4096];
			try {
				ZipInputStream zis = new ZipInputStream(
						new BufferedInputStream(is));

				// Each file entry is copied in 4096-byte chunks until read returns no more bytes;
				// directory entries are only created.
				for (ZipEntry entry = zis.getNextEntry(); entry != null; entry = zis
						.getNextEntry()) {
					File f = new File(baseDir + entry.getName());
					if (!entry.isDirectory()) {
						File parent = f.getParentFile();
						if (!parent.exists())
							parent.mkdirs();
						FileOutputStream fos = new FileOutputStream(f);
						while (true) {
							int len = zis.read(buf);
							if (len <= 0)
								break;
							fos.write(buf, 0, len);
						}
						fos.close();
					} else {
						f.mkdirs();
					}
					zis.closeEntry();
				}
				zis.close();
			} catch (IOException e) {
				e.printStackTrace();
				dir.delete(); // tried again at the next start
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features have to be requested before content is added, so this precedes
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);

		setContentView(createRootLayout());
		addLoadingLayout();

		// These statics are set before computeScaleFactors and anything else that reads them.
		com.talsavia.ptsdk.core.common.CoreConstants.init(this);
		com.talsavia.ptsdk.core.common.CoreConstants.activity = this;
		com.talsavia.ptsdk.core.common.CoreConstants.binding = new ActivityBinding(
				this);
		computeScaleFactors();
		Logger.init();
		AppConfig.load(this, "config");
		sdkManager = com.talsavia.ptsdk.core.SdkManager.getInstance();
		extractBundledAssets();
		Analytics.init(this);
		// keyMapper and sdkManager must be assigned before checkApkUpdate, which can call
		// showMainMenu synchronously.
		keyMapper = com.talsavia.ptsdk.core.input2.KeyMapper.getInstance();

		Intent recvIntent = getIntent();
		Bundle p = recvIntent.getExtras();
		// Reports "ptgame" only when the launch intent carries an int extra ptgame equal to 1;
		// otherwise it reports "launcher".
		if (!(p != null && p.getInt("ptgame") == 1)) {
			Analytics.reportLaunch(this, "launcher", keyMapper.getState());
		} else {
			Analytics.reportLaunch(this, "ptgame", keyMapper.getState());
		}

		mainHandler = new ActivityHandler(this);

		// Prefers internal storage when it has more than minFreeBytes + 20,000,000 bytes free, and
		// falls back to external storage under the same rule.
		if (AppUtils.getInternalFreeSpace() > minFreeBytes + 20 * 1000 * 1000) {
			upgradeDir = this.getFilesDir().getParent() + "/";
		} else if (AppUtils.getExternalFreeSpace() > minFreeBytes + 20 * 1000 * 1000) {
			upgradeDir = Environment.getExternalStorageDirectory() + "/ptgame/upgrade/";
		}

		checkApkUpdate();
		// DeferredStartTask runs 15,000 ms (15 s) after creation, whatever the update check does.
		mainHandler.postDelayed(new DeferredStartTask(this), 15000);
	}


	/**
	 * The centered image and the 100x100 spinner, placed 50 px from the bottom-right corner, are
	 * added only if "o/l.p" decodes.
	 */
	private void addLoadingLayout() {

		Bitmap bitmap = BitmapFactory.decodeStream(AssetLoader.openStream(this, "o/l.p"));
		if (bitmap != null) {
			ImageView iv = new ImageView(this);
			iv.setImageBitmap(bitmap);
			RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			rllp.addRule(RelativeLayout.CENTER_HORIZONTAL,
					RelativeLayout.TRUE);
			rllp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			rootLayout.addView(iv, rllp);

			rllp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			rllp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			rllp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			rllp.setMargins(0, 0, 50, 50);
			rllp.width = 100;
			rllp.height = 100;
			rootLayout.addView(loadingView, rllp);
		}
	}

	/**
	 * Stops the spinner before every view, including the spinner, is removed from the root.
	 */
	private void resetLayout() {
		loadingView.stop();
		rootLayout.removeAllViews();
	}

	// Shows the next background; returns true when the next image is missing or all were shown
	final boolean cycleBackground() {
		// backgroundIndex starts at 2. Three calls show 2.p, 3.p and 4.p and leave it at 5, so a
		// fourth call returns true. Only one branch matches per call because the index changes
		// only at the end.
		if (backgroundIndex > 4)
			return true;
		if (backgroundIndex == 2) {
			InputStream is = AssetLoader.openStream(this, "2.p");
			if (is == null)
				return true;
			Bitmap bmp = BitmapFactory.decodeStream(is);
			rootLayout.setBackgroundDrawable(new BitmapDrawable(bmp));
		}

		if (backgroundIndex == 3) {
			InputStream is = AssetLoader.openStream(this, "3.p");
			if (is == null)
				return true;
			Bitmap bmp = BitmapFactory.decodeStream(is);
			rootLayout.setBackgroundDrawable(new BitmapDrawable(bmp));
		}

		if (backgroundIndex == 4) {
			InputStream is = AssetLoader.openStream(this, "4.p");
			if (is == null)
				return true;
			Bitmap bmp = BitmapFactory.decodeStream(is);
			rootLayout.setBackgroundDrawable(new BitmapDrawable(bmp));
		}

		backgroundIndex++;
		return false;
	}

	/**
	 * Precondition: currentOverlay must be an ErrorView; otherwise the cast throws.
	 */
	final void showUpdateFailure(String reason) {
		((com.talsavia.ptsdk.ui.ErrorView) currentOverlay)
		.setLargeText("下载更新失败! " + reason
				+ "! 下次游戏启动时自动重试");
		((com.talsavia.ptsdk.ui.ErrorView) currentOverlay)
		.setButtonInfo("进入游戏");
	}


	final void showDownloadError() {
		Toast.makeText(this, "下载失败，检查网络后请重试！",
				Toast.LENGTH_LONG).show();
	}

	final void upgradeResources() {
		Logger.log(logTag, "---Upgrade Resource---");
		// Records when the resource update began; the same marker-file check as checkApkUpdate
		// decides whether to skip straight to the menu.
		upgradeStartTime = System.currentTimeMillis();

		if (isUpdateDisabled()) {
			Logger.log(logTag, "Update disabled");
			showMainMenu();
		} else {
			Logger.log(logTag, "Update enabled");
			loadingView.start();
			ResourceUpdater updater = new ResourceUpdater();
			updater.startUpdate(getPackageName(), AppConfig.vary, mainHandler);
		}
	}

	/**
	 * Clears currentOverlay even if d is not the current overlay.
	 */
	final void removeOverlay(View d) {
		rootLayout.removeView(d);
		currentOverlay = null;
	}

	final void postDelayedTask(long delay) {
		mainHandler.postDelayed(new ActivityRunnable(this), delay);
	}

	private void checkApkUpdate() {
		Logger.log(logTag, "---Check APK Update---");

		if (isUpdateDisabled()) {
			showMainMenu();
		} else {
			loadingView.start();
			// For example, packageName "a.b", vary "v", versionCode 3 and metaVersion 1 give
			// server + "/resource/upgrade/a.b!v/?version=3&sdk=1".
			String newUrl = AppConfig.server + "/resource/upgrade/<pkg_name>"
					+ "!<vary>/?version=<version_code>&sdk=<meta_version>";
			newUrl = newUrl.replace("<pkg_name>", AppConfig.packageName);
			newUrl = newUrl.replace("<vary>", AppConfig.vary);
			newUrl = newUrl.replace("<version_code>",
					String.valueOf(AppConfig.versionCode));
			newUrl = newUrl.replace("<meta_version>",
					String.valueOf(AppConfig.metaVersion));

			VersionCheckThread checker = new VersionCheckThread(this, mainHandler, newUrl);
			checker.start();
		}
	}

	/**
	 * The mere presence of this file at the external storage root turns off both the APK check and
	 * the resource update.
	 */
	private boolean isUpdateDisabled() {
		File disableFile = new File(Environment.getExternalStorageDirectory()
				+ "/ptsdkdisableupdate");
		return disableFile.exists();
	}

	// Key handler
	private com.talsavia.ptsdk.core.input2.KeyMapper keyMapper;
	private com.talsavia.ptsdk.core.SdkManager sdkManager;

	private void handleNavigationKey(int keyCode) {
		switch (keyCode) {


		// removeOverlay nulls currentOverlay here, so onKeyUp does not forward this BACK event to
		// the progress view afterwards.
		case KeyEvent.KEYCODE_BACK:
			if (apkDownloader != null) {
				removeOverlay(progressTracker);
				apkDownloader.cancel();
				apkDownloader = null;
			}
			break;


		// UP and RIGHT return to UI_STATE_MAIN_MENU, while DOWN and LEFT switch to
		// UI_STATE_FOCUSED; each acts only when it changes the state.
		case KeyEvent.KEYCODE_DPAD_UP:
            if (uiState == UI_STATE_FOCUSED) {
                uiState = UI_STATE_MAIN_MENU;
				moreGameShadow.setVisibility(8);
				startGameShadow.setVisibility(0);
				startGameButton.setVisibility(8);
				moreGameButton.setVisibility(0);
            }
			break;

		case KeyEvent.KEYCODE_DPAD_DOWN:
			if (uiState == UI_STATE_MAIN_MENU) {
                uiState = UI_STATE_FOCUSED;
				moreGameShadow.setVisibility(0);
				startGameShadow.setVisibility(8);
				moreGameButton.setVisibility(8);
				startGameButton.setVisibility(0);
            }
            break;

		case KeyEvent.KEYCODE_DPAD_LEFT:
			if (uiState == UI_STATE_MAIN_MENU) {
                uiState = UI_STATE_FOCUSED;
				moreGameShadow.setVisibility(0);
				startGameShadow.setVisibility(8);
				moreGameButton.setVisibility(8);
				startGameButton.setVisibility(0);
            }
            break;

		case KeyEvent.KEYCODE_DPAD_RIGHT:
			if (uiState == UI_STATE_FOCUSED) {
                uiState = UI_STATE_MAIN_MENU;
				moreGameShadow.setVisibility(8);
				startGameShadow.setVisibility(0);
				startGameButton.setVisibility(8);
				moreGameButton.setVisibility(0);
            }
            break;

		// Any other key cycles backgrounds in the main-menu state, handing off once
		// cycleBackground returns true. In the focused state it opens the fixed package, or
		// downloads it when it is missing.
		default:
            if (uiState == UI_STATE_MAIN_MENU) {
                if (cycleBackground()) {
                    launchMainActivity();
                }
            } else {
                if (apkDownloader == null) {
                    String packageName = "com.talsavia.ptgame";
					String activityName = "com.talsavia.ptgame.MainActivity";
                    // The fixed package is launched only if installed; otherwise a download
                    // starts, and the non-null apkDownloader blocks repeats until cleared.
                    if (AppUtils.isPackageInstalled(this, packageName)) {
                        launchActivity(packageName, activityName);
                    } else {

						progressTracker = new com.talsavia.ptsdk.ui.DownloadView(this, mainHandler, null);
						ActivityDownloadListener downloadListener = new ActivityDownloadListener(this);
						apkDownloader = new ApkDownloader(this, downloadListener);
						// The download goes to pt.apk in the app data directory; fetchInfo queries
						// the server before the progress overlay is shown.
						apkDownloader.setSavePath(getFilesDir().getParent() + "/pt.apk"); // the path of apk download to.
						apkDownloader.fetchInfo(AppConfig.server + "/resource/ptsdk/?channel=gamehub");
						addOverlay(progressTracker);
                    }
                }
            }
        }
    }

	/**
	 * The overlay uses a fixed 850x500 px centered size and takes focus. Only the most recent one
	 * is tracked in currentOverlay.
	 */
	final void addOverlay(View d) {
		RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(850, 500);
		rllp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		rllp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		rootLayout.addView(d, rllp);
		d.requestFocus();
		currentOverlay = d;
	}

	/**
	 * Detaches the remote and key listeners before handing off, then starts the implicit
	 * ORIGINAL_MAIN action limited to AppConfig.packageName and finishes this activity.
	 */
	final void launchMainActivity() {
		com.talsavia.ptsdk.remote.RcManager.getInstance().clearListener();
		keyMapper.removeListener(2998);
		Intent intent = new Intent();
		intent.setPackage(AppConfig.packageName);
		intent.setAction("ptsdk.action.ORIGINAL_MAIN");
		startActivity(intent);
		finish();
	}

	/**
	 * Opens the component in a new task with ACTION_VIEW; this activity stays alive.
	 */
	final void launchActivity(String pkg, String cls) {
		Intent e = new Intent();
		e.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		e.setComponent(new ComponentName(pkg, cls));
		e.setAction(Intent.ACTION_VIEW);
		startActivity(e);
	}

	/**
	 * Always returns true, so every key-up is consumed. Navigation runs first, then the event goes
	 * to any overlay that remains.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Dispatch key events accordingly
		if (uiReady) {
			handleNavigationKey(keyCode);
		}

		if (currentOverlay != null) {
			currentOverlay.dispatchKeyEvent(event);
		} else if (backPressExits) {
			launchMainActivity();
		}

		return true;
	}

	/**
	 * onPause removes the listener registered under id 2998, and onResume adds a fresh
	 * ActivityCallback, so input callbacks arrive only while the activity is in the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		keyMapper.removeListener(2998);
	}

	@Override
	public void onResume() {
		super.onResume();
		keyMapper.addListener(new ActivityCallback(this));
	}

	/**
	 * Touches are always consumed. Only when backPressExits is true does a press start the
	 * hand-off.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!backPressExits) {
			return true;
		}
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			launchMainActivity();
		}
		return true;
	}

	/**
	 * Uses pendingUrl, upgradeDir, apkFileName and apkSign as they stand, so those must be set
	 * first. The target name gains a "_tmp" suffix, e.g. "game.apk" becomes "game.apk_tmp".
	 */
	final void startApkUpdateThread() {
		apkUpdateThread = new com.talsavia.ptsdk.upgrade.UpdateThread(pendingUrl, upgradeDir, apkFileName
				+ "_tmp", apkSign, mainHandler);
		apkUpdateThread.start();
	}

}
