/*
 * Turns one camera setting node into a single row whose layout depends on the node's viewType.
 * Type 1 shows a seek bar over the sub-option uids. Type 4 is a navigation row. Every other type
 * shows the value currently selected for the option, read from the MVCameraClient singleton. Of
 * these, type 0 opens a value picker, type 3 asks for confirmation and then sends an action, and
 * type 2 shows plain text plus a firmware update check. Changes go back to the camera through
 * setSettingOption, and most actions are refused with a toast while video is being shot. The views
 * are found in onFinishInflate, which must run before bindData.
 */
package module.home.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import bootstrap.appContainer.AppStorageManager;

import com.zenrinex.madv.R;
import com.zenrinex.madv.connection.MVCameraClient;
import com.zenrinex.madv.model.MVCameraDevice;
import com.zenrinex.madv.model.SettingTreeNode;

import foundation.helper.SystemInfo;

import java.io.File;

import module.cameraconn.activity.CameraUpdateActivity;
import module.home.activity.AdjustCameraGyroActivity;
import module.home.activity.CameraSettingParamActivity;
import module.home.activity.CameraSettingWiFiActivity;

import uikit.component.MyDialog;
import uikit.component.ToastUtil;
import uikit.component.Util;
import uikit.component.base.BottomTextDialog;

public class SettingSubOptionView extends LinearLayout{

	/**
	 * Ends with a separator, so needUpdateFirmware can append the firmware file name directly.
	 */
	private String firmwareLocalPath = AppStorageManager.getDownloadDir()+ File.separator+"MadV"+File.separator+"download"+File.separator+"bin"+File.separator;
	
	private Context mContext;
	private LinearLayout mItemView;
	private TextView mItemText;
	private TextView mItemHint;
	private ImageView mItemMore;
	
	private LinearLayout mSeekbarView;
	private TextView mSeekbarText;
	private TextView mSeekbarHint;
	private SeekBar mSeekbar;
	
	private SettingTreeNode mOption;
	/**
	 * Tied to the main looper so the delayed toast in showActionDialog runs on the UI thread.
	 */
	private Handler mHandler;

	public SettingSubOptionView(Context context) {
		super(context);
		mContext = context;
		mHandler = new Handler(mContext.getMainLooper());
	}

	public SettingSubOptionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mHandler = new Handler(mContext.getMainLooper());
	}

	public SettingSubOptionView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		mContext = context;
		mHandler = new Handler(mContext.getMainLooper());
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// In the layout editor the lookups are skipped and every view field stays null.
		if(!isInEditMode()){
			init();
		}
	}

	private void init(){
		mItemView = (LinearLayout)findViewById(R.id.camera_setting_item_view);
		mItemText = (TextView)findViewById(R.id.camera_setting_item_text);
		mItemHint = (TextView)findViewById(R.id.camera_setting_item_hint);
		mItemMore = (ImageView)findViewById(R.id.camera_setting_item_more);
		
		mSeekbarView = (LinearLayout)findViewById(R.id.camera_setting_item_seekbar_view);
		mSeekbarText = (TextView)findViewById(R.id.camera_setting_item_seekbar_text);
		mSeekbar = (SeekBar)findViewById(R.id.camera_setting_item_seekbar);
		mSeekbarHint = (TextView)findViewById(R.id.camera_setting_item_seekbar_hint);
	}

	/**
	 * Expects a non-null node that has a non-empty subOptions list wherever it is indexed. Each
	 * branch sets the visibility of both the item row and the seek bar row, so rebinding the view
	 * to a node of another type switches its layout.
	 */
	public void bindData(SettingTreeNode data){
		mOption = data;
		mItemText.setGravity(Gravity.START);
		if(mOption.viewType == 1){
			mItemView.setVisibility(View.GONE);
			mSeekbarView.setVisibility(View.VISIBLE);
			mSeekbarText.setText(mOption.name);

			SettingTreeNode selectedParamNode = MVCameraClient.getInstance().getSelectedParamOfOption(mOption.uid);
			if(selectedParamNode == null){
				// With no selection known to the client, the middle sub-option is used. For
				// example, five sub-options give index 5/2 = 2.
				selectedParamNode = mOption.subOptions.get(mOption.subOptions.size()/2);
			}

			//获取选项值的最大值和最小值
			int min = Integer.MAX_VALUE;
			int max = Integer.MIN_VALUE;
			for(SettingTreeNode paramNode : mOption.subOptions){
				if(paramNode.uid > max){
					max = paramNode.uid;
				}
				if(paramNode.uid < min){
					min = paramNode.uid;
				}
			}

			mSeekbarHint.setText(""+selectedParamNode.name);
			mSeekbar.setMax(max-min);
			mSeekbar.setProgress(selectedParamNode.uid - min);
			mSeekbar.setEnabled(true);
			// Option 14 is made read-only when options 12 and 13 both have a selected uid other
			// than 0.
			if(mOption.uid == 14){
				SettingTreeNode isoNode = MVCameraClient.getInstance().getSelectedParamOfOption(12);
				SettingTreeNode exNode = MVCameraClient.getInstance().getSelectedParamOfOption(13);
				if(isoNode != null && exNode != null){
					if(isoNode.uid != 0 && exNode.uid != 0){
						mSeekbar.setEnabled(false);
					}
				}
			}

			// The listener needs a final copy because min is reassigned inside the loop.
			final int MIN = min;
			mSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// A value is applied only when the thumb is released. onProgressChanged is
					// empty, so the hint does not follow the drag.
					if(MVCameraClient.getInstance().isVideoShooting()){
						//录制视频时不允许设置，同时回复之前的值
						SettingTreeNode selectedParamNode = MVCameraClient.getInstance().getSelectedParamOfOption(mOption.uid);
						if(selectedParamNode == null){
							selectedParamNode = mOption.subOptions.get(mOption.subOptions.size()/2);
						}

						// The bar snaps back to the client's current value, or to the middle
						// fallback, so it does not show a value the camera never received.
						mSeekbar.setProgress(selectedParamNode.uid - MIN);
						ToastUtil.toastShow(mContext, R.string.shoot_ing_pls_wait);
					}
					else{
						// Turns the position back into a uid. For example, progress 2 plus MIN 3
						// gives 5.
						int paramMsgID = seekBar.getProgress() + MIN;
						SettingTreeNode selectedParamNode = mOption.findSubOptionByMsgID(paramMsgID);
						mSeekbarHint.setText(""+selectedParamNode.name);
						MVCameraClient.getInstance().setSettingOption(mOption.uid, selectedParamNode.uid);
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				}
			});
		}
		else if(mOption.viewType == 4){
			mItemView.setVisibility(View.VISIBLE);
			mSeekbarView.setVisibility(View.GONE);
			mItemText.setText(mOption.name);
			mItemHint.setVisibility(View.GONE);
			mItemMore.setVisibility(View.VISIBLE);
			
			// Only options 20 and 29 get a click listener in this branch.
			if(mOption.uid == 20){
				mItemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(MVCameraClient.getInstance().isVideoShooting()){
							//录制视频时不允许设置
							ToastUtil.toastShow(mContext, R.string.shoot_ing_pls_wait);
						}
						else{
							Intent intent = new Intent(mContext, CameraSettingWiFiActivity.class);
							mContext.startActivity(intent);
						}
					}
				});
			}
			else if(mOption.uid == 29){
				mItemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(MVCameraClient.getInstance().isVideoShooting()){
							//录制视频时禁止访问
	        				ToastUtil.toastShow(R.string.shoot_ing_pls_wait);
	        			}
	        			else{
	        				Intent intent = new Intent(mContext, AdjustCameraGyroActivity.class);
							mContext.startActivity(intent);
	        			}
	 			}
			});
		}
	}
		else{
			mItemView.setVisibility(View.VISIBLE);
			mSeekbarView.setVisibility(View.GONE);
			mItemText.setText(mOption.name);
			mItemHint.setVisibility(View.VISIBLE);
			// Clears the red dot that option 32 may have set on an earlier bind.
			mItemHint.setCompoundDrawables(null, null, null, null);

			SettingTreeNode subNode = MVCameraClient.getInstance().getSelectedParamOfOption(mOption.uid);
			if(subNode != null){
				mItemHint.setText(subNode.name);
			}
			else{
				mItemHint.setText("");
			}

			if(mOption.viewType == 0){
				// The picker opens only when there is more than one value to choose from. The
				// whole node is passed as the "data" extra.
				if(mOption.subOptions.size() > 1){
					mItemMore.setVisibility(View.VISIBLE);
					mItemView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(mContext, CameraSettingParamActivity.class);
							intent.putExtra("data", mOption);
							mContext.startActivity(intent);
						}
					});
				}
				else{
					mItemMore.setVisibility(View.GONE);
					mItemView.setOnClickListener(null);
				}
			}
			else if(mOption.viewType == 3){
				mItemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						showActionDialog();
					}
				});

				if(mOption.uid == 21){//SDCARD/MicroSD
					// Reads the selected value for option 21 again to fill the hint.
					SettingTreeNode sdNode = MVCameraClient.getInstance().getSelectedParamOfOption(mOption.uid);
					if(subNode != null){
						mItemHint.setText(sdNode.name);
					}
				}
			}
			else if(mOption.viewType == 2){
				//单纯的文本显示，例如版本号
				mItemMore.setVisibility(View.GONE);
				// Only option 32 stays clickable. A red dot appears to the left of the hint when
				// needUpdateFirmware reports an update.
				if(mOption.uid == 32){
					if(needUpdateFirmware()){
						mItemHint.setCompoundDrawablesWithIntrinsicBounds(R.drawable.shape_circle_red_5dp, 0, 0, 0);
					}
					mItemView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							checkCameraUpdate();
						}
					});
				}
				else{
					mItemView.setOnClickListener(null);
				}
			}
		}
	}
	/*
	 * below method is for checking the fw on APP is newer than camera device and its file exists or not
	 */
	private boolean needUpdateFirmware()
	{
		// Returns true only when a camera is connected, both version strings are non-empty, and
		// compareVersion ranks the local version above the camera's. The firmware file named by
		// SystemInfo must also exist under firmwareLocalPath.
		boolean ret = false;
		MVCameraDevice connectingCamera = MVCameraClient.getInstance().connectingCamera();
		if(null != connectingCamera)
		{
			Context context = getContext();
			String cam_version = connectingCamera.getFirmwareVersion();
			String local_version = SystemInfo.getLocalVersionName(context);
			if(Util.isAllNotEmpty(local_version,cam_version) && Util.compareVersion(local_version, cam_version) > 0)
			{
				String fw_file_name = SystemInfo.getLocalFWFileName(mContext);
				String filePath = firmwareLocalPath + fw_file_name;
				File file = new File(filePath);
				if(file.exists())
				{
					ret = true;
				}
			}
		}
		return ret;
	}

	private void checkCameraUpdate() {
		// The check runs again on click, so nothing happens if the camera or the file changed
		// since bind.
		if(needUpdateFirmware()) {

			final Context context = getContext();
			BottomTextDialog.obtain(context).content(R.string.hard_update_message)
					.title(R.string.system_remider_text)
					.positive(R.string.update_confirm2)
					.negative(R.string.update_cancel)
					.positive(new View.OnClickListener() {

								  @Override
								  public void onClick(View v) {
									  MVCameraClient cameraClient = MVCameraClient.getInstance();
									  // Refused when the battery is below 50 percent or while
									  // shooting. Otherwise the local version is passed to the
									  // update screen under "VERSION_KEY".
									  if (cameraClient.getVoltagePercent() < 50) {
										  ToastUtil.toastShow(context, R.string.hard_update_low_voltage);
									  } else if (MVCameraClient.getInstance().isVideoShooting()) {
										  ToastUtil.toastShow(context, R.string.shoot_ing_pls_wait);
									  } else {
										  String firmwareVersion = SystemInfo.getLocalVersionName(context);
										  Intent updateIntent = new Intent(context, CameraUpdateActivity.class);
										  updateIntent.putExtra("VERSION_KEY", firmwareVersion);
										  context.startActivity(updateIntent);
										  // Closes the hosting settings screen after the update
										  // screen starts, so going back does not return to it.
										  if(context instanceof  Activity) {
											  ((Activity)context).finish();
										  }
									  }
								  }
							  })
					.show();
		}
	}

	private void showActionDialog(){
		// The prompt is the option's name followed by a full-width question mark.
		final MyDialog mDialog = new MyDialog(mContext, mOption.name+"？");
		mDialog.positive.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog closes first, whatever the outcome of the action below.
				mDialog.dismiss();

				if(MVCameraClient.getInstance().isVideoShooting()){
					//录制视频时不允许设置
					ToastUtil.toastShow(mContext, R.string.shoot_ing_pls_wait);
				}
				else if(mOption.uid == 21){//SDCARD/MicroSD
                    // Option 21 is sent only while the client reports a mounted SD card.
                    if(!MVCameraClient.getInstance().isSDCardMounted()){
                        ToastUtil.toastShow(mContext, R.string.hard_update_no_sdcard);
                    }
                    else {
						// These actions are sent with parameter 0.
						MVCameraClient.getInstance().setSettingOption(mOption.uid, 0);
                    }
				}
				else if(mOption.uid == 27){
					MVCameraClient.getInstance().setSettingOption(mOption.uid, 0);
				}
				else if(mOption.uid == 33){
					MVCameraClient.getInstance().setSettingOption(mOption.uid, 0);
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							// mOption is checked again because bindData may have rebound this view
							// to another node during the 1000 ms delay.
							if(mOption.uid == 33){
								ToastUtil.toastShow(mContext, R.string.madv_setting_reset_to_original_success);
							}
						}
					}, 1000);
				}
			}
		});
		mDialog.negative.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});
		mDialog.show();
	}
}
