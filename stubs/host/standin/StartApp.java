// The start command's host part: builds nothing itself, but starts the app under Robolectric (the
// host here) with the backend and camera stand-ins running on this machine and the settings
// pointing at them. Robolectric creates ElephantApp (the manifest's, not the tests' TestApp); this launches
// AppLauncherActivity as the launcher does, lets the app's tasks run, and shows what the screen
// holds: the activity, the texts of every window and a PNG of them drawn with Robolectric's native
// graphics (target/start.png). It taps nothing. Not a test: run it alone with
//   mvn -q test -Dtest=StartApp -DfailIfNoTests=false
package standin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import bootstrap.appContainer.ElephantApp;
import bootstrap.appContainer.EnviromentConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import module.home.activity.AppLauncherActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = ElephantApp.class, qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    /** Milliseconds the app's own tasks (server answers, delayed steps) are given to run. */
    private static final int RUN_MS = Integer.getInteger("start.ms", 4000);

    /** Before the app is created, so that its settings read once point at the stand-ins. */
    @BeforeClass
    public static void standIns() throws IOException {
        StandIns.start();
    }

    @Test
    public void start() throws Exception {
        System.out.println("Backend stand-in: " + StandIns.backend.apiUrl() + " (the app's API URL: " + EnviromentConfig.serviceUrl() + ")");
        System.out.println("Camera stand-in: " + System.getProperty("madv.camera.host") + " (" + StandIns.camera.root() + ")");

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.zenrinex.madv", AppLauncherActivity.class.getName());
        Activity activity = Robolectric.buildActivity(AppLauncherActivity.class, launch).setup().get();
        for (int t = 0; t < RUN_MS; t += 50) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }

        System.out.println("Application: " + activity.getApplication().getClass().getName());
        System.out.println("Activity: " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            System.out.println("  started: " + next);
        }
        // The activity's own window lies under its dialogs, whichever was added first.
        List<View> windows = new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews());
        windows.sort(Comparator.comparingInt(root -> ((WindowManager.LayoutParams) root.getLayoutParams()).type));
        for (int i = 0; i < windows.size(); i++) {
            View root = windows.get(i);
            if (root.getVisibility() == View.VISIBLE && root.isAttachedToWindow()) {
                WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
                System.out.println((lp.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION ? "Activity window: " : "Dialog: ")
                        + lp.getTitle());
                printTexts(root, "  ");
            }
        }
        File png = new File("target/start.png");
        draw(activity, windows, png);
        System.out.println("Screen: " + png.getAbsolutePath());
    }

    private static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText().toString().replace("\n", " / "));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }

    /** The windows from the bottom up, each where its gravity puts it, dimmed behind where it asks. */
    private static void draw(Activity activity, List<View> windows, File png) throws IOException {
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        for (View root : windows) {
            if (root.getVisibility() != View.VISIBLE || !root.isAttachedToWindow() || root.getWidth() == 0) {
                continue;
            }
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
            if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor(Color.argb((int) (lp.dimAmount * 255), 0, 0, 0));
            }
            int vertical = lp.gravity & Gravity.VERTICAL_GRAVITY_MASK;
            int y = vertical == Gravity.BOTTOM ? height - root.getHeight()
                    : vertical == Gravity.TOP ? 0 : (height - root.getHeight()) / 2;
            int x = (width - root.getWidth()) / 2;
            canvas.save();
            canvas.translate(x, Math.max(0, y));
            root.draw(canvas);
            canvas.restore();
        }
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
