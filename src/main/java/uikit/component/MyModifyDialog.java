/*
 * Builds a dialog with a title, an optional EditText and two text buttons, and exposes the views
 * as public fields so callers set texts and click handlers themselves. The three-argument
 * constructor sizes the content to the display width, adds the window animation, puts the hint in
 * the edit field and dismisses on a background tap. The two-argument constructor hides the edit
 * field and skips those steps. show and dismiss forward to the Dialog.
 */
package uikit.component;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.zenrinex.madv.R;

public class MyModifyDialog {
	public Dialog mDialog;
	/**
	 * Assigned only by the three-argument constructor; it stays null with the two-argument one.
	 */
	private View bg;
	public TextView dialog_title;
	public EditText dialog_message;
	public TextView negative;
	public TextView positive;
	public View line;
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public MyModifyDialog(Context context, String title, String hint) {
		final View view = LayoutInflater.from(context).inflate(
				R.layout.dialog_modify_layout, null);
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		mDialog = new Dialog(context, R.style.dialog_usermodify);
		mDialog.setContentView(view);
		mDialog.setCanceledOnTouchOutside(true);
		
		// Read after setContentView has given the parentless view its params; the width becomes
		// the display width in pixels.
		final ViewGroup.LayoutParams cursorParams = view.getLayoutParams();
		cursorParams.width = wm.getDefaultDisplay().getWidth();
		view.setLayoutParams(cursorParams);
		mDialog.getWindow().setWindowAnimations(R.style.dialogWindowAnim);
		
		dialog_title = (TextView)view.findViewById(R.id.dialog_title);
		line = view.findViewById(R.id.line);
		bg = view.findViewById(R.id.dialog_bg);
		dialog_title.setText(title);
		dialog_message = (EditText)view.findViewById(R.id.dialog_message);
		dialog_message.setHint(hint);
		// No click handlers are attached to the buttons here; callers set them on positive and
		// negative.
		positive = (TextView) view.findViewById(R.id.yes);
		negative = (TextView) view.findViewById(R.id.no);
		bg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});
		
	}

	/**
	 * Keeps the default content width and window animation, and adds no background tap handler.
	 */
	public MyModifyDialog(Context context, String title) {
		final View view = LayoutInflater.from(context).inflate(
				R.layout.dialog_modify_layout, null);
		mDialog = new Dialog(context, R.style.dialog_usermodify);
		mDialog.setContentView(view);
		mDialog.setCanceledOnTouchOutside(true);
		dialog_title = (TextView)view.findViewById(R.id.dialog_title);
		line = view.findViewById(R.id.line);
		dialog_title.setText(title);
		dialog_message = (EditText)view.findViewById(R.id.dialog_message);
		dialog_message.setVisibility(View.GONE);
		positive = (TextView) view.findViewById(R.id.yes);
		negative = (TextView) view.findViewById(R.id.no);
	}
	
	public void show(){
		mDialog.show();
	}
	
	public void dismiss(){
		mDialog.dismiss();
	}
	

}
