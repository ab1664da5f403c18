/*
 * Full-screen portrait editor for one panoramic photo: the user picks a colour filter from a
 * horizontal list and cycles the viewing projection, then saves a filtered JPEG copy. initViews
 * reads the MVMedia and start mode from the Intent, wires the list and player, and applies the
 * media's stored filter. save renders the copy off the UI thread into the export album, imports
 * and media-scans it, then offers a dialog to finish or share it. mDestSaveFilePath is shared by
 * the save task, the share button and instance-state saving. The player follows the activity
 * lifecycle through onStart, onStop and onDestroy, and an event-bus subscription can close the
 * screen.
 */
package module.mediaeditor.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import bootstrap.appContainer.AppStorageManager;

import com.zenrinex.exiv2.MadvExiv2;
import com.zenrinex.madv.R;
import com.zenrinex.madv.connection.MVCameraClient;
import com.zenrinex.madv.media.MVMedia;
import com.zenrinex.madv.media.MVMediaManager;
import com.zenrinex.madv.media.MVMediaManagerImpl;
import com.zenrinex.madv.model.ImageFilterBean;

import foundation.helper.FilesUtils;
import foundation.helper.NetUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import module.CustomMessageConstant;
import module.home.adapter.CameraFilterAdapter;
import module.mediaplayer.ImagePlayerControlView;
import module.mediaplayer.PanoramaControlView;
import module.model.BackgroundTaskHelper;
import module.utils.DateUtil;
import module.utils.MediaScannerUtil;

import uikit.component.EventHelper;
import uikit.component.MyProgressDialog;
import uikit.component.ToastUtil;
import uikit.component.Util;
import uikit.component.base.BaseSnsShareActivity;
import uikit.component.view.HorizontalListView;

public class ImageEditorActivity extends BaseSnsShareActivity implements AdapterView.OnItemClickListener {

    private ImagePlayerControlView mImagePlayerControlView;
    private TextView mTvFilter;
    private HorizontalListView mLvFilter;
    private CameraFilterAdapter mFilterAdapter;
    private MVMedia mMvMedia;
    private List<VisualAngle> mVisualAngleList;
    private ImageView mIvCameraMode;
    /**
     * -1 matches no entry in mVisualAngleList, so the first switchVisualAngle call from initViews
     * always applies the mode and its icon.
     */
    private int mRenderMode = -1;
    private boolean mNeedLogin;
    private MyProgressDialog mExportingDialog;
    /**
     * Absolute path of the last exported JPEG. save clears it first and sets it before rendering;
     * the share button and onSaveInstanceState read it.
     */
    private String mDestSaveFilePath;
    /**
     * Bundle key under which onSaveInstanceState stores mDestSaveFilePath and onCreate restores
     * it.
     */
    private final String PATH_DEST = "PATH_DEST";

    /**
     * Pairs a render mode passed to setRenderModel with the icon shown on the mode button. The
     * order of mVisualAngleList fixes the cycling order used by nextVisualAngle.
     */
    public static final class VisualAngle {
        int renderMode;
        int iconResId;
        public VisualAngle(int rm, int icon) {
            renderMode = rm;
            iconResId = icon;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the export path so sharing still has a file after the activity is recreated.
        if (savedInstanceState != null) {
            mDestSaveFilePath = savedInstanceState.getString(PATH_DEST);
        }
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_imagee_editor);
        initViews();
    }

    private void initViews() {
        mIvCameraMode = (ImageView) getViewById(R.id.iv_camera_mode, this);
        getViewById(R.id.back_button, this);
        getViewById(R.id.save_button, this);
        mTvFilter = (TextView)getViewById(R.id.media_tab_filter, this);
        mLvFilter = (HorizontalListView) getViewById(R.id.filter_list_view);
        mLvFilter.setOnItemClickListener(this);
        mFilterAdapter = new CameraFilterAdapter(this, MVCameraClient.getInstance().getImageFilters());
        mLvFilter.setAdapter(mFilterAdapter);
        mImagePlayerControlView = (ImagePlayerControlView) getViewById(R.id.image_player);
        Intent intent = getIntent();
        // Keys "MV_MEDIA" and "RENDER_MODEL" match those written by startActivity. A start mode
        // that is missing from the Intent defaults to 3, the first entry in the list.
        mMvMedia = (MVMedia)intent.getSerializableExtra("MV_MEDIA");
        mImagePlayerControlView.setThumbnailURI(mMvMedia.getSnapshotOrThumbnailPath());
        mImagePlayerControlView.setImageURI(mMvMedia.getLocalPath());
        mImagePlayerControlView.setPhoneGyroEnabled(false, false);
        mImagePlayerControlView.setKeepScreenOn(true);
        mImagePlayerControlView.setRenderModel(3);
        mImagePlayerControlView.setWatchModel(PanoramaControlView.WATCH_MODEL_WHOLE);
        mImagePlayerControlView.setScreenOrientation(1);
        int renderMode = intent.getIntExtra("RENDER_MODEL", 3);
        // Cycling order is modes 3, 2, 1, 5, 4, then back to 3.
        mVisualAngleList = new ArrayList<>(4);
        mVisualAngleList.add(new VisualAngle(3, R.drawable.img_camera_mode_spherical_preview));
        mVisualAngleList.add(new VisualAngle(2, R.drawable.img_camera_mode_little_planet_preview));
        mVisualAngleList.add(new VisualAngle(1, R.drawable.img_camera_mode_flat_preview));
        mVisualAngleList.add(new VisualAngle(5, R.drawable.img_camera_mode_crystal));
        mVisualAngleList.add(new VisualAngle(4, R.drawable.img_camera_mode_pano_preview));
        // Shows the filter list on open. The call changes nothing if the filter tab is already
        // selected.
        changeControlView(true);
        switchVisualAngle(renderMode);
        // Applies the filter stored on the media, so the list highlight and the preview start out
        // matching the file.
        switchFilter(mMvMedia.getFilterID());
        EventHelper.register(this);



    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the path only when it points to an existing file; an unfinished or failed export
        // is not carried over.
        if (Util.isValidFile(mDestSaveFilePath)) {
            outState.putString(PATH_DEST, mDestSaveFilePath);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Looks up the filter by the row id and routes its uuid through switchFilter, which keeps
        // the highlight and the player in step.
        ImageFilterBean filter = mFilterAdapter.getItem((int) id);
        int type = filter.uuid;
        switchFilter(type);
    }


    /**
     * Does nothing when the player already uses this uuid or when no adapter item has it.
     * Otherwise it highlights the first matching row and sets the player filter.
     */
    private void switchFilter(int type) {
        if(mImagePlayerControlView.getFilterID() != type) {
            int count = mFilterAdapter.getCount();
            for(int i = 0; i < count; ++i) {
                ImageFilterBean bean = mFilterAdapter.getItem(i);
                if (type == bean.uuid) {
                    mFilterAdapter.setSelected(i);
                    mImagePlayerControlView.setFilterID(type);
                    break;
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        mImagePlayerControlView.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mImagePlayerControlView.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases the player as soon as a finishing activity pauses. onDestroy also calls
        // onDestroy on it later.
        if(isFinishing()) {
            mImagePlayerControlView.onDestroy();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(mImagePlayerControlView != null) {
            mImagePlayerControlView.onDestroy();
        }
        EventHelper.unRegister(this);
    }

    @Override
    public void onClick(int id) {
        switch (id) {
            case R.id.back_button:
                finish();
                break;
            case R.id.save_button:
                save();
                break;
            case R.id.media_tab_filter:
                changeControlView(true);
                break;
            case R.id.iv_camera_mode:
                nextVisualAngle();
                break;
        }
    }

    /**
     * Changes the tab state and the list visibility only when the requested state differs from the
     * current selection. true shows the list and false hides it.
     */
    private void changeControlView(boolean isFilter) {
        boolean preIsFilter = mTvFilter.isSelected();
        if (isFilter) {
            if (!preIsFilter) {
                mTvFilter.setSelected(true);
                mLvFilter.setVisibility(View.VISIBLE);
            }
        } else {
            if (preIsFilter) {
                mTvFilter.setSelected(false);
                mLvFilter.setVisibility(View.GONE);
            }
        }
    }

    private void save() {
        // Cleared first so a path left over from an earlier export is not shared or saved while
        // this one runs.
        mDestSaveFilePath = null;
        MyProgressDialog.dismiss(mExportingDialog);
        // A dialog that cannot be cancelled blocks further input until onUICall dismisses it. Any
        // dialog left from an earlier save is dismissed before it.
        mExportingDialog = new MyProgressDialog(this).setCancelable(false).show();
        BackgroundTaskHelper.exec(new BackgroundTaskHelper.Func<Boolean>() {
            @Override
            public Boolean run() {
                String localPath = mMvMedia.getLocalPath();
                // The "yyyyMMddHHmmss" pattern gives a 14-digit local timestamp plus ".JPG", so
                // two saves within the same second use the same name.
                String fileName = DateUtil.format(new Date(),"yyyyMMddHHmmss")+".JPG";
                File destFile = new File(AppStorageManager.getExportAlbumDir(), fileName);
                FilesUtils.makeSure(destFile);
                mDestSaveFilePath = destFile.getAbsolutePath();
                // Bakes the player's current filter ID into a new JPEG written from the original
                // local file.
                MVMediaManagerImpl.renderJPEGToJPEG(mDestSaveFilePath, localPath, 0, 0, false, null, mImagePlayerControlView.getFilterID(), null, 0, false);
                // Success means the destination holds a valid file after rendering. Only then is
                // the GPano XMP packet written, the file imported into the media library and the
                // file handed to the media scanner.
                boolean isSaved = Util.isValidFile(destFile);
                if (isSaved) {
                    MadvExiv2.setXmpGPanoPacket(mDestSaveFilePath);
                    MVMediaManager.sharedInstance().importMedias(Collections.singletonList(mDestSaveFilePath), false);
                    MediaScannerUtil.scan(destFile);
                }
                return isSaved;
            }
        }, new BackgroundTaskHelper.CallbackAdapter<Boolean>() {
            @Override
            public void onUICall(Boolean aBoolean) {
                MyProgressDialog.dismiss(mExportingDialog);
                // Also guards against a null result. A failed save only closes the progress dialog
                // and shows no message.
                if(aBoolean != null && aBoolean) {
                    showSaveSuccessDialog();
                }
            }
        });
    }

    /**
     * 保存成功的提示框
     */
    private Dialog mSaveSuccessDialog;
    private void showSaveSuccessDialog() {
        mSaveSuccessDialog = new Dialog(this, R.style.dialog);
        View contentView =getLayoutInflater().inflate(R.layout.export_success_dialog, null);
        // The "no" view ends the editor and the "yes" view shares the exported file through the
        // system share sheet, but only when a network connection is available.
        TextView mComplete = (TextView) contentView.findViewById(R.id.no);
        TextView mShare = (TextView) contentView.findViewById(R.id.yes);
        mComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSaveSuccessDialog.dismiss();
                finish();
            }
        });
        mShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetUtil.checkNet(mActivity)) {
                    Util.shareBySystem(mActivity, mDestSaveFilePath, 0);
                } else {
                    ToastUtil.toastShow(R.string.madv_connect_internet);
                }
            }
        });
        mSaveSuccessDialog.setContentView(contentView);
        ViewGroup.LayoutParams cursorParams = contentView.getLayoutParams();
        // Makes the dialog content as wide as the screen in pixels.
        cursorParams.width = getResources().getDisplayMetrics().widthPixels;
        contentView.setLayoutParams(cursorParams);
        mSaveSuccessDialog.getWindow().setWindowAnimations(R.style.dialogWindowAnim);
        mSaveSuccessDialog.show();
    }

    public void onEvent(Object event) {
        Message msg = (Message) event;
        // Both message codes close the editor, for example once a share platform has been chosen.
        if (msg.what == CustomMessageConstant.CLEAR_UPLOAD_ACTIVITY) {
            finish();
        } else if (msg.what == CustomMessageConstant.SHARE_PLATFORM_CLICK) {
            finish();
        }
    }

    /**
     * Applies the mode and its icon only if it appears in mVisualAngleList. mRenderMode is still
     * updated when it does not, so the next nextVisualAngle call starts from index 0.
     */
    private void switchVisualAngle(int renderMode) {
        if(mRenderMode != renderMode) {

            for(VisualAngle va : mVisualAngleList) {
                if (va.renderMode == renderMode) {
                    mImagePlayerControlView.setRenderModel(renderMode);
                    mIvCameraMode.setImageResource(va.iconResId);
                    break;
                }
            }
            mRenderMode = renderMode;
        }
    }

    /**
     * Steps to the entry after the current mode and wraps at the end. From mode 4 at index 4, the
     * index becomes 5, which resets to 0, giving mode 3. If the current mode is not found, the
     * index is taken as 0, giving mode 2.
     */
    private void nextVisualAngle() {
        int N = mVisualAngleList.size();
        int curIndex = 0;
        for(int i = 0; i < N; ++i) {
            VisualAngle va = mVisualAngleList.get(i);
            if (mRenderMode == va.renderMode) {
                curIndex = i;
                break;
            }
        }
        curIndex += 1;
        if(curIndex >= N) curIndex = 0;
        VisualAngle curVa = mVisualAngleList.get(curIndex);
        switchVisualAngle(curVa.renderMode);
    }

    /**
     * Builds the Intent with the extras that initViews reads.
     */
    public static void startActivity(Activity activity, MVMedia media, int renderMode) {
        Intent intent = new Intent();
        intent.putExtra("MV_MEDIA", media);
        intent.setClass(activity, ImageEditorActivity.class);
        intent.putExtra("RENDER_MODEL", renderMode);
        activity.startActivity(intent);
    }
}
