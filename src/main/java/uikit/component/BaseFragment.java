package uikit.component;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base for the main screen's tab fragments (framework fragments, added by MainCustomTabView). The
 * root inflated from getLayoutResId() is kept for getViewById; initViews() then initData() run in
 * onCreateView, once mActivity is set.
 */
public abstract class BaseFragment extends Fragment implements View.OnClickListener {

    protected Activity mActivity;
    protected View mRootView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(getLayoutResId(), container, false);
        initViews();
        initData();
        return mRootView;
    }

    protected abstract int getLayoutResId();

    protected abstract void initViews();

    protected abstract void initData();

    public View getViewById(int id) {
        return mRootView.findViewById(id);
    }

    /**
     * Sets the listener on the view and returns the view.
     */
    public View getViewById(int id, View.OnClickListener listener) {
        View view = mRootView.findViewById(id);
        view.setOnClickListener(listener);
        return view;
    }

    /**
     * @return true when the fragment consumed the Back key
     */
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onClick(View v) {
    }

    public String readableNotificationString(String notification) {
        return ((BaseActivity) mActivity).readableNotificationString(notification);
    }
}
