/*
 * Screen for picking a soundtrack for the video editor, with two panels: a local list and an
 * online list. The local list holds one track bundled as a raw resource plus the downloaded rows
 * stored in the AUDIOS table. The online list is filled from the response to an AudiosApi request.
 * Rows in both lists share one MediaPlayer for previews. Online rows can be downloaded through
 * DLProxy, and each finished download is saved to the table and then appears in the local list.
 * The chosen track is posted as an event when Complete is pressed, and player, downloads and the
 * connectivity receiver are torn down in onPause once the activity is finishing.
 */
package module.mediaeditor.activity;

import android.animation.Animator;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bootstrap.appContainer.AppStorageManager;

import com.zenrinex.madv.R;

import foundation.activeandroid.query.Delete;
import foundation.activeandroid.query.Select;
import foundation.downloader.fresh.DLProxy;
import foundation.downloader.fresh.DLProxyListener;
import foundation.downloader.fresh.DLTask;
import foundation.helper.FilesUtils;
import foundation.helper.NetUtil;
import foundation.network.wrapper.HttpApi;
import foundation.network.wrapper.HttpApiResponse;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import module.CustomMessageConstant;
import module.mediaeditor.adapter.LocalMusicAdapter;
import module.mediaeditor.adapter.MoreMusicAdapter;
import module.mediaeditor.view.MoreMusicView;
import module.model.AudiosModel;
import module.protocol.AUDIOS;
import module.protocol.AudiosApi;

import uikit.component.BaseActivity;
import uikit.component.EventHelper;
import uikit.component.ScrollObserverListView;
import uikit.component.ToastUtil;
import uikit.component.Util;
import uikit.component.base.BottomTextDialog;

/**
 * 音乐编辑界面
 *
 */
public class MusicSelectActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, HttpApiResponse,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MoreMusicView.OnMusicPlayListener, AdapterView.OnItemLongClickListener {


    public static final int INTENT_KEY = 1010;
    /**
     * Intent extras naming the track already chosen by the caller; onCreate reads both, and the
     * Complete button starts enabled only when both are non-empty.
     */
    public static final String MUSIC_NAME_KEY = "MUSIC_NAME_KEY";
    public static final String MUSIC_PATH_KEY = "MUSIC_PATH_KEY";

    private TextView mCancelBtn;

    private FrameLayout mLocalMusicBtn;
    private FrameLayout mMoreMusicBtn;

    private ImageView mLocalTriangle;
    private ImageView mMoreTriangle;
    /**
     * Single triangle marker that slides between the positions of the two placeholder triangles to
     * show which tab is active.
     */
    private ImageView mRealTriangle;
    private ImageView mSearchBtn;

    private RelativeLayout mLocalMusicPanel;
    private RelativeLayout mMoreMusicPanel;

    private ListView mMoreMusicListView;
    private MoreMusicAdapter mMoreMusicAdapter;
    private TextView mTvSectionTitle;
    private ScrollObserverListView mLocalMusicListView;
    private LocalMusicAdapter mLocalMusicAdapter;
    private TextView mLocalMusicNull;

    private TextView mCompleteBtn;

    private MediaPlayer mMediaPlayer;
    /**
     * Online-list item the player is currently bound to, or null; onPrepared starts playback only
     * while this is set.
     */
    private AUDIOS currentPlayMusic;
    /**
     * True when the current preview plays from a downloaded file, false when it streams from the
     * item's URL; the delete flow uses it to stop playback of a file that is being removed.
     */
    private boolean mIsPlayingLocal;

    /**
     * Downloads in progress, keyed by URL, so the same URL is never started twice; entries are
     * removed in the onStop, onComplete, onError and onDelete callbacks.
     */
    private ConcurrentHashMap<String, AUDIOS> downloadMusicMap = new ConcurrentHashMap<>();
    private AudiosModel mAudiosModel;

    /**
     * Compared with 11 to choose between sliding the marker triangle and simply toggling the
     * placeholder triangles.
     */
    private int mCurrentApiVersion;

    private TextView mMoreMusicNull;
    private String currentMusicName;
    /**
     * Path of the track currently chosen in the local list; a tap on the row with this path clears
     * it, and loadLocalAudios uses it to mark the row again after a reload.
     */
    private String currentMusicPath;

    /**
     * Set for the duration of a 300 ms marker slide; while true, both tab-switch methods return
     * without doing anything, so taps made during the slide are ignored.
     */
    private boolean isTriangleAnimating = false;
    private Animator.AnimatorListener triangleAnimatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
            isTriangleAnimating = true;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            isTriangleAnimating = false;
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            isTriangleAnimating = false;
        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initCustomStatusBar();
        setContentView(R.layout.music_select);
        mAudiosModel = new AudiosModel(this);

        // Cached once here and read by both tab-switch methods.
        mCurrentApiVersion = android.os.Build.VERSION.SDK_INT;

        mLocalMusicPanel = (RelativeLayout) findViewById(R.id.local_panel);
        mMoreMusicPanel = (RelativeLayout) findViewById(R.id.music_download_panel);

        mCancelBtn = (TextView) findViewById(R.id.cancel_btn);
        mCompleteBtn = (TextView) findViewById(R.id.complete_btn);

        mLocalMusicBtn = (FrameLayout) findViewById(R.id.local_music_btn);
        mMoreMusicBtn = (FrameLayout) findViewById(R.id.more_music_btn);

        mLocalTriangle = (ImageView) findViewById(R.id.local_music_triangle);
        mMoreTriangle = (ImageView) findViewById(R.id.more_music_triangle);
        mRealTriangle = (ImageView) findViewById(R.id.real_triangle);
        mSearchBtn = (ImageView) findViewById(R.id.search_icon);

        mLocalMusicListView = (ScrollObserverListView) findViewById(R.id.local_music_list);
        mTvSectionTitle = (TextView) getViewById(R.id.local_music_title);
        mLocalMusicNull = (TextView) findViewById(R.id.local_music_null);

        mMoreMusicListView = (ListView) findViewById(R.id.music_download_list);
        mMoreMusicNull = (TextView) findViewById(R.id.more_music_null);

        mLocalMusicAdapter = new LocalMusicAdapter(this);
        mLocalMusicListView.setAdapter(mLocalMusicAdapter);
        mLocalMusicListView.setOnItemClickListener(this);
        mLocalMusicListView.setOnItemLongClickListener(this);


        mMoreMusicAdapter = new MoreMusicAdapter(this);
        mMoreMusicAdapter.setOnMusicPlayListener(this);
        mMoreMusicListView.setAdapter(mMoreMusicAdapter);
        mMoreMusicListView.setEmptyView(mMoreMusicNull);

        // Starting state: local panel shown and its placeholder triangle visible; the sliding
        // marker stays hidden until the first tab switch.
        mLocalMusicPanel.setVisibility(View.VISIBLE);
        mMoreMusicPanel.setVisibility(View.GONE);
        mLocalTriangle.setVisibility(View.VISIBLE);
        mMoreTriangle.setVisibility(View.INVISIBLE);
        mRealTriangle.setVisibility(View.INVISIBLE);

        mLocalMusicBtn.setSelected(true);
        mMoreMusicBtn.setSelected(false);

        mCancelBtn.setOnClickListener(this);
        mCompleteBtn.setOnClickListener(this);
        mLocalMusicBtn.setOnClickListener(this);
        mMoreMusicBtn.setOnClickListener(this);
        mSearchBtn.setOnClickListener(this);

        Intent musicSelect = getIntent();
        currentMusicName = musicSelect.getStringExtra(MUSIC_NAME_KEY);
        currentMusicPath = musicSelect.getStringExtra(MUSIC_PATH_KEY);
        // Both extras must be non-empty; if either is missing, nothing counts as chosen yet.
        if (Util.isAllNotEmpty(currentMusicName, currentMusicPath)) {
            mCompleteBtn.setEnabled(true);
        } else {
            mCompleteBtn.setEnabled(false);
        }

        // Listeners are attached here so that prepareAsync in onPlayMusic ends in onPrepared, and
        // the end of a track ends in onCompletion.
        try {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnCompletionListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Keeps the section title pinned over the local list as a sticky header that names the
        // section of the first visible row. When the next row belongs to the other section, the
        // title is pushed up as that row's boundary reaches it. Example: title height 40 and first
        // row bottom 25 give a top margin of 25 - 40 = -15; a bottom of 60 gives a positive
        // result, which is ignored, so the margin stays 0.
        mLocalMusicListView.setOnScrollChangedListener(new ScrollObserverListView.OnScrollChangedListener() {
            @Override
            public void onScrollChanged(int l, int t, int oldl, int oldt) {
                if (mLocalMusicAdapter.getCount() > 1) {
                    int firstVisibleItem = mLocalMusicListView.getFirstVisiblePosition();
                    int headerCount = mLocalMusicListView.getHeaderViewsCount();
                    // With header views present and one of them still at the top, the sticky title
                    // is hidden so it does not cover the header.
                    final boolean onTop = headerCount > 0 && firstVisibleItem < headerCount;
                    mTvSectionTitle.setVisibility(onTop ? View.GONE : View.VISIBLE);

                    if (!onTop) {
                        int height = mTvSectionTitle.getHeight();
                        // Height is 0 before the title has been laid out, so no offset can be
                        // worked out yet.
                        if (height != 0) {
                            View firstView = mLocalMusicListView.getChildAt(0);
                            if (firstView != null) {
                                AUDIOS cur = mLocalMusicAdapter.getItem(firstVisibleItem);
                                AUDIOS next = mLocalMusicAdapter.getItem(firstVisibleItem + 1);
                                String curText = cur.isNative ? getString(R.string.local_audio) : getString(R.string.downloaded_audio);
                                String nextText = next.isNative ? getString(R.string.local_audio) : getString(R.string.downloaded_audio);
                                int targetMarginTop = 0;
                                int bottom = firstView.getBottom();
                                if (!curText.equals(nextText)) {
                                    int result = bottom - height;
                                    targetMarginTop = result < 0 ? result : targetMarginTop;
                                }
                                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mTvSectionTitle.getLayoutParams();
                                mTvSectionTitle.setText(curText);
                                // requestLayout is called only when the margin actually changes,
                                // which avoids a layout pass on every scroll event.
                                if (params.topMargin != targetMarginTop) {
                                    params.topMargin = targetMarginTop;
                                    mTvSectionTitle.requestLayout();
                                }
                            }
                        }
                    }
                }
            }
        });
        // The local list is read from the table and the bundled resource right away, while the
        // online list arrives later through OnHttpResponse.
        loadLocalAudios();
        loadMoreAudios();

        IntentFilter mIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered here and unregistered in onPause only when finishing, so the two calls stay
        // paired for the life of the activity.
        registerReceiver(mNetBr, mIntentFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleanup runs only when the activity is really ending, so going to the background keeps
        // the player and any downloads alive.
        if (isFinishing()) {
            if (mMediaPlayer != null) {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.stop();
                }
                mMediaPlayer.release();
            }
            // Each active download is stopped by its URL key.
            for (String s : downloadMusicMap.keySet()) {
                DLProxy.stop(s);
            }
            unregisterReceiver(mNetBr);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_btn: {
                finish();
                break;
            }
            case R.id.complete_btn: {
                // Event SELECT_MUSIC_FOR_EDITOR carries the adapter's selected audio, which may be
                // null.
                EventHelper.post(CustomMessageConstant.SELECT_MUSIC_FOR_EDITOR, mLocalMusicAdapter.mSelectedAudio);
                finish();
                break;
            }
            case R.id.local_music_btn: {
                // Reloaded on every switch to this tab so that downloads finished in the online
                // panel appear here.
                loadLocalAudios();
                localMusicClick(true);
                break;
            }
            case R.id.more_music_btn: {
                moreMusicClick(true);
                break;
            }
        }
    }

    /**
     * Shows the local panel and slides the marker under the local tab button. isAnimated false
     * moves it in 1 ms without the listener, so isTriangleAnimating is not set. On API below 11,
     * the static placeholder triangle is shown instead and the marker is hidden.
     */
    public void localMusicClick(boolean isAnimated) {
        if (!isTriangleAnimating) {
            mLocalMusicPanel.setVisibility(View.VISIBLE);
            mMoreMusicPanel.setVisibility(View.GONE);
            mLocalMusicBtn.setSelected(true);
            mMoreMusicBtn.setSelected(false);
            // The first switch replaces the two placeholder triangles with the single marker,
            // which then moves between their screen positions.
            if (mRealTriangle.getVisibility() != View.VISIBLE) {
                mLocalTriangle.setVisibility(View.INVISIBLE);
                mMoreTriangle.setVisibility(View.INVISIBLE);
                mRealTriangle.setVisibility(View.VISIBLE);
            }
            Rect triangleRect = new Rect();
            // The global left of the placeholder is used as the marker's target x.
            mLocalTriangle.getGlobalVisibleRect(triangleRect);
            if (mCurrentApiVersion >= 11) {
                if (isAnimated) {
                    mRealTriangle.animate().x(triangleRect.left).setDuration(300).setListener(triangleAnimatorListener);
                } else {
                    mRealTriangle.animate().x(triangleRect.left).setDuration(1);
                }
            } else {
                mLocalTriangle.setVisibility(View.VISIBLE);
                mMoreTriangle.setVisibility(View.INVISIBLE);
                mRealTriangle.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Mirror of localMusicClick for the online panel, sliding the marker to the online tab's
     * placeholder.
     */
    public void moreMusicClick(boolean isAnimated) {
        if (!isTriangleAnimating) {
            mLocalMusicPanel.setVisibility(View.GONE);
            mMoreMusicPanel.setVisibility(View.VISIBLE);
            mLocalMusicBtn.setSelected(false);
            mMoreMusicBtn.setSelected(true);
            if (mRealTriangle.getVisibility() != View.VISIBLE) {
                mLocalTriangle.setVisibility(View.INVISIBLE);
                mMoreTriangle.setVisibility(View.INVISIBLE);
                mRealTriangle.setVisibility(View.VISIBLE);
            }
            Rect triangleRect = new Rect();
            mMoreTriangle.getGlobalVisibleRect(triangleRect);
            if (mCurrentApiVersion >= 11) {
                if (isAnimated) {
                    mRealTriangle.animate().x(triangleRect.left).setDuration(300).setListener(triangleAnimatorListener);
                } else {
                    mRealTriangle.animate().x(triangleRect.left).setDuration(1);
                }
            } else {
                mLocalTriangle.setVisibility(View.INVISIBLE);
                mMoreTriangle.setVisibility(View.VISIBLE);
                mRealTriangle.setVisibility(View.INVISIBLE);
            }
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AUDIOS audio = mLocalMusicAdapter.getItem(position);
        if (audio != null) {
            if (Util.isAllNotEmptyAndEquals(audio.musicLocalPath, currentMusicPath)) {
                currentMusicName = null;
                currentMusicPath = null;
                mLocalMusicAdapter.setCurrentData(null);
            } else {
                currentMusicName = audio.name;
                currentMusicPath = audio.musicLocalPath;
                mLocalMusicAdapter.setCurrentData(audio);
            }

            if (Util.isAllNotEmpty(currentMusicName, currentMusicPath)) {
                mCompleteBtn.setEnabled(true);
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, final long id) {
        final AUDIOS audio = mLocalMusicAdapter.getItem((int) id);
        if (audio != null) {
            if (!audio.isNative) {
                BottomTextDialog.obtain(this).content(R.string.are_u_sure_delete).title(R.string.system_remider_text)
                        .negative(R.string.cancel).positive(R.string.delete).cancelAble(true).positive(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final String musicLocalPath = audio.musicLocalPath;
                        // Downloaded rows are matched and removed by url. Listeners get the
                        // removed path through event DELETE_DOWNLOADED_MUSIC.
                        new Delete().from(AUDIOS.class).where("Url = ?", audio.url).execute();
                        // A deleted track that was the chosen one can no longer be chosen, so the
                        // selection is cleared before the list reloads.
                        if (Util.isAllNotEmptyAndEquals(currentMusicPath, musicLocalPath)) {
                            currentMusicName = null;
                            currentMusicPath = null;
                        }
                        loadLocalAudios();
                        // Online items still reference the deleted download. Playback is stopped
                        // only when the current preview plays this exact local file. The row with
                        // the same URL is reset to its not-downloaded state, with setId(null)
                        // detaching it from the deleted table row, and DLProxy.delete is called
                        // for its URL.
                        for (AUDIOS au : mMoreMusicAdapter.getData()) {
                            if (currentPlayMusic != null && Util.isAllNotEmptyAndEquals(au.musicLocalPath, musicLocalPath, currentPlayMusic.musicLocalPath) && mIsPlayingLocal) {
                                au.musicPlaying = false;
                                onStopMusic(currentPlayMusic);
                            }
                            if (Util.isAllNotEmptyAndEquals(au.url, audio.url)) {
                                au.musicLocalPath = null;
                                au.musicDownloading = false;
                                au.musicDownloadedLength = 0;
                                au.musicDownloadProgress = 0;
                                au.setId(null);
                                DLProxy.delete(au.url);
                            }
                        }
                        mMoreMusicAdapter.notifyDataSetChanged();
                        EventHelper.post(CustomMessageConstant.DELETE_DOWNLOADED_MUSIC, musicLocalPath);
                    }
                }).show();
            }
        }
        return true;
    }

    @Override
    public void OnHttpResponse(HttpApi api) {
        if (api.getClass().equals(AudiosApi.class)) {
            if (mAudiosModel.rval == 0) {
                for (AUDIOS moreAudio : mAudiosModel.mResult) {
                    for (AUDIOS localAudio : mLocalMusicAdapter.getData()) {
                        if (Util.isAllNotEmptyAndEquals(localAudio.url, moreAudio.url)) {
                            moreAudio.musicLocalPath = localAudio.musicLocalPath;
                        }
                    }
                }
            }
            mMoreMusicAdapter.clearAndAddData(mAudiosModel.mResult);
        }
    }

    /**
     * Builds the local list: downloaded rows from the table first, then the bundled track
     * prepended at index 0 unless a downloaded row has the same path. Afterwards it sets the
     * empty-state text, the section title and the chosen row.
     */
    public void loadLocalAudios() {
        List<AUDIOS> downloadList = new Select().from(AUDIOS.class).execute();
        // Treated as an empty table so the merge below can still add the bundled track.
        if (downloadList == null) {
            downloadList = new ArrayList<>();
        }
        List<AUDIOS> nativeList = getFixAudioList();
        if (Util.isNotEmpty(nativeList)) {
            for (AUDIOS dAudio : downloadList) {
                String dPath = dAudio.musicLocalPath;
                if (Util.isNotEmpty(dPath)) {
                    Iterator<AUDIOS> iterator = nativeList.iterator();
                    while (iterator.hasNext()) {
                        AUDIOS nAudio = iterator.next();
                        if (dPath.equals(nAudio.musicLocalPath)) {
                            iterator.remove();
                        }
                    }
                }
            }
            downloadList.addAll(0, nativeList);
        }

        mLocalMusicAdapter.clearAndAddData(downloadList);
        boolean showEmpty = false;
        mTvSectionTitle.setText(R.string.music_downloaded);
        if (mLocalMusicAdapter.isEmpty()) {
            showEmpty = true;
            mLocalMusicNull.setText(R.string.music_null);
        } else if (mLocalMusicAdapter.getCount() == 1 && mLocalMusicAdapter.getItem(0).isNative) {
            showEmpty = true;
            mLocalMusicNull.setText(R.string.download_more_online);
            mTvSectionTitle.setText(R.string.local_audio);
        } else {
            showEmpty = false;
        }
        mLocalMusicNull.setVisibility(showEmpty ? View.VISIBLE : View.GONE);
        mLocalMusicNull.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moreMusicClick(true); //转到在线音乐列表
            }
        });
        // Depends on the adapter contents after clearAndAddData, so it must run after the refill
        // above.
        mTvSectionTitle.setVisibility(mLocalMusicAdapter.isEmpty() ? View.GONE : View.VISIBLE);
        if (!TextUtils.isEmpty(currentMusicPath)) {
            // Marks again the row matching the chosen path, because clearAndAddData replaced the
            // objects the adapter held.
            for (AUDIOS audio : downloadList) {
                if (currentMusicPath.equals(audio.musicLocalPath)) {
                    mLocalMusicAdapter.setCurrentData(audio);
                    break;
                }
            }
        }
    }

    public void loadMoreAudios() {
        mAudiosModel.getAudios(this);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (currentPlayMusic != null) {
            currentPlayMusic.musicPlaying = false;
            currentPlayMusic = null;
        }
        mMoreMusicAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Called once prepareAsync finishes, for either source. A track stopped meanwhile stays
        // silent.
        if (currentPlayMusic != null) {
            mMediaPlayer.start();
        }
    }

    @Override
    public void onPlayMusic(AUDIOS music) {
        if (music != null && !TextUtils.isEmpty(music.url)) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            if (currentPlayMusic != null) {
                currentPlayMusic.musicPlaying = false;
            }
            currentPlayMusic = music;
            try {
                // reset returns the player to its idle state, which setDataSource needs whether
                // the player was stopped, finished or never used.
                mMediaPlayer.reset();
                if (!TextUtils.isEmpty(currentPlayMusic.musicLocalPath)) {
                    mMediaPlayer.setDataSource(currentPlayMusic.musicLocalPath);
                    mIsPlayingLocal = true;
                } else {
                    mMediaPlayer.setDataSource(currentPlayMusic.url);
                    mIsPlayingLocal = false;
                }
                mMediaPlayer.prepareAsync();  //准备异步播放音乐
                currentPlayMusic.musicPlaying = true;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mMoreMusicAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStopMusic(AUDIOS music) {
        if (currentPlayMusic == music) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            if (currentPlayMusic != null) {
                currentPlayMusic.musicPlaying = false;
                currentPlayMusic = null;
            }
            mMoreMusicAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDownloadMusic(final AUDIOS music) {
        String url = music.url;
        if (!Util.isEmpty(url) && !downloadMusicMap.containsKey(url)) {
            downloadMusicMap.put(url, music);
            String destPath = AppStorageManager.getAudiosDir() + File.separator + url.substring((url.lastIndexOf("/") + 1));
            DLProxyListener listener = new DLProxyListener() {
                @Override
                public void onStart(String url, long length) {
                    music.musicTotalLength = length;
                }

                @Override
                public void onProgress(String url, long length, long current) {
                    music.musicDownloadedLength = current;
                    // total length may be unknown
                    if (music.musicTotalLength > 0) {
                        // Percentage in integers, e.g. 512000 of 2048000 bytes gives
                        // 512000*100/2048000 = 25. The multiplication is done in long, before the
                        // cast to int.
                        music.musicDownloadProgress = (int) (music.musicDownloadedLength * 100 / music.musicTotalLength);
                    }
                    // updateAudioList posts the redraw with runOnUiThread, so it runs on the main
                    // thread whichever thread reports progress.
                    updateAudioList();
                }

                @Override
                public void onStop(String url) {
                    // Removing the entry lets a stopped download be started again later.
                    downloadMusicMap.remove(music.url);
                    updateAudioList();
                }

                @Override
                public void onPending(String url) {

                }

                @Override
                public void onPreComplete(String url, String destPath) {

                }

                @Override
                public void onComplete(String url, String destPath) {
                    downloadMusicMap.remove(music.url);
                    music.musicDownloading = false;
                    music.musicDownloadProgress = 100;
                    music.musicLocalPath = destPath;

                    // The item is saved only if no row with this URL exists yet, so downloading
                    // again does not create a duplicate row; the local list is reloaded on the UI
                    // thread only when a row was added.
                    AUDIOS tmp = new Select().from(AUDIOS.class).where("Url = ?", music.url).executeSingle();
                    if (tmp == null) {
                        music.save();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadLocalAudios();
                            }
                        });
                    }
                    updateAudioList();
                }

                @Override
                public void onError(String url, DLTask.Error err) {
                    // The item stops showing as downloading and the URL can be retried, since its
                    // entry is removed from the map.
                    downloadMusicMap.remove(music.url);
                    music.musicDownloading = false;
                    updateAudioList();
                    ToastUtil.toastShow(R.string.download_error);
                }

                @Override
                public void onDelete(String url) {
                    downloadMusicMap.remove(music.url);
                }
            };
            DLProxy.start(url, destPath, listener);
        }
    }

    @Override
    public void onStopDownloadMusic(AUDIOS music) {
        DLProxy.stop(music.url);
    }

    private void updateAudioList() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mMoreMusicAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Makes sure the bundled track exists as a file in the audios directory, copying it from the
     * raw resource on first use. Returns a one-item list describing it, or an empty list when the
     * copy reports failure.
     */
    private List<AUDIOS> getFixAudioList() {
        String name = "Various Artists-Strawberry";
        File file = new File(AppStorageManager.getAudiosDir(), name + ".mp3");
        boolean ok = true;
        if (!file.exists()) {
            ok = FilesUtils.copyFileFromRes(R.raw.music_reserve_for_edit_video, file);
        }
        List list;
        if (ok) {
            AUDIOS audio = new AUDIOS();
            audio.isNative = true;
            audio.name = name;
            audio.type = getString(R.string.relax);
            audio.musicLocalPath = file.getAbsolutePath();
            list = Collections.singletonList(audio);
        } else {
            list = new ArrayList<>(0);
        }
        return list;
    }

    /**
     * 获取手机存储器中MP3文件列表
     */
    private ArrayList<AUDIOS> getNativeAudioList() {
        ContentResolver mContentResolver = getContentResolver();
        Cursor cursor = mContentResolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{
                        MediaStore.Audio.Media.DATA,
                        MediaStore.Audio.Media.DURATION,
                        MediaStore.Audio.Media.DISPLAY_NAME
                },
                MediaStore.Audio.Media.MIME_TYPE + "=?",
                new String[]{"audio/mpeg"},
                MediaStore.Audio.Media.DATE_MODIFIED + " DESC"
        );
        ArrayList<AUDIOS> audioList = null;
        if (cursor != null && cursor.moveToFirst()) {
            audioList = new ArrayList<>();
            do {
                int dataColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
                if (dataColumn > -1) {
                    String path = cursor.getString(dataColumn);
                    if (Util.isValidFile(path)) {
                        AUDIOS audio = new AUDIOS();
                        audio.isNative = true;
                        audio.musicLocalPath = path;
                        int durationIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
                        if (durationIndex > -1) {
                            audio.musicTotalLength = cursor.getInt(durationIndex);
                        }
                        String name = null;
                        int nameIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME);
                        if (nameIndex > -1) {
                            name = cursor.getString(nameIndex);
                        }
                        if (Util.isEmpty(name)) {
                            int dotIndex = path.lastIndexOf(File.separator);
                            if (dotIndex > -1) {
                            }
                        }
                        audio.name = name;
                        audioList.add(audio);
                    }
                }
            } while (cursor.moveToNext());
        }
        // Closed on every path, including a null cursor or one with no rows.
        FilesUtils.close(cursor);
        return audioList;
    }

    /**
     * On any connectivity change it retries the online request, but only when a network is
     * available and the online list is still empty, which covers a first load that happened while
     * offline.
     */
    private BroadcastReceiver mNetBr = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (NetUtil.checkNet(context) && mMoreMusicAdapter.isEmpty()) {
                loadMoreAudios();
            }
        }
    };
}
