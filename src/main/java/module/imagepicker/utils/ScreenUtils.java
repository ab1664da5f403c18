/*
 * Keeps the display width, height, density and scaled density in static fields and converts
 * between dp, sp and pixels. Each getter fills the fields from ElephantApp's instance while its
 * value is still 0, so callers need not call initScreen first. Calling initScreen again overwrites
 * all four values.
 */
package module.imagepicker.utils;

import android.content.Context;
import android.util.DisplayMetrics;

import bootstrap.appContainer.ElephantApp;

public class ScreenUtils {

    private static int screenW=0;
    private static int screenH=0;
    private static float screenDensity=0f;
    private static float sScreenScaleDensity=0f;

    /**
     * 初始化参数
     */
    public static void initScreen(Context context) {
        DisplayMetrics dm = new DisplayMetrics();

        screenW = context.getResources().getDisplayMetrics().widthPixels;
        screenH = context.getResources().getDisplayMetrics().heightPixels;
        screenDensity = dm.density;
        // The density is read from the context's resources.
        screenDensity = context.getResources().getDisplayMetrics().density;
        sScreenScaleDensity = context.getResources().getDisplayMetrics().scaledDensity;
    }

    public static int getScreenW() {
        // Zero marks the value as not loaded yet, which triggers a lazy initScreen.
        if (screenW == 0) {
            initScreen(ElephantApp.getInstance());
        }
        return screenW;
    }
    /**
     * Returns a fraction of the screen width truncated toward zero, for example 1080 * 0.33 =
     * 356.4 gives 356; a scale of zero or below throws.
     */
    public static int getScreenWScale(float scale){
        if (scale <= 0){
            throw  new RuntimeException("scale can not less than 0 !!");
        }
        int sW = (int) (getScreenW() * scale);
        return sW;

    }
    public static int getScreenHScale(float scale){
        if (scale <= 0){
            throw  new RuntimeException("scale can not less than 0 !!");
        }
        int sH = (int) (getScreenH() * scale);
        return sH;
    }

    public static int getScreenH() {
        if (screenH == 0) {
            initScreen(ElephantApp.getInstance());
        }
        return screenH;
    }


    public static float getScreenDensity() {
        if (screenDensity == 0) {
            initScreen(ElephantApp.getInstance());
        }
        return screenDensity;
    }
    public static float getScreenScaleDensity() {
        if (sScreenScaleDensity == 0) {
            initScreen(ElephantApp.getInstance());
        }
        return sScreenScaleDensity;
    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    public static int dp2px(float dpValue) {
        final float scale = getScreenDensity();
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel: 10dp at
        // density 2.75 gives 27.5 + 0.5 = 28.
        return (int) (dpValue * scale + 0.5f);
    }
    /**
     * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
     */
    public static int px2dp(float pxValue) {
        final float scale = getScreenDensity();
        // Uses the same rounding in reverse: 100px at density 2.75 gives 36.36 + 0.5, which
        // truncates to 36.
        return (int) (pxValue / scale + 0.5f);
    }



    /**
     * 手机的分辨率从 SP 的单位 转成为 px(像素)
     * @param dpValue sp
     * @return px
     */
    public static int sp2px( float dpValue){
        // Uses scaledDensity, which includes the user's font scale; 14sp at 3.0 gives 42.5, which
        // truncates to 42.
        final float scale = getScreenScaleDensity();
        return (int) (dpValue * scale + 0.5f);
    }

}
