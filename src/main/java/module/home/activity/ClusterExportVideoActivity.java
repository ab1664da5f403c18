/*
 * Exports several selected media items to the phone one after another, reusing the single-video
 * export flow of ExportVideoActivity. The list arrives as a serialized extra from startActivity.
 * For each item, checkBeforeStartExport picks the media at mCurExportingIndex and updates the "n
 * of total" label. After a success, the screen either shows the final done state or advances the
 * index and returns the status to Pending; a failure sets Error.
 */
package module.home.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import bootstrap.appContainer.AppStorageManager;

import com.zenrinex.madv.R;
import com.zenrinex.madv.common.ExportHelper;
import com.zenrinex.madv.media.MVMedia;

import java.util.ArrayList;
import java.util.List;

import module.CustomMessageConstant;
import module.mediaeditor.utils.VideoUtil;
import module.protocol.ENUM_VIDEO_TYPE;

import uikit.component.EventHelper;
import uikit.component.ToastUtil;
import uikit.component.Util;
import uikit.component.base.BottomTextDialog;

/**
 * Desc: 多选素材导出到手机的Activity
 */
public class ClusterExportVideoActivity extends ExportVideoActivity {

    private static final String MEDIA_LIST = "MEDIA_LIST";

    /**
     * Zero-based position in mPendingExportMediaList of the item being exported; it starts at 0
     * and only grows after a successful export.
     */
    private int mCurExportingIndex;
    private List<MVMedia> mPendingExportMediaList;
    private TextView mTvClusterExportStatus;

    @Override
    protected boolean beforeInitViews() {
        initCustomStatusBar();
        setContentView(R.layout.activity_cluster_export_video_to_phone);

        // A missing or empty list shows a toast, finishes the screen and returns false.
        mPendingExportMediaList = (List<MVMedia>) getIntent().getSerializableExtra(MEDIA_LIST);
        if (Util.isEmpty(mPendingExportMediaList)) {
            ToastUtil.toastShow(R.string.wrong_data);
            finish();
            return false;
        }
        mTvClusterExportStatus = getViewById(R.id.tv_cluster_export_status);
        
        return true;

    }

    @Override
    protected void ensureExportHelper() {
        // A new helper is built only when none exists or its source differs from mLocalPath. Each
        // new item therefore gets a fresh helper, while repeated runs on the same file reuse it.
        if (mExportHelper == null || !mExportHelper.oriVideoSource.equals(mLocalPath)) {
            mExportHelper = new ExportHelper(this, mLocalPath);
            mExportHelper.setOnReduceResolutionListener(new ExportHelper.OnReduceResolutionListener() {
                @Override
                public void onReduceResolution(ENUM_VIDEO_TYPE currentLevel) {
                    // After a resolution reduction, the status returns to Pending for the current
                    // item.
                    updateStatus(ExportStatus.Pending);
                }
            });
        }
    }

    @Override
    protected void checkBeforeStartExport() {
        // Assumes mCurExportingIndex < size; realUpdateExportCompleteStatus advances it only while
        // items remain.
        mMedia = mPendingExportMediaList.get(mCurExportingIndex);
        mLocalPath = mMedia.getLocalPath();
        boolean containsLut = VideoUtil.videoContainsLut(mLocalPath);
        if (containsLut) {//含LUT的视频需重新导出
            stopExportAndReExport();
        }
        // Formatted with the total and the zero-based index, e.g. 3 items while exporting the
        // first gives (3, 0).
        String clusterStatus = getString(R.string.export_status, mPendingExportMediaList.size(),
                mCurExportingIndex);
        mTvClusterExportStatus.setText(clusterStatus);
    }

    @Override
    protected void onSpaceNotEnough() {
        // The dialog cannot be cancelled; its only button releases resources and closes the
        // screen.
        BottomTextDialog.obtain(this)
                .content(R.string.no_more_usable_space)
                .title(R.string.system_remider_text)
                .positive(R.string.exit)
                .hideCancel(true)
                .cancelAble(false)
                .positive(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        release();
                        finish();
                    }
                })
                .show();
    }

    @Override
    protected void realUpdateExportCompleteStatus(boolean success) {
        if (success) {
            // The item just exported is the last one, e.g. index 2 of 3 items. The final done UI
            // is shown and CLUSTER_STITCHING_COMPLETED is posted.
            if (mPendingExportMediaList.size() == mCurExportingIndex + 1) {
                mTvCancel.setText(R.string.finish);
                mTvHint.setText(getString(R.string.stitch_success, AppStorageManager.getExportAlbumDir()));
                mTvExportProgress.setVisibility(View.GONE);
                mIvExportStatus.setVisibility(View.VISIBLE);
                mIvExportStatus.setImageResource(R.drawable.img_export_ok);
                mTvClusterExportStatus.setVisibility(View.INVISIBLE);
                EventHelper.post(CustomMessageConstant.CLUSTER_STITCHING_COMPLETED);
            } else {
                // Moves to the next item and resets the progress display to 0.
                mCurExportingIndex++;
                updateExportProgress(0);
                updateStatus(ExportStatus.Pending);
            }
        } else {
            // A failure stops on the current item; the index is not advanced.
            updateStatus(ExportStatus.Error);
        }
    }

    /**
     * Takes an ArrayList so the list can be stored as a Serializable extra under MEDIA_LIST.
     */
    public static void startActivity(Activity activity, ArrayList<MVMedia> medias) {
        Intent intent = new Intent(activity, ClusterExportVideoActivity.class);
        intent.putExtra(MEDIA_LIST, medias);
        activity.startActivity(intent);
    }
}
