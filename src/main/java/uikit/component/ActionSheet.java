/*
 * Shows a bottom sheet with an optional title, a list of option rows and a cancel button, built as
 * a Fragment that returns no view of its own. The Builder packs the titles and the outside-touch
 * flag into the argument bundle, onCreate reads them back, and onCreateView inflates the sheet and
 * attaches it straight to the activity's decor view so it covers the whole window. show and
 * dismiss flip mDismissed and add or pop the fragment, while onDestroyView animates the panel out
 * and detaches the views afterwards. Taps go to ActionSheetListener, and then the sheet dismisses
 * itself.
 */
package uikit.component;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrinex.madv.R;

/**
 * Actionsheet
 * 
 */
public class ActionSheet extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Inflated sheet layout, added to mGroup rather than returned as the fragment's view, so it
     * must be removed from mGroup by hand.
     */
    private View rootView;
    private ViewGroup mGroup;

    private View mBackgroundView;
    private LinearLayout mPanelView;
    private TextView mTitleView;
    private View mHeaderDivider;
    private ListView mItemListView;
    private View mFooterDivider;
    private TextView mCancelView;

    /**
     * Starts true so the first show() passes its guard, and is saved in onSaveInstanceState so a
     * recreated instance knows whether it was already dismissed.
     */
    private boolean mDismissed = true;
    private static final String EXTRA_DISMISSED = "extra_dismissed";

    /**
     * The fade (300 ms) outlasts the slide (200 ms), so onDestroyView waits ALPHA_DURATION before
     * detaching the views and both exit animations can finish.
     */
    private static final int TRANSLATE_DURATION = 200;
    private static final int ALPHA_DURATION = 300;

    private static final String ARG_ACTION_SHEET_TITLE = "action_sheet_title";
    private static final String ARG_CANCELABLE_ONTOUCHOUTSIDE = "cancelable_ontouchoutside";
    private static final String ARG_CANCEL_BUTTON_TITLE = "cancel_button_title";
    private static final String ARG_OTHER_BUTTON_TITLES = "other_button_titles";
    private String mActionSheetTitle = "";
    private String mCancelViewTitle;
    private String[] mOtherViewTitles = null;
    

    /**
     * Stays true only when no arguments are supplied or the key is absent. The Builder always
     * writes this key, and its own default is false, so a sheet made by the Builder ignores
     * outside taps unless setCancelableOnTouchOutside(true) is called.
     */
    private boolean mCancelableOnTouchOutside = true;
    private ActionSheetListener mListener;

    /**
     * Returns without doing anything if the sheet is already showing or the manager is destroyed,
     * which stops the same instance from being added twice.
     */
    public void show(FragmentManager manager, String tag) {
        if (!mDismissed || manager.isDestroyed()) {
            return;
        }
        mDismissed = false;
        FragmentTransaction fragmentTransaction = manager.beginTransaction();
        fragmentTransaction.add(this, tag);
        // The back-stack entry lets the Back key pop the sheet, and dismiss() pops that same
        // entry.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Pops the back-stack entry made by show() and then also removes the fragment explicitly. A
     * second call returns at once because mDismissed is already true.
     */
    public void dismiss() {
        if (mDismissed) {
            return;
        }
        mDismissed = true;
        getFragmentManager().popBackStack();
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.remove(this);
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Only the dismissed flag is stored. The titles come back from the arguments on recreation,
     * but the listener is an instance field and is not restored.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(EXTRA_DISMISSED, mDismissed);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mDismissed = savedInstanceState.getBoolean(EXTRA_DISMISSED);
        }

        final Bundle args = getArguments();
        // Bundle.getString(key, default) also returns the default when a null is stored under the
        // key. So a Builder that never set a cancel title, which writes null, ends up with the
        // localized cancel string.
        mCancelViewTitle = getString(R.string.cancel);
        if (args != null) {
            // A missing or null title becomes "", and onCreateView then hides the title view.
            mActionSheetTitle = args.getString(ARG_ACTION_SHEET_TITLE, "");
            mCancelViewTitle = args.getString(ARG_CANCEL_BUTTON_TITLE, mCancelViewTitle);
            mCancelableOnTouchOutside = args.getBoolean(ARG_CANCELABLE_ONTOUCHOUTSIDE, true);
            // May be null, and then the list and both dividers are hidden.
            mOtherViewTitles = args.getStringArray(ARG_OTHER_BUTTON_TITLES);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The decor view is the root of the whole window, so attaching to it draws the sheet above
        // all of the activity's content.
        mGroup = (ViewGroup) getActivity().getWindow().getDecorView();
        // attachToRoot is false because the view is attached to mGroup below instead of to the
        // fragment's container.
        rootView = inflater.inflate(R.layout.layout_action_sheet, container, false);
        mBackgroundView = rootView.findViewById(R.id.action_sheet_background);
        mPanelView = (LinearLayout) rootView.findViewById(R.id.action_sheet_panel);
        mTitleView = (TextView) rootView.findViewById(R.id.action_sheet_title);
        mHeaderDivider = rootView.findViewById(R.id.header_divider);
        mItemListView = (ListView) rootView.findViewById(R.id.action_sheet_list);
        mFooterDivider = rootView.findViewById(R.id.footer_divider);
        mCancelView = (TextView) rootView.findViewById(R.id.action_sheet_cancel_btn);

        mBackgroundView.setOnClickListener(this);
        mCancelView.setOnClickListener(this);

        if (TextUtils.isEmpty(mActionSheetTitle)) {
            mTitleView.setVisibility(View.GONE);
        } else {
            mTitleView.setVisibility(View.VISIBLE);
            mTitleView.setText(mActionSheetTitle);
        }
        // Only an explicitly empty string hides the cancel button, because a null was already
        // replaced by the default text in onCreate.
        if (TextUtils.isEmpty(mCancelViewTitle)) {
            mCancelView.setVisibility(View.GONE);
        } else {
            mCancelView.setVisibility(View.VISIBLE);
            mCancelView.setText(mCancelViewTitle);
        }

        if (mOtherViewTitles == null) {
            mHeaderDivider.setVisibility(View.GONE);
            mItemListView.setVisibility(View.GONE);
            mFooterDivider.setVisibility(View.GONE);
        } else {
            mHeaderDivider.setVisibility(View.VISIBLE);
            mItemListView.setVisibility(View.VISIBLE);
            mFooterDivider.setVisibility(View.VISIBLE);
            // Each title becomes one row, and the row position is later passed to the listener as
            // the index into these titles.
            android.widget.ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this.getContext(), android.R.layout.simple_list_item_1, mOtherViewTitles);
            mItemListView.setAdapter(arrayAdapter);
            mItemListView.setOnItemClickListener(this);
        }

        // The background fades from transparent to opaque while the panel slides up from one
        // panel-height below its final spot.
        mBackgroundView.startAnimation(createAlphaInAnimation());
        mPanelView.startAnimation(createTranslationInAnimation());
        mGroup.addView(rootView);
        // Fragment's default onCreateView returns null, so the fragment owns no view and the sheet
        // exists only as the child added to mGroup.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // Both exit animations use fillAfter, so the panel stays off-screen and the background
        // stays transparent until the delayed removal runs. Without it they would snap back
        // visible for a moment.
        mPanelView.startAnimation(createTranslationOutAnimation());
        mBackgroundView.startAnimation(createAlphaOutAnimation());
        // Removes the views after ALPHA_DURATION, the longer of the two animations. Removing them
        // at once would cut the exit animations short.
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mGroup.removeView(rootView);
            }
        }, ALPHA_DURATION);

        super.onDestroyView();
    }

    /**
     * Y moves from 1.0 to 0 of the panel's own height, so the panel starts just below its resting
     * place and rises into it.
     */
    private Animation createTranslationInAnimation() {
        TranslateAnimation animation = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 1,
                TranslateAnimation.RELATIVE_TO_SELF, 0);
        animation.setDuration(TRANSLATE_DURATION);
        return animation;
    }

    private Animation createAlphaInAnimation() {
        AlphaAnimation animation = new AlphaAnimation(0, 1);
        animation.setDuration(ALPHA_DURATION);
        return animation;
    }

    /**
     * The reverse of the entrance: Y moves from 0 to 1.0 of the panel height, sliding the panel
     * down out of view.
     */
    private Animation createTranslationOutAnimation() {
        TranslateAnimation animation = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 1);
        animation.setDuration(TRANSLATE_DURATION);
        animation.setFillAfter(true);
        return animation;
    }

    private Animation createAlphaOutAnimation() {
        AlphaAnimation animation = new AlphaAnimation(1, 0);
        animation.setDuration(ALPHA_DURATION);
        animation.setFillAfter(true);
        return animation;
    }

    public void setActionSheetListener(ActionSheetListener listener) {
        this.mListener = listener;
    }

    @Override
    public void onClick(View v) {
        // Only the cancel button and the background have this listener. The cancel button always
        // notifies the listener and dismisses, while a background tap just dismisses, and only
        // when outside touches are allowed.
        if (v.getId() == R.id.action_sheet_cancel_btn) {
            if (mListener != null) {
                mListener.onCancelButtonClick(this);
            }
            dismiss();
        } else if (mCancelableOnTouchOutside) {
            dismiss();
        }
    }

    /**
     * The listener is told before dismiss(), so it gets a sheet that has not yet been removed.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mListener != null) {
            mListener.onOtherButtonClick(this, position);
        }
        dismiss();
    }

    public static ActionSheet.Builder createBuilder(Context context, FragmentManager fragmentManager) {
        return new Builder(context, fragmentManager);
    }

    public interface ActionSheetListener {
        void onCancelButtonClick(ActionSheet actionSheet);

        void onOtherButtonClick(ActionSheet actionSheet, int index);
    }

    /**
     * Collects the sheet settings, then creates and shows the fragment. Values left unset go into
     * the bundle as null or false.
     */
    public static class Builder {
        private Context mContext;
        private FragmentManager mFragmentManager;

        private String mActionSheetTitle;
        private String mCancelButtonTitle;
        private String[] mOtherButtonTitles;
        /**
         * Default fragment tag, used unless setTag is called.
         */
        private String mTag = "actionSheet";
        private boolean mCancelableOnTouchOutside;
        private ActionSheet.ActionSheetListener mListener;

        public Builder(Context context, FragmentManager fragmentManager) {
            mContext = context;
            mFragmentManager = fragmentManager;
        }

        public ActionSheet.Builder setActionSheetTitle(String title) {
            this.mActionSheetTitle = title;
            return this;
        }

        /**
         * Resolves the resource id through the builder's Context at call time and stores the
         * resulting string.
         */
        public ActionSheet.Builder setActionSheetTitle(int strId) {
            return setActionSheetTitle(mContext.getString(strId));
        }

        public ActionSheet.Builder setCancelButtonTitle(String title) {
            this.mCancelButtonTitle = title;
            return this;
        }

        public ActionSheet.Builder setCancelButtonTitle(int strId) {
            return setCancelButtonTitle(mContext.getString(strId));
        }

        public ActionSheet.Builder setOtherButtonTitles(String ... titles) {
            this.mOtherButtonTitles = titles;
            return this;
        }

        public ActionSheet.Builder setTag(String tag) {
            this.mTag = tag;
            return this;
        }

        public ActionSheet.Builder setActionSheetListener(ActionSheet.ActionSheetListener listener) {
            this.mListener = listener;
            return this;
        }

        public ActionSheet.Builder setCancelableOnTouchOutside(boolean cancelable) {
            this.mCancelableOnTouchOutside = cancelable;
            return this;
        }

        /**
         * Every key is written, even when its value is null. onCreate relies on the getString
         * defaults to turn those nulls into "" for the title and the localized text for the cancel
         * button.
         */
        private Bundle prepareArguments() {
            Bundle bundle = new Bundle();
            bundle.putString(ARG_ACTION_SHEET_TITLE, mActionSheetTitle);
            bundle.putString(ARG_CANCEL_BUTTON_TITLE, mCancelButtonTitle);
            bundle.putStringArray(ARG_OTHER_BUTTON_TITLES, mOtherButtonTitles);
            bundle.putBoolean(ARG_CANCELABLE_ONTOUCHOUTSIDE, mCancelableOnTouchOutside);
            return bundle;
        }

        /**
         * Fragment.instantiate attaches the bundle as arguments, and onCreate reads them from
         * there. The listener can't travel in a bundle, so it is set on the new instance directly
         * before show().
         */
        public ActionSheet show() {
            ActionSheet actionSheet = (ActionSheet) Fragment.instantiate(
                    mContext,
                    ActionSheet.class.getName(),
                    prepareArguments());
            actionSheet.setActionSheetListener(mListener);
            actionSheet.show(mFragmentManager, mTag);
            return actionSheet;
        }
    }
}
