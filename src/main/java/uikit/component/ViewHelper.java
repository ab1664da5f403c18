/*
 * Wires touch, click and global-layout listeners onto views, and finds views by id with an
 * unchecked cast to the caller's type. The public touch helpers all go through one private
 * onTouch, which filters one MotionEvent action and returns a fixed consume flag.
 * touchUpDismissKeyboard builds on the UP, non-consuming variant. The getView overloads chain
 * together: the two-argument form throws on a missing id, which the listener form relies on to
 * never call setOnClickListener on null.
 */
package uikit.component;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * View 帮助类
 */
public class ViewHelper {
    public interface Touch {
        void onTouch(View v);
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface TouchType {
    }

    //触摸类型
    public static final int DOWN = 0;//按下
    public static final int MOVE = 1;//滑动
    public static final int UP = 2;//抬起

    @Retention(RetentionPolicy.SOURCE)
    public @interface RetrieveType {
    }

    public static final int REFRESH = 3;
    public static final int LOCAL = 5;
    public static final int MORE = 4;
    public static final int NONE = 6;


    /**
     * 监听触摸事件
     *
     * @param rValue 对应 onTouch 返回
     */
    private static void onTouch(View v, @TouchType final int tType, final boolean rValue, final Touch touch) {
        // Replaces any touch listener already set on v, since a View keeps only one.
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                if (touch != null) {
                    // Secondary-pointer down and up actions carry other action codes, so they
                    // never match DOWN or UP here.
                    int i = ev.getAction();
                    if (tType == DOWN) {
                        if (i == MotionEvent.ACTION_DOWN) {
                            touch.onTouch(v);
                        }
                    } else if (tType == MOVE) {
                        if (i == MotionEvent.ACTION_MOVE) {
                            touch.onTouch(v);
                        }
                    } else if (tType == UP) {
                        if (i == MotionEvent.ACTION_UP) {
                            touch.onTouch(v);
                        }
                    }
                }
                // rValue is returned for every event, even when touch is null or the action
                // doesn't match. Returning false on ACTION_DOWN, for a view that doesn't consume
                // it itself, stops later MOVE and UP events from reaching this listener.
                return rValue;
            }
        });
    }

    /**
     * Consumes every event, so the view's own click and long-press handling never sees the
     * gesture.
     */
    public static void onTouchUpTrue(View v, Touch onTouch) {
        onTouch(v, UP, true, onTouch);
    }

    /**
     * Leaves events to the view's own handling; the callback sees UP only if the view, for example
     * a clickable one, took the preceding DOWN.
     */
    public static void onTouchUpFalse(View v, Touch onTouch) {
        onTouch(v, UP, false, onTouch);
    }

    public static void click(View v, View.OnClickListener onClickListener) {
        v.setOnClickListener(onClickListener);
    }

    public static void onTouchDownFalse(View v, Touch touch) {
        onTouch(v, DOWN, false, touch);
    }

    /**
     * host gets the non-consuming UP listener, so the keyboard for editText is hidden only if host
     * receives the whole gesture.
     */
    public static void touchUpDismissKeyboard(View host, final EditText editText) {
        onTouchUpFalse(host, new Touch() {
            @Override
            public void onTouch(View v) {
                Util.dismissKeyboard(editText);
            }
        });
    }

    /**
     * Null views in vs are skipped, and all of them share one listener instance.
     */
    public static void click(final View.OnClickListener onClick, View... vs) {
        if (Util.isNotEmpty(vs)) {
            for (View v : vs) {
                if (v != null) {
                    v.setOnClickListener(onClick);
                }
            }
        }
    }

    /**
     * 监听视图布局树状态
     */
    public static void globalLayout(final View view, final ViewTreeObserver.OnGlobalLayoutListener layoutListener, final Boolean... iLayout) {
        ViewTreeObserver vto = view.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (layoutListener != null) {
                    layoutListener.onGlobalLayout();
                }
                // Util.getFirstObject gets the flags with true as the fallback; when it yields
                // true the wrapper removes itself after this call, otherwise it keeps firing on
                // every layout pass.
                if (Util.getFirstObject(iLayout, true)) {
                    // The observer is fetched again instead of reusing vto, because the one
                    // obtained earlier may no longer be alive when layout runs.
                    view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
    }

    /**
     * 通过id 获取响应的view
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T getView(View parent, int resId, boolean exception) {
        View v = parent.findViewById(resId);
        if (v == null && exception) {
            throw new RuntimeException("not find view with this id !!");
        }
        // The cast is unchecked, so a wrong T fails with ClassCastException only where the result
        // is assigned; with exception false, a missing id returns null.
        return (T) v;
    }


    @SuppressWarnings("unchecked")
    public static <T extends View> T getView(View parent, int resId) {
        return getView(parent, resId, true);
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T getView(View parent, int resId, View.OnClickListener listener) {
        // exception is true here, so t is non-null before the listener is set.
        T t = getView(parent, resId);
        t.setOnClickListener(listener);
        return t;
    }


    /**
     * 通过id 获取响应的view
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T getView(Activity parent, int resId, boolean exception) {
        View v = parent.findViewById(resId);
        if (v == null && exception) {
            throw new RuntimeException("not find view with this id !!");
        }
        return (T) v;
    }


    @SuppressWarnings("unchecked")
    public static <T extends View> T getView(Activity parent, int resId) {
        return getView(parent, resId, true);
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T getView(Activity parent, int resId, View.OnClickListener listener) {
        T t = getView(parent, resId);
        t.setOnClickListener(listener);
        return t;
    }

    /**
     * 设置view 的底部margin
     */
    public static void setBottomMargin(View view, int bottom) {
        if (view != null) {
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            // Only margin-aware params are changed; other params, or a view without params, are
            // left as they are. bottom is in pixels.
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
                mlp.bottomMargin = bottom;
                // Assigning the field alone doesn't re-measure, so a layout pass is requested to
                // apply the new margin.
                view.requestLayout();
            }
        }
    }
}
