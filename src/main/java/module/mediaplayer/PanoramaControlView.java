/*
 * A RelativeLayout base for panorama viewers that draws through a MadvTextureRenderer into a
 * TextureView and steers it from touch, pinch and the phone's rotation sensor. Settings such as
 * filter, render model, FOV and watch model are kept in fields, so setupTextureRenderer can replay
 * them once a subclass has created mRenderer. Touch, sensor and frame-timer calls on the renderer
 * share the view's monitor so they do not interleave. Renderer-ready and load-result events are
 * posted through a Handler to overridable hooks. After the renderer is prepared, a chain of
 * dialogs may walk the user through GL shader patches and ask consent to upload GPU details.
 */
package module.mediaplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.zenrinex.glrenderer.MadvGLRenderer;
import com.zenrinex.glrenderer.Vec2f;
import com.zenrinex.glrenderer.Vec3f;
import com.zenrinex.madv.R;
import com.zenrinex.madv.gles.MadvTextureRenderer;
import com.zenrinex.madv.gles.TextureSurfaceRenderer;

import foundation.api.Api;
import foundation.helper.SystemInfo;

import java.lang.ref.WeakReference;

import uikit.component.ToastUtil;
import uikit.component.Util;

public abstract class PanoramaControlView extends RelativeLayout implements View.OnTouchListener,
        GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener,
        SensorEventListener, TextureView.SurfaceTextureListener, TextureSurfaceRenderer.StateListener {

    /**
     * Used as the log tag by the gyro setter and by the handler's recycled-bitmap warning.
     */
    private static final String TAG = "QD:PanoramaControlView";
    /**
     * Screen width in inches at which the requested FOV is passed on unscaled; adjustAndSetFOV
     * scales the FOV for wider or narrower surfaces relative to it.
     */
    private static final float FOVReferenceWidthInInch = 2.4409482F;

    /**
     * Values for setWatchModel; SPLIT turns on the renderer's glass mode and WHOLE turns it off.
     */
    public static final int WATCH_MODEL_WHOLE = 1;
    public static final int WATCH_MODEL_SPLIT = 2;

    /**
     * Message codes that MainHandler dispatches to the on... hooks below, sent by onPrepared or by
     * sendMessageToMainLoop.
     */
    public static final int MSG_RENDERER_PREPARED = 1;
    public static final int MSG_LOAD_IMAGE_FAILURE = 2;
    public static final int MSG_LOAD_IMAGE_NEW_RESULT = 3;
    public static final int MSG_LOAD_THUMBNAIL_FAILURE = 4;
    public static final int MSG_LOAD_THUMBNAIL_NEW_RESULT = 5;
    public static final int MSG_SHOW_PROGRESSBAR = 6;

    /**
     * Lets an owner react to a single tap anywhere on the panorama.
     */
    public interface OnTouchScreenListener {
        void onSingleTapUp(PanoramaControlView panoramaControlView);
    }

    private OnTouchScreenListener mOnTouchScreenListener;

    protected Context mContext;
    private GestureDetector mGestureDetector;

    protected TextureView mTextureView;
    protected ProgressBar mProgressBar;
    protected MadvTextureRenderer mRenderer;

    /**
     * When true, the rotation sensor is registered in onStart and unregistered in onStop.
     */
    protected boolean mIsPhoneGyroEnabled;
    private SensorManager mSensorManager;
    private Sensor mRotationSensor;

    /**
     * Last size reported by the SurfaceTexture callbacks; only the width feeds the FOV scaling.
     */
    private float mSurfaceTextureWidth;
    private float mSurfaceTextureHeight;

    protected String mThumbnailURI;

    private DisplayMetrics mDisplayMetrics;
    private Point mScreenSizeInPixel;

    /**
     * prevFOV holds the FOV at the start of a pinch, and FOV is the requested value before
     * screen-size scaling, in degrees.
     */
    private float prevFOV = 100;
    private float FOV = 100;
    /**
     * Clamp bounds; which upper bound applies depends on mRenderModel, as chosen in
     * adjustAndSetFOV.
     */
    private float MinFOV = 30;
    private float MaxFOV = 100;
    private float MaxStereoGraphicFOV = 180;
    private float MaxAsteroidFOV = 155;

    /**
     * Default model 3 takes MaxStereoGraphicFOV as its FOV cap.
     */
    protected int mRenderModel = 3;
    private int mWatchModel = WATCH_MODEL_WHOLE;
    protected int mFilterID = 0;

    /**
     * Finger distance in pixels when the second pointer went down, the divisor for pinch ratios.
     */
    private double nLenStart = 0;
    private static final float FlingVelocityScaleX = 0.001f, FlingVelocityScaleY = 0.001f;
    private static final float Deceleration = 32.f;

    private boolean isGyroAdjustEnabled = false;

    /**
     * Display rotation passed with every sensor matrix to setCameraRotation.
     */
    int mOrientation = Surface.ROTATION_90;
    /**
     * Set by onFling during a gesture so the ACTION_UP handling in onTouch does not stop the drag
     * with zero velocity.
     */
    private boolean mIsFlingRecognized = false;

    /**
     * Reused 4x4 output of getRotationMatrixFromVector, filled on each sensor event.
     */
    private float[] tmpMat = new float[16];
    private float[] cameraRotationMat = new float[16];

    /**
     * Zero-based index of the shader patch now shown in the auto-fix dialog; it wraps around the
     * length of NextGLShaderFlagToTest.
     */
    int glIssueTestedPatches = 0;

    protected boolean mRenderWatermark = false;

    /**
     * mRenderer is not assigned in this class; this hook receives the surface size for the
     * subclass to build it.
     */
    abstract protected void createTextureRenderer(int mSurfaceWidth, int mSurfaceHeight);

    /**
     * Maps view pixels to a centered unit square with y pointing up: on a 1000x500 view, (0,0)
     * gives (-0.5, 0.5) and (500,250) gives (0,0).
     */
    Vec2f draggingPointFromScreenPoint(float touchX, float touchY) {
        return new Vec2f(touchX / getWidth() - 0.5f, 0.5f - touchY / getHeight());
    }

    /**
     * Inverse of draggingPointFromScreenPoint: (-0.5, 0.5) on a 1000x500 view returns (0, 0).
     */
    Vec2f screenPointFromDraggingPoint(float draggingPointX, float draggingPointY) {
        return new Vec2f((draggingPointX + 0.5f) * getWidth(), (0.5f - draggingPointY) * getHeight());
    }

    public PanoramaControlView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
        mGestureDetector = new GestureDetector(mContext, this);
        mGestureDetector.setOnDoubleTapListener(this);
        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);

        // The game rotation vector is tried first, and the plain rotation vector is the fallback;
        // if neither exists, mRotationSensor stays null.
        mRotationSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
        if (mRotationSensor == null) {
            mRotationSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        }

        Point displayRealSize = new Point();

        // The cast requires the view to be created with an Activity context; any other Context
        // throws ClassCastException here.
        Activity activity = (Activity) getContext();
        // getRealSize includes the area under system bars, unlike the DisplayMetrics size.
        activity.getWindowManager().getDefaultDisplay().getRealSize(displayRealSize);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        mScreenSizeInPixel = displayRealSize;
        mDisplayMetrics = displayMetrics;
    }

    protected TextureView getTextureView() {
        return mTextureView;
    }

    /**
     * Replaces the drawing view with a fresh TextureView wired to the same touch and surface
     * listeners; the old one's SurfaceTexture callbacks stop reaching this view.
     */
    public void resetTextureView() {
        removeView(mTextureView);

        mTextureView = new TextureView(getContext());
        mTextureView.setLongClickable(true);
        mTextureView.setOnTouchListener(this);
        mTextureView.setSurfaceTextureListener(this);


        // insert it as the bottom-most child, filling the parent
        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // Index 0 keeps the new view beneath the progress bar and any other children.
        addView(mTextureView, 0, lp);
    }

    /**
     * Requires the inflated layout to contain texture_view and progress_bar; a missing
     * texture_view makes the setter calls throw.
     */
    protected final void initView() {
        mTextureView = (TextureView)findViewById(R.id.texture_view);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        mTextureView.setLongClickable(true);
        mTextureView.setOnTouchListener(this);
        mTextureView.setSurfaceTextureListener(this);
    }

    public void showLoadingView(boolean isShow) {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(isShow ? VISIBLE : GONE);
        }
    }

    public PanoramaControlView(Context context) {
        this(context, null);
    }

    public void setOnTouchScreenListener(OnTouchScreenListener onTouchScreenListener) {
        mOnTouchScreenListener = onTouchScreenListener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Layout previews skip view lookup and listener wiring.
        if (!isInEditMode()) {
            initView();
        }
    }

    public void setGyroAdjustEnabled(boolean enabled) {
        isGyroAdjustEnabled = enabled;
        if (mRenderer != null) {
            mRenderer.setGyroAdjustEnabled(enabled);
        }
    }

    public boolean isGyroAdjustEnabled() {
        return isGyroAdjustEnabled;
    }

    public void setThumbnailURI(String thumbnailURI) {
        mThumbnailURI = thumbnailURI;
    }

    /**
     * Sets both FOV and prevFOV so a later pinch starts from this value; the renderer gets the raw
     * degree, without clamping or width scaling.
     */
    public void setFOVDegree(int FOVDegree) {
        prevFOV = FOV = FOVDegree;
        if (mRenderer != null) {
            mRenderer.setFOVDegree(FOVDegree);
        }
    }

    /**
     * Only stores the bounds; they take effect on the next adjustAndSetFOV call, such as a pinch,
     * model change or surface resize.
     */
    public void setFOVRange(float MinFOV, float MaxAsteroidFOV, float MaxStereoGraphicFOV, float MaxFOV) {
        this.MinFOV = MinFOV;
        this.MaxAsteroidFOV = MaxAsteroidFOV;
        this.MaxStereoGraphicFOV = MaxStereoGraphicFOV;
        this.MaxFOV = MaxFOV;
    }


    /**
     * Clamps FOV to the model's range, then rescales it for the physical surface width so the view
     * keeps the same angular density as the reference width. Example: a surface twice the
     * reference width with FOV 100 gives half-angle 50 degrees, tan 1.192 times 2 is 2.384, atan
     * is 67.2 degrees, and 134 is sent. The clamp applies before scaling, so the sent value can
     * exceed the bound. While the surface width is still 0, the scaled result is 0.
     */
    private void adjustAndSetFOV() {
        float MaxFOV;
        switch(mRenderModel) {
            case 2:
                MaxFOV = this.MaxAsteroidFOV;
                break;

            case 3:
                MaxFOV = this.MaxStereoGraphicFOV;
                break;

            default:
                MaxFOV = this.MaxFOV;
        }

        // Writing the clamped value back into FOV makes the next pinch continue from the bound
        // instead of from an out-of-range value.
        if (FOV < MinFOV) {
            FOV = MinFOV;
        } else if (FOV > MaxFOV) {
            FOV = MaxFOV;
        }

        float adjustedFOV = FOV;
        // Model 5 gets the clamped FOV unscaled.
        if (mRenderModel != 5) {
            float surfaceWidthInInch = mSurfaceTextureWidth / mDisplayMetrics.xdpi;
            double halfWidthRatio = surfaceWidthInInch / (double) FOVReferenceWidthInInch;
            double referenceFOVHalfRadian = Math.toRadians(FOV) / 2.f;
            double actualFOVHalfRadian = Math.atan(Math.tan(referenceFOVHalfRadian) * halfWidthRatio);
            adjustedFOV = (float) Math.toDegrees(actualFOVHalfRadian) * 2.f;
        }

        if (mRenderer != null) {
            mRenderer.setFOVDegree((int)adjustedFOV);
        }
    }

    /**
     * FOV is readjusted before the mode is applied, because the cap depends on the new model.
     */
    public void setRenderModel(int renderModel) {
        mRenderModel = renderModel;

        if (mRenderer != null) {
            adjustAndSetFOV();
        }

        if (mRenderer != null) {
            mRenderer.setPanoramaMode(mRenderModel);
        }
    }

    /**
     * Values other than WHOLE and SPLIT are stored but change nothing on the renderer;
     * setupTextureRenderer treats any non-SPLIT value as whole.
     */
    public void setWatchModel(int WatchModel) {
        mWatchModel = WatchModel;

        switch (mWatchModel) {
            case WATCH_MODEL_WHOLE:
                if (mRenderer != null) {
                    mRenderer.setGlassMode(false);
                }
                break;

            case WATCH_MODEL_SPLIT:
                if (mRenderer != null) {
                    mRenderer.setGlassMode(true);
                }
                break;
        }
    }

    public void setFilterID(int filterID) {
        mFilterID = filterID;

        if (mRenderer != null) {
            mRenderer.setFilterID(filterID);
        }
    }

    /**
     * Reads the renderer's filter, not mFilterID, so it returns 0 until a renderer exists even if
     * setFilterID was called.
     */
    public int getFilterID() {
        return mRenderer != null ? mRenderer.getFilterID() : 0;
    }

    public void setVideoCaptureResolution(int captureResolution) {
        if (mRenderer != null) {
            mRenderer.setVideoCaptureResolution(captureResolution);
        }
    }

    public void setIllusionVideoCaptureResolution(int captureResolution) {
        if (mRenderer != null) {
            mRenderer.setIllusionVideoCaptureResolution(captureResolution);
        }
    }

    public void setModelPostRotation(Vec3f from, Vec3f to) {
        if (mRenderer != null) {
            mRenderer.setModelPostRotation(from, to);
        }
    }

    /**
     * Registration depends on the flag saved by setPhoneGyroEnabled, so gyro state survives a
     * stop/start cycle.
     */
    public void onStart() {
        if (mIsPhoneGyroEnabled) {
            mSensorManager.registerListener(this, mRotationSensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void onResume() {

    }

    public void onPause() {

    }

    public void onStop() {
        if (mSensorManager != null && mIsPhoneGyroEnabled) {
            mSensorManager.unregisterListener(this);
        }
    }

    public void onDestroy() {

    }

    /**
     * Only stored for the next sensor event; the redraw request makes the change show without
     * waiting for one.
     */
    public void setScreenOrientation(int Orientation) {
        mOrientation = Orientation;
        if (mRenderer != null) {
            mRenderer.setNeedRedraw();
        }
    }

    /**
     * Returning true on down is what makes GestureDetector deliver the later scroll, fling and tap
     * callbacks.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (mOnTouchScreenListener != null) {
            mOnTouchScreenListener.onSingleTapUp(this);
        }

        return true;
    }

    /**
     * Only the current pointer position is sent; the start point was given to the renderer in
     * onTouch on ACTION_DOWN.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (mRenderer == null || !mRenderer.isReady()) return false;

        synchronized (this) {
            mRenderer.setDragPoint(draggingPointFromScreenPoint(e2.getX(), e2.getY()));
        }

        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    /**
     * Velocities are scaled into the same unit-square space as drag points, with y negated; a 2000
     * px/s swipe on a 1000 px wide view gives 2.0.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        synchronized (this) {
            if (mRenderer != null) {
                mRenderer.stopTouchControll(new Vec2f(velocityX / getWidth(), -velocityY / getHeight()));
            }
        }

        // Read by onTouch after the detector returns, to skip the zero-velocity stop for this
        // release.
        mIsFlingRecognized = true;
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        if (mRenderer != null) {
            synchronized (this) {
                mRenderer.resetViewPosition();
            }
        }

        return true;
    }

    public void takeSnapshot(String destJPEGPath, Runnable completionHandler) {
        if (mRenderer != null) {
            mRenderer.takeSnapshot(destJPEGPath, completionHandler);
        }
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    /**
     * Two-pointer events handle pinch zoom only and bypass the gesture detector; all other pointer
     * counts go to drag and tap handling. Returning false leaves the event for the TextureView's
     * own handling.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        //check if it is FOV changing
        int pointerCount = event.getPointerCount();
        int xLen, yLen;
        if (2 == pointerCount) {
            // process two-finger touch events
            if (mRenderer != null && mRenderer.isReady()) {
                // set FOV value (nLenStart, prevFOV)
                if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) {
                    // The finger distance and FOV at the moment the second finger lands become the
                    // baseline for the whole pinch.
                    prevFOV = FOV;
                    xLen = Math.abs((int) event.getX(0) - (int) event.getX(1));
                    yLen = Math.abs((int) event.getY(0) - (int) event.getY(1));

                    nLenStart = Math.sqrt((double) xLen * xLen + (double) yLen * yLen);
                } else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE) {

                    xLen = Math.abs((int) event.getX(0) - (int) event.getX(1));
                    yLen = Math.abs((int) event.getY(0) - (int) event.getY(1));
                    double nLenEnd = Math.sqrt((double) xLen * xLen + (double) yLen * yLen);
                    // Spreading the fingers narrows the view: a start of 200 px, a current 400 px
                    // and prevFOV 100 give ratio 2 and FOV 50, before clamping.
                    double ratio = nLenEnd / nLenStart;
                    FOV = (float) (prevFOV / ratio);
                    adjustAndSetFOV();
                }
            }
        } else {
            // The flag is cleared before the detector runs, so a fling detected on this ACTION_UP
            // sets it in time for the check below.
            mIsFlingRecognized = false;
            mGestureDetector.onTouchEvent(event);
            synchronized (this) {
                // The action is compared unmasked, which matches only plain single-pointer DOWN,
                // UP and CANCEL.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (mRenderer != null) {
                            mRenderer.startTouchControll(draggingPointFromScreenPoint(event.getX(), event.getY()));
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (mRenderer != null && !mIsFlingRecognized) {
                            mRenderer.stopTouchControll(new Vec2f(0, 0));
                        }
                        break;
                }
            }
        }

        return false;
    }

    /**
     * Turning the gyro on disables pitch dragging so touch only changes yaw, and both directions
     * reset the view. The optional trailing flag, read through Util.getFirstObject with true as
     * the fallback, decides whether the choice is also saved.
     */
    public void setPhoneGyroEnabled(boolean enable, Boolean... updateToSetting) {
        Log.e(TAG, "#PhoneGyro# setPhoneGyroEnabled(" + enable + "), mRenderer=" + mRenderer);
        mIsPhoneGyroEnabled = enable;
        if (enable) {
            mSensorManager.registerListener(this, mRotationSensor, SensorManager.SENSOR_DELAY_UI);
        } else {
            mSensorManager.unregisterListener(this);
        }

        if (mRenderer != null) {
            synchronized (this) {
                mRenderer.setEnablePitchDragging(! enable);
                mRenderer.resetViewPosition();
            }
        }

        boolean needUpdateToSetting = Util.getFirstObject(updateToSetting, true);
        if (needUpdateToSetting) {
            // Image viewers store their gyro choice under type 0; every other subclass uses type
            // 1.
            int panoramaType = (this instanceof ImagePlayerControlView) ? 0 : 1;
            SystemInfo.setPhoneGyroStatus(panoramaType, enable);
        }
    }

    public boolean isPhoneGyroEnabled() {
        return mIsPhoneGyroEnabled;
    }

    public void setEnablePitchDragging(boolean enable) {
        if (mRenderer != null) {
            mRenderer.setEnablePitchDragging(enable);
        }
    }

    /**
     * Ignored until the renderer reports ready; the rotation vector becomes a 4x4 matrix that the
     * renderer combines with the screen orientation.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (mRenderer == null || !mRenderer.isReady()) return;

        if (event.values != null) {
            // Copies event.values into a fresh array of the same length, then converts that copy.
            float[] values = new float[event.values.length];
            for (int i = 0; i < values.length; ++ i) {
                values[i] = event.values[i];
            }

            SensorManager.getRotationMatrixFromVector(tmpMat, values);
            synchronized (this) {
                mRenderer.setCameraRotation(tmpMat, mOrientation);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Replays the stored filter, FOV, render model and watch model onto a newly created renderer;
     * without it, settings made before the renderer existed would be lost.
     */
    protected void setupTextureRenderer() {
        if (mRenderer != null) {
            mRenderer.setFilterID(mFilterID);

            adjustAndSetFOV();

            mRenderer.setPanoramaMode(mRenderModel);

            if (mWatchModel == WATCH_MODEL_SPLIT) {
                mRenderer.setGlassMode(true);
            } else {
                mRenderer.setGlassMode(false);
            }
        }
    }

    /**
     * Only the size is recorded here; the surface reaches the renderer on a size change or through
     * subclass code.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        mSurfaceTextureWidth = width;
        mSurfaceTextureHeight =  height;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        mSurfaceTextureWidth = width;
        mSurfaceTextureHeight =  height;

        // Output size and target are updated before the FOV is rescaled, since the scaling reads
        // the new width.
        if (mRenderer != null) {
            mRenderer.setOutputSize(width, height);
            mRenderer.setOutputTexture(surface);
        }

        adjustAndSetFOV();
    }

    /**
     * Returning false tells TextureView not to release the SurfaceTexture itself.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    /**
     * Converts the tick interval to seconds, so a 16 ms tick advances the renderer by 0.016; it
     * shares the view monitor with touch and sensor updates.
     */
    @Override
    public void onFrameTimerTicked(TextureSurfaceRenderer renderer, int mRenderDiffTimeMills) {
        synchronized (this) {
            if (mRenderer != null) {
                mRenderer.update(mRenderDiffTimeMills / 1000.f);
            }
        }
    }

    /**
     * Non-cancelable consent prompt; acceptance saves the agreement and starts the upload, passing
     * on whether testing is ending, while refusal only saves the refusal.
     */
    private void confirmGPUInfoUploadingAgreement(final boolean willEndTesting) {
        AlertDialog dialog = new AlertDialog
                .Builder(getContext())
                .setMessage(getResources().getString(R.string.gl_autofix_privacy_agreement))
                .setPositiveButton(R.string.gl_autofix_privacy_agreement_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SystemInfo.setGLInfoUploadingAgreed(true);
                        Api.getInstance().uploadGPUDiagnoseInfo(getContext(), willEndTesting);
                    }
                })
                .setNegativeButton(R.string.gl_autofix_privacy_agreement_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SystemInfo.setGLInfoUploadingAgreed(false);
                    }
                })
                .setCancelable(false)
                .create();

        dialog.show();
    }

    /**
     * Runs only while the auto-fix flag is set. It asks whether the current shader patch renders
     * correctly and shows its flags and its position, such as (1/4). Yes keeps the patch and ends
     * testing, No moves on to the next patch, and Abort or cancel resets the counter but leaves
     * testing on.
     */
    protected void showGLIssueAutoFixDialog() {
        if (!SystemInfo.getGLAutoFixStarted()) {
            return;
        }

        final AlertDialog.Builder dialogBuilder =
                new AlertDialog.Builder(getContext(), R.style.transparent_dialog)
                        .setTitle(R.string.gl_autofix_title)
                        .setMessage(getResources().getString(R.string.gl_autofix_seems_correct)
                                + "\nPatch#" + MadvGLRenderer.getGLShaderFlags()
                                + "  (" + (glIssueTestedPatches + 1)
                                + "/" + MadvGLRenderer.NextGLShaderFlagToTest.length + ")")
                        .setPositiveButton(R.string.gl_autofix_correct, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SystemInfo.addValidGLShaderFlag(MadvGLRenderer.getGLShaderFlags());
                                SystemInfo.setGLAutoFixStarted(false);

                                confirmGPUInfoUploadingAgreement(true);
                            }
                        })
                        .setNeutralButton(R.string.gl_autofix_abort, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                glIssueTestedPatches = 0;

                                confirmGPUInfoUploadingAgreement(false);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                glIssueTestedPatches = 0;

                                confirmGPUInfoUploadingAgreement(false);
                            }
                        })
                        .setCancelable(false);

        // Shown when No has cycled through every patch; stopping ends testing and asks for upload
        // consent.
        final AlertDialog.Builder warningDialogBuilder =
                new AlertDialog.Builder(getContext(), R.style.transparent_dialog)
                        .setMessage(R.string.gl_autofix_warning_tests_expire)
                        .setNegativeButton(R.string.gl_autofix_stop, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                glIssueTestedPatches = 0;
                                SystemInfo.setGLAutoFixStarted(false);

                                confirmGPUInfoUploadingAgreement(true);
                            }
                        })
                        .setCancelable(false);

        // Attached after warningDialogBuilder is declared, because the listener needs that final
        // variable.
        dialogBuilder.setNegativeButton(R.string.gl_autofix_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SystemInfo.addInvalidGLShaderFlag(MadvGLRenderer.getGLShaderFlags());

                MadvGLRenderer panoRenderer = mRenderer.getMadvPanoRenderer();
                panoRenderer.testNextGLShaderFlag();

                // With four patches, pressing No on patch 4 (index 3) gives (3+1)%4 = 0, so the
                // warning dialog appears instead of another patch prompt.
                glIssueTestedPatches = (glIssueTestedPatches + 1) % MadvGLRenderer.NextGLShaderFlagToTest.length;
                if (glIssueTestedPatches == 0) {
                    warningDialogBuilder.create().show();
                } else {
                    // The builder is reused with a fresh message, so each new prompt names the
                    // flags now active in the renderer.
                    dialogBuilder.setMessage(getResources().getString(R.string.gl_autofix_seems_correct)
                            + "\nPatch#" + MadvGLRenderer.getGLShaderFlags()
                            + "  (" + (glIssueTestedPatches + 1)
                            + "/" + MadvGLRenderer.NextGLShaderFlagToTest.length + ")");
                    dialogBuilder.create().show();
                }
            }
        });

        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    public void setRenderWatermark(boolean renderWatermark) {
        mRenderWatermark = renderWatermark;
        if (mRenderer != null) {
            mRenderer.setRenderWatermark(renderWatermark);
        }
    }

    /**
     * Runs on the handler's thread after onPrepared, so the dialogs are built on the view's looper
     * thread.
     */
    protected void onSurfaceRendererPrepared(TextureSurfaceRenderer renderer) {
        showGLIssueAutoFixDialog();
    }

    protected void onLoadThumbnailNewResult(Bitmap bitmap) {

    }

    protected void onLoadThumbnailFailure() {

    }

    /**
     * Base handlers hide the spinner, and the failure path also shows a toast; subclasses override
     * them to use the loaded bitmap.
     */
    protected void onLoadImageFailure() {
        showLoadingView(false);
        ToastUtil.toastShow(R.string.madv_image_load_fail);
    }

    protected void onLoadImageNewResult(Bitmap bitmap) {
        showLoadingView(false);
    }

    /**
     * The renderer's prepared callback is forwarded as a message, so onSurfaceRendererPrepared
     * runs on the handler's looper, not the thread that made the call.
     */
    @Override
    public void onPrepared(TextureSurfaceRenderer renderer) {
        Message msg = mHandler.obtainMessage();
        msg.what = PanoramaControlView.MSG_RENDERER_PREPARED;
        msg.obj = renderer;
        mHandler.sendMessage(msg);
    }

    /**
     * Lets loaders on any thread deliver MSG_ codes and their results to this view's hooks.
     */
    public void sendMessageToMainLoop(int what, Object obj) {
        Message msg = mHandler.obtainMessage();
        msg.what = what;
        msg.obj = obj;
        mHandler.sendMessage(msg);
    }

    /**
     * Built during field initialization, so it binds to the Looper of the thread that constructs
     * the view.
     */
    private MainHandler mHandler = new MainHandler(this);
    /**
     * Holds the view weakly, so pending messages do not keep it alive; messages that arrive after
     * it is collected are dropped.
     */
    private static class MainHandler extends Handler {
        private WeakReference<PanoramaControlView> mWeakControl;
        public MainHandler(PanoramaControlView panoView) {
            mWeakControl = new WeakReference<>(panoView);
        }

        @Override
        public void handleMessage(Message msg) {
            PanoramaControlView panoView = mWeakControl.get();
            if (panoView == null)
                return;

            switch (msg.what) {
                case MSG_RENDERER_PREPARED:
                    TextureSurfaceRenderer renderer = (TextureSurfaceRenderer) msg.obj;
                    panoView.onSurfaceRendererPrepared(renderer);
                    break;

                case MSG_LOAD_IMAGE_FAILURE:
                    panoView.onLoadImageFailure();
                    break;

                case MSG_LOAD_IMAGE_NEW_RESULT:
                    Bitmap bitmap = (Bitmap) msg.obj;
                    // A recycled bitmap is only logged, and the hook still receives it.
                    if (bitmap != null && bitmap.isRecycled()){
                        Log.e(TAG, "ImagePlayerControlView::handleMessage bitmap is recycled : " + bitmap);
                    }
                    panoView.onLoadImageNewResult(bitmap);
                    break;

                case MSG_LOAD_THUMBNAIL_FAILURE:
                    panoView.onLoadThumbnailFailure();
                    break;

                case MSG_LOAD_THUMBNAIL_NEW_RESULT:
                    // A null thumbnail result is dropped without calling any hook.
                    if (msg.obj != null) {
                        Bitmap thumbnailBitmap = (Bitmap) msg.obj;
                        panoView.onLoadThumbnailNewResult(thumbnailBitmap);
                    }
                    break;

                case MSG_SHOW_PROGRESSBAR:
                    panoView.showLoadingView(true);
                    break;
            }
        }
    }


}
