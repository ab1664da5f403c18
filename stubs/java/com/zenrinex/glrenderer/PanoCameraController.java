// Stand-in for the view controller of the native panorama renderer library (not available here): it
// turns drags, flings, the phone's rotation sensor and the media's gyro data into the direction its
// MadvGLRenderer looks, and reports that direction as Euler angles.
package com.zenrinex.glrenderer;

public class PanoCameraController {

    /** Fling speed lost per second, as a rate of exponential decay. */
    private static final float FLING_DAMPING = 3.0f;
    private static final float HALF_PI = (float) (Math.PI / 2);

    private static Vec3f globalViewAngles = new Vec3f(0, 0, 0);
    private static int globalFOVDegree = 0;

    private final MadvGLRenderer renderer;
    private boolean pitchDragging = true;
    private boolean asteroidMode = false;
    private int fovDegree = 100;

    /** Radians; yaw turns about the vertical axis (positive to the left), pitch about the horizontal. */
    private float yaw = 0, pitch = 0;
    private float yawVelocity = 0, pitchVelocity = 0;
    private boolean touching = false;
    private Vec2f lastTouchPoint = null;

    /** Row-major 3x3 rotations: phone (camera to world), media gyro, model post-rotation. */
    private final float[] phoneRotation = identity();
    private boolean recenterOnPhoneHeading = false;
    private final float[] gyroRotation = identity();
    private final float[] postRotation = identity();

    public PanoCameraController(MadvGLRenderer renderer) {
        this.renderer = renderer;
        renderer.cameraController = this;
    }

    /**
     * The latest view angles and FOV, kept for a VR output beside the app.
     */
    public static synchronized void setGlobalViewAnglesForU2VR(Vec3f eulerAngles, int fovDegree) {
        globalViewAngles = new Vec3f(eulerAngles.x, eulerAngles.y, eulerAngles.z);
        globalFOVDegree = fovDegree;
    }

    public synchronized void setEnablePitchDragging(boolean enable) {
        pitchDragging = enable;
        if (!enable)
            pitchVelocity = 0;
    }

    /**
     * In asteroid ("little planet") mode the view starts looking straight down.
     */
    public synchronized void setAsteroidMode(boolean asteroidMode) {
        this.asteroidMode = asteroidMode;
    }

    public synchronized void setFOVDegree(int fovDegree) {
        this.fovDegree = Math.max(1, Math.min(fovDegree, 179));
    }

    synchronized int getFOVDegree() {
        return fovDegree;
    }

    /**
     * The media's gyro matrix of the current frame: rank 3 takes nine values, rank 4 the rotation
     * part of sixteen; any other rank sets no rotation.
     */
    public synchronized void setGyroMatrix(float[] matrix, int rank) {
        copyRotation(matrix, rank, gyroRotation);
    }

    /**
     * The phone's rotation from SensorManager.getRotationMatrix(FromVector) (device to east-north-up,
     * 9 or 16 values) and the display rotation (Surface.ROTATION_*).
     */
    public synchronized void setGyroRotationMatrix(float[] matrix, int orientation) {
        float[] device = new float[9];
        copyRotation(matrix, matrix.length == 16 ? 4 : 3, device);
        // East-north-up to the panorama's world (x east, y up, z south).
        float[] toWorld = {1, 0, 0, 0, 0, 1, 0, -1, 0};
        float[] screen = rotationZ((float) (orientation * Math.PI / 2));
        float[] rotation = multiply(toWorld, multiply(device, screen));
        System.arraycopy(rotation, 0, phoneRotation, 0, 9);
        if (recenterOnPhoneHeading) {
            // Turn the drag yaw so that where the phone points becomes the panorama's front.
            yaw = -(float) Math.atan2(rotation[2], rotation[8]);
            recenterOnPhoneHeading = false;
        }
    }

    public synchronized void startTouchControl(Vec2f point) {
        touching = true;
        lastTouchPoint = new Vec2f(point.x, point.y);
        yawVelocity = 0;
        pitchVelocity = 0;
    }

    /**
     * Points are in the view's centred unit square (y up); the panorama follows the finger.
     */
    public synchronized void setDragPoint(Vec2f point) {
        if (!touching || lastTouchPoint == null) {
            startTouchControl(point);
            return;
        }
        yaw += (point.x - lastTouchPoint.x) * horizontalFOV();
        if (pitchDragging)
            pitch = clampPitch(pitch - (point.y - lastTouchPoint.y) * verticalFOV());
        lastTouchPoint = new Vec2f(point.x, point.y);
    }

    /**
     * Ends the drag; the view keeps turning at the given speed (view units per second) and slows down
     * in update().
     */
    public synchronized void stopTouchControl(Vec2f velocity) {
        touching = false;
        lastTouchPoint = null;
        yawVelocity = velocity.x * horizontalFOV();
        pitchVelocity = pitchDragging ? -velocity.y * verticalFOV() : 0;
    }

    public synchronized void update(float dt) {
        if (touching || dt <= 0)
            return;
        yaw += yawVelocity * dt;
        pitch = clampPitch(pitch + pitchVelocity * dt);
        float decay = (float) Math.exp(-FLING_DAMPING * dt);
        yawVelocity = Math.abs(yawVelocity * decay) < 1e-3f ? 0 : yawVelocity * decay;
        pitchVelocity = Math.abs(pitchVelocity * decay) < 1e-3f ? 0 : pitchVelocity * decay;
    }

    /**
     * Back to the front view; with the phone sensor on, the front is where the phone points next.
     */
    public synchronized void resetViewPosition() {
        yaw = 0;
        pitch = 0;
        yawVelocity = 0;
        pitchVelocity = 0;
        recenterOnPhoneHeading = true;
    }

    /**
     * Realigns the drag axes with the phone: its next heading becomes the front, the pitch level.
     */
    public synchronized void adjustDragAxis() {
        pitch = 0;
        recenterOnPhoneHeading = true;
    }

    /**
     * Rotates the panorama so that what lies in direction from is seen in direction to.
     */
    public synchronized void setModelPostRotation(Vec3f from, Vec3f to) {
        float[] a = normalize(from.x, from.y, from.z);
        float[] b = normalize(to.x, to.y, to.z);
        float[] axis = {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
        float cos = a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
        float sin = (float) Math.sqrt(axis[0] * axis[0] + axis[1] * axis[1] + axis[2] * axis[2]);
        if (sin < 1e-6f) {
            if (cos > 0) {
                System.arraycopy(identity(), 0, postRotation, 0, 9);
                return;
            }
            // Opposite directions: half a turn about any axis perpendicular to them.
            axis = Math.abs(a[0]) < 0.9f ? new float[]{0, -a[2], a[1]} : new float[]{a[2], 0, -a[0]};
            sin = 0;
            cos = -1;
        }
        float[] k = normalize(axis[0], axis[1], axis[2]);
        float t = 1 - cos;
        float[] rotation = {
                cos + k[0] * k[0] * t, k[0] * k[1] * t - k[2] * sin, k[0] * k[2] * t + k[1] * sin,
                k[1] * k[0] * t + k[2] * sin, cos + k[1] * k[1] * t, k[1] * k[2] * t - k[0] * sin,
                k[2] * k[0] * t - k[1] * sin, k[2] * k[1] * t + k[0] * sin, cos + k[2] * k[2] * t};
        System.arraycopy(rotation, 0, postRotation, 0, 9);
    }

    /**
     * (x pitch, y yaw, z roll) of the view in radians; 0, 0, 0 looks at the panorama's front.
     */
    public synchronized Vec3f getEulerAnglesFromViewMatrix() {
        float[] view = viewRotation();
        // Columns: right (0), up (1), backward (2).
        float fx = -view[2], fy = -view[5], fz = -view[8];
        float viewPitch = (float) Math.asin(Math.max(-1, Math.min(1, fy)));
        float viewYaw = (float) Math.atan2(-fx, -fz);
        float viewRoll = (float) Math.atan2(view[3], view[4]);
        return new Vec3f(viewPitch, viewYaw, viewRoll);
    }

    /**
     * Rotation from view rays to directions in the panorama texture. A flat panorama turns only with
     * the yaw, not with the pitch or the phone.
     */
    synchronized void getSamplingRotation(float[] out, boolean flat) {
        float[] view = flat ? rotationY(yaw) : viewRotation();
        float[] rotation = multiply(gyroRotation, multiply(transpose(postRotation), view));
        System.arraycopy(rotation, 0, out, 0, 9);
    }

    private float[] viewRotation() {
        float basePitch = asteroidMode ? -HALF_PI : 0;
        return multiply(rotationY(yaw), multiply(phoneRotation, rotationX(basePitch + pitch)));
    }

    private float horizontalFOV() {
        return (float) Math.toRadians(fovDegree);
    }

    private float verticalFOV() {
        float aspect = renderer.lastViewportAspect > 0 ? renderer.lastViewportAspect : 1;
        return (float) (2 * Math.atan(Math.tan(horizontalFOV() / 2) * aspect));
    }

    private static float clampPitch(float pitch) {
        return Math.max(-HALF_PI, Math.min(HALF_PI, pitch));
    }

    private static void copyRotation(float[] matrix, int rank, float[] out) {
        if (matrix == null || (rank != 3 && rank != 4) || matrix.length < rank * rank) {
            System.arraycopy(identity(), 0, out, 0, 9);
            return;
        }
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 3; col++)
                out[row * 3 + col] = matrix[row * rank + col];
    }

    private static float[] identity() {
        return new float[]{1, 0, 0, 0, 1, 0, 0, 0, 1};
    }

    private static float[] rotationX(float angle) {
        float c = (float) Math.cos(angle), s = (float) Math.sin(angle);
        return new float[]{1, 0, 0, 0, c, -s, 0, s, c};
    }

    private static float[] rotationY(float angle) {
        float c = (float) Math.cos(angle), s = (float) Math.sin(angle);
        return new float[]{c, 0, s, 0, 1, 0, -s, 0, c};
    }

    private static float[] rotationZ(float angle) {
        float c = (float) Math.cos(angle), s = (float) Math.sin(angle);
        return new float[]{c, -s, 0, s, c, 0, 0, 0, 1};
    }

    private static float[] multiply(float[] a, float[] b) {
        float[] m = new float[9];
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 3; col++)
                m[row * 3 + col] = a[row * 3] * b[col] + a[row * 3 + 1] * b[3 + col] + a[row * 3 + 2] * b[6 + col];
        return m;
    }

    private static float[] transpose(float[] a) {
        return new float[]{a[0], a[3], a[6], a[1], a[4], a[7], a[2], a[5], a[8]};
    }

    private static float[] normalize(float x, float y, float z) {
        float length = (float) Math.sqrt(x * x + y * y + z * z);
        return length > 0 ? new float[]{x / length, y / length, z / length} : new float[]{0, 0, 1};
    }
}
