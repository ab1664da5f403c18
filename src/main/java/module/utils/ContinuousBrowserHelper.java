/*
 * Drives the previous and next buttons of a photo or video player screen. On construction it picks
 * the list of media for the source type (0 camera, 1 or 2 local and sample, 3 OTG) and finds the
 * current item in it. It then takes the nearest usable items before and after it as neighbours,
 * and shows only the buttons that have one. A click calls jump, which checks that the source is
 * still reachable and builds an intent for the video or image player. It then finishes the current
 * activity and starts the new one without a transition. The render and watch modes set by the
 * player are passed on in that intent.
 */
package module.utils;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.zenrinex.madv.R;
import com.zenrinex.madv.connection.MVCameraClient;
import com.zenrinex.madv.media.MVMedia;
import com.zenrinex.madv.media.MVMediaManager;

import java.util.ArrayList;
import java.util.List;

import module.home.activity.ImagePlayerActivity;
import module.home.activity.VideoPlayerActivity;
import module.home.udisk.OTGHelper;
import module.home.udisk.OTGMedia;

import uikit.component.ToastUtil;
import uikit.component.Util;
import uikit.component.anim.AnimUtil;

public class ContinuousBrowserHelper implements View.OnClickListener{
    /**
     * Extra key set to true on every intent that jump builds, so the started player knows it was
     * opened from this browser.
     */
    public static String CONTINUOUS_BROWSER_MODE = "CONTINUOUS_BROWSER_MODE";

    /**
     * Jumps are ignored for this many milliseconds after the helper is created.
     */
    private static final long MIN_DURATION_BEFORE_JUMP = 1000;
    private View mIvNext;
    private View mIvPrevious;
    /**
     * Render mode and watch mode are supplied by the player through updateRenderMod and
     * updateWatchMode and copied into the next player's intent.
     */
    private int mRenderMode;
    private int mWatchMode;
    private MVMedia mMvCurrent;
    private MVMedia mMvPre;
    private MVMedia mMvNext;
    private Activity mActivity;
    /**
     * Source type code: 0 camera, 1 or 2 local or sample, 3 OTG; jump throws for any other value.
     */
    private int mSourceType;

    private AnimUtil mAnimForNextButton;
    private AnimUtil mAnimForPreButton;
    private long mEnterActivityTime;

    public ContinuousBrowserHelper(Activity activity , MVMedia current , int sType) {
        mActivity = activity;
        mMvCurrent = current;
        mSourceType = sType;
        mEnterActivityTime = System.currentTimeMillis();
        init();
    }

    /**
     * Listeners and neighbours are set up only when both button views and the current media exist;
     * refreshButtonStatus still runs, so missing neighbours leave the buttons GONE.
     */
    public void init() {
        mIvNext = mActivity.findViewById(R.id.iv_player_next);
        mIvPrevious = mActivity.findViewById(R.id.iv_player_pre);
        if (mIvNext != null && mIvPrevious != null && mMvCurrent != null) {
            mIvNext.setOnClickListener(this);
            mIvPrevious.setOnClickListener(this);
            generateNexAndPreviousMedia();
            // An animator is made only for a button that has a neighbour, so hideButton and
            // showButton never animate a button that has no target.
            if (mMvNext != null)
                mAnimForNextButton = AnimUtil.obtain(mIvNext).type(4);
            if (mMvPre != null)
                mAnimForPreButton = AnimUtil.obtain(mIvPrevious).type(3);
        }
        refreshButtonStatus();
    }

    private void refreshButtonStatus() {
        if (mIvNext != null) mIvNext.setVisibility(mMvNext == null ? View.GONE : View.VISIBLE);
        if (mIvPrevious != null) mIvPrevious.setVisibility(mMvPre == null ? View.GONE : View.VISIBLE);
    }

    public void hideButton(int duration) {
        if (mAnimForNextButton != null) mAnimForNextButton.hide(duration, null);
        if (mAnimForPreButton != null) mAnimForPreButton.hide(duration, null);
    }

    public void showButton(int duration) {
        if (mAnimForNextButton != null) mAnimForNextButton.show(duration, null);
        if (mAnimForPreButton != null) mAnimForPreButton.show(duration, null);
    }

    /**
     * Neighbours are found only once, at init; if the media lists change later, mMvPre and mMvNext
     * are not refreshed.
     */
    private void generateNexAndPreviousMedia() {
        if (mMvCurrent != null) {
            List<MVMedia> mediaList = null;
            if (isFromCamera()) {
                List<MVMedia> list = MVMediaManager.sharedInstance().getCameraMedias(false);
                if (list == null) {
                    mediaList = new ArrayList<>();
                } else {
                    // Works on a copy of the manager's list, so the list this class builds is
                    // separate from the one returned.
                    mediaList = new ArrayList<>(list);
                }
            } else if (isFromLocalOrSample()) {
                List<MVMedia> list = MVMediaManager.sharedInstance().getLocalMedias(
                        false);
                if (list == null) {
                    mediaList = new ArrayList<>();
                } else {
                    mediaList = new ArrayList<>(list);
                }
                List<MVMedia> sampleList = MVMediaManager.sharedInstance().getSampleMedias();
                // Samples are put in front of the local media, e.g. local [L1, L2] and samples
                // [S1] give [S1, L1, L2]; with no local media the sample list is used directly,
                // which may be null.
                if (Util.isNotEmpty(mediaList)) {
                    if (sampleList != null) mediaList.addAll(0, sampleList);
                } else {
                    mediaList = sampleList;
                }
            } else if (isFromOTG()) {
                mediaList = getOTGMedias();
            }
            // Camera media are matched by remote identity and the others by local path; if the
            // current item is not found, both neighbours stay null and both buttons are hidden.
            int existIndex = -1;
            for (int i = 0, N = Util.getSize(mediaList); i < N; i++) {
                MVMedia media = mediaList.get(i);
                if (media != null) {
                    if (isFromCamera()) {
                        if (media.isEqualRemoteMedia(mMvCurrent)) {
                            existIndex = i;
                            break;
                        }
                    } else if (isFromLocalOrSampleOrOTG()) {
                        if (Util.isAllNotEmptyAndEquals(media.getLocalPath(), mMvCurrent.getLocalPath())) {
                            existIndex = i;
                            break;
                        }
                    }
                }
            }
            if (existIndex > -1) {
                // Scans outward from the current item to the first entry that filter accepts, e.g.
                // [A, bad, cur, B] gives next B and previous A, with bad skipped.
                for (int i = existIndex + 1, N = Util.getSize(mediaList); i < N; i ++) {
                    MVMedia m = mediaList.get(i);
                    if (!filter(m)) {
                        mMvNext = m;
                        break;
                    }
                }
                // mMvNext is already set at this point, so filter also rejects a backward
                // candidate that has the same path as the chosen next item.
                for(int i = existIndex - 1; i >= 0; i--) {
                    MVMedia m = mediaList.get(i);
                    if (!filter(m)) {
                        mMvPre = m;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Returns true to skip an item: a null item, one whose path is unusable for the source, one
     * with the same path as the current item or a neighbour already chosen, or any 120 fps media.
     */
    private boolean filter(MVMedia m) {
        if (m != null) {
            if (isFromLocalOrSampleOrOTG()) {
                if (Util.isNotValidFile(m.getLocalPath())) return true;
                if (mMvCurrent != null && Util.isNotEmpty(mMvCurrent.getLocalPath()) &&
                        Util.isAllNotEmptyAndEquals(mMvCurrent.getLocalPath(), m.getLocalPath()))
                    return true;
                if (mMvPre != null && Util.isNotEmpty(mMvPre.getLocalPath()) && Util.isAllNotEmptyAndEquals(
                        mMvPre.getLocalPath(), m.getLocalPath()
                ))
                    return true;
                if (mMvNext != null && Util.isNotEmpty(mMvNext.getLocalPath()) && Util.isAllNotEmptyAndEquals(
                        mMvNext.getLocalPath(), m.getLocalPath()
                ))
                    return true;
            } else if (isFromCamera()) {
                // Camera items need a remote path, because jump streams from it or derives a title
                // from it.
                if (Util.isEmpty(m.getRemotePath())) return true;
                if (mMvPre != null && Util.isNotEmpty(mMvPre.getRemotePath()) && Util.isAllNotEmptyAndEquals(
                        mMvPre.getRemotePath(), m.getRemotePath()
                ))
                    return true;
                if (mMvNext != null && Util.isNotEmpty(mMvNext.getRemotePath()) && Util.isAllNotEmptyAndEquals(
                        mMvNext.getRemotePath(), m.getRemotePath()
                ))
                    return true;
            }
            if (MVMedia.is120Fps(m)) return true;
            return false;
        }
        return true;
    }

    private boolean isFromCamera() {
        return mSourceType == 0;
    }

    private boolean isFromLocalOrSampleOrOTG() {
        return isFromLocalOrSample() || mSourceType == 3;
    }

    private boolean isFromLocalOrSample() {
        return mSourceType == 1 || mSourceType == 2;
    }

    private boolean isFromOTG() {
        return mSourceType == 3;
    }

    public void enableContinuousBrowser(boolean b) {
        mIvNext.setVisibility(b && mMvNext != null ? View.VISIBLE : View.GONE);
        mIvPrevious.setVisibility(b && mMvPre != null ? View.VISIBLE : View.GONE);
    }

    public void updateRenderMod(int rm) {
        mRenderMode = rm;
    }

    public void updateWatchMode(int wm) {
        mWatchMode = wm;
    }

    public void next() {
        jump(mMvNext);
    }

    public void previous() {
        jump(mMvPre);
    }

    /**
     * Keeps only OTG items whose transfer has Completed and whose local file is valid, converts
     * them to MVMedia, and drops 120 fps items, so filter finds nothing further to reject here.
     */
    private List<MVMedia> getOTGMedias() {
        List<OTGMedia> list = OTGHelper.getInstance().getOTGMedias();
        List<MVMedia> mediaList = new ArrayList<>();
        if (list != null) {
            for (OTGMedia media : list) {
                if (media != null && media.curStatus == OTGMedia.Status.Completed && Util.isValidFile(media.localPath)) {
                    MVMedia mvMedia = OTGMedia.toMvMedia(media);
                    if (!MVMedia.is120Fps(mvMedia))
                        mediaList.add(mvMedia);
                }
            }
        }
        return mediaList;
    }

    private void jump(MVMedia media) {
        // Debounce against taps that arrive right after the screen opened, e.g. a tap 400 ms after
        // construction does nothing.
        if (System.currentTimeMillis() - mEnterActivityTime < MIN_DURATION_BEFORE_JUMP) return;
        if (isFromOTG()) {
            // When the OTG device or the camera is gone, a toast is shown and the current screen
            // stays open instead of opening media that cannot be read.
            if (OTGHelper.getInstance().isOff()) {
                ToastUtil.toastShow(R.string.usb_device_disconnect);
                return;
            }
        } else if (isFromCamera() && MVCameraClient.getInstance().connectingCamera() == null) {
            ToastUtil.toastShow(R.string.camera_disconnect);
            return;
        }
        // The title is the file name from the remote path for the camera or the local path
        // otherwise; a sample uses its stored title instead.
        String tite_date = "";
        if (isFromCamera()) {
            tite_date = media.getFileNameFromRemotePath();
            // The camera is woken before the player is started so that it can serve the media.
            MVCameraClient.getInstance().wakeupCamera();
        } else if (isFromLocalOrSampleOrOTG()) {
            tite_date = media.getFileNameFromLocalPath();
            if (MVMedia.isSample(media)) {
                tite_date = media.getTitle();
            }
        } else {
            throw new IllegalArgumentException("not from camera or local !!");
        }
        Intent intent = new Intent();
        intent.putExtra("MEDIA_FROM", mSourceType);
        intent.putExtra("MV_MEDIA", media);
        intent.putExtra(CONTINUOUS_BROWSER_MODE, true);

        // Top bar model 3 is used for local, sample and OTG media and 2 for camera media.
        int previewType;
        if (isFromLocalOrSampleOrOTG()) {
            previewType = 3;
        } else {
            previewType = 2;
        }

        // Media type 1 opens VideoPlayerActivity and type 0 opens ImagePlayerActivity.
        if (media.getMediaType() == 1) {

            // these capture resolutions are not opened from here
            switch (media.getVideoCaptureResolution()) {
                case 7:
                case 8:
                case 9:
                    return;
            }

            String playSourceURI = "";
            if (isFromCamera()) {

                // A complete download is played from the local file, e.g. size 100 and downloaded
                // size 100 with a valid file; otherwise the remote path is turned into an HTTP
                // address and streamed.
                if (media.getDownloadedSize() == media.getSize() && media.getSize() > 0 && Util.isValidFile(media.getLocalPath())) {
                    playSourceURI = media.getLocalPath();
                } else {
                    playSourceURI = media.getRemotePath();
                    // The suffix check is done in upper case so that any case matches; the suffix
                    // is cut by its length and replaced with the ABFileType suffix.
                    if (playSourceURI.toUpperCase().endsWith(MVMedia.AAFileType)) {
                        playSourceURI = playSourceURI.substring(0, playSourceURI.length() - MVMedia.AAFileType.length()) + MVMedia.ABFileType;
                    }
                    playSourceURI = MVMedia.getHttpPathFromRemotePath(playSourceURI);
                }
            } else {
                playSourceURI = media.getLocalPath();
            }
            intent.putExtra("TOP_BAR_MODEL", previewType);
            intent.putExtra("VIDEO_TITLE", tite_date);
            intent.putExtra("VIDEO_URI", playSourceURI);
            intent.putExtra("PLAYER_MODEL", 1);
            intent.putExtra("WATCH_MODEL", mWatchMode);
            intent.putExtra("RENDER_MODEL", mRenderMode);
            intent.putExtra("THUMBNAIL_URI", media.getSnapshotOrThumbnailPath());

            intent.setClass(mActivity, VideoPlayerActivity.class);
        } else if (media.getMediaType() == 0) {
            String playSourceURI = "";
            if (isFromCamera()) {
                playSourceURI = media.getLocalPath();
                // A camera image without a valid local file falls back to its thumbnail image
                // path.
                if (Util.isNotValidFile(playSourceURI))
                    playSourceURI = media.getThumbnailImagePath();
            } else {
                playSourceURI = media.getLocalPath();
            }

            intent.putExtra("TOP_BAR_MODEL", previewType);
            intent.putExtra("IMAGE_TITLE", tite_date);
            intent.putExtra("IMAGE_URI", playSourceURI);
            intent.putExtra("RENDER_MODEL", mRenderMode);
            intent.putExtra("WATCH_MODEL", mWatchMode);
            intent.putExtra("THUMBNAIL_URI", media.getSnapshotOrThumbnailPath());

            intent.setClass(mActivity, ImagePlayerActivity.class);
        }
        // The current player is finished before the next one starts, and
        // overridePendingTransition(0, 0) removes the animation so the change looks like one
        // continuous screen.
        mActivity.finish();
        mActivity.startActivity(intent);
        mActivity.overridePendingTransition(0, 0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_player_pre:
                previous();
                break;
            case R.id.iv_player_next:
                next();
                break;
        }
    }
}
