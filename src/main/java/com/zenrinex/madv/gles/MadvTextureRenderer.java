/*
 * Draws each frame of a panoramic source texture onto an output surface through MadvGLRenderer,
 * with optional filter passes, a side-by-side glass layout, a watermark overlay, and an offscreen
 * snapshot target that can also be saved as JPEG. initGLComponents builds the renderer, camera
 * controller and textures that draw() uses, and deinitGLComponents releases them, so draw()
 * depends on init having run first. Setters and touch calls change fields or the controller, and
 * the next draw() reads them. Per-frame gyro matrices come either from media metadata or from a
 * sidecar .gyro text file. Static helpers pick the stitching LUT directory for a source.
 */
package com.zenrinex.madv.gles;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.text.TextUtils;
import android.util.Log;

import bootstrap.appContainer.AppStorageManager;
import bootstrap.appContainer.ElephantApp;

import com.zenrinex.android.media.MediaPlayer;
import com.zenrinex.android.media.MetaData;
import com.zenrinex.android.media.MetaDataParser;
import com.zenrinex.android.media.MetaDataParserFactory;
import com.zenrinex.android.media.PlatformUtils;
import com.zenrinex.android.media.internal.AudioThread;
import com.zenrinex.exiv2.MadvEXIFExtension;
import com.zenrinex.exiv2.MadvExiv2;
import com.zenrinex.glrenderer.GLFilterCache;
import com.zenrinex.glrenderer.GLRenderTexture;
import com.zenrinex.glrenderer.MadvGLRenderer;
import com.zenrinex.glrenderer.PanoCameraController;
import com.zenrinex.glrenderer.Vec2f;
import com.zenrinex.glrenderer.Vec3f;
import com.zenrinex.madv.R;
import com.zenrinex.madv.connection.AMBARequest;
import com.zenrinex.madv.connection.MVCameraClient;
import com.zenrinex.madv.media.MVMediaManagerImpl;
import com.zenrinex.madv.utils.FileUtil;
import com.zenrinex.madv.utils.ImageUtil;

import foundation.helper.FilesUtils;
import foundation.helper.SystemInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import module.mediaeditor.utils.VideoUtil;

import uikit.component.Util;

/**
 * Relies on outputWidth, outputHeight, inputWidth, inputHeight, nextInputWidth, nextInputHeight
 * and setNeedRedraw inherited from TextureSurfaceRenderer, since none of them are declared here.
 */
public class MadvTextureRenderer extends TextureSurfaceRenderer {

    protected static final String TAG = "QD.GL#VideoCapture#";
    protected Context ctx;
    protected String sourceURI;
    /**
     * Slot last chosen through selectSourceTexture. draw() itself binds nextSourceTexture, not
     * this index.
     */
    protected int sourceTextureIndex = 0;
    /**
     * Slot 0 pairs with the external OES target and slot 1 with the 2D target in
     * sourceTextureTargets. Names are generated in initGLComponents and deleted in
     * deinitGLComponents.
     */
    protected int[] sourceTextures = new int[] {0, 0};
    protected int[] sourceTextureTargets = {GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_2D};
    /**
     * Texture name and target that the next draw() binds. They are written under the object lock
     * by setSourceTexture and selectSourceTexture and copied under it at the start of draw().
     */
    private int nextSourceTexture = 0;
    private int nextSourceTextureTarget = GLES20.GL_TEXTURE_2D;
    protected boolean isGlassMode = false;
    /**
     * ORed with the LUT bit into the render mode. In draw(), values 0 and 4 get an aspect-fitted
     * layout, 4 goes through drawRemappedPanorama, 2 switches the controller to asteroid mode, and
     * 5 widens the fov on landscape targets.
     */
    protected int panoramaMode = 3;
    protected int filterID = 0;
    /**
     * Vertical field of view in degrees, used both for the camera and for sizing snapshot
     * textures.
     */
    protected int fov = 100;
    /**
     * Resolved in initGLComponents. A non-null value adds 64 to the render mode in draw().
     */
    protected String lutPath;
    /**
     * Read as a column-major OpenGL matrix, this maps y to 1 - y. For example, texture coordinate
     * 0.25 becomes 0.75.
     */
    protected float[] textureMatrix = new float[]{
            1.0f, 0.0f, 0.0f, 0.0f,
            0.0f, -1.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 1.0f, 0.0f,
            0.0f, 1.f, 0.0f, 1.0f
    };
    /**
     * Sent to the renderer with textureMatrix on every draw(), so a change takes effect on the
     * next frame.
     */
    protected int videoCaptureResolution = 0;
    protected int illusionVideoCaptureResolution = 0;
    protected PanoCameraController panoCameraController;
    protected MadvGLRenderer madvGLRenderer = null;
    protected boolean enablePitchDragging = false;

    /**
     * Intermediate render targets for filter and glass passes. draw() creates them on demand and
     * resizes them to the panorama bound.
     */
    private GLFilterCache filterCache = null;
    private GLRenderTexture renderTexture0 = null;
    private GLRenderTexture renderTexture1 = null;

    /**
     * requestSnapshot and the two minimums are changed only inside synchronized methods. -1 means
     * no minimum size has been asked for.
     */
    protected boolean requestSnapshot = false;
    protected int requestSnapshotMinWidth = -1, requestSnapshotMinHeight = -1;
    /**
     * Offscreen target that the whole frame goes into while a snapshot is requested. It is kept
     * between requests and released in deinitGLComponents.
     */
    protected GLRenderTexture snapshotRenderTexture = null;
    /**
     * A non-empty path makes the next draw() write that frame to this JPEG path, then clear the
     * path and run the handler from inside draw().
     */
    protected String snapshotDestPath = null;
    protected Runnable snapshotCompletionHandler = null;

    /**
     * Fallback input size used by draw() in modes 0 and 4 when inputWidth or inputHeight is not
     * positive, so the aspect-fit divisions have nonzero divisors.
     */
    public static final int DEFAULT_INPUT_WIDTH = 1440;
    public static final int DEFAULT_INPUT_HEIGHT = 720;

    /**
     * Logo size and margins measured against the LOGO_CONTAINER reference frame. draw() scales
     * them by the current render target size.
     */
    public static final float LOGO_REFERENCE_WIDTH = 270.0f;
    public static final float LOGO_REFERENCE_HEIGHT = 20.0f;
    public static final float LOGO_REFERENCE_LEFTMARGIN = 30.0f;
    public static final float LOGO_REFERENCE_BOTTOMMARGIN = 20.0f;
    public static final float LOGO_CONTAINER_REFERENCE_WIDTH = 745.0f;
    public static final float LOGO_CONTAINER_REFERENCE_HEIGHT = 420.0f;

    /**
     * Landscape counterparts of the reference values above, on a 1335x750 reference frame.
     */
    public static final float LOGO_REFERENCE_WIDTH_LANDSCAPE = 270.0f;
    public static final float LOGO_REFERENCE_HEIGHT_LANDSCAPE = 21.0f;
    public static final float LOGO_REFERENCE_LEFTMARGIN_LANDSCAPE = 50.0f;
    public static final float LOGO_REFERENCE_BOTTOMMARGIN_LANDSCAPE = 29.0f;
    public static final float LOGO_CONTAINER_REFERENCE_WIDTH_LANDSCAPE = 1335.0f;
    public static final float LOGO_CONTAINER_REFERENCE_HEIGHT_LANDSCAPE = 750.0f;

    /**
     * Width divided by height of the watermark bitmap. draw() derives the drawn logo height from
     * it.
     */
    protected float watermarkTextureAspect = 1.0f;
    protected int watermarkTexture = 0;
    protected boolean renderWatermark = false;

    /**
     * When false, updateGyroData returns before reading any data, so the controller keeps its last
     * gyro matrix.
     */
    protected boolean mIsGyroAdjustEnabled = false;
    /**
     * Path of a .gyro file beside an .mp4 source, or null when there is none. null makes
     * updateGyroData use the metadata bytes instead.
     */
    private String mGyroDataPath = null;
    private int mGyroLineNumber = 0;
    private int[] mGyroLineLengths = null;
    /**
     * Nine floats per frame, stored frame after frame and filled lazily as .gyro lines are read.
     * Its capacity, set in the constructor, caps the usable frame index.
     */
    private float[] mGyroMatrixDatas = null;
    /**
     * Number of .gyro lines already parsed. Each line is read once, and earlier frames are served
     * from mGyroMatrixDatas.
     */
    private int mFilledGyroLines = 0;
    protected static final int GyroDataFrameNumberOffset = 0;
    /**
     * Byte offset of frame 0 inside mGyroStringData.
     */
    int mGyroDataBytesOffset = 0;
    /**
     * Raw gyro bytes from media metadata, mBytesPerGyroStringLine bytes per frame. updateGyroData
     * reads nine little-endian floats from the start of each frame.
     */
    byte[] mGyroStringData = null;
    int mBytesPerGyroStringLine = 36;
    int mGyroStringBytesSize = 0;
    /**
     * Turns a surface timestamp into a frame index. It is replaced by the media format's "frmR"
     * value when the metadata carries gyro data.
     */
    protected float mFPS = 29.97f;
    BufferedReader br = null;
    InputStreamReader isr  = null;
    FileInputStream fis = null;
    /**
     * Set after the first attempt to open the .gyro file, whether or not the open succeeded. Only
     * deinitGLComponents clears it.
     */
    boolean gyroFileOpened = false;

    /**
     * Only records the request; the next draw() notices the non-empty path, renders into the
     * snapshot texture and writes the JPEG. Calling again before that draw replaces both the path
     * and the handler.
     */
    public void takeSnapshot(String destJPEGPath, Runnable completionHandler) {
        snapshotDestPath = destJPEGPath;
        snapshotCompletionHandler = completionHandler;
    }

    /**
     * Merges requests by keeping the larger minimum. With 800 stored and 600 requested the width
     * stays 800. A -1 argument leaves a positive value alone or keeps -1, and -1 lets draw()
     * derive the size from the panorama mode.
     */
    protected synchronized void requestSnapshotTexture(int requestMinWidth, int requestMinHeight) {
        if (requestSnapshotMinWidth <= 0 || requestSnapshotMinWidth < requestMinWidth)
            requestSnapshotMinWidth = requestMinWidth;
        if (requestSnapshotMinHeight <= 0 || requestSnapshotMinHeight < requestMinHeight)
            requestSnapshotMinHeight = requestMinHeight;

        requestSnapshot = true;

        Log.v(TAG, "#VideoCapture# MadvTextureRenderer $ requestSnapshotTexture : requestMinWidth=" + requestMinWidth + ", requestMinHeight=" + requestMinHeight);
    }

    /**
     * Called at the end of a snapshot frame. It resets the request but keeps snapshotRenderTexture
     * for reuse.
     */
    protected synchronized void finishSnapshotRequest() {
        requestSnapshotMinWidth = -1;
        requestSnapshotMinHeight = -1;
        requestSnapshot = false;
    }

    public void setRenderWatermark(boolean renderWatermark) {
        this.renderWatermark = renderWatermark;
    }

    /**
     * Only records the context and URI and looks for a gyro sidecar. No GL objects are touched
     * until initGLComponents.
     */
    public MadvTextureRenderer(Context context, String sourceURI, SurfaceTexture outputTexture, int outputWidth, int outputHeight, StateListener stateListener) {
        super(outputTexture, outputWidth, outputHeight, stateListener);
        Log.d(TAG, "MadvTextureRenderer::MadvTextureRenderer(Context context, SurfaceTexture outputTexture, int outputWidth, int outputHeight)");
        this.ctx = context;
        this.sourceURI = sourceURI;

        try{
            // For "/x/clip.MP4" the group is "/x/clip", giving "/x/clip.gyro". Because the group
            // is greedy, the last ".mp4" in the path is the one replaced.
            Pattern gyroPathPattern = Pattern.compile("(.+)\\.[mM][pP]4");
            Matcher pathMatcher = gyroPathPattern.matcher(sourceURI);
            if (pathMatcher.find() && pathMatcher.groupCount() == 1) {
                mGyroDataPath = pathMatcher.group(1) + ".gyro";
                File gyroFile = new File(mGyroDataPath);
                if (!gyroFile.exists()) {
                    mGyroDataPath = null;
                } else {
                    // Check enough buffer capacity
                    int aPossibleMaxFrameCount = (int) (gyroFile.length() / 17) + 1;
                    // A 1700-byte file gives 1700/17 + 1 = 101 frames, which means 909 floats.
                    mGyroMatrixDatas = new float[aPossibleMaxFrameCount * 9];
                }
            }
        } catch (Exception ex) {
            // A null sourceURI or a file error ends up here and leaves mGyroDataPath and the cache
            // as they were before the failure.
            ex.printStackTrace();
        }
    }

    /**
     * Switches the gyro source to the metadata blob when the prepared media carries a "gyro-size"
     * key. URIs containing "rtsp" are skipped. A missing key or format value throws and is caught,
     * so fields assigned before that point keep their new values.
     */
    public void onMediaPlayerPrepared(MediaPlayer player) {
        try {
            if (null != player && !sourceURI.contains("rtsp")) {
                MetaData mMetaData = player.getMediaMetaData();
                if (null != mMetaData && mMetaData.containsKey("gyro-size")) {
                    mFPS = player.getVideoFormat().getFloat("frmR");
                    Log.e(TAG, ", mFPS = " + mFPS);
                    mGyroStringBytesSize = mMetaData.getInteger("gyro-size");
                    mBytesPerGyroStringLine = mMetaData.getInteger("gyro-size-per-frame");
                    mGyroStringData = mMetaData.getByteBuffer("gyro-data");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setGyroAdjustEnabled(boolean aIsEnabled){
        mIsGyroAdjustEnabled = aIsEnabled;
    }
    public boolean isGyroAdjustEnabled(){
        return mIsGyroAdjustEnabled;
    }
    /**
     * Maps a frame timestamp to a frame index and hands that frame's 3x3 matrix to the camera
     * controller with 3 as the second argument. Metadata bytes are used only when no sidecar path
     * exists; otherwise the sidecar is parsed forward up to the needed frame. A maxFrameNumber of
     * zero or less disables the upper bound check.
     */
    protected void updateGyroData(long mSurfaceTextureTimestampNS, int maxFrameNumber){
        // Identity matrix. It is also what gets sent, with 0, when decoding the metadata bytes
        // throws.
        float[] aGyroMatrix = new float[]{
                1.0f, 0.0f, 0.0f,
                0.0f, 1.0f, 0.0f,
                0.0f, 0.0f, 1.0f
        };

        if (!mIsGyroAdjustEnabled)
            return;

        // For example, 2,000,000,000 ns at 29.97 fps gives round(59.94) = 60.
        int aFrameNumber = Math.round(mFPS * (float)mSurfaceTextureTimestampNS/1000000000.0f);
        if (maxFrameNumber > 0 && aFrameNumber > maxFrameNumber)
            return;
        if (null == mGyroDataPath) {
            // Needs both metadata bytes and a renderer; otherwise the call returns without
            // touching the controller.
            if (mGyroStringBytesSize > 0 && null != madvGLRenderer) {

                aFrameNumber += GyroDataFrameNumberOffset;

                if (aFrameNumber < 0)
                    aFrameNumber = 0;
                // An index past the data is clamped to the last whole frame. With 2000 bytes,
                // offset 0 and 36 bytes per frame, it becomes 2000/36 - 1 = 54, whose bytes end at
                // 1980.
                if (mBytesPerGyroStringLine * aFrameNumber + mGyroDataBytesOffset >= mGyroStringData.length) {
                    aFrameNumber = (mGyroStringData.length - mGyroDataBytesOffset) / mBytesPerGyroStringLine - 1;
                    if (aFrameNumber < 0)
                        return;
                }

                int aGyroComponentIndex = 0;
                // Frame 60 with 36 bytes per frame and offset 0 starts at byte 2160.
                int aSrcIndex = aFrameNumber * mBytesPerGyroStringLine + mGyroDataBytesOffset;
                int aGyroValue = 0;
                try {
                    // Each matrix component is a little-endian 32-bit float
                    while (aGyroComponentIndex < 9) {
                        // Masking each byte with 0xFF stops sign extension before the shift, so a
                        // byte such as -1 contributes 0xFF and not a run of set high bits.
                        aGyroValue = (0x000000FF & mGyroStringData[aSrcIndex++]) |
                                ((0x000000FF & mGyroStringData[aSrcIndex++]) << 8) |
                                ((0x000000FF & mGyroStringData[aSrcIndex++]) << 16) |
                                ((0x000000FF & mGyroStringData[aSrcIndex++]) << 24);
                        aGyroMatrix[aGyroComponentIndex] = Float.intBitsToFloat(aGyroValue);
                        aGyroComponentIndex++;
                    }
                    panoCameraController.setGyroMatrix(aGyroMatrix, 3);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // A read past the end of mGyroStringData throws and lands here, so the
                    // identity matrix is sent with 0.
                    panoCameraController.setGyroMatrix(aGyroMatrix, 0);
                }
            }
            return;
        }

        // The file is opened at most once per GL setup. gyroFileOpened stops a failed open from
        // being retried on every frame.
        do
            if (null == br && true != gyroFileOpened) {
                try {
                    fis = new FileInputStream(mGyroDataPath);
                    isr = new InputStreamReader(fis);
                    br = new BufferedReader(isr);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                gyroFileOpened = true;
            }
        while (false);

        // Reached on every frame after a failed open or after end of file, until
        // deinitGLComponents resets the reader state.
        if (null == br)
            return;

        try {
            // Clamps to the cache capacity. With 909 floats (101 frames), a frame index of 150
            // becomes 100.
            if (aFrameNumber >= mGyroMatrixDatas.length/9)
                aFrameNumber = mGyroMatrixDatas.length / 9 - 1;

            String mCurLine;
            // Reads forward from the first unread line up to the requested frame, so file line i
            // fills frame i. Asking for an earlier frame reads nothing and uses the cache. A jump
            // from frame 10 to frame 40 reads 30 lines in one call.
            for (int i = mFilledGyroLines; i <= aFrameNumber; ++i) {
                mCurLine = br.readLine();
                if (null != mCurLine) {
                    mFilledGyroLines++;
                    // Nine comma-separated numeric fields. find() also accepts text before or
                    // after them on the line.
                    Pattern MY_PATTERN = Pattern.compile("([+\\-0-9\\.]*),([+\\-0-9\\.]*),([+\\-0-9\\.]*),([+\\-0-9\\.]*),([+\\-0-9\\.]*),([+\\-0-9\\.]*),([+\\-0-9\\.]*),([+\\-0-9\\.]*),([+\\-0-9\\.]*)");
                    Matcher m = MY_PATTERN.matcher(mCurLine);

                    Log.v("QD.GL#VideoCapture#", "updateGyroData : Frame#" + aFrameNumber + " (" + mSurfaceTextureTimestampNS + ") : '" + mCurLine + "'");

                    int idx = i * 9;
                    if (m.find()) {
                        for (int k = 0; k < 9; k++) {
                            mGyroMatrixDatas[idx + k] = Float.valueOf(m.group(k + 1));
                        }
                    } else {
                        // A line that does not match stores the identity matrix for that frame, so
                        // a bad line never leaves old values in the cache.
                        for (int k = 0; k < 9; k++)
                            mGyroMatrixDatas[idx + k] = 0.0f;
                        mGyroMatrixDatas[idx] = 1.0f;
                        mGyroMatrixDatas[idx + 4] = 1.0f;
                        mGyroMatrixDatas[idx + 8] = 1.0f;
                    }
                } else {
                    // At end of file the streams are closed and br is nulled. gyroFileOpened stays
                    // true, so the file is not reopened until the GL components are reinitialized
                    // and later calls return at the null check. The last matrix set stays in effect.
                    br.close();
                    isr.close();
                    fis.close();
                    br = null;
                    return;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Any read error releases the streams. gyroFileOpened stays true, so the file is not
            // reopened before deinitGLComponents.
            closeGyroReader();
            return;
        }
        // Applies the cached matrix for the clamped frame; frame 60 uses floats 540 to 548.
        if (null != madvGLRenderer) {
            // apply matrix
            int idx = aFrameNumber * 9;
            for (int i = 0; i < 9; ++i)
                aGyroMatrix[i] = mGyroMatrixDatas[idx + i];
            panoCameraController.setGyroMatrix(aGyroMatrix, 3);
        }
    }

    /**
     * Closes br when present, which also closes the InputStreamReader and FileInputStream it
     * wraps; otherwise it closes fis. It then drops all three references.
     */
    private void closeGyroReader() {
        try {
            if (null != br)
                br.close();
            else if (null != fis)
                fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        br = null;
        isr = null;
        fis = null;
    }

    /**
     * Stores a texture name in the slot for its target, deleting the name previously in that slot
     * when it differs. It then makes the texture the next draw() source. A target other than
     * external OES or 2D changes no slot but is still used for the next binding.
     */
    public synchronized void setSourceTexture(int texture, int textureTarget) {
        switch (textureTarget) {
            case GLES11Ext.GL_TEXTURE_EXTERNAL_OES:
                if (texture != sourceTextures[0])
                    GLES20.glDeleteTextures(1, sourceTextures, 0);
                sourceTextures[0] = texture;
                break;
            case GLES20.GL_TEXTURE_2D:
                if (texture != sourceTextures[1])
                    GLES20.glDeleteTextures(1, sourceTextures, 1);
                sourceTextures[1] = texture;
                break;
        }
        nextSourceTexture = texture;
        nextSourceTextureTarget = textureTarget;
    }

    /**
     * Makes slot 0 (external) or slot 1 (2D) the next draw() source. An index outside 0..1 is
     * ignored.
     */
    protected synchronized void selectSourceTexture(int externalFlag) {

        if (externalFlag < 0 || externalFlag >= sourceTextures.length)
            return;

        sourceTextureIndex = externalFlag;
        nextSourceTexture = sourceTextures[externalFlag];
        nextSourceTextureTarget = sourceTextureTargets[externalFlag];

    }

    /**
     * Same as the single-argument form, but it also records a new target for that slot, which
     * later single-argument calls reuse.
     */
    protected synchronized void selectSourceTexture(int externalFlag, int textureTarget) {

        if (externalFlag < 0 || externalFlag >= sourceTextures.length)
            return;

        sourceTextureIndex = externalFlag;
        nextSourceTexture = sourceTextures[externalFlag];
        sourceTextureTargets[externalFlag] = textureTarget;
        nextSourceTextureTarget = textureTarget;
    }

    /**
     * Renders one frame. It picks the output or snapshot size, draws the panorama directly or
     * through intermediate textures, writes any pending JPEG, overlays the watermark and, during a
     * snapshot, scales the snapshot texture back to the output. It returns true once the frame is
     * drawn. Needs initGLComponents to have created madvGLRenderer and panoCameraController.
     */
    @Override
    public boolean draw() {
        int sourceTexture, sourceTextureTarget;
        // Copied together under the lock, so a concurrent setSourceTexture cannot pair one call's
        // texture with another call's target.
        synchronized (this) {
            sourceTexture = nextSourceTexture;
            sourceTextureTarget = nextSourceTextureTarget;
        }

        // Saves the current 2D, cube-map and external bindings, so binding the source to set wrap
        // parameters leaves the earlier bindings in place.
        int[] texBinding = new int[3];

        GLES20.glGetIntegerv(GLES20.GL_TEXTURE_BINDING_2D, texBinding, 0);
        GLES20.glGetIntegerv(GLES20.GL_TEXTURE_BINDING_CUBE_MAP, texBinding, 1);
        GLES20.glGetIntegerv(GLES11Ext.GL_TEXTURE_BINDING_EXTERNAL_OES, texBinding, 2);

        GLES20.glBindTexture(sourceTextureTarget, sourceTexture);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);


        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texBinding[0]);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_CUBE_MAP, texBinding[1]);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texBinding[2]);

        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR)
            Log.e(TAG, "sourceTextureTarget = " + sourceTextureTarget + "; OpenGL error " + error + " in " + "MadvTextureRenderer$draw()");


        // Local copies, so every branch below sees the same filter and glass values even if a
        // setter changes the fields during this frame.
        int localFilterID = filterID;
        boolean localIsGlassMode = isGlassMode;

        // bound* stays at the output size. renderTarget* changes to the snapshot size when a
        // snapshot is requested.
        int boundWidth = outputWidth, boundHeight = outputHeight;
        int renderTargetWidth = outputWidth, renderTargetHeight = outputHeight;

        boolean withLUTStithing = (lutPath != null);
        int lutStithingMode = withLUTStithing ? 64 : 0;
        // For example, mode 3 with a LUT gives 3 | 64 = 67. Without a LUT the mode passes
        // unchanged.
        int renderMode = panoramaMode | lutStithingMode;
        panoCameraController.setAsteroidMode(2 == panoramaMode);

        Vec3f eulerAngles = panoCameraController.getEulerAnglesFromViewMatrix();
        // Hands the current view angles to AudioThread on every frame.
        AudioThread.setGlobalEulerAngles(eulerAngles.x, eulerAngles.y, eulerAngles.z);

        /// Handle Sanpshot request before frame rendering
        do {
            /// Update aspect of the snapshot texture
            if (!TextUtils.isEmpty(snapshotDestPath)) {
                // A pending JPEG path turns on the snapshot target with no minimum size, so the
                // saved image uses the size derived below.
                requestSnapshotTexture(-1, -1);
            }
        } while (false);
        /// Calculate snapshot texture size and scale if necessary
        if (requestSnapshot) {
            do {
            // Explicit minimums take precedence over the size derived from the panorama mode.
            if (requestSnapshotMinWidth > 0 && requestSnapshotMinHeight > 0) {
                renderTargetWidth = requestSnapshotMinWidth;
                renderTargetHeight = requestSnapshotMinHeight;
                Log.e("QD.GL#VideoCapture#", "renderWidth=" + renderTargetWidth + ", renderHeight=" + renderTargetHeight + ", outputWidth=" + outputWidth + ", outputHeight=" + outputHeight);
            }
            else do /// Choose the snapshot size by panorama type
                switch (panoramaMode & 0xf) {
                    // Modes 0 and 4 snapshot at the input texture size.
                    case 0:
                    case 4:
                        renderTargetWidth = inputWidth;
                        renderTargetHeight = inputHeight;
                        Log.e("QD.GL#VideoCapture#", "renderWidth=" + renderTargetWidth + ", renderHeight=" + renderTargetHeight);
                        break;
                    default:
                        // Example: fov 100, 1920x1080 output, 3456x1728 input, mode 3. 1.745 rad
                        // is under the wide limit. The horizontal term is
                        // atan(tan(0.873)*1080/1920) = 0.590, width = round(3456*1.745/2π) = 960,
                        // height = round(1728*sin(0.590)) = 962, tripled to 2880x2886.
                        float requiredVerticalFOV = (float) Math.toRadians(fov);
                        // Mode 2 doubles the angle, so fov 100 becomes about 3.49 rad and takes
                        // the wide branch.
                        if (2 == (panoramaMode & 0xf)) {
                            requiredVerticalFOV *= 2.f;
                        }
                        if (requiredVerticalFOV >= 2.6179938779914944) { // 150 degrees
                            // The wide branch keeps the output aspect at full input resolution.
                            // For 3456x1728 input and 1920x1080 output, 1728*1920/1080 = 3072 is
                            // under 3456, so the size becomes 3456 x round(3456*1080/1920) =
                            // 3456x1944.
                            renderTargetWidth = Math.round((float) inputHeight * boundWidth / boundHeight);
                            if (renderTargetWidth >= inputWidth) {
                                renderTargetHeight = inputHeight;
                            } else {
                                renderTargetWidth = inputWidth;
                                renderTargetHeight = Math.round((float) inputWidth * boundHeight / boundWidth);
                            }
                        } else {
                            float requiredHorizontalFOV = (float) Math.atan(Math.tan(requiredVerticalFOV / 2f) * boundHeight / boundWidth);

                            renderTargetWidth = (int) Math.round(inputWidth * requiredVerticalFOV / (Math.PI*2));
                            renderTargetHeight = (int) Math.round(inputHeight * Math.sin(requiredHorizontalFOV));
                            // extend for super sampling
                            renderTargetWidth *= 3.f;
                            renderTargetHeight *= 3.f;
                        }
                        Log.e("QD.GL#VideoCapture#", "renderWidth=" + renderTargetWidth + ", renderHeight=" + renderTargetHeight + ", outputWidth=" + outputWidth + ", outputHeight=" + outputHeight);
                        break;
                }
            while (false);

            int[] maxTextureSize = new int[1];
            // Scales down while keeping the aspect ratio. 8192x4096 with a 4096 limit becomes
            // 4096x2048. The height check runs afterwards for tall targets.
            GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);
            if (maxTextureSize[0] > 0) {
                if (renderTargetWidth > maxTextureSize[0]) {
                    renderTargetHeight = Math.round((float) maxTextureSize[0] * renderTargetHeight / renderTargetWidth);
                    renderTargetWidth = maxTextureSize[0];
                }
                if (renderTargetHeight > maxTextureSize[0]) {
                    renderTargetWidth = Math.round((float) maxTextureSize[0] * renderTargetWidth / renderTargetHeight);
                    renderTargetHeight = maxTextureSize[0];
                }
            }

            // Created once and resized on later requests. A framebuffer of 0 is treated as a
            // failed allocation.
            if (null == snapshotRenderTexture) {
                snapshotRenderTexture = new GLRenderTexture(renderTargetWidth, renderTargetHeight);
            }
            // Each failed resize halves the size. Another attempt is made only while the halved
            // width is still at least 2048, so 5760 tries 5760 and then 2880.
            do {
                snapshotRenderTexture.resizeIfNecessary(renderTargetWidth, renderTargetHeight);
                if (0 == snapshotRenderTexture.getFramebuffer()) {
                    /// Try to use smaller resolution
                    renderTargetWidth /= 2;
                    renderTargetHeight /= 2;
                }
            } while (0 == snapshotRenderTexture.getFramebuffer() && renderTargetWidth >= 2048);
            // Binds the snapshot texture as the render target. The unblit() near the end of draw()
            // switches back before the texture is shown at output size.
            snapshotRenderTexture.blit();
            } while (false);
        }
        // Without a request the snapshot texture is kept for the next one (an encoder thread may
        // still be copying the last frame from it); deinitGLComponents releases it.


        int panoramaBoundWidth = renderTargetWidth;
        int panoramaBoundHeight = renderTargetHeight;

        // Glass mode splits the target along its longer side into two equal bounds. 1920x1080
        // gives two 960x1080 halves, and a portrait 1080x1920 gives two 1080x960 halves.
        if (localIsGlassMode) {
            if (renderTargetWidth > renderTargetHeight)
                panoramaBoundWidth = panoramaBoundWidth / 2;
            else
                panoramaBoundHeight = panoramaBoundHeight / 2;
        }


        int realPanoramaWidth = panoramaBoundWidth;
        int realPanoramaHeight = panoramaBoundHeight;
        // Modes 0 and 4 are fitted to the input aspect. For 1440x720 input in a 1920x1080 bound,
        // 1440*1080/720 = 2160 exceeds 1920, so the height becomes 720*1920/1440 = 960 and the
        // offset below is (1080-960)/2 = 60. Other modes fill the whole bound.
        if (panoramaMode == 0 || 4 == panoramaMode) {
                // Fills in the default size before the input dimensions are used as divisors.
                if (inputWidth <= 0 || inputHeight <= 0) {
                    inputWidth = DEFAULT_INPUT_WIDTH;
                    inputHeight = DEFAULT_INPUT_HEIGHT;
                }

                if (inputWidth * realPanoramaHeight / inputHeight > realPanoramaWidth) {  // fit width
                    realPanoramaHeight = inputHeight * realPanoramaWidth / inputWidth;
                } else if (inputHeight * realPanoramaWidth / inputWidth > realPanoramaHeight)    // fit height
                    realPanoramaWidth = inputWidth * realPanoramaHeight / inputHeight;
        }

        // Created on the first draw() and freed in deinitGLComponents. It draws the filters, the
        // copies and the watermark.
        if (null == filterCache)
            filterCache = new GLFilterCache(ctx);


        do {
            // Intermediate textures are made only when a filter or glass mode is active.
            // renderTexture0 takes the raw panorama, and renderTexture1 the filtered one when both
            // are on.
            if (localFilterID != 0 || localIsGlassMode) {
                if (null == renderTexture0)
                    renderTexture0 = new GLRenderTexture(panoramaBoundWidth, panoramaBoundHeight, true);
                else
                    renderTexture0.resizeIfNecessary(panoramaBoundWidth, panoramaBoundHeight);

                if (localFilterID != 0 && localIsGlassMode) {
                    if (null == renderTexture1)
                        renderTexture1 = new GLRenderTexture(panoramaBoundWidth, panoramaBoundHeight);
                    else
                        renderTexture1.resizeIfNecessary(panoramaBoundWidth, panoramaBoundHeight);
                }
            }
        } while (false);

        // The clear covers the whole render target, which is the snapshot texture when one is
        // requested.
        GLES20.glViewport(0, 0, renderTargetWidth, renderTargetHeight);
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glClearDepthf(1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);


        int localFov = fov;
        // Example: fov 100 at 1920x1080 gives 2*atan(tan(50°)*1920/1080) ≈ 129 degrees for this
        // frame. The fov field itself is unchanged.
        if (renderTargetHeight < renderTargetWidth && panoramaMode == 5) { // Widen the FOV for landscape render targets
            double pin = Math.tan(Math.toRadians(fov) / 2.0f);
            pin = (double) renderTargetWidth * pin / (double) renderTargetHeight;
            pin = Math.toDegrees(Math.atan(pin)) * 2.0;
            localFov = (int) Math.round(pin);
        }

        panoCameraController.setFOVDegree(localFov);
        PanoCameraController.setGlobalViewAnglesForU2VR(eulerAngles, localFov);

        // Sent every frame with the current capture resolutions, so values set through the setters
        // take effect here.
        madvGLRenderer.setTextureMatrix(textureMatrix, videoCaptureResolution);
        madvGLRenderer.setIllusionTextureMatrix(textureMatrix, illusionVideoCaptureResolution);



        // Four paths: filter with glass mode, filter only, glass only, or, when neither is set, a
        // direct draw into the centred panorama rectangle with no intermediate texture.
        if (0 != localFilterID) {
            // The panorama goes into renderTexture0 and the filter into renderTexture1.
            // renderTexture1 is then copied twice with filter 0, the second copy shifted by one
            // bound width in landscape or one bound height in portrait.
            if (localIsGlassMode) {
                renderTexture0.blit();
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
                // Mode 4 passes 0.57735 times the texture height as an extra argument; for a
                // height of 1080 that is round(623.5) = 624.
                if (panoramaMode == 4)
                    madvGLRenderer.drawRemappedPanorama(lutStithingMode,
                            0, 0, renderTexture0.getWidth(), renderTexture0.getHeight(),
                            (int)Math.round((double)renderTexture0.getHeight() * 0.57735),
                            sourceTextureTarget, sourceTexture);

                else
                    madvGLRenderer.draw(renderMode, 0, 0, renderTexture0.getWidth(), renderTexture0.getHeight(), false, sourceTextureTarget, sourceTexture, sourceTexture);
                renderTexture0.unblit();

                renderTexture1.blit();
                filterCache.render(localFilterID, 0, 0, renderTexture1.getWidth(), renderTexture1.getHeight(), renderTexture0.getTexture(), GLES20.GL_TEXTURE_2D, 0, new Vec2f(0, 0), new Vec2f(1, 1));
                renderTexture1.unblit();

                if (renderTargetWidth > renderTargetHeight) {
                    filterCache.render(0, (panoramaBoundWidth - realPanoramaWidth) / 2, (panoramaBoundHeight - realPanoramaHeight) / 2, realPanoramaWidth, realPanoramaHeight, renderTexture1.getTexture(), GLES20.GL_TEXTURE_2D, 0, new Vec2f(0, 0), new Vec2f(1, 1));
                    filterCache.render(0, (panoramaBoundWidth - realPanoramaWidth) / 2 + panoramaBoundWidth, (panoramaBoundHeight - realPanoramaHeight) / 2, realPanoramaWidth, realPanoramaHeight, renderTexture1.getTexture(), GLES20.GL_TEXTURE_2D, 0, new Vec2f(0, 0), new Vec2f(1, 1));
                } else {
                    filterCache.render(0, (panoramaBoundWidth - realPanoramaWidth) / 2, (panoramaBoundHeight - realPanoramaHeight) / 2, realPanoramaWidth, realPanoramaHeight, renderTexture1.getTexture(), GLES20.GL_TEXTURE_2D, 0, new Vec2f(0, 0), new Vec2f(1, 1));
                    filterCache.render(0, (panoramaBoundWidth - realPanoramaWidth) / 2, (panoramaBoundHeight - realPanoramaHeight) / 2 + panoramaBoundHeight, realPanoramaWidth, realPanoramaHeight, renderTexture1.getTexture(), GLES20.GL_TEXTURE_2D, 0, new Vec2f(0, 0), new Vec2f(1, 1));
                }
            } else {
                // Without glass mode the filter is applied while copying renderTexture0 into the
                // centred rectangle, so renderTexture1 is not used.
                renderTexture0.blit();
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
                if (panoramaMode == 4)
                    madvGLRenderer.drawRemappedPanorama(lutStithingMode,
                            0, 0, renderTexture0.getWidth(), renderTexture0.getHeight(),
                            (int)Math.round((double)renderTexture0.getHeight() * 0.57735),
                            sourceTextureTarget, sourceTexture);

                else
                    madvGLRenderer.draw(renderMode, 0, 0, renderTexture0.getWidth(), renderTexture0.getHeight(), false, sourceTextureTarget, sourceTexture, sourceTexture);
                renderTexture0.unblit();

                filterCache.render(localFilterID, (panoramaBoundWidth - realPanoramaWidth) / 2, (panoramaBoundHeight - realPanoramaHeight) / 2, realPanoramaWidth, realPanoramaHeight, renderTexture0.getTexture(), GLES20.GL_TEXTURE_2D, 0, new Vec2f(0, 0), new Vec2f(1, 1));
            }
        } else if (localIsGlassMode) {
            // Glass mode without a filter copies the same renderTexture0 into both halves, using
            // filter 0.
            renderTexture0.blit();
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            if (panoramaMode == 4)
                madvGLRenderer.drawRemappedPanorama(lutStithingMode,
                        0, 0, renderTexture0.getWidth(), renderTexture0.getHeight(),
                        (int)Math.round((double)renderTexture0.getHeight() * 0.57735),
                        sourceTextureTarget, sourceTexture);

            else
                madvGLRenderer.draw(renderMode, 0, 0, renderTexture0.getWidth(), renderTexture0.getHeight(), false, sourceTextureTarget, sourceTexture, sourceTexture);
            renderTexture0.unblit();

            if (renderTargetWidth > renderTargetHeight) {
                filterCache.render(0, (panoramaBoundWidth - realPanoramaWidth) / 2, (panoramaBoundHeight - realPanoramaHeight) / 2, realPanoramaWidth, realPanoramaHeight, renderTexture0.getTexture(), GLES20.GL_TEXTURE_2D, 0, new Vec2f(0, 0), new Vec2f(1, 1));
                filterCache.render(0, (panoramaBoundWidth - realPanoramaWidth) / 2 + panoramaBoundWidth, (panoramaBoundHeight - realPanoramaHeight) / 2, realPanoramaWidth, realPanoramaHeight, renderTexture0.getTexture(), GLES20.GL_TEXTURE_2D, 0, new Vec2f(0, 0), new Vec2f(1, 1));
            } else {
                filterCache.render(0, (panoramaBoundWidth - realPanoramaWidth) / 2, (panoramaBoundHeight - realPanoramaHeight) / 2, realPanoramaWidth, realPanoramaHeight, renderTexture0.getTexture(), GLES20.GL_TEXTURE_2D, 0, new Vec2f(0, 0), new Vec2f(1, 1));
                filterCache.render(0, (panoramaBoundWidth - realPanoramaWidth) / 2, (panoramaBoundHeight - realPanoramaHeight) / 2 + panoramaBoundHeight, realPanoramaWidth, realPanoramaHeight, renderTexture0.getTexture(), GLES20.GL_TEXTURE_2D, 0, new Vec2f(0, 0), new Vec2f(1, 1));
            }
        } else if (panoramaMode == 4)
            madvGLRenderer.drawRemappedPanorama(lutStithingMode,
                (panoramaBoundWidth - realPanoramaWidth) / 2, (panoramaBoundHeight - realPanoramaHeight) / 2, realPanoramaWidth, realPanoramaHeight,
                    (int)Math.round((double)realPanoramaHeight * 0.57735),
                    sourceTextureTarget, sourceTexture);

        else
            madvGLRenderer.draw(renderMode, (panoramaBoundWidth - realPanoramaWidth) / 2, (panoramaBoundHeight - realPanoramaHeight) / 2, realPanoramaWidth, realPanoramaHeight, false, sourceTextureTarget, sourceTexture, sourceTexture);


        do {
            // Skipped unless takeSnapshot left a path. Pixels are read before the watermark is
            // drawn, so the saved JPEG does not include the logo.
            if (TextUtils.isEmpty(snapshotDestPath))
                break;
            /// Get RGBA data of current frame in chunks of up to 8MB
            int colsPerChunk = (1 << 23)/*8MB*/ / renderTargetWidth;
            if (colsPerChunk > renderTargetHeight)
                colsPerChunk = renderTargetHeight;
            boolean finishedAppending = false;
            // Starts JPEG output for the full target size. The returned handle receives the row
            // chunks appended below.
            long handler = ImageUtil.startWritingImageToJPEG(snapshotDestPath, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, 100, renderTargetWidth, renderTargetHeight);
            Log.e("#Snapshot#", "renderWidth=" + renderTargetWidth + ", renderHeight=" + renderTargetHeight + ", blockLines=" + colsPerChunk + ", handler=" + handler + ", snapshotDestPath=" + snapshotDestPath);
            byte[] rgbaData = new byte[renderTargetWidth * 4 * colsPerChunk];
            ByteBuffer rgbaBuffer = ByteBuffer.wrap(rgbaData);
            // GL rows count up from the bottom, so the loop reads the top chunk first. For 5000
            // rows in 2048-row chunks it reads from 2952, then 904. It then shrinks the chunk to
            // 904 rows and reads from 0, and a start of 0 ends the loop.
            for (int fromCol = renderTargetHeight - colsPerChunk; fromCol >= 0; fromCol -= colsPerChunk) {
            /// Read pixel data
                GLES20.glReadPixels(0, fromCol, renderTargetWidth, colsPerChunk, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, rgbaBuffer);
                Log.e("#Snapshot#", "iLine=" + fromCol + ", blockLines=" + colsPerChunk + ", rgbData[] = [" + rgbaData[0] + ", " + rgbaData[1] + " .. " + rgbaData[rgbaData.length - 1] + "]");
            /// Wait for finishing
                GLES20.glFinish();
            /// Write
                if (!ImageUtil.appendImageStrideToJPEG(handler, rgbaData, 0, colsPerChunk, true)){
                    /// Failed write
                    finishedAppending = true;
                    Log.e("#Snapshot#", "finishedAppending = true;");
                    break;
                }
                /// Finishing block
                if (fromCol < colsPerChunk)
                    if (fromCol <= 0)
                        break;
                    else
                        colsPerChunk = fromCol;
            }
            // A failed append leaves the loop early and skips the release, but the path is still
            // cleared and the handler still runs.
            if (!finishedAppending) {
                ImageUtil.releaseJPEGCompressOutput(handler);
                Log.e("#Snapshot#", "ImageUtil.releaseJPEGCompressOutput(handler);");
            }
            // Clearing the path stops the same JPEG from being written again on the next frame.
            snapshotDestPath = null;

            if (null != snapshotCompletionHandler)
                snapshotCompletionHandler.run();
        } while (false);

        do {
            if (renderWatermark) {
                // Scales the reference margins and size by the target size. At 1920x1080, the left
                // margin is 30*1920/745 ≈ 77.3, the bottom margin 20*1080/420 ≈ 51.4, and the logo
                // 270*1920/745 ≈ 695.8 wide. The height comes from the bitmap aspect.
                float startX = renderTargetWidth, startY = renderTargetHeight;
                float leftMargin = LOGO_REFERENCE_LEFTMARGIN * startX / LOGO_CONTAINER_REFERENCE_WIDTH;
                float bottomMargin = LOGO_REFERENCE_BOTTOMMARGIN * startY / LOGO_CONTAINER_REFERENCE_HEIGHT;
                float scaledLogoWidth = LOGO_REFERENCE_WIDTH * startX / LOGO_CONTAINER_REFERENCE_WIDTH;
                float scaledLogoHeight = scaledLogoWidth / watermarkTextureAspect;
                float centeredX = leftMargin, centeredY = bottomMargin;
                filterCache.render(0, centeredX, centeredY, scaledLogoWidth, scaledLogoHeight, watermarkTexture, GLES20.GL_TEXTURE_2D, 7, new Vec2f(0,0), new Vec2f(1,1));
            }
        } while (false);
        /// Draw the snapshot texture onto the display
        if (requestSnapshot) {
            // Ends rendering into the snapshot texture and draws it scaled to the output size, so
            // the screen still shows this frame. After finishSnapshotRequest the next frame
            // renders at output size unless a new request arrives.
            snapshotRenderTexture.unblit();
            GLES20.glViewport(0, 0, boundWidth, boundHeight);
            GLES20.glClearColor(0f, 0f, 0f, 0f);
            GLES20.glClearDepthf(1.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

            filterCache.render(0, 0, 0, boundWidth, boundHeight, snapshotRenderTexture.getTexture(), snapshotRenderTexture.getTextureTarget());

            finishSnapshotRequest();
        }

        return true;
    }

    /**
     * Creates the two source texture names, resolves the LUT for the source, and builds the
     * renderer and camera controller that draw() and the view setters need. View setters called
     * before this have no effect, except pitch dragging, which is stored and applied here.
     */
    @Override
    protected void initGLComponents() {
        Log.e(TAG, "MadvTextureRenderer::initGLComponents()");
        GLES20.glGenTextures(2, sourceTextures, 0);
        sourceTextureTargets[0] = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
        sourceTextureTargets[1] = GLES20.GL_TEXTURE_2D;
        checkGlError("Texture generate");

        // A null result leaves the LUT bit out of the render mode in draw().
        lutPath = lutPathOfSourceURI(sourceURI, false, null, ctx);
        Vec2f leftSrcTextureSize = new Vec2f(3456.0f, 1728.0f);
        Vec2f rightSrcTextureSize = new Vec2f(3456.0f, 1728.0f);
        Log.e("MadvGL", "Before create : " + lutPath);
        madvGLRenderer = new MadvGLRenderer(lutPath, leftSrcTextureSize, rightSrcTextureSize, SystemInfo.getValidGLShaderFlags());
        panoCameraController = new PanoCameraController(madvGLRenderer);
        // Applies a pitch-dragging value that may have been set before the controller existed.
        panoCameraController.setEnablePitchDragging(enablePitchDragging);
        madvGLRenderer.setEnableDebug(false);

        Bitmap capBitmap = BitmapFactory.decodeResource(ElephantApp.getInstance().getResources(), R.raw.madv_cap_logo);
        int capTex = GlUtil.createBitmapTexture(capBitmap);
        madvGLRenderer.setNeedDrawCaps(false);
        madvGLRenderer.setCapsTexture(capTex, GLES20.GL_TEXTURE_2D);

        MadvGLRenderer.clearCachedLUT(lutPath);
        madvGLRenderer.setFlipY(false);

        GlUtil.checkGlError(" new MadvGLRenderer ");
        // The watermark texture is made once per GL setup. deinitGLComponents resets the name to
        // 0, so the next init recreates it.
        if (watermarkTexture == 0) {
            Bitmap logo = BitmapFactory.decodeResource(ElephantApp.getInstance().getResources(), R.raw.shot_by_madv_landscape);
            watermarkTexture = GlUtil.createBitmapTexture(logo);
            watermarkTextureAspect = (float) logo.getWidth() / logo.getHeight();
            logo.recycle();
        }
    }

    /**
     * Releases everything that init and draw created and resets the gyro file state. After the
     * next init the sidecar is reopened and parsed again from its first line, overwriting the
     * cached frames in order.
     */
    @Override
    protected void deinitGLComponents() {
        Log.e(TAG, "MadvTextureRenderer::deinitGLComponents()");
        GLES20.glDeleteTextures(2, sourceTextures, 0);
        closeGyroReader();
        gyroFileOpened = false;
        mFilledGyroLines = 0;
        if (madvGLRenderer != null) {
            madvGLRenderer.releaseNativeGLRenderer();
            madvGLRenderer = null;
        }

        if (panoCameraController != null) {
            panoCameraController = null;
        }

        if (filterCache != null) {
            filterCache.releaseGLObjects();
            filterCache = null;
        }

        if (renderTexture0 != null) {
            renderTexture0.releaseGLObjects();
            renderTexture0 = null;
        }

        if (renderTexture1 != null) {
            renderTexture1.releaseGLObjects();
            renderTexture1 = null;
        }

        if (snapshotRenderTexture != null) {
            snapshotRenderTexture.releaseGLObjects();
            snapshotRenderTexture = null;
        }

        if (watermarkTexture != 0) {
            GLES20.glDeleteTextures(1, new int[]{watermarkTexture}, 0);
            watermarkTexture = 0;
        }
    }

    /**
     * Requests a redraw only when the value actually changes; setFilterID below follows the same
     * rule.
     */
    public void setGlassMode(boolean isGlassMode) {
        if (this.isGlassMode == isGlassMode)
            return;

        this.isGlassMode = isGlassMode;
        setNeedRedraw();
    }

    public void setFilterID(int filterID) {
        if (this.filterID == filterID)
            return;

        this.filterID = filterID;
        this.setNeedRedraw();
    }

    public int getFilterID(){
        return filterID;
    }

    /**
     * Unlike the neighbouring setters, this one requests a redraw even when the mode is unchanged.
     */
    public void setPanoramaMode(int panoramaMode) {
        this.panoramaMode = panoramaMode;
        this.setNeedRedraw();
    }

    /**
     * Returns the output surface size, not the source texture size.
     */
    public int getTextureWidth() {
        return outputWidth;
    }

    public int getTextureHeight() {
        return outputHeight;
    }

    public int getNextInputWidth() {
        return nextInputWidth;
    }
    public int getNextInputHeight() {
        return nextInputHeight;
    }

    /**
     * Goes straight to the renderer and is dropped before initGLComponents. draw() also sends the
     * textureMatrix field on every frame.
     */
    public void setTextureMatrix(float[] textureMatrix) {
        if (madvGLRenderer != null)
            madvGLRenderer.setTextureMatrix(textureMatrix);
    }

    /**
     * This and the view-control methods below forward to the controller only once initGLComponents
     * has created it, and then ask for a redraw. Before that they do nothing.
     */
    public void setCameraRotation(float[] rotationMatrix, int orientation) {

        if (panoCameraController != null) {
            panoCameraController.setGyroRotationMatrix(rotationMatrix, orientation);
            setNeedRedraw();
        }
    }


    public void startTouchControll(final Vec2f touchPoint) {
        if (panoCameraController != null) {
            panoCameraController.startTouchControl(touchPoint);
            setNeedRedraw();
        }
    }

    public void setDragPoint(final Vec2f touchPoint) {
        if (panoCameraController != null) {
            panoCameraController.setDragPoint(touchPoint);
            setNeedRedraw();
        }
    }

    public void stopTouchControll(final Vec2f velocity) {

        if (panoCameraController != null) {
            panoCameraController.stopTouchControl(velocity);
            setNeedRedraw();
        }

    }

    public void update(float dt) {
        if (panoCameraController != null) {
            panoCameraController.update(dt);
            setNeedRedraw();
        }
    }

    public void setEnablePitchDragging(boolean enable) {
        Log.e(TAG, "#PhoneGyro# setEnablePitchDragging(" + enable +"), madvGLRenderer=" + madvGLRenderer);
        this.enablePitchDragging = enable;
        if (panoCameraController != null) {
            panoCameraController.setEnablePitchDragging(enable);
            setNeedRedraw();
        }
    }

    public void resetViewPosition() {
        if (panoCameraController != null) {
            panoCameraController.resetViewPosition();
            setNeedRedraw();
        }
    }

    public void adjustAxes() {
        if (panoCameraController != null) {
            panoCameraController.adjustDragAxis();
            setNeedRedraw();
        }
    }

    /**
     * Takes effect at the next draw(), which also uses it to size snapshots and, in mode 5, to
     * derive the wider landscape fov.
     */
    public void setFOVDegree(int fov) {
        this.fov = fov;
        setNeedRedraw();
    }

    /**
     * Read by the next draw(); no redraw is requested here.
     */
    public void setVideoCaptureResolution(int videoCaptureResolution) {
        this.videoCaptureResolution = videoCaptureResolution;
    }

    public void setIllusionVideoCaptureResolution(int videoCaptureResolution) {
        this.illusionVideoCaptureResolution = videoCaptureResolution;
    }

    public void setModelPostRotation(Vec3f fromPoint, Vec3f toPoint) {
        if (panoCameraController != null)
            panoCameraController.setModelPostRotation(fromPoint, toPoint);
    }

    /**
     * Loops until glGetError reports no error and logs each one, so later checks do not pick up
     * older errors.
     */
    public void checkGlError(String op) {
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e("SurfaceTest", op + ": glError " + GLUtils.getEGLErrorString(error));
        }
    }

    /**
     * Copies the bundled LUT PNGs into the app LUT directory when l_x_int.png is missing there,
     * and returns that directory. That one file decides whether copying happens, so deleting it
     * after a failed copy makes the next call copy all eight again.
     */
    private static String loadDefaultLUT(Context context) {
        String[] lutFileNames =  {
                "l_x_int.png",
                "l_x_min.png",
                "l_y_int.png",
                "l_y_min.png",
                "r_x_int.png",
                "r_x_min.png",
                "r_y_int.png",
                "r_y_min.png",
        };
        String lutDirPath = AppStorageManager.getLutDirEndWithSeparator();
        File lutFileDir = new File(lutDirPath);
        if (!lutFileDir.exists())
            lutFileDir.mkdirs();
        File lutFileDebug = new File(lutDirPath, lutFileNames[0]);
        if (!lutFileDebug.exists()) {
            int[] lutResIDs = {
                    R.raw.l_x_int,
                    R.raw.l_x_min,
                    R.raw.l_y_int,
                    R.raw.l_y_min,
                    R.raw.r_x_int,
                    R.raw.r_x_min,
                    R.raw.r_y_int,
                    R.raw.r_y_min};
                    try {
                    for (int i = 0; i < lutResIDs.length; ++i) {
                        InputStream ins = context.getResources().openRawResource(lutResIDs[i]);
                        // Takes available() as the resource size and reads the resource with a
                        // single read call.
                        int lenght = ins.available();
                        byte[] buffer = new byte[lenght];
                        ins.read(buffer);
                        ins.close();
                        File file = new File(lutDirPath, lutFileNames[i]);
                        FileOutputStream fos = new FileOutputStream(file);
                        fos.write(buffer);
                        FilesUtils.close(fos, ins);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    lutFileDebug.delete();
                    return lutDirPath;
                }
            }
        return lutDirPath;
    }

    public MadvGLRenderer getMadvPanoRenderer() {
        return madvGLRenderer;
    }

    /**
     * Uses the connected camera's LUT directory when it holds l_x_int.png, and otherwise the
     * bundled default directory. With no camera connected, the default is used.
     */
    public static String cameraOrDefaultLUT(Context context) {
        String lutPath = "";
        if (MVCameraClient.getInstance().connectingCamera() != null ) {
            lutPath = AppStorageManager.getLutDirEndWithSeparator()
                    + MVCameraClient.formattedCameraUUID(MVCameraClient.getInstance().connectingCamera().getUUID());
            File lutPNGFile = new File(lutPath + "/l_x_int.png");
            if (!lutPNGFile.exists()) // If LUT of this camera not exists
                lutPath = loadDefaultLUT(context);
            else
                Log.d(TAG, "lutPathOfSourceURI : LUT of this camera : " + lutPath);
        } else {
            lutPath = loadDefaultLUT(context);
        }
        return lutPath;
    }

    /**
     * Reads the camera's stored LUT file whole and passes it to PlatformUtils.writeMadVData for
     * the destination video. A missing LUT file returns at once, and exceptions are caught with no
     * output.
     */
    public static void writeMadVLUTData(String destMVVideoPath, String cameraUUID) {
        String cameraFormattedUUID = MVCameraClient.formattedCameraUUID(cameraUUID);
        String lutFilePath = MVCameraClient.cameraLUTFilePath(cameraFormattedUUID);
        File lutFile = new File(lutFilePath);
        if (!lutFile.exists())
            return;

        try {
            FileInputStream fis = new FileInputStream(lutFilePath);
            int lutSize = fis.available();
            byte[] lutData = new byte[lutSize];
            fis.read(lutData);
            fis.close();
            PlatformUtils.writeMadVData(destMVVideoPath, lutData, lutSize);
        } catch (Exception ex) {

        }
    }

    /**
     * Deletes and recreates the temp LUT directory and returns its path. Both embedded-LUT
     * extraction paths below extract into it.
     */
    static String makeTempLUTDirectory() {
        String lutDirectoryPath =AppStorageManager.getTempLutDir();
        File file = new File(lutDirectoryPath);
        if (file.exists())
            file.delete();
        file.mkdirs();
        return lutDirectoryPath;
    }

    /**
     * Picks the LUT for a source. For images: a LUT embedded in the file, then the camera
     * directory named in a prestitch file name, then the camera or default LUT when stitching is
     * needed. Camera stream URLs get the camera or default LUT, and local videos get an embedded
     * LUT from metadata. null means no stitching is needed or extraction failed.
     */
    public static String lutPathOfSourceURI(String sourceURI, boolean forceStitch, MadvEXIFExtension ext, Context context) {
        String lutPath = null;
        // With no source, only forceStitch produces a LUT.
        if (TextUtils.isEmpty(sourceURI)) {
            if (forceStitch)
                lutPath = cameraOrDefaultLUT(context);
            return lutPath;
        }

        Uri uri = Uri.parse(sourceURI);
        String scheme = uri.getScheme();
        String lastComponent, lastAncestor;
        // Splits the lower-cased URI on dots. "/d/IMG.JPG" gives last part "jpg", and
        // "/d/a.png.tmp" matches through its second-to-last part "png".
        String[] pathComponents = sourceURI.toLowerCase().split("\\.");
        lastComponent = pathComponents[pathComponents.length - 1];
        lastAncestor = pathComponents.length > 1 ? pathComponents[pathComponents.length - 2] : null;
        if ("jpg".equals(lastComponent) || "jpg".equals(lastAncestor) || "png".equals(lastComponent) || "png".equals(lastAncestor) || "bmp".equals(lastComponent) || "bmp".equals(lastAncestor) || "gif".equals(lastComponent) || "gif".equals(lastAncestor)) {
            // A caller-supplied EXIF extension saves rereading the file.
            MadvEXIFExtension madvExt = null != ext ? ext : MadvExiv2.readMadvEXIFExtensionFromJPEG(sourceURI);
            // lutPath is still null at this point, so any nonzero stitch type forces stitching.
            if (0 != madvExt.stitchType && (TextUtils.isEmpty(lutPath))) {
                forceStitch = true;

                if (madvExt.withEmbeddedLUT) {
                    long lutOffset = MadvExiv2.readLUTOffsetInJPEG(sourceURI);
                    // The embedded LUT is extracted into the temp directory and returned at once,
                    // or null is returned if extraction fails.
                    if (lutOffset > 0) {
                        lutPath = makeTempLUTDirectory();
                        if (!FileUtil.extractLUTFiles(lutPath, sourceURI, (int) lutOffset))
                            lutPath = null;
                        return lutPath;
                    }
                }
            }
            // Prestitch images use the LUT directory of the camera whose UUID is in the file name,
            // and return null when that directory lacks l_x_int.png.
            if (sourceURI.endsWith("prestitch.jpg") && TextUtils.isEmpty(lutPath)) {
                forceStitch = true;

                String cameraUUID = MVMediaManagerImpl.cameraUUIDOfPreStitchFileName(sourceURI);
                lutPath = MVCameraClient.lutDirectoryPath(cameraUUID);

                File lutPNGFile = new File(lutPath + File.separator + "l_x_int.png");
                if (!lutPNGFile.exists() || lutPNGFile.isDirectory())
                    return null;
            }

            if (forceStitch) {
                if (TextUtils.isEmpty(lutPath))
                    lutPath = cameraOrDefaultLUT(context);
            }
        } else if (sourceURI.startsWith("rtsp://" + AMBARequest.CAMERA_HOST) ||
                sourceURI.startsWith("http://" + AMBARequest.CAMERA_HOST + ":50422/") ||
                sourceURI.startsWith("https://" + AMBARequest.CAMERA_HOST + ":443/")) {
            // Camera stream URLs on the camera host always get the camera or default LUT.
            lutPath = cameraOrDefaultLUT(context);
        } else if (Util.isEmpty(scheme) || scheme.equals("file")) {
            MetaDataParser parser = null;
            try {
                parser = MetaDataParserFactory.create(sourceURI);
                if (parser != null) {
                    final MetaData metaData = parser.getMetaData();

                    Log.e(TAG, "lutPathOfSourceURI : metaData = " + metaData);

                    // A positive offset extracts the embedded LUT into the temp directory,
                    // starting at the "lutz-offset" value.
                    if (0 < VideoUtil.lutOffsetOfVideoMetaData(metaData)) {
                        lutPath = makeTempLUTDirectory();
                        final long lutzOffset = metaData.getLong("lutz-offset");
                        Log.e(TAG, "lutPathOfSourceURI : LUTZ_OFFSET = " + lutzOffset);

                        if (!FileUtil.extractLUTFiles(lutPath, sourceURI, (int)lutzOffset))
                            lutPath = null;
                    } else if (forceStitch) {
                        lutPath = cameraOrDefaultLUT(context);
                    }
                }
            } catch (Exception ex) {
                // A parse failure falls back the same way as a missing embedded LUT when stitching
                // is forced.
                ex.printStackTrace();
                if (forceStitch)
                    lutPath = cameraOrDefaultLUT(context);
            } finally {
                // The parser is released on success and on failure alike.
                if (null != parser)
                    parser.release();
            }
        } else if (forceStitch)
            lutPath = cameraOrDefaultLUT(context);
        Log.e(TAG, "sourceURI = " + sourceURI + ", lutPath = " + lutPath);

        return lutPath;
    }

    /**
     * Fills a 16-element array with the 4x4 identity. Steps of 5 hit indices 0, 5, 10 and 15.
     */
    protected static void identityMatrix(float[] matrix) {
        for (int i = 0; i < 16; i++)
            matrix[i] = 0.0f;
        // Diagonal of a 4x4 matrix
        for (int i = 0; i < 16; i += 5)
            matrix[i] = 1.0f;
    }

}
