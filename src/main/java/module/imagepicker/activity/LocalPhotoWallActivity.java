/*
 * Shows a grid of panoramic photos from device storage for the user to pick, and returns the picks
 * to the caller. onCreate starts a background scan in getLatestImagePaths. That scan merges
 * MediaStore rows with a DCIM directory scan, drops samples and already-imported paths, keeps only
 * 2:1 images and sorts them by date. The result fills PhotoWallAdapter on the UI thread.
 * updateRightButton derives the title, the import button and the select-all toggle from the
 * adapter's selection, and runs again after loading and on each select-all event. startImport
 * packs the selected paths and dates into the result Intent and finishes.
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
import com.zenrinex.madv.media.MVMedia;

import foundation.helper.FilesUtils;
import foundation.helper.ImageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import module.CustomMessageConstant;
import module.imagepicker.adapter.PhotoWallAdapter;
import module.imagepicker.model.MediaFile;
import module.protocol.AdAndSampleEntity;
import module.protocol.ImageInfo;

import uikit.component.BaseActivity;
import uikit.component.EventHelper;
import uikit.component.MyProgressDialog;
import uikit.component.Util;

public class LocalPhotoWallActivity extends BaseActivity {

    /**
     * Intent extra key for the list of paths to hide; LocalVideoWallActivity reads the same key.
     */
    public static final String ALREADY_IMPORT_MEDIA = "already_import_media";
    private GridView mPhotoWall;
    private TextView mTvEmpty;
    private PhotoWallAdapter adapter;
    private TextView mTvImport, mTvTitle;
    private View mRightText;
    /**
     * Paths the caller has already imported. This is null when the extra was not supplied, and
     * then neither scan pass excludes a path for this reason.
     */
    private ArrayList<String> mAlreadyImportImageList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initCustomStatusBar();
        setContentView(R.layout.local_photo_wall);
        mTvTitle = (TextView) findViewById(R.id.user_top_view_title);
        mTvTitle.setText(R.string.local_photo_select);
        getViewById(R.id.user_top_view_back, this);
        mRightText = findViewById(R.id.user_top_view_right);
        mRightText.setVisibility(View.VISIBLE);
        mTvImport = (TextView) getViewById(R.id.tv_import, this);
        mAlreadyImportImageList = getIntent().getStringArrayListExtra(ALREADY_IMPORT_MEDIA);
        mPhotoWall = (GridView) findViewById(R.id.photo_wall_grid);
        mTvEmpty = (TextView) getViewById(R.id.tv_empty);
        mTvEmpty.setText(R.string.no_panorama_image);
        adapter = new PhotoWallAdapter(this);
        mPhotoWall.setAdapter(adapter);
        // Not cancelable, so the user waits for the scan; the UI-thread callback below dismisses
        // it once the results are in.
        final MyProgressDialog loadingDialog = new MyProgressDialog(this);
        loadingDialog.setCancelable(false);
        loadingDialog.show();
        // The scan runs MediaStore queries and reads each bitmap's size, so it stays off the main
        // thread; the adapter is touched only back on the UI thread through runOnUiThread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                final List<ImageInfo> photos = getLatestImagePaths();
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        MyProgressDialog.dismiss(loadingDialog);
                        // photos can be null when neither MediaStore nor the DCIM scan yields an
                        // entry.
                        adapter.clearAndAddData(photos);
                        updateRightButton();
                    }
                });
            }
        });
        // Runs before the scan finishes, so the screen shows the adapter's state at creation until
        // the callback above calls this again.
        updateRightButton();
        // Receives the SELECT_LOCAL_IMAGE_FOR_IMPORT event posted by the select-all listener. It is
        // unregistered in onDestroy.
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
     * Builds the result from the adapter's selection: one MediaFile per ImageInfo, carrying its
     * path and date, sent back under the key "data" with RESULT_OK.
     */
    private void startImport() {
        List<ImageInfo> selList = adapter.getSelectedList();
        ArrayList<MediaFile> mediaFiles = new ArrayList<MediaFile>();
        for (ImageInfo videoInfo : selList) {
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

    /**
     * Recomputes the empty view, import button state, title count and select-all toggle. The
     * listener captures isAllSelected at build time. It therefore posts
     * SELECT_LOCAL_IMAGE_FOR_IMPORT, which calls this method again and rebuilds the listener with
     * the new state.
     */
    private void updateRightButton() {
        boolean isEmpty = (adapter.getCount() == 0);
        mTvEmpty.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        mRightText.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        if (isEmpty) {
            mTvImport.setEnabled(false);
            mTvTitle.setText(R.string.local_photo_select);
        } else {
            final List<ImageInfo> selList = adapter.getSelectedList();
            int selCount = Util.getSize(selList);
            // Import is enabled only when at least one item is selected, and the text colour set
            // at the end follows this state.
            mTvImport.setEnabled(selCount > 0);
            if (selCount > 0) {
                String quantityStr = getResources().getQuantityString(R.plurals.file_already_select, selCount, selCount);
                mTvTitle.setText(quantityStr);
            } else {
                mTvTitle.setText(R.string.local_photo_select);
            }
            // For example, 6 items with all 6 selected gives true, so the toggle shows as selected
            // and a tap clears everything. With 4 of 6 selected, a tap selects all.
            final boolean isAllSelected = selCount == adapter.getCount();
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isAllSelected) {
                        adapter.unSelectAll();
                    } else {
                        adapter.selectAll();
                    }
                    // Must match the case in onEventMainThread. The video screen uses
                    // SELECT_LOCAL_VIDEO_FOR_IMPORT.
                    EventHelper.post(CustomMessageConstant.SELECT_LOCAL_IMAGE_FOR_IMPORT);
                }
            };
            mRightText.setOnClickListener(listener);
            mRightText.setSelected(isAllSelected);
        }
        // Runs after both branches, so an empty grid always gets the dimmed colour, because import
        // was disabled above.
        mTvImport.setTextColor(ContextCompat.getColor(this, mTvImport.isEnabled() ? R.color.black_80_percent : R.color.black_50_percent));
    }

    /**
     * Returns the candidate panoramas in ascending date order, or null when the MediaStore cursor
     * is null or empty and the DCIM scan adds nothing. It runs on the background thread, so it
     * must not touch views.
     */
    private ArrayList<ImageInfo> getLatestImagePaths() {
        String dcimPath = "";
        // The LIKE pattern below is this root path plus %, which limits the query to files under
        // external storage.
        File dir = Environment.getExternalStorageDirectory();
        if (dir != null) {
            dcimPath = dir.getAbsolutePath();
        }
        ContentResolver cr = getContentResolver();
        // Rows come sorted ascending but are walked from the last row back, so they are visited
        // newest first; the final sort re-orders the list anyway.
        Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{
                        MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_MODIFIED

                }, MediaStore.Images.Media.DATA + " like ? ", new String[]{dcimPath + "%"},
                MediaStore.Images.Media.DATE_MODIFIED + " ASC");
        String[] projection = { MediaStore.Images.Media.DATA };
        String path;
        int total, dateIndex, thumbIndex;
        Date date;
        long mill;
        ImageInfo videoInfo;
        ArrayList<ImageInfo> images = null;
        // moveToLast fails on an empty cursor, so images stays null unless the DCIM pass adds
        // entries.
        if (cursor != null && cursor.moveToLast()) {
            AdAndSampleEntity localData = AdAndSampleEntity.getHistoryData();
            total = cursor.getCount();
            images = new ArrayList<ImageInfo>();
            do {
                // thumbIndex starts as the main cursor's DATA column and is later reassigned for
                // the thumbnail cursor, so it is re-read here on every row.
                thumbIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                dateIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED);
                path = cursor.getString(thumbIndex);
                // A path equal to any local path in the history data's sample media list counts as
                // a sample and is left out.
                boolean isSample = false;
                if (path != null) {
                    if (localData.sampleMediaList != null) {
                        for (MVMedia localMedia : localData.sampleMediaList) {
                            if (localMedia != null && path.equals(localMedia.getLocalPath())) {
                                isSample = true;
                                break;
                            }
                        }
                    }
                }
                // Skips rows without a path and temporary files; the check is case-insensitive, so
                // .TMP is dropped too.
                if (path != null && !path.toLowerCase().endsWith(".tmp")
                        && !isSample) {
                    if (mAlreadyImportImageList == null || !mAlreadyImportImageList.contains(path)) {
                        int[] sizes = ImageUtil.getBitmapWH(path);
                        // Keeps images at least 1080 wide with an exact 2:1 width-to-height ratio,
                        // compared as floats. For example, 4096x2048 gives 2.0 and passes,
                        // 4000x2048 gives about 1.95 and fails, and 1080x540 passes. The height
                        // check also prevents division by zero.
                        if (sizes[0] >= 1080 && sizes[1] > 0) {
                            float scale = (float) sizes[0] / (float) sizes[1];
                            if (scale == 2) {
                                videoInfo = new ImageInfo();
                                videoInfo.path = path;
                                videoInfo.thumbPath = path;
                                // DATE_MODIFIED is in seconds since the epoch; multiplying by 1000
                                // gives the milliseconds that Date expects.
                                mill = cursor.getLong(dateIndex) * 1000;
                                date = new Date(mill);
                                videoInfo.date = date;
                                videoInfo.w = sizes[0];
                                videoInfo.h = sizes[1];
                                // thumbPath defaults to the image itself and is replaced only by a
                                // MediaStore thumbnail whose file is valid.
                                int idIndex = cursor
                                        .getColumnIndex(MediaStore.Images.Media._ID);
                                if (idIndex > -1) {
                                    int image_id = cursor.getInt(idIndex);
                                    String selection = MediaStore.Images.Thumbnails.IMAGE_ID
                                            + "=?";
                                    Cursor thumbCursor = cr.query(
                                            MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
                                            projection, selection, new String[]{image_id + ""},
                                            null);
                                    if (thumbCursor != null && thumbCursor.moveToFirst()) {
                                        thumbIndex = thumbCursor
                                                .getColumnIndex(MediaStore.Images.Media.DATA);
                                        if (thumbIndex > -1) {
                                            // path is overwritten here, but videoInfo.path was
                                            // already set and the next row reads path afresh.
                                            path = thumbCursor.getString(thumbIndex);
                                            if (Util.isValidFile(path)) {
                                                videoInfo.thumbPath = path;
                                            }
                                        }
                                    }
                                    FilesUtils.close(thumbCursor);
                                }
                                images.add(videoInfo);
                            }
                        }
                    }
                }
            } while (cursor.moveToPrevious());
        }
        FilesUtils.close(cursor);
        // Second source: panoramic images that ImageUtil finds under the system DCIM directory,
        // merged into the MediaStore results.
        File rootF = AppStorageManager.getSysDCIMDir();
        List<ImageInfo> fixList = ImageUtil.getValidPanoramaImageInfoList(rootF,false,false);
        if (Util.isNotEmpty(fixList)) {
            if (images == null) {
                images = new ArrayList<ImageInfo>();
            }
            Iterator<ImageInfo> iterator = fixList.iterator();
            while (iterator.hasNext()) {
                ImageInfo vi = iterator.next();
                // Drops null entries, entries without a path, entries already collected (as judged
                // by ImageInfo's equals) and already-imported paths. Removal goes through the
                // iterator, so the loop does not throw ConcurrentModificationException.
                if (vi == null || vi.path == null || images.contains(vi) || (mAlreadyImportImageList != null && mAlreadyImportImageList.contains(vi.path))) {
                    iterator.remove();
                }
            }
            images.addAll(fixList);
        }
        if (images != null) {
            // Orders by date, ascending. A pair with a null entry or a null date compares as
            // equal, and Collections.sort is stable, so such items and equal dates keep their
            // insertion order.
            Collections.sort(images, new Comparator<ImageInfo>() {
                @Override
                public int compare(ImageInfo lhs, ImageInfo rhs) {
                    if (lhs != null && rhs != null && lhs.date != null && rhs.date != null) {
                        // Returns the sign of the long difference rather than casting it to int,
                        // which could overflow. Dates 10 s and 20 s give an offset of -10000 and
                        // return -1.
                        long offset = lhs.date.getTime() - rhs.date.getTime();
                        return offset > 0 ? 1 : (offset < 0 ? -1 : 0);
                    }
                    return 0;
                }
            });
        }

        return images;
    }

    /**
     * Every event delivered here is cast to Message. Only SELECT_LOCAL_IMAGE_FOR_IMPORT is
     * handled; other codes are ignored.
     */
    public void onEventMainThread(Object event) {
        Message msg = (Message) event;
        switch (msg.what) {
            case CustomMessageConstant.SELECT_LOCAL_IMAGE_FOR_IMPORT:
                updateRightButton();
                break;
        }
    }

    /**
     * Launchers for a Fragment or an Activity. The result returns to that caller's
     * onActivityResult with requestCode, and already may be null to exclude nothing.
     */
    public static void startActivity(Fragment activity, int requestCode, ArrayList<String> already) {
        Intent intent = new Intent(activity.getActivity(), LocalPhotoWallActivity.class);
        intent.putStringArrayListExtra(ALREADY_IMPORT_MEDIA, already);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startActivity(Activity activity, int requestCode, ArrayList<String> already) {
        Intent intent = new Intent(activity, LocalPhotoWallActivity.class);
        intent.putStringArrayListExtra(ALREADY_IMPORT_MEDIA, already);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventHelper.unRegister(this);
    }
}
