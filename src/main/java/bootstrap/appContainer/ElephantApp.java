/*
 * Sets up process-wide services when the Android application starts. onCreate first records the
 * instance, then initConfig opens the file cache, storage manager, network error handler and
 * Fresco. After that it initialises the bitmap and thumbnail caches, the crash handler, storage
 * directories, logging, the download proxy and language settings. The directories are created only
 * after AppStorageManager.init has run inside initConfig, because their paths come from it.
 * Temporary download cleanup and album scanning are handed to BackgroundExecutor, and like history
 * is purged when the stored previous version code is 0.
 */
package bootstrap.appContainer;

import android.os.Environment;
import android.util.Log;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.zenrinex.android.media.PlatformUtils;
import com.zenrinex.exiv2.EXIFDataBundle;
import com.zenrinex.madv.common.BackgroundExecutor;
import com.zenrinex.madv.common.MVThumbnailDiskCache;
import com.zenrinex.madv.media.MVMediaManagerImpl;

import foundation.activeandroid.app.Application;
import foundation.activeandroid.query.Delete;
import foundation.downloader.fresh.DLConfig;
import foundation.downloader.fresh.DLProxy;
import foundation.helper.FilesUtils;
import foundation.helper.SystemInfo;
import foundation.log.Config;
import foundation.log.MvLog;
import foundation.log.bugly.BuglyLogger;
import foundation.log.bugly.BuglyUploader;

import module.imagepicker.utils.MVBitmapCache;
import module.protocol.LIKE_HISTORY;
import module.utils.CrashHandlerUtil;
import module.utils.MediaScannerUtil;
import module.utils.MultiLanguageUtil;

import plugin.debug.ElephantDebuger;

public class ElephantApp extends Application {

	private static ElephantApp instance;

	public static boolean sIsLaunchForOtg = false;

	/**
	 * Returns the object stored by onCreate, so during and after onCreate this is the running
	 * Application.
	 */
	public static ElephantApp getInstance() {
		if (null == instance) {
			instance = new ElephantApp();
		}
		return instance;
	}

	private void debugStitchPicture() {
		Log.e("EXIFDataBundle", "debugStitchPicture");
		String albumDirectoryPath = Environment.getExternalStorageDirectory() + "/DCIM/MadV360/";
		String fileNames[] = new String[] {"IMG_20170426_151226_original.JPG", "IMG_20170626_183242.JPG"};
		for(String sourceFilename : fileNames) {
			String sourceJPEGPath = albumDirectoryPath + sourceFilename;
			String destJPEGPath = sourceJPEGPath + ".rendered.jpg";
			MVMediaManagerImpl.renderJPEGToJPEG(destJPEGPath, sourceJPEGPath, 6912, 3456, true, null, 0, null, 0, false);
			Log.e("DEBUG", "Render JPEG from '" + sourceJPEGPath + "' to '" + destJPEGPath + "'");
			EXIFDataBundle exifDataBundle= new EXIFDataBundle(sourceJPEGPath);
			Log.e("EXIFDataBundle", exifDataBundle.getDateTime() + ", " + exifDataBundle.getMaker() + ", " + exifDataBundle.getDeviceModel() + ", " + exifDataBundle.getLongitude() + ", " + exifDataBundle.getLatitude() + ", " + exifDataBundle.isStitchedPicture());
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned before any other initialisation so that getInstance already returns this object
		// inside the calls below.
		instance = this;
		// Must run before the makeSureDir calls, because AppStorageManager.init inside it supplies
		// the directory paths they create.
		initConfig();
		MVBitmapCache.init(this);
		MVThumbnailDiskCache.init(this);
		initCrashHandler();
		if (EnviromentConfig.environment() == EnviromentConfig.ENVIRONMENT_DEVELOPMENT || EnviromentConfig.environment() == EnviromentConfig.ENVIRONMENT_MOCKSERVER) {
		       new ElephantDebuger().showBug(this);
		}
		FilesUtils.makeSureDir(AppStorageManager.getAlbumDir());
		FilesUtils.makeSureDir(AppStorageManager.getScreenShotAlbumDir());
		FilesUtils.makeSureDir(AppStorageManager.getFilesAdDir());
		Config config = new Config.Builder()
				.logger(new BuglyLogger())
				.uploader(new BuglyUploader())
				.debug(AppConst.DEBUG)
				.build();
		// Routes MvLog through Bugly logging and uploading, with debug output following
		// AppConst.DEBUG.
		MvLog.config(config);

		foundation.activeandroid.util.Log.setEnabled(AppConst.DEBUG);
		clearDownloadTmpAndScanAlbumDir();

		DLProxy.init(new DLConfig());

		MultiLanguageUtil.initLanguageSetting();
		MultiLanguageUtil.setApplicationLanguage(this);
		AppConst.sCurServerEnvLang = SystemInfo.getLastEnvLang();

		clearOldVersionLikeHistory();
	}

	private void clearOldVersionLikeHistory() {
		int preCode = SystemInfo.getPreAppVersionCode();
		// A stored previous version code of 0 triggers deletion of every LIKE_HISTORY row. A
		// failed delete is only printed, and the stored code is updated either way.
		if (0 == preCode) {
			try {
				new Delete().from(LIKE_HISTORY.class).execute();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		SystemInfo.updatePreAppVersionCode();
	}

	private void clearDownloadTmpAndScanAlbumDir() {
		BackgroundExecutor.execute(new BackgroundExecutor.Task("clearDownloadTmpAndScanAlbumDir", 0L, "clearDownloadTmpAndScanAlbumDir") {
			@Override
			public void execute() {
				// Temporary downloads are cleared only when SystemInfo reports a first run, while
				// the album directory is rescanned on every launch.
				if (SystemInfo.isFirstRunApp(ElephantApp.this)) {
					FilesUtils.clearDownloadTmp();
				}
				MediaScannerUtil.scanAlbumDir();
			}
		});
	}


	protected void initCrashHandler() {
		CrashHandlerUtil crashHandler = CrashHandlerUtil.getInstance();
		crashHandler.init(this);
	}

	protected void initConfig() {

		FileCacheImpl.init(this);

		AppStorageManager.init(this);

		AppNetErrorHandler.init(this);

		Fresco.initialize(this, ImagePipelineConfigFactory.getImagePipelineConfig(this));

		PlatformUtils.setFollowAndroidVideoCodecCapability(SystemInfo.getFollowCodecApiSwitcherStatus());
	}

}
