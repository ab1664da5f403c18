/*
 * Builds and drives a camera-settings overlay with a battery icon, a battery/storage info row and
 * an "adjust" row whose white balance, EV, ISO and shutter buttons each open a sub-panel. Views
 * are created lazily on first click and added to one shared LinearLayout container, then shown or
 * hidden by toggling visibility. The same pattern repeats for each sub-panel: the main row and one
 * sub-panel swap places, and a close icon swaps them back. Camera callbacks (mode change, voltage,
 * storage, setting change, shooting start/end) update the stored mode and battery state, and
 * re-sync the selection and enabled state with values read from the MVCameraClient singleton. User
 * picks are sent back through setSettingOption.
 */
package module.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrinex.madv.R;
import com.zenrinex.madv.connection.MVCameraClient;
import com.zenrinex.madv.model.MVCameraDevice;
import com.zenrinex.madv.model.SettingTreeNode;

import foundation.helper.FilesUtils;

import java.util.ArrayList;
import java.util.List;

import module.imagepicker.utils.ScreenUtils;

import uikit.component.ToastUtil;
import uikit.component.Util;
import uikit.component.base.BaseDummyView;
import uikit.component.view.slideselector.Item;
import uikit.component.view.slideselector.OnDataListener;
import uikit.component.view.slideselector.SlideSelector;

public class CameraSettingPanel extends BaseDummyView<View> {
	/**
	 * Mode 0 is treated as video throughout. mPreviousCameraMode lets onCameraModeChange close
	 * open adjust panels only when the mode really changes.
	 */
	private int mCameraMode = 1, mPreviousCameraMode = mCameraMode;
	private int	mCameraSubmode = 1;
	private ImageView mIvAdjust, mIvBattery, mIvSetting;
	private LinearLayout mPanelContainer;
	private int mPanelHeight, mBatteryPowerPercent;
	private boolean mIsCharging, mWaittingForExposureCompensationResponse, mWaittingForShutterResponse;
	private BatteryPanel mBatteryPanel;
	private SettingPanel mSettingPanel;
	/**
	 * Caches option nodes looked up by uid in getSettingTreeNodeByUid, so the camera settings tree
	 * is not scanned again for the same uid.
	 */
	private SparseArray<SettingTreeNode> mSettingTreeNodeList = new SparseArray<>(6);
	private AnimationDrawable mChargingAnimationDrawable, mChargingAnimationDrawableSel;

	public CameraSettingPanel(Context context) {
		super(context);
	}

	/**
	 * Reads the charging flag once here so the battery icon can be drawn before any voltage
	 * callback arrives. The divider width is sized with a scale of one sixth.
	 */
	@Override protected void initViews() {
		mIvAdjust = (ImageView) getViewById(R.id.iv_camera_setting_adjust, this);
		mIvBattery = (ImageView) getViewById(R.id.iv_camera_setting_battery, this);
		mIvSetting = (ImageView) getViewById(R.id.new_camera_setting, this);
		mPanelContainer = (LinearLayout) getViewById(R.id.ll_panel_container);
		mPanelHeight = mContext.getResources().getDimensionPixelSize(R.dimen.setting_panel_height);
		mIsCharging = MVCameraClient.getInstance().isCharging();
		refreshBatteryStatus();
		Util.ensureViewW(getViewById(R.id.space_divider), ScreenUtils.getScreenWScale(0.16666667f));
	}

	/**
	 * The root view is looked up by id in the hosting Activity's layout, so mContext must be an
	 * Activity or the cast throws.
	 */
	@Override protected View inflateRootView() {
		return ((Activity) mContext).findViewById(R.id.view_camera_setting_panel);
	}

	@Override public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_camera_setting_battery: // 电池
				onBatteryClick();
				break;
			case R.id.iv_camera_setting_adjust: // 调节
				onAdjustClick();
				break;
		}
	}

	/**
	 * Creates the battery row once, with four equal-width items (width 0, weight 1).
	 * setBatteryStatusText depends on each item's first child being the value and its second the
	 * label. The row is added with MATCH_PARENT width (-1) and WRAP_CONTENT height (-2), and
	 * mPanelHeight is its minimum height.
	 */
	private void ensureBatteryPanel() {
		if (null == mBatteryPanel) {
			mBatteryPanel = new BatteryPanel();
			LinearLayout panelView = (LinearLayout) mInflater.inflate(R.layout.view_camera_battery_state, null);
			panelView.addView(mBatteryPanel.viewLeftPower = generateBatteryTextView());
			panelView.addView(mBatteryPanel.viewLeftSpace = generateBatteryTextView());
			panelView.addView(mBatteryPanel.viewLeftPhoto = generateBatteryTextView());
			panelView.addView(mBatteryPanel.viewLeftVideo = generateBatteryTextView());
			panelView.setMinimumHeight(mPanelHeight);
			mBatteryPanel.panelView = panelView;
			mPanelContainer.addView(panelView, -1, -2);
		}
	}

	/* Refresh Views */
	private void refreshBatteryPanel() {
		// Must run first, because the fields of mBatteryPanel are dereferenced below.
		ensureBatteryPanel();

		String leftPowerValue, leftSpaceValue, leftPhotoValue, leftVideoSecondValue;

		// Without a mounted SD card, space, photo and video all keep the "unknown" string. Power
		// is always filled in.
		leftSpaceValue = leftPhotoValue = leftVideoSecondValue = Util.getString(R.string.camera_storage_photo_unknown);

		if (MVCameraClient.getInstance().isSDCardMounted()) {

			/* left photo */
			int leftPhoto = Math.max(MVCameraClient.getInstance().getPhotoCapacity(), 0);

			leftPhotoValue = String.valueOf(leftPhoto);

			/* left video second */
			int leftVideoSeconds = Math.max(MVCameraClient.getInstance().getVideoCapacity(), 0);

			// Integer division truncates. For example, 45 gives "45s", and 125 gives 125/60 = 2,
			// so "2min".
			if (leftVideoSeconds < 60) {
				leftVideoSecondValue = leftVideoSeconds + "s";
			} else {
				leftVideoSecondValue = leftVideoSeconds / 60 + "min";
			}

			/* left space */
			leftSpaceValue = FilesUtils.formatSDStorageFromKb(MVCameraClient.getInstance().sdCardFreeSize());
		}

		/* left power */
		leftPowerValue = MVCameraClient.getInstance().getVoltagePercent() + "%";

		String leftPower = mContext.getString(R.string.left_power);
		String leftSpace = mContext.getString(R.string.left_space);
		String leftPhoto = mContext.getString(R.string.left_photo);
		String leftVideo = mContext.getString(R.string.left_video);

		setBatteryStatusText(mBatteryPanel.viewLeftPower, leftPower, leftPowerValue);
		setBatteryStatusText(mBatteryPanel.viewLeftSpace, leftSpace, leftSpaceValue);
		setBatteryStatusText(mBatteryPanel.viewLeftPhoto, leftPhoto, leftPhotoValue);
		setBatteryStatusText(mBatteryPanel.viewLeftVideo, leftVideo, leftVideoSecondValue);
	}

	/**
	 * The value goes in the top child and the name in the bottom one. The item layout must hold at
	 * least two TextViews.
	 */
	private void setBatteryStatusText(ViewGroup tv, String name, String value) {
		TextView tvTop = (TextView) tv.getChildAt(0), tvBottom = (TextView) tv.getChildAt(1);
		tvTop.setText(value);
		tvBottom.setText(name);
	}

	/**
	 * In mode 0 the whole container and the settings icon are hidden while shooting. The selector
	 * refresh disables EV and shutter during interval or timing shooting.
	 */
	public void onBeginShooting() {
		boolean isVideo = mCameraMode == 0;
		mPanelContainer.setVisibility(isVideo ? View.GONE : View.VISIBLE);
		mIvSetting.setVisibility(!isVideo ? View.VISIBLE : View.GONE);
		refreshEvSlideSelector();
		refreshShutterSlideSelector();
	}

	/**
	 * Restores both views and re-runs the selector refresh so that EV and shutter can be enabled
	 * again.
	 */
	public void onEndShooting() {
		mPanelContainer.setVisibility(View.VISIBLE);
		mIvSetting.setVisibility(View.VISIBLE);
		refreshEvSlideSelector();
		refreshShutterSlideSelector();
	}

	/**
	 * Returns the index of the selected parameter of the given option, or -1
	 */
	private int getSettingParamsIndex(int option) {
		// Only options 1, 3, 11, 12, 13 and 14 are queried. Any other option leaves node null and
		// returns -1.
		SettingTreeNode node = null;
		switch (option) {
			case 1:
			case 3: // 视频曝光补偿
			case 11:
			case 12: // 照片感光度ISO
			case 13: // 照片快门
			case 14: // 照片曝光补偿
				node = MVCameraClient.getInstance().getSelectedParamOfOption(option);
				break;
		}

		if (null != node) {
			// The index is the position of the selected node's uid inside the option's subOptions
			// list, the same list order the sub-panels use to build their children.
			SettingTreeNode pNode = getSettingTreeNodeByUid(option);
			List<SettingTreeNode> subOptList = pNode.subOptions;
			if (subOptList != null) {
				for (int i = 0; i < subOptList.size(); i++) {
					if (subOptList.get(i).uid == node.uid) {
						return i;
					}
				}
			}
		}

		return -1;
	}

	/**
	 * Finds the main-row button whose tag equals tagId (the tag is the boxed name resource id set
	 * in generateSettingPanelTextView) and replaces its text with the selected value's name. This
	 * must only be called after mSettingPanel exists.
	 */
	private void refreshSettingDisplay(int option, int tagId) {
		SettingTreeNode node = MVCameraClient.getInstance().getSelectedParamOfOption(option);
		if (node != null) {
			for (int i = 0; i < mSettingPanel.panelView.getChildCount(); i++) {
				TextView tv = (TextView) mSettingPanel.panelView.getChildAt(i);
				if (tv.getTag().equals(tagId)) {
					tv.setText(node.name);
					break;
				}
			}
		}
	}

	public void onSettingItemChanged(int option) {
		onSettingItemChanged(option, true);
	}

	/**
	 * Does nothing when the selected value is not in the option's list (index -1) or the adjust
	 * panel has not been built. refreshEv is false for the batch calls in refreshSettingParams,
	 * which refreshes once at the end.
	 */
	public void onSettingItemChanged(int option, boolean refreshEv) {
		int index = getSettingParamsIndex(option);
		if (index >= 0 && mSettingPanel != null) {
			switch (option) {
				case 1:
				case 11:
					if (mSettingPanel.whiteBalanceContainer != null) {
						int childCount = mSettingPanel.whiteBalanceContainer.getChildCount();
						for (int i = 0; i < childCount; ++i) {
							// Exactly one child is marked selected, the one at the camera's
							// current index. All the others are cleared.
							mSettingPanel.whiteBalanceContainer.getChildAt(i).setSelected(index == i);
						}
					}
					refreshSettingDisplay(option, R.string.wb);
					break;
				case 3: // 视频 EV
				case 14: // 照片 EV
					// 此界面显示时
					if (mSettingPanel.exposureCompensationSelector != null && mSettingPanel.exposureCompensationView.getVisibility() == View.VISIBLE) {
						mSettingPanel.exposureCompensationSelector.setCurrentIndex(index);
					}
					refreshSettingDisplay(option, R.string.ev);
					break;
				case 12: // 照片感光度ISO
					if (mSettingPanel.isoContainer != null) {
						int childCount = mSettingPanel.isoContainer.getChildCount();
						for (int i = 0; i < childCount; ++i) {
							mSettingPanel.isoContainer.getChildAt(i).setSelected(index == i);
						}
					}
					refreshSettingDisplay(option, R.string.iso);
					break;
				case 13: // 照片快门
					if (mSettingPanel.shutterTimeSelector != null) {
						mSettingPanel.shutterTimeSelector.setCurrentIndex(index);
					}
					refreshSettingDisplay(option, R.string.shutter);
					break;
			}

			// A changed ISO or shutter value can flip whether EV is enabled, so the EV selector is
			// re-evaluated.
			if (refreshEv) {
				refreshEvSlideSelector();
			}
		}
	}

	public void onCameraStorageChanged() {
		refreshBatteryPanel();
	}

	/**
	 * Open means the battery row exists and is visible. This decides the "_sel" variant of the
	 * battery icon.
	 */
	private boolean isBatteryPanelOpen() {
		return mBatteryPanel != null && Util.isAtLeastOneVisible(mBatteryPanel.panelView);
	}

	private void refreshBatteryStatus() {
		boolean isPanelOpen = isBatteryPanelOpen();

		// While charging, an animation is used in place of the static icon. The normal and
		// selected variants are each loaded once and cached in their fields.
		if (mIsCharging) {
			final AnimationDrawable drawable = isPanelOpen
					? mChargingAnimationDrawableSel == null ? (mChargingAnimationDrawableSel = (AnimationDrawable) ContextCompat.getDrawable(mContext, R.drawable.charging_animation_sel)) : mChargingAnimationDrawableSel
					: mChargingAnimationDrawable == null ? (mChargingAnimationDrawable = (AnimationDrawable) ContextCompat.getDrawable(mContext, R.drawable.charging_animation)) : mChargingAnimationDrawable;
			drawable.setOneShot(false);
			// Starting and setting the drawable is queued on the icon view's message queue instead
			// of being done inline.
			mIvBattery.post(new Runnable() {
				@Override public void run() {
					drawable.start();
					mIvBattery.setImageDrawable(drawable);
				}
			});
		} else {
			// Any running charging animation is stopped before a static image replaces it.
			Drawable drawable = mIvBattery.getDrawable();
			if (drawable instanceof AnimationDrawable) {
				((AnimationDrawable) drawable).stop();
			}

			// Only exact values 5, 25, 50 and 75 pick their own image. Every other value, such as
			// 60 or 100, falls through to the 100 image.
			if (mBatteryPowerPercent == 5) {
				mIvBattery.setImageResource(isPanelOpen ? R.drawable.img_battery_power_5_sel : R.drawable.img_battery_power_5_normal);
			} else if (mBatteryPowerPercent == 25) {
				mIvBattery.setImageResource(isPanelOpen ? R.drawable.img_battery_power_25_sel : R.drawable.img_battery_power_25_normal);
			} else if (mBatteryPowerPercent == 50) {
				mIvBattery.setImageResource(isPanelOpen ? R.drawable.img_battery_power_50_sel : R.drawable.img_battery_power_50_normal);
			} else if (mBatteryPowerPercent == 75) {
				mIvBattery.setImageResource(isPanelOpen ? R.drawable.img_battery_power_75_sel : R.drawable.img_battery_power_75_normal);
			} else {
				mIvBattery.setImageResource(isPanelOpen ? R.drawable.img_battery_power_100_sel : R.drawable.img_battery_power_100_normal);
			}
		}
	}

	public void onVoltagePercentChanged(int percent, boolean isCharging) {
		mIsCharging = isCharging;
		mBatteryPowerPercent = percent;
		// While recording in any mode other than 1, the container is hidden and the icon is not
		// refreshed. It is refreshed on the next call outside recording.
		if (mCameraMode != 1 && MVCameraClient.getInstance().isVideoShooting()) {
			mPanelContainer.setVisibility(View.GONE);
		} else {
			mPanelContainer.setVisibility(View.VISIBLE);
			refreshBatteryStatus();
		}
	}

	/**
	 * Stores the new mode, closes the adjust panels if the mode changed, then redraws the icon and
	 * button state and re-syncs the settings for the new mode.
	 */
	public void onCameraModeChange(int mode, int subMode) {
		mPreviousCameraMode = mCameraMode;
		mCameraMode = mode;
		mCameraSubmode = subMode;
		if (mPreviousCameraMode != mCameraMode && isAdjustPanelOpen()) {
			Util.viewsGone(mSettingPanel.panelView, mSettingPanel.exposureCompensationView, mSettingPanel.isoView,
					mSettingPanel.shutterTimeView, mSettingPanel.whiteBalanceView);
		}
		refreshBatteryStatus();
		refreshAdjustBtnStatus();
		refreshSettingParams();
	}

	/* Generate Views */

	private LinearLayout generateBatteryTextView() {
		// Width 0 with weight 1 gives each item an equal share of the row.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2);
		lp.weight = 1;
		LinearLayout ll = (LinearLayout) mInflater.inflate(R.layout.view_camera_battery_state_item, null);
		ll.setLayoutParams(lp);
		return ll;
	}

	/**
	 * Builds the main row once, in the fixed order wb, ev, iso, shutter. refreshSettingParams
	 * addresses ISO and shutter as children 2 and 3, so reordering these breaks it. The row starts
	 * GONE, and onAdjustClick toggles it open. Values are re-synced on every call.
	 */
	private void ensureSettingPanel() {
		if (null == mSettingPanel) {
			mSettingPanel = new SettingPanel();
			LinearLayout panelView = new LinearLayout(mContext);
			panelView.setGravity(Gravity.CENTER_VERTICAL);
			panelView.addView(generateSettingPanelTextView(R.string.wb, R.drawable.img_camera_setting_white_balance));
			panelView.addView(generateSettingPanelTextView(R.string.ev, R.drawable.img_camera_setting_exposure_compensation));
			panelView.addView(generateSettingPanelTextView(R.string.iso, R.drawable.img_camera_setting_iso));
			panelView.addView(generateSettingPanelTextView(R.string.shutter, R.drawable.img_camera_setting_shutter_time));
			panelView.setVisibility(View.GONE);
			mSettingPanel.panelView = panelView;
			mPanelContainer.addView(panelView, -1, mPanelHeight);
		}

		refreshSettingParams();
	}

	/**
	 * Nothing happens until the adjust row exists. In mode 0 the ISO and shutter buttons and their
	 * sub-panels are hidden. In other modes they are shown and synced from options 12 and 13. EV
	 * and white balance are then synced from the mode's option (3/1 for mode 0, 14/11 otherwise).
	 */
	private void refreshSettingParams() {
		if (mSettingPanel != null && mSettingPanel.panelView != null) {
			boolean isVideoMode = mCameraMode == 0;
			if (isVideoMode) {
				Util.viewsGone(mSettingPanel.panelView.getChildAt(2), mSettingPanel.panelView.getChildAt(3));
				Util.viewsGone(mSettingPanel.isoView, mSettingPanel.shutterTimeView);
			} else {
				Util.viewsVisible(mSettingPanel.panelView.getChildAt(2), mSettingPanel.panelView.getChildAt(3));
				onSettingItemChanged(12, false);
				onSettingItemChanged(13, false);
			}

			onSettingItemChanged(isVideoMode ? 3 : 14, false);
			onSettingItemChanged(isVideoMode ? 1 : 11, false);

			refreshEvSlideSelector();
			refreshShutterSlideSelector();
		}
	}

	/**
	 * The name resource id is both the initial text and the tag, so refreshSettingDisplay can find
	 * the button later even after its text changes to a value name. It is also the switch key in
	 * the click handler.
	 */
	private TextView generateSettingPanelTextView(final int nameResId, int tDrawable) {
		TextView tv = new TextView(mContext);
		tv.setGravity(Gravity.CENTER);
		tv.setCompoundDrawablePadding(ScreenUtils.dp2px(2));
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2);
		lp.weight = 1;
		tv.setMaxLines(1);
		tv.setTextSize(10);
		tv.setText(nameResId);
		tv.setTag(nameResId);
		Util.setTopDrawable(tv, tDrawable, 1.0f);
		tv.setTextColor(ContextCompat.getColor(mContext, R.color.fff_50_percent));
		tv.setLayoutParams(lp);

		tv.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				if (couldSendCmdAndShowToastIfNot()) {
					switch (nameResId) {
						case R.string.wb:
							onWhiteBalanceClick();
							break;
						case R.string.shutter:
							onShutterTimeClick();
							break;
						case R.string.iso:
							onIsoClick();
							break;
						case R.string.ev:
							onExposureCompensationClick();
							break;
					}
				}
			}
		});

		return tv;
	}

	private boolean isIntervalOrTimingShooting() {
		return MVCameraClient.isIntervalShooting() || MVCameraClient.isTimingShooting();
	}

	/**
	 * Returns false and shows a "please wait" toast during interval or timing shooting. Every
	 * setting click is gated on this.
	 */
	private boolean couldSendCmdAndShowToastIfNot() {
		boolean flag = true;
		if (isIntervalOrTimingShooting()) {
			flag = false;
			ToastUtil.toastShow(R.string.shoot_ing_pls_wait);
		}
		return flag;
	}

	/**
	 * refreshBatteryPanel creates the battery row if needed, so it is non-null before the toggle.
	 * Opening battery info closes every adjust view, which keeps the two panels exclusive. The
	 * icon and adjust button states are then redrawn because both depend on visibility.
	 */
	private void onBatteryClick() {
		refreshBatteryPanel();
		Util.toggleVisibleAndGone(mBatteryPanel.panelView);
		if (mSettingPanel != null) {
			Util.viewsGone(mSettingPanel.panelView, mSettingPanel.exposureCompensationView, mSettingPanel.isoView,
					mSettingPanel.shutterTimeView, mSettingPanel.whiteBalanceView);
		}
		refreshBatteryStatus();
		refreshAdjustBtnStatus();
	}

	/**
	 * Counts as open if the main row or any sub-panel is visible.
	 */
	private boolean isAdjustPanelOpen() {
		return mSettingPanel != null && Util.isAtLeastOneVisible(
				mSettingPanel.panelView, mSettingPanel.exposureCompensationView, mSettingPanel.isoView,
				mSettingPanel.shutterTimeView, mSettingPanel.whiteBalanceView);
	}

	private void refreshAdjustBtnStatus() {
		mIvAdjust.setSelected(isAdjustPanelOpen());
	}

	/**
	 * Any open adjust view (main row or sub-panel) is closed entirely. Otherwise the main row,
	 * which is GONE at that point, is toggled to visible. The battery row is always hidden first.
	 */
	private void onAdjustClick() {
		ensureSettingPanel();
		if (mBatteryPanel != null) {
			Util.viewsGone(mBatteryPanel.panelView);
		}

		if (isAdjustPanelOpen()) {
			Util.viewsGone(mSettingPanel.panelView, mSettingPanel.exposureCompensationView, mSettingPanel.isoView,
					mSettingPanel.shutterTimeView, mSettingPanel.whiteBalanceView);
		} else {
			Util.toggleVisibleAndGone(mSettingPanel.panelView);
		}

		refreshBatteryStatus();
		refreshAdjustBtnStatus();
	}

	/**
	 * The sub-panel is built once. Its buttons come from the uid-11 option's sub-options, and an
	 * icon is assigned by position 0 to 4.
	 */
	private void onWhiteBalanceClick() {
		if (mSettingPanel.whiteBalanceView == null) {
			View view = mInflater.inflate(R.layout.view_camera_setting_panel_params_scroll, null);
			TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
			tvTitle.setText(R.string.wb);
			Util.setTopDrawable(tvTitle, R.drawable.img_camera_setting_white_balance, 1.0F);

			final LinearLayout container = (LinearLayout) view.findViewById(R.id.ll_container);
			final SettingTreeNode imageTreeNode = getSettingTreeNodeByUid(11);
			final SettingTreeNode videoTreeNode = getSettingTreeNodeByUid(1);

			final SparseIntArray iconSelectorArr = new SparseIntArray(5);
			iconSelectorArr.put(0, R.drawable.selector_white_balance_auto);
			iconSelectorArr.put(1, R.drawable.selector_white_balance_outdoor);
			iconSelectorArr.put(2, R.drawable.selector_white_balance_overcast);
			iconSelectorArr.put(3, R.drawable.selector_white_balance_incandescent);
			iconSelectorArr.put(4, R.drawable.selector_white_balance_fluorescent);

			final int _dp3 = ScreenUtils.dp2px(3);
			if (imageTreeNode != null && imageTreeNode.subOptions != null) {
				for (int i = 0; i < imageTreeNode.subOptions.size(); ++i) {
					final int finalI = i;
					final SettingTreeNode node = imageTreeNode.subOptions.get(i);
					TextView tv = new TextView(mContext);
					tv.setTextSize(10);
					tv.setGravity(Gravity.CENTER);
					tv.setCompoundDrawablePadding(ScreenUtils.dp2px(2));
					ColorStateList colorStateList = ContextCompat.getColorStateList(mContext, R.color.selector_color_ns_fff_primary);
					tv.setTextColor(colorStateList);
					tv.setText(node.name);
					tv.setMaxLines(1);
					tv.setEllipsize(TextUtils.TruncateAt.MIDDLE);
					tv.setPadding(_dp3, 0, _dp3, 0);
					Util.setTopDrawable(tv, iconSelectorArr.get(i), 1.0f);
					container.addView(tv, new LinearLayout.LayoutParams(0, -2, 1f));
					tv.setOnClickListener(new View.OnClickListener() {
						@Override public void onClick(View v) {
							if (couldSendCmdAndShowToastIfNot()) {
								int childCount = mSettingPanel.whiteBalanceContainer.getChildCount();
								for (int childIndex = 0; childIndex < childCount; ++childIndex) {
									mSettingPanel.whiteBalanceContainer.getChildAt(childIndex).setSelected(finalI == childIndex);
								}
								// Only the parent option uid switches by mode (1 in mode 0,
								// otherwise 11). The sub-option uid always comes from the uid-11
								// list.
								SettingTreeNode treeNode = mCameraMode == 0 ? videoTreeNode : imageTreeNode;
								MVCameraClient.getInstance().setSettingOption(treeNode.uid, node.uid);
							}
						}
					});
				}
			}

			// Starts the new view GONE and wires its close icon.
			applySubPanelCloseListener(view);
			mSettingPanel.whiteBalanceView = view;
			mSettingPanel.whiteBalanceContainer = container;
			mPanelContainer.addView(view, -1, mPanelHeight);
		}

		// The button was clicked on the visible main row, so these toggles hide the row and show
		// this sub-panel.
		Util.toggleVisibleAndGone(mSettingPanel.panelView);
		Util.toggleVisibleAndGone(mSettingPanel.whiteBalanceView);

		refreshSettingParams();
	}

	/**
	 * Builds the EV slide sub-panel once. Its items are the uid-14 sub-option names, and a picked
	 * index is sent using the uid-14 list's node at that index.
	 */
	private void ensureExposureCompensationView() {
		if (mSettingPanel.exposureCompensationView == null) {
			final View view = mInflater.inflate(R.layout.view_camera_setting_panel_params_slide, null);
			TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
			tvTitle.setText(R.string.ev);
			Util.setTopDrawable(tvTitle, R.drawable.img_camera_setting_exposure_compensation, 1.0F);

			final SlideSelector selector = (SlideSelector) view.findViewById(R.id.slide_selector);

			final SettingTreeNode imageTreeNode = getSettingTreeNodeByUid(14);
			final SettingTreeNode videoTreeNode = getSettingTreeNodeByUid(3);

			if (imageTreeNode != null && imageTreeNode.subOptions != null) {
				List<Item> list = new ArrayList<>(imageTreeNode.subOptions.size());
				for (SettingTreeNode node : imageTreeNode.subOptions) {
					list.add(new Item(node.name));
				}
				selector.setData(list);

				selector.setOnItemSelectedListener(new OnDataListener() {
					@Override public void onItemSelected(int index) {
						SettingTreeNode treeNode = mCameraMode == 0 ? videoTreeNode : imageTreeNode;
						MVCameraClient.getInstance().setSettingOption(treeNode.uid, imageTreeNode.subOptions.get(index).uid);
					}

					// Runs once the selector has its data, so the current EV position and enabled
					// state can be applied.
					@Override public void onDataPrepared() {
						refreshSettingParams();
						refreshEvSlideSelector();
					}

					// Explains why the selector is disabled: shooting in progress, or otherwise
					// the toast asking to set ISO or shutter to auto.
					@Override public void onNotEnabled() {
						if (isIntervalOrTimingShooting()) {
							ToastUtil.toastShow(R.string.shoot_ing_pls_wait);
						} else {
							ToastUtil.toastShow(R.string.pls_set_iso_or_shutter_to_auto);
						}
					}
				});
			}

			applySubPanelCloseListener(view);
			mSettingPanel.exposureCompensationView = view;
			mSettingPanel.exposureCompensationSelector = selector;
			mPanelContainer.addView(view, -1, mPanelHeight);

			refreshEvSlideSelector();
		}
	}

	/**
	 * In mode 1, EV is enabled only if ISO or shutter sits at index 0 or has no match (-1), and no
	 * interval or timing shoot is running. For example, ISO index 2 with shutter index 0 enables
	 * it, while ISO 2 with shutter 3 disables it. Other modes always enable it.
	 */
	private void refreshEvSlideSelector() {
		if (mSettingPanel != null && mSettingPanel.exposureCompensationSelector != null) {
			boolean evEnabled;
			if (mCameraMode == 1) {
				int isoIndex = getSettingParamsIndex(12), shutterIndex = getSettingParamsIndex(13);
				evEnabled = (isoIndex <= 0 || shutterIndex <= 0) && !isIntervalOrTimingShooting();
			} else {
				evEnabled = true;
			}
			mSettingPanel.exposureCompensationSelector.setEnabled(evEnabled);
		}
	}

	/**
	 * The shutter selector is disabled during interval or timing shooting, whatever the mode.
	 */
	private void refreshShutterSlideSelector() {
		if (mSettingPanel != null && mSettingPanel.shutterTimeSelector != null) {
			boolean z = !isIntervalOrTimingShooting();
			mSettingPanel.shutterTimeSelector.setEnabled(z);
		}
	}

	private void onExposureCompensationClick() {
		ensureExposureCompensationView();
		Util.toggleVisibleAndGone(mSettingPanel.panelView);
		Util.toggleVisibleAndGone(mSettingPanel.exposureCompensationView);
		refreshSettingParams();
	}

	/**
	 * Builds the ISO sub-panel once, with one fixed-size circular button per uid-12 sub-option. A
	 * click marks that button selected and sends its uid under option 12.
	 */
	private void onIsoClick() {
		if (mSettingPanel.isoView == null) {
			View view = mInflater.inflate(R.layout.view_camera_setting_panel_params_scroll, null);
			TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
			tvTitle.setText(R.string.iso);
			Util.setTopDrawable(tvTitle, R.drawable.img_camera_setting_iso, 1.0F);

			LinearLayout container = (LinearLayout) view.findViewById(R.id.ll_container);

			final SettingTreeNode treeNode = getSettingTreeNodeByUid(12);
			int _dp48 = ScreenUtils.dp2px(32), _dp8 = ScreenUtils.dp2px(8);
			if (treeNode != null && treeNode.subOptions != null) {
				for (int i = 0; i < treeNode.subOptions.size(); ++i) {
					final int finalI = i;
					final SettingTreeNode node = treeNode.subOptions.get(i);
					TextView tv = new TextView(mContext);
					tv.setTextSize(10);
					tv.setGravity(Gravity.CENTER);
					tv.setBackgroundResource(R.drawable.selector_stroke_circle_50pfff_50p_primary_ns);
					tv.setTextColor(ContextCompat.getColor(mContext, R.color.fff_60_percent));
					tv.setText(node.name);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(_dp48, _dp48);
					lp.setMargins(_dp8, _dp8, _dp8, _dp8);
					container.addView(tv, lp);
					tv.setOnClickListener(new View.OnClickListener() {
						@Override public void onClick(View v) {
							if (couldSendCmdAndShowToastIfNot()) {
								int childCount = mSettingPanel.isoContainer.getChildCount();
								for (int childIndex = 0; childIndex < childCount; ++childIndex) {
									mSettingPanel.isoContainer.getChildAt(childIndex).setSelected(finalI == childIndex);
								}
								MVCameraClient.getInstance().setSettingOption(treeNode.uid, node.uid);
							}
						}
					});
				}
			}

			applySubPanelCloseListener(view);
			mSettingPanel.isoView = view;
			mSettingPanel.isoContainer = container;
			mPanelContainer.addView(view, -1, mPanelHeight);
		}

		Util.toggleVisibleAndGone(mSettingPanel.panelView);
		Util.toggleVisibleAndGone(mSettingPanel.isoView);
		refreshSettingParams();
	}

	/**
	 * Each sub-panel starts hidden. Its close icon toggles the main row and this panel, which
	 * swaps back to the main row when the sub-panel is the one open.
	 */
	private void applySubPanelCloseListener(final View view) {
		view.setVisibility(View.GONE);
		view.findViewById(R.id.iv_close_panel).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				Util.toggleVisibleAndGone(mSettingPanel.panelView);
				Util.toggleVisibleAndGone(view);
			}
		});
	}

	/**
	 * Scans every group of the settings tree for an option with this uid. The inner break stops
	 * only the inner loop, so a match in a later group replaces an earlier one. A miss caches
	 * null, but SparseArray.get cannot tell a stored null from a missing key, so a miss is
	 * searched again on every call.
	 */
	private SettingTreeNode getSettingTreeNodeByUid(int uid) {
		SettingTreeNode node = mSettingTreeNodeList.get(uid);
		if (node == null) {
			List<SettingTreeNode> groups;
			List<SettingTreeNode> options;

			node = null;

			groups = MVCameraDevice.getCameraSettings();

			for (SettingTreeNode groupNode : groups) {
				options = groupNode.subOptions;

				for (SettingTreeNode optionNode : options) {
					if (optionNode.uid == uid) {
						node = optionNode;
						break;
					}
				}
			}

			mSettingTreeNodeList.put(uid, node);
		}

		return node;
	}

	/**
	 * Builds the shutter slide sub-panel once from the uid-13 sub-options. A picked index is sent
	 * as that list's node uid.
	 */
	private void ensureShutterTimeView() {
		if (mSettingPanel.shutterTimeView == null) {
			View view = mInflater.inflate(R.layout.view_camera_setting_panel_params_slide, null);
			TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
			tvTitle.setText(R.string.shutter);
			Util.setTopDrawable(tvTitle, R.drawable.img_camera_setting_shutter_time, 1.0F);

			final SlideSelector selector = (SlideSelector) view.findViewById(R.id.slide_selector);

			final SettingTreeNode treeNode = getSettingTreeNodeByUid(13);
			if (treeNode != null && treeNode.subOptions != null) {

				List<Item> list = new ArrayList<>(treeNode.subOptions.size());
				for (SettingTreeNode node : treeNode.subOptions) {
					list.add(new Item(node.name));
				}

				selector.setData(list);

				selector.setOnItemSelectedListener(new OnDataListener() {
					@Override public void onItemSelected(int index) {
						MVCameraClient.getInstance().setSettingOption(treeNode.uid, treeNode.subOptions.get(index).uid);
					}

					@Override public void onDataPrepared() {
						refreshSettingParams();
						refreshShutterSlideSelector();
					}

					@Override public void onNotEnabled() {
						ToastUtil.toastShow(R.string.shoot_ing_pls_wait);
					}
				});
			}

			applySubPanelCloseListener(view);
			mSettingPanel.shutterTimeView = view;
			mSettingPanel.shutterTimeSelector = selector;
			mPanelContainer.addView(view, -1, mPanelHeight);
		}
	}

	private void onShutterTimeClick() {
		ensureShutterTimeView();
		Util.toggleVisibleAndGone(mSettingPanel.panelView);
		Util.toggleVisibleAndGone(mSettingPanel.shutterTimeView);
		refreshSettingParams();
	}

	/**
	 * Returns -1 because the root view is not inflated from a layout. inflateRootView takes it
	 * from the Activity instead.
	 */
	@Override public int getLayoutResId() {
		return -1;
	}

	/**
	 * Holds the battery row and its four items in display order: power, space, photo, video.
	 */
	private class BatteryPanel {
		LinearLayout panelView, viewLeftPower, viewLeftSpace, viewLeftPhoto, viewLeftVideo;
	}

	/**
	 * Holds the main adjust row, the four lazily created sub-panels, and the containers and
	 * selectors that the refresh methods update. Any field can be null until its panel is first
	 * opened.
	 */
	private class SettingPanel {
		LinearLayout panelView, isoContainer, whiteBalanceContainer;
		View exposureCompensationView, isoView, shutterTimeView, whiteBalanceView;
		SlideSelector exposureCompensationSelector, shutterTimeSelector;
	}
}
