/*
 * Base screen that other activities extend. On create it keeps the soft keyboard hidden, makes the
 * status bar translucent on API 19 and up, opens the user-data SharedPreferences and a Handler
 * that calls back into the activity. It then passes create, resume, pause and destroy on to each
 * registered ILifeCycle component, and reports itself to ActivityManagerModel's visible and
 * foreground sets. Clicks go from onClick(View) to onClick(int) by view id, so subclasses override
 * only the id form. Starting and finishing activities add slide transitions, and helpers find
 * views, show toasts and turn device notification strings into localized messages.
 */
package uikit.component;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import bootstrap.appContainer.SystemBarTintManager;
import bootstrap.appContainer.UserAppConst;

import com.zenrinex.madv.R;

import java.util.ArrayList;
import java.util.List;

import module.utils.MultiLanguageUtil;
import module.utils.PermissionsManager;

import plugin.debug.model.ActivityManagerModel;

import uikit.component.base.ILifeCycle;

@SuppressLint("NewApi")
public class BaseActivity extends AppCompatActivity implements Handler.Callback,
        View.OnClickListener {

    /**
     * Assigned at the very start of onCreate and null before it.
     */
    protected BaseActivity mActivity;
    /**
     * Created in onCreate, so initCustomStatusBar throws NullPointerException if called before
     * onCreate has run.
     */
    protected SystemBarTintManager mTintManager;
    /**
     * Set by registerEventListener and checked in unRegisterEventListener, so onDestroy leaves the
     * event bus alone unless registration was asked for. It is never set back to false.
     */
    private boolean mHasRegisterEvent;

    //生命周期接口类
    protected List<ILifeCycle> mLifeCycleComponentList = new ArrayList<ILifeCycle>();
    /**
     * Opened in onCreate from the UserAppConst.USER_DATA file with mode 0 (private). The editor
     * below is made once there, so writers must call commit or apply themselves.
     */
    public SharedPreferences shared;
    public SharedPreferences.Editor editor;
    /**
     * Built with this activity as its Callback, so its messages reach handleMessage on the thread
     * that ran onCreate.
     */
    public Handler mHandler;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the field already refers to this activity during that call.
        mActivity = this;
        super.onCreate(savedInstanceState);
        // SOFT_INPUT_STATE_ALWAYS_HIDDEN keeps the keyboard closed whenever this window gains
        // focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTranslucentStatus(true);
        }

        mTintManager = new SystemBarTintManager(this);
        shared = getSharedPreferences(UserAppConst.USER_DATA, 0);
        editor = shared.edit();

        mHandler = new Handler(this);
        // Only components added before this point get onCreate. One added in a subclass's onCreate
        // after super.onCreate still gets resume, pause and destroy. The null skip matters because
        // the list is protected and can be filled directly, bypassing addLifeCycleComponent's null
        // check.
        for (ILifeCycle ilc : mLifeCycleComponentList) {
            if (ilc == null) {
                continue;
            }
            ilc.onCreate();
        }
    }


    /**
     * 请求全屏显示模式
     */
    protected void requestFullScreen() {
        // The same constant is passed as value and mask, so only the fullscreen bit changes and
        // other window flags stay as they were.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Runs before onCreate, so every resource this activity loads comes from the context refreshed
     * for the app's chosen language.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        // 根据应用自身设定的语言刷新resource
        super.attachBaseContext(MultiLanguageUtil.refreshResources(newBase));
    }

    /**
     * 为activity增加生命周期管理组件
     */
    public void addLifeCycleComponent(ILifeCycle com) {
        if (com == null) {
            return;
        }
        // Removing first stops duplicates and moves a re-added component to the end, so it is
        // notified last. For example, adding A to [A, B] gives [B, A].
        mLifeCycleComponentList.remove(com);
        mLifeCycleComponentList.add(com);
    }

    /**
     * EventHelper.register skips subscribers that are already registered, so calling this twice
     * registers once.
     */
    protected void registerEventListener() {
        mHasRegisterEvent = true;
        EventHelper.register(this);
    }

    /**
     * The flag stays true afterwards, but EventHelper.unRegister checks registration itself, so a
     * second call does nothing.
     */
    protected void unRegisterEventListener() {
        if (mHasRegisterEvent) {
            EventHelper.unRegister(this);
        }
    }

    /**
     * 设置或清除状态栏半透明
     */
    @TargetApi(19)
    protected void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        // With on, OR sets only the translucent bit. Otherwise AND with its complement clears only
        // that bit. Other window flags are kept either way.
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        // The changed params must be written back, or the new flags never reach the window.
        win.setAttributes(winParams);
    }

    /**
     * 隐藏软件键盘
     *
     * @param activity
     */
    public void dismissSoftKeyboard(Activity activity) {
        // Uses the passed activity's focused view. If nothing has focus, getCurrentFocus returns
        // null, and the exception is caught and printed, so the keyboard is left as it is.
        try {
            InputMethodManager inputMethodManage = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManage.hideSoftInputFromWindow(activity
                            .getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected ImageView initBackBtn() {
        // Returns null and sets no listener when the layout has no image_close view. Otherwise the
        // click calls the overridden finish, so the exit animation plays.
        ImageView back = getViewById(R.id.image_close);
        if (back != null) {
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        return back;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The activity counts as visible from onStart until onStop.
        ActivityManagerModel.addVisibleActivity(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ActivityManagerModel.removeVisibleActivity(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The activity counts as foreground from onResume until onPause; components are resumed
        // after the platform's own onResume.
        ActivityManagerModel.addForegroundActivity(this);
        for (ILifeCycle ilc : mLifeCycleComponentList) {
            if (ilc == null) {
                continue;
            }
            ilc.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        ActivityManagerModel.removeForegroundActivity(this);
        for (ILifeCycle ilc : mLifeCycleComponentList) {
            if (ilc == null) {
                continue;
            }
            ilc.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Components are destroyed after super.onDestroy, and the event bus is unregistered last,
        // after every component has had its onDestroy.
        ActivityManagerModel.removeLiveActivity(this);
        for (ILifeCycle ilc : mLifeCycleComponentList) {
            if (ilc == null) {
                continue;
            }
            ilc.onDestroy();
        }
        unRegisterEventListener();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only PermissionsManager is told about the result; super is not called.
        PermissionsManager.getInstance().notifyPermissionsChange(permissions, grantResults);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Returning false lets Handler fall back to its own handleMessage. Subclasses override
        // this to handle mHandler messages.
        return false;
    }

    @Override
    public void onClick(View view) {
        // A null view is ignored; otherwise the view's resource id is passed to the int overload.
        if (view != null) {
            this.onClick(view.getId());
        } else {
            return;
        }
    }

    /**
     * Empty hook that subclasses override to react to clicks by id.
     */
    public void onClick(int id) {
    }
    // ----------------------- 页面跳转动画 -----------------------//

    /***
     * 启动一个新Activity
     */
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // overridePendingTransition only takes effect right after startActivity or finish, which
        // is why it follows the super call.
        overridePendingTransition(R.anim.push_right_in,
                R.anim.push_right_out);
    }

    /***
     * 退出当前Activity
     */
    public void finish() {
        // The left-push pair is the reverse of the right-push pair used when starting, so leaving
        // slides the other way.
        super.finish();
        overridePendingTransition(R.anim.push_left_in,
                R.anim.push_left_out);
    }

    // ----------------------- 其他 -----------------------//

    /**
     * 判断应用是否处于前台
     *
     * @return
     */
    public boolean isAppOnForeground() {
        // Returns a list of application processes that are running on the
        // device

        ActivityManager activityManager = (ActivityManager) getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Matching on the package name finds only the main process. A secondary process named like
        // "package:worker" never matches.
        String packageName = getApplicationContext().getPackageName();

        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();
        // No process list at all counts as not in the foreground.
        if (appProcesses == null)
            return false;

        // True only when the main process has IMPORTANCE_FOREGROUND exactly; visible or service
        // importance counts as background.
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // The name of the process that this object is associated with.
            if (appProcess.processName.equals(packageName)
                    && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    /**
     * 带结果的跳转
     */
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        overridePendingTransition(R.anim.push_right_in,
                R.anim.push_right_out);
    }

    public void toastShow(int msgId) {
        // The message id is resolved through the application context before being handed to
        // ToastUtil.
        ToastUtil.toastShow(getApplicationContext()
                .getString(msgId));
    }

    /**
     * 自定义系统状态栏
     */
    public void initCustomStatusBar() {
        // On API 19 and up, the status bar is made translucent and tinted with
        // statusBarBackground, with dark mode off. On older versions only dark mode is switched
        // on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTranslucentStatus(true);
            mTintManager.setStatusBarDarkMode(false, this);
            mTintManager.setStatusBarTintEnabled(true);
            mTintManager.setStatusBarTintResource(R.color.statusBarBackground);
        } else {
            mTintManager.setStatusBarDarkMode(true, this);
        }
    }

    // ----------------------- 资源监听 -----------------------//
    public <T extends View> T getViewById(int id) {
        // Both lookups delegate to ViewHelper with this activity as the root.
        return ViewHelper.getView(this, id);
    }

    public <T extends View> T getViewById(int id, View.OnClickListener listener) {
        return ViewHelper.getView(this, id, listener);
    }

    public TextView getTextViewById(int id, String text) {
        // Returns null when the id is not found, and sets the text only on a found view.
        TextView tv = getViewById(id);
        if (tv != null) {
            tv.setText(text);
        }
        return tv;
    }

    public TextView getTextViewById(int id, String text, View.OnClickListener listener) {
        TextView tv = getTextViewById(id, text);
        if (tv != null) {
            tv.setOnClickListener(listener);
        }
        return tv;
    }

    public void startActivity(Class<? extends Activity> clazz) {
        // Builds an explicit intent and goes through the overridden startActivity, so the slide
        // animation plays.
        Intent intent = new Intent(this, clazz);
        startActivity(intent);
    }

    @SuppressWarnings("SpellCheckingInspection")
    public String readableNotificationString(String notification) {
        String readableText;
        // A switch on a String throws NullPointerException for null. Matching is exact and
        // case-sensitive, so "low battery" falls to the unknown-error message. "No SD card" and
        // "No SDCard" map to different strings.
        switch (notification) {
            case "Invalid operation":
                readableText = getString(R.string.madv_errmsg_invalid_operation);
                break;
            case "Invalid token":
                readableText = getString(R.string.madv_errmsg_invalid_token);
                break;
            case "Wrong mode":
                readableText = getString(R.string.madv_errmsg_wrong_mode);
                break;
            case "No SD card":
                readableText = getString(R.string.madv_errmsg_no_sdcard);
                break;
            case "No SDCard":
                readableText = getString(R.string.madv_setting_format_without_sd);
                break;
            case "SD card full":
                readableText = getString(R.string.madv_errmsg_sdcard_full);
                break;
            case "Low battery":
                readableText = getString(R.string.madv_errmsg_no_battery);
                break;
            case "No firmware":
                readableText = getString(R.string.madv_errmsg_no_firmware);
                break;
            case "Format while camera is busy":
                readableText = getString(R.string.madv_setting_format_while_working);
                break;
            case "Format SDCard success":
                readableText = getString(R.string.madv_setting_format_sd_success);
                break;
            case "camera overheated":
                readableText = getString(R.string.madv_errmsg_camera_overheated);
                break;
            case "start loop fail":
                readableText = getString(R.string.madv_errmsg_start_loop_fail);
                break;
            case "recovery media file":
                readableText = getString(R.string.madv_errmsg_recovery_media_file);
                break;
            default:
                readableText = getString(R.string.madv_errmsg_unknown_error);
                break;
        }
        return readableText;
    }
}
