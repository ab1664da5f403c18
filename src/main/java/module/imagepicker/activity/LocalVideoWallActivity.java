/*
 * Shows a grid of panoramic videos from device storage for the user to pick, and returns the picks
 * to the caller. onCreate runs getLatestVideoPaths as a background task. That method merges
 * MediaStore video rows with a DCIM directory scan, drops samples and already-imported paths,
 * keeps 2:1 and 4:1 videos within size limits, resolves a thumbnail for each and sorts them by
 * date. The list fills VideoWallAdapter on the UI thread, after which updateRightButton keeps the
 * title, the import button and the select-all toggle in step with the selection. startImport
 * returns the selected paths and dates in the result Intent.
 */
package module.imagepicker.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import bootstrap.appContainer.AppStorageManager;

import com.zenrinex.madv.R;
import com.zenrinex.madv.common.BackgroundExecutor;
import com.zenrinex.madv.common.MVThumbnailDiskCache;
import com.zenrinex.madv.media.MVMedia;

import foundation.activeandroid.util.Log;
import foundation.helper.FilesUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import module.CustomMessageConstant;
import module.imagepicker.adapter.VideoWallAdapter;
import module.imagepicker.model.MediaFile;
import module.mediaeditor.utils.VideoUtil;
import module.protocol.AdAndSampleEntity;
import module.protocol.VideoInfo;

import uikit.component.BaseActivity;
import uikit.component.EventHelper;
import uikit.component.MyProgressDialog;
import uikit.component.Util;

public class LocalVideoWallActivity extends BaseActivity {

    private GridView mPhotoWall;
    private TextView mTvEmpty;
    private VideoWallAdapter adapter;
    private TextView mTvImport, mTvTitle;
    /**
     * Read from the photo screen's extra key. Null when the extra is absent, and then no path is
     * excluded for this reason.
     */
    private ArrayList<String> mAlreadyImportImageList;
    private View mRightText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initCustomStatusBar();
        // Reuses the photo screen's layout, so the same view ids are looked up below.
        setContentView(R.layout.local_photo_wall);
        // No title text is set here; updateRightButton sets it on its first call below.
        mTvTitle = (TextView) findViewById(R.id.user_top_view_title);
        mTvImport = (TextView) getViewById(R.id.tv_import, this);
        getViewById(R.id.user_top_view_back, this);
        mRightText = findViewById(R.id.user_top_view_right);
        mAlreadyImportImageList = getIntent().getStringArrayListExtra(LocalPhotoWallActivity.ALREADY_IMPORT_MEDIA);
        mPhotoWall = (GridView) findViewById(R.id.photo_wall_grid);
        mTvEmpty = (TextView) getViewById(R.id.tv_empty);
        mTvEmpty.setText(R.string.no_panorama_video);
        adapter = new VideoWallAdapter(this);
        mPhotoWall.setAdapter(adapter);
        final MyProgressDialog loadingDialog = new MyProgressDialog(this);
        loadingDialog.setCancelable(false);
        loadingDialog.show();
        // Queries MediaStore and probes each video file, so the work stays off the main thread;
        // the adapter is filled only inside runOnUiThread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                // May be null when the query returns no cursor, or when it returns no rows and no
                // DCIM video qualifies.
                final List<VideoInfo> photos = getLatestVideoPaths();
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        MyProgressDialog.dismiss(loadingDialog);
                        adapter.clearAndAddData(photos);
                        updateRightButton();
                    }
                });
            }
        });
        // Runs before the scan finishes and sets the initial title; the callback above runs it
        // again with the loaded items.
        updateRightButton();
        EventHelper.register(this);
    }

    @Override
    public void onClick(int id) {
        switch (id) {
            case R.id.user_top_view_back:
                finish();
                break;
            case R.id.tv_import: {
               startImport();
            }
            break;
        }
    }

    /**
     * One MediaFile per selected VideoInfo, carrying its path and date, is returned under "data"
     * with RESULT_OK, and the screen closes.
     */
    private void startImport() {
        List<VideoInfo> selList = adapter.getSelectedList();
        ArrayList<MediaFile> mediaFiles = new ArrayList<MediaFile>();
        for (VideoInfo videoInfo : selList) {
            MediaFile mediaFile = new MediaFile();
            mediaFile.mediaPath = videoInfo.path;
            mediaFile.mediaDate = videoInfo.date;
            mediaFiles.add(mediaFile);
        }
        Intent intent = new Intent();
        intent.putExtra("data", mediaFiles);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void updateRightButton() {
        boolean isEmpty = (adapter.getCount() == 0);
        mTvEmpty.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        mRightText.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        if (isEmpty) {
            mTvImport.setEnabled(false);
            mTvTitle.setText(R.string.local_video_select);
        } else {
            final List<VideoInfo> selList = adapter.getSelectedList();
            int selCount = Util.getSize(selList);
            mTvImport.setEnabled(selCount > 0);
            if (selCount > 0) {
                String quantityStr = getResources().getQuantityString(R.plurals.file_already_select, selCount, selCount);
                mTvTitle.setText(quantityStr);
            } else {
                mTvTitle.setText(R.string.local_video_select);
            }
            // For example, 3 of 3 selected gives true, so a tap on the toggle clears everything;
            // with 1 of 3 selected, a tap selects all.
            final boolean isAllSelected = selCount == adapter.getCount();
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isAllSelected) {
                        adapter.unSelectAll();
                    } else {
                        adapter.selectAll();
                    }
                    // Must match the case in onEventMainThread. The photo screen uses
                    // SELECT_LOCAL_IMAGE_FOR_IMPORT, so each screen handles only its own code.
                    EventHelper.post(CustomMessageConstant.SELECT_LOCAL_VIDEO_FOR_IMPORT);
                }
            };
            mRightText.setOnClickListener(listener);
            mRightText.setSelected(isAllSelected);
        }
        // Runs after both branches, so an empty grid gets the dimmed colour because import was
        // disabled.
        mTvImport.setTextColor(ContextCompat.getColor(this, mTvImport.isEnabled() ? R.color.black_80_percent : R.color.black_50_percent));
    }

    /**
     * Returns the candidate videos in ascending date order, or null. The DCIM fallback and the
     * sort run only when the MediaStore query returned a cursor, so a null cursor gives null even
     * if DCIM holds panoramas.
     */
    private ArrayList<VideoInfo> getLatestVideoPaths() {
        String dcimPath = "";
        File dir = Environment.getExternalStorageDirectory();
        if (dir != null) {
            dcimPath = dir.getAbsolutePath();
        }
        ContentResolver cr = getContentResolver();
        String[] projection = new String[]{
                MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DURATION, MediaStore.Video.Media.DATE_MODIFIED

        };
        // The LIKE pattern is the external storage root plus %, and the rows come sorted ascending
        // by modification time.
        Cursor cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                projection, MediaStore.Video.Media.DATA + " like ? ", new String[]{dcimPath + "%"},
                MediaStore.Video.Media.DATE_MODIFIED + " ASC");
        ArrayList<VideoInfo> videos = null;
        int dataIndex, dateIndex;
        if (cursor != null) {
            // Walking back from the last row visits the newest files first; an empty cursor leaves
            // videos null here.
            if (cursor.moveToLast()) {
                videos = new ArrayList<VideoInfo>();
                AdAndSampleEntity localData = AdAndSampleEntity.getHistoryData();
                String pathTmp;
                VideoInfo videoInfo;
                // total and current feed only the log line below. current counts, from 0, the rows
                // that pass the .tmp and sample checks.
                int total = cursor.getCount();
                int current = 0;
                do {
                    dataIndex = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
                    pathTmp = cursor.getString(dataIndex);
                    boolean isSample = false;
                    if (pathTmp != null) {
                        if (localData.sampleMediaList != null) {
                            for (MVMedia localMedia : localData.sampleMediaList) {
                                if (localMedia != null && pathTmp.equals(localMedia.getLocalPath())) {
                                    isSample = true;
                                    break;
                                }
                            }
                        }
                    }
                    // Skips rows without a path, temporary files (any case of .tmp) and sample
                    // media.
                    if (pathTmp != null && !pathTmp.toLowerCase().endsWith(".tmp")
                            && !isSample) {
                        Log.e("Rowan", String.format("total =-> %s, current =-> %s, path =-> %s", total, current++, pathTmp));
                        if (mAlreadyImportImageList == null || !mAlreadyImportImageList.contains(pathTmp)) {
                            // getValidVideoInfo supplies the size and the isMadV, isMontage and
                            // capture-resolution fields; a null result or a non-positive size
                            // skips the file.
                            videoInfo = VideoUtil.getValidVideoInfo(pathTmp);
                            if (videoInfo != null && videoInfo.w > 0 && videoInfo.h > 0) {
                                float scale = (float) videoInfo.w / (float) videoInfo.h;
                                // Accepts 2:1 up to 3840x1920, or 4:1 up to 2048x512, compared
                                // exactly as floats. For example, 3840x1920 passes, 4096x2048 is
                                // 2:1 but too large and fails, and 2048x512 gives 4.0 and passes.
                                if ((scale == 2 && videoInfo.w <= 3840 && videoInfo.h <= 1920) ||
                                        (scale == 4 && videoInfo.w <= 2048 && videoInfo.h <= 512)) {
                                    // A cached thumbnail path is tried first. Only when that file
                                    // is not valid is another one sought: from the disk cache with
                                    // the capture resolution for MadV non-montage videos, and from
                                    // MediaStore otherwise.
                                    String thumbPath =  MVThumbnailDiskCache.sharedInstance().getThumbnailDiskPath(pathTmp);
                                    if (Util.isNotValidFile(thumbPath)) {
                                        if (videoInfo.isMadV && !videoInfo.isMontage) {
                                            thumbPath = MVThumbnailDiskCache.sharedInstance().getThumbnailDiskPath(pathTmp, 1, true, videoInfo.videoCaptureResolution);
                                        } else {
                                            thumbPath = VideoUtil.getVideoThumbnailFromMediaStore(pathTmp);
                                        }
                                    }
                                    videoInfo.thumbPath = thumbPath;
                                    // Read only for accepted rows. DATE_MODIFIED is in seconds, so
                                    // multiplying by 1000 gives milliseconds.
                                    dateIndex = cursor.getColumnIndex(MediaStore.Video.Media.DATE_MODIFIED);
                                    long mill = cursor.getLong(dateIndex) * 1000;
                                    Date date = new Date(mill);
                                    videoInfo.date = date;
                                    videos.add(videoInfo);
                                }
                            }
                        }
                    }
                } while (cursor.moveToPrevious());
            }
            // Closed once the loop ends, before the DCIM scan starts.
            FilesUtils.close(cursor);
            File rootF = AppStorageManager.getSysDCIMDir();
            // Second source: panoramic videos that VideoUtil finds under the system DCIM
            // directory, merged into the MediaStore results.
            List<VideoInfo> fixList = VideoUtil.getValidPanoramaVideoInfoList(rootF,false,false);
            if (Util.isNotEmpty(fixList)) {
                if (videos == null) {
                    videos = new ArrayList<VideoInfo>();
                }
                Iterator<VideoInfo> iterator = fixList.iterator();
                while (iterator.hasNext()) {
                    VideoInfo vi = iterator.next();
                    // Removes null entries, entries without a path, duplicates by VideoInfo's
                    // equals and already-imported paths. Removal goes through the iterator, so
                    // there is no ConcurrentModificationException.
                    if (vi == null || vi.path == null || videos.contains(vi) || (mAlreadyImportImageList != null && mAlreadyImportImageList.contains(vi.path))) {
                        iterator.remove();
                    }
                }
                videos.addAll(fixList);
            }
            if (Util.isNotEmpty(videos)) {
                // Ascending by date. A null entry or a null date compares as equal, and the stable
                // sort keeps such items in their insertion order.
                Collections.sort(videos, new Comparator<VideoInfo>() {
                    @Override
                    public int compare(VideoInfo lhs, VideoInfo rhs) {
                        if (lhs != null && rhs != null && lhs.date != null && rhs.date != null) {
                            // The sign is taken from the long difference rather than casting it to
                            // int, which avoids overflow for far-apart dates.
                            long offset = lhs.date.getTime() - rhs.date.getTime();
                            return offset > 0 ? 1 : (offset < 0 ? -1 : 0);
                        }
                        return 0;
                    }
                });
            }
        }
        return videos;
    }

    /**
     * Launchers for a Fragment or an Activity, sharing the photo screen's extra key. The result
     * reaches the caller's onActivityResult with requestCode.
     */
    public static void startActivity(Fragment activity, int requestCode, ArrayList<String> already) {
        Intent intent = new Intent(activity.getActivity(), LocalVideoWallActivity.class);
        intent.putStringArrayListExtra(LocalPhotoWallActivity.ALREADY_IMPORT_MEDIA, already);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startActivity(Activity activity, int requestCode, ArrayList<String> already) {
        Intent intent = new Intent(activity, LocalVideoWallActivity.class);
        intent.putStringArrayListExtra(LocalPhotoWallActivity.ALREADY_IMPORT_MEDIA, already);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Each event is cast to Message. Only SELECT_LOCAL_VIDEO_FOR_IMPORT refreshes this screen, so
     * the photo screen's code is ignored here.
     */
    public void onEventMainThread(Object event) {
        Message msg = (Message) event;
        switch (msg.what) {
            case CustomMessageConstant.SELECT_LOCAL_VIDEO_FOR_IMPORT:
                updateRightButton();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the register call in onCreate, so the finished activity stops receiving posted
        // events.
        EventHelper.unRegister(this);
    }
}
