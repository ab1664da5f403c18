/*
 * Decides which resolution class and frame size a video is exported at, and steps that choice down
 * when an export fails. The constructor reads the source's VideoInfo and merges two kinds of
 * limit: device transcode limits from PlatformUtils and stored export limits from SystemInfo.
 * getExportWH turns the current choice into a width and height. onExportError opens the step-down
 * dialog, and the listener is told the new type so the caller can export again.
 */
package com.zenrinex.madv.common;

import android.app.Activity;
import android.view.View;

import com.zenrinex.android.media.PlatformUtils;
import com.zenrinex.madv.R;

import foundation.helper.SystemInfo;

import module.mediaeditor.utils.VideoUtil;
import module.protocol.ENUM_VIDEO_TYPE;
import module.protocol.VideoInfo;

import uikit.component.ToastUtil;
import uikit.component.base.BottomTextDialog;

public class ExportHelper {


    private Activity activity;
    public VideoInfo videoInfo;
    public String oriVideoSource;
    private ENUM_VIDEO_TYPE exportVideoType;
    private ENUM_VIDEO_TYPE oriVideoType;
    private OnReduceResolutionListener listener;

    private boolean limitedTo720;
    private boolean limitedTo1080;

    /**
     * 只有4K视频且没有任何导出限制时才可选择画质
     * 没有720 @{@link #mExportLimitedTo720}
     * 没有1080 @{@link #mExportLimitedTo1080}
     */
    public final boolean canChooseQuality;

    /**
     * These in-memory limits are set by the step-down dialog even when the user does not store the
     * limit, so they last for the life of this helper.
     */
    private boolean mExportLimitedTo1080;
    private boolean mExportLimitedTo720;

    public VideoInfo getVideoInfo() {
        return videoInfo;
    }

    /**
     * @param activity  context
     * @param oriVideoSource    视频来源
     */

    public ExportHelper(Activity activity, String oriVideoSource) {
        this.oriVideoSource = oriVideoSource;
        this.activity = activity;
        videoInfo = VideoUtil.getVideoInfo(oriVideoSource, true);
        oriVideoType = videoInfo.videoType;
        exportVideoType = oriVideoType;

        mExportLimitedTo1080 = SystemInfo.getExportLimit1080(activity);
        mExportLimitedTo720 = SystemInfo.getExportLimit720(activity);

        limitedTo720 = PlatformUtils.isVideoTranscodeLimitedTo720(videoInfo.w, videoInfo.h);
        limitedTo1080 = PlatformUtils.isVideoTranscodeLimitedTo1080();

        // Computed once here, so a limit added later through the dialog does not change it.
        canChooseQuality = oriVideoType == ENUM_VIDEO_TYPE.VIDEO_4K && !limitedTo720 && !limitedTo1080 && !mExportLimitedTo1080 && !mExportLimitedTo720;

        // A 720 limit overrides everything. Under a 1080 limit, only types declared before
        // VIDEO_1080 in ENUM_VIDEO_TYPE become VIDEO_1080; the rest keep their type while
        // getExportWH caps their size.
        if (limitedTo720||mExportLimitedTo720) {
            exportVideoType = ENUM_VIDEO_TYPE.VIDEO_720;
        } else if (limitedTo1080 || mExportLimitedTo1080) {
            if (oriVideoType.ordinal() < ENUM_VIDEO_TYPE.VIDEO_1080.ordinal()) {
                exportVideoType = ENUM_VIDEO_TYPE.VIDEO_1080;
            }
        }
    }

    public ENUM_VIDEO_TYPE getExportType() {
        return exportVideoType;
    }

    public void setExportType(ENUM_VIDEO_TYPE exportType) {
        this.exportVideoType = exportType;
    }


    /**
     * Re-reads the device and stored limits on each call, also honours the in-memory flags, and
     * updates exportVideoType as a side effect. The source size is kept unless it exceeds the cap
     * in either dimension; then both are set to the cap. A 3456x1728 source under a 1080 limit
     * gives 1920x960, and so does 2000x900, because its width alone is over.
     */
    public int[] getExportWH() {
        int[] dest = new int[2];

        VideoInfo oriVideoInfo = videoInfo;
        boolean limitedTo720 = PlatformUtils.isVideoTranscodeLimitedTo720(oriVideoInfo.w, oriVideoInfo.h);
        boolean limitedTo1080 = PlatformUtils.isVideoTranscodeLimitedTo1080();

        boolean exportLimitedTo720 = SystemInfo.getExportLimit720(activity);
        boolean exportLimitedTo1080 = SystemInfo.getExportLimit1080(activity);

        dest[0] = videoInfo.w;
        dest[1] = videoInfo.h;
        if (limitedTo720 || exportLimitedTo720 || mExportLimitedTo720) {
            exportVideoType = ENUM_VIDEO_TYPE.VIDEO_720;
            if (videoInfo.w > Const.VIDEO_720_STAND_WIDTH || videoInfo.h > Const.VIDEO_720_STAND_HEIGHT) {
                dest[0] = Const.VIDEO_720_STAND_WIDTH;
                dest[1] = Const.VIDEO_720_STAND_HEIGHT;
            }
        } else if (limitedTo1080 || exportLimitedTo1080 || mExportLimitedTo1080) {
            if (oriVideoType.ordinal() < ENUM_VIDEO_TYPE.VIDEO_1080.ordinal()) {
                exportVideoType = ENUM_VIDEO_TYPE.VIDEO_1080;
            }
            if (videoInfo.w > Const.VIDEO_1080_STAND_WIDTH || videoInfo.h > Const.VIDEO_1080_STAND_HEIGHT) {
                dest[0] = Const.VIDEO_1080_STAND_WIDTH;
                dest[1] = Const.VIDEO_1080_STAND_HEIGHT;
            }
        }
        return dest;
    }

    public void onExportError(int errCode) {
        // Only this code leads to the step-down dialog; any other code shows a toast containing
        // the code and closes the activity.
        if (errCode == -1013) {
            //可能手机分辨率不支持编辑
            showReduceDialogDueNotSupport4K();
        } else {
            String errTips = activity.getString(R.string.video_player_error_toast, errCode);
            ToastUtil.toastShow(errTips);

            activity.finish();
        }
    }

    /**
     * The dialog is not cancelable, so the user has to pick a button. Both buttons step down, and
     * only the positive one passes true, which also stores the new limit through SystemInfo.
     */
    private void showReduceDialogDueNotSupport4K() {
        BottomTextDialog.obtain(activity)
                .content(R.string.codec_config_error_title)
                .title(R.string.system_remider_text)
                .positive(R.string.codec_config_error_positive)
                .negative(R.string.codec_config_error_negative)
                .positive(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        reduceResolutionAndReExport(true);
                    }
                })
                .negative(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        reduceResolutionAndReExport(false);
                    }
                })
                .cancelAble(false)
                .show();
    }

    /**
     * When the current type is VIDEO_720 or anything other than 4K or 1080, the listener receives
     * null.
     */
    private void reduceResolutionAndReExport(boolean challenge) {
        exportVideoType = nextTypeDueUnSupportResolution(challenge);
        if (listener != null) {
            listener.onReduceResolution(exportVideoType);
        }
    }

    public interface OnReduceResolutionListener{
        void onReduceResolution(ENUM_VIDEO_TYPE nextType);
    }

    public void setOnReduceResolutionListener( OnReduceResolutionListener listener) {
        this.listener = listener;
    }

    /**
     * Steps 4K to 1080 and 1080 to 720, setting the matching in-memory flag so later getExportWH
     * calls keep the lower size. At 720 there is nothing lower, so it shows the not-supported
     * dialog and returns null.
     */
    private ENUM_VIDEO_TYPE nextTypeDueUnSupportResolution( boolean challenge) {
        ENUM_VIDEO_TYPE nextType = null;
        if(exportVideoType == ENUM_VIDEO_TYPE.VIDEO_4K) {
            if(challenge) {
                SystemInfo.setExportLimit1080(activity,true);
            }
            nextType = ENUM_VIDEO_TYPE.VIDEO_1080;
            mExportLimitedTo1080 = true;
        } else if(exportVideoType == ENUM_VIDEO_TYPE.VIDEO_1080) {
            nextType = ENUM_VIDEO_TYPE.VIDEO_720;
            mExportLimitedTo720 = true;
            if(challenge) {
                SystemInfo.setExportLimit720(activity,true);
            }
        } else if(exportVideoType == ENUM_VIDEO_TYPE.VIDEO_720) {
            showDialogDueNotSupportTranscode();
        }
        return nextType;
    }

    /**
     * Its only button closes the activity, ending the export flow.
     */
    private void showDialogDueNotSupportTranscode() {
        BottomTextDialog.obtain(activity)
                .content(R.string.your_phone_not_support_transcode)
                .title(R.string.system_remider_text)
                .hideCancel(true)
                .negative(R.string.i_know)
                .negative(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.finish();
                    }
                })
                .cancelAble(false)
                .show();
    }

}
