/*
 * Keeps one ad at a time in a single process-wide helper: it fetches ad info, caches the cover
 * image in the app's ad folder, and tells the UI whether to show it. refreshAd runs on a
 * background task: it calls the API, downloads the cover if missing, and persists the entity
 * through SystemInfo. A finished download deletes every other file in the folder. The constructor
 * loads the last saved entity into mLastAdEntity, and willShowAd, showAdIfNeeded and toAdDetail
 * read from that entity. A freshly fetched ad is therefore used only by a later instance, which
 * means after the app process restarts.
 */
package uikit.component;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import bootstrap.appContainer.AppStorageManager;

import com.facebook.drawee.view.SimpleDraweeView;

import foundation.activeandroid.util.Log;
import foundation.api.Api;
import foundation.downloader.fresh.DLProxy;
import foundation.downloader.fresh.SimpleDLListener;
import foundation.fds.HttpResult;
import foundation.helper.SystemInfo;

import java.io.File;
import java.util.Objects;

import module.model.BackgroundTaskHelper;
import module.protocol.AdEntity;

public class AdHelper {
    private final String TAG = "Alex@AdHelper";
    /**
     * Blocks overlapping refreshAd calls. It is cleared at the end of the background task.
     */
    private boolean mIsRefreshing;
    /**
     * Set only in the constructor, from the entity saved by an earlier refresh, and refreshAd does
     * not replace it.
     */
    private AdEntity mLastAdEntity;

    /**
     * The nested holder class is initialized the first time obtain() reads INSTANCE, so the helper
     * is built lazily and exactly once by JVM class initialization.
     */
    private static final class AdHelperHolder {
        private static final AdHelper INSTANCE = new AdHelper();
    }

    private AdHelper() {
        ensureAdFolder();
        mLastAdEntity = SystemInfo.getLastAdEntity();
    }

    public static AdHelper obtain() {
        return AdHelperHolder.INSTANCE;
    }

    public void refreshAd() {
        if (mIsRefreshing)
            return;

        mIsRefreshing = true;
        BackgroundTaskHelper.exec(new BackgroundTaskHelper.Func<AdEntity>() {
            @Override
            public AdEntity run() {
                // The result is cast to AdEntity before isOk() is checked, so entity may be null
                // or stale on failure. It is still returned in that case, but it is neither
                // downloaded nor saved.
                HttpResult result = Api.getInstance().getAd();
                AdEntity entity = (AdEntity)result.obj;
                if (result.isOk()) {
                    checkToDownloadImage(entity);
                    SystemInfo.setLastAdEntity(entity);
                }
                mIsRefreshing = false;
                return entity;
            }
        });
    }

    private File ensureAdFolder() {
        // Creates the folder on first use and logs whether mkdirs succeeded. The caller still
        // checks exists() before writing into it.
        File fAdFolder = new File(AppStorageManager.getFilesAdDir());
        if (!fAdFolder.exists()) {
            boolean b = fAdFolder.mkdirs();
            Log.e(TAG, String.format("create dir %s %s !!", AppStorageManager.getFilesAdDir(), b ? "success" : "fail"));
        }
        return fAdFolder;
    }

    private void checkToDownloadImage(AdEntity entity) {
        if (entity != null) {
            final String coverUrl = entity.coverUrl;
            if (Util.isNotEmpty(coverUrl)) {
                final File fParent = ensureAdFolder();
                if (fParent.exists()) {
                    // The file name comes from the entity, so an ad whose image is already on disk
                    // is not downloaded again.
                    final File file = new File(fParent, entity.generateDestFileName());
                    if (!file.exists()) {
                        String absPath = file.getAbsolutePath();
                        DLProxy.start(coverUrl, absPath, new SimpleDLListener(){
                            @Override
                            public void onComplete(String url, String destPath) {
                                // keep only the newly downloaded ad image
                                File[] files = fParent.listFiles();
                                if (files != null) {
                                    for (File f : files) {
                                        // Compares names only, so every other file in the ad
                                        // folder is deleted and the folder ends up holding just
                                        // the newest cover.
                                        if (f != null && !Objects.equals(f.getName(), file.getName())) {
                                            f.delete();
                                        }
                                    }
                                }
                            }
                        });
                    }// if (!file.exists()) {
                }// if (fParent.exists()) {
            }// if (Util.isNotEmpty(coverUrl)) {
        }// if (entity != null) {
    }

    /**
     * True only when a saved entity exists, its showAd flag is set, and its cover file at the
     * generated name passes Util.isValidFile.
     */
    public boolean willShowAd() {
        return mLastAdEntity != null
                && mLastAdEntity.showAd
                && Util.isValidFile(new File(AppStorageManager.getFilesAdDir(), mLastAdEntity.generateDestFileName()));
    }

    /**
     * Loads the cached cover into the view from a file URI. It returns false and leaves the view
     * untouched when willShowAd is false.
     */
    public boolean showAdIfNeeded(SimpleDraweeView iv) {
        boolean result = false;

        if (willShowAd()) {
            File adFile = new File(AppStorageManager.getFilesAdDir(), mLastAdEntity.generateDestFileName());
            iv.setImageURI(Uri.fromFile(adFile));
            result = true;
        }
        return result;
    }

    /**
     * Reads mLastAdEntity without a null check, so call it only when willShowAd() has returned
     * true. The "weburl" and "webtitle" extras are read by the web page activity.
     */
    public void toAdDetail(Activity activity) {
        Intent intentProblems = new Intent(activity, AdDetailActivity.class);
        intentProblems.putExtra("weburl", mLastAdEntity.h5Url);
        intentProblems.putExtra("webtitle", mLastAdEntity.title);
        activity.startActivity(intentProblems);
    }

}
