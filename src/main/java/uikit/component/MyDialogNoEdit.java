/*
 * Wraps an Android Dialog whose layout has a title, a content text, a background view and two text
 * buttons. Its setters each return the same instance, so calls can be chained before show(). init
 * inflates the layout, sizes it to the screen width and wires every click handler once. The button
 * handlers read the dismiss flags and listener fields at click time, so setters called after
 * construction still take effect. Tapping the background dismisses the dialog unless
 * cancelAble(false) removes that handler, and the static helpers check for null before dismissing.
 */
package uikit.component;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.StringRes;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrinex.madv.R;

public class MyDialogNoEdit {
	public Dialog mDialog;
	public View dialog_bg;
	public TextView dialog_title;
	private LinearLayout titleLayout;
	public TextView dialog_content;
	public TextView negative;
	public TextView positive;
	/**
	 * Set through positive/negative; while null, a button click only dismisses, and only when its
	 * dismiss flag is true.
	 */
	protected View.OnClickListener mNegativeListener;
	protected View.OnClickListener mPositiveListener;
	/**
	 * Leaves the title and content texts from the layout in place; set them later with
	 * title/content.
	 */
	public MyDialogNoEdit(Context context){
		init(context, null, null);
	}
	public MyDialogNoEdit(Context context, String title, String content) {
		init(context, title, content);
	}
	/**
	 * Shared by both constructors; a title or content that Util.isNotEmpty rejects leaves the
	 * layout's own text unchanged.
	 */
	@SuppressWarnings("deprecation")
	protected void init(Context context, String title, String content){
		final View view = LayoutInflater.from(context).inflate(
				R.layout.dialog_no_edit, null);
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		mDialog = new Dialog(context, R.style.dialog_no_edit);
		mDialog.setContentView(view);
		mDialog.setCanceledOnTouchOutside(true);
		
		// The params are read only after setContentView, since the view was inflated with no
		// parent; the width is then forced to the display width in pixels.
		final ViewGroup.LayoutParams cursorParams = view.getLayoutParams();
		cursorParams.width = wm.getDefaultDisplay().getWidth();
		view.setLayoutParams(cursorParams);
		mDialog.getWindow().setWindowAnimations(R.style.dialogWindowAnim);
		titleLayout = (LinearLayout) view.findViewById(R.id.title_layout_no_text);
        titleLayout.setVisibility(View.VISIBLE);
		dialog_bg = view.findViewById(R.id.dialog_bg);
		dialog_title = (TextView) view.findViewById(R.id.dialog_title);
		dialog_content = (TextView) view.findViewById(R.id.dialog_content);
		if(Util.isNotEmpty(title))
			dialog_title.setText(title);
		if(Util.isNotEmpty(content))
			dialog_content.setText(content);
		dialog_bg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});
		negative = (TextView) view.findViewById(R.id.no_no_text);
		positive = (TextView) view.findViewById(R.id.yes_no_text);
		// The dismiss is requested before the listener is called, so with the flag true the
		// listener runs on a dialog that is already closing.
		negative.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mDismissOnNegativeClick) {
					mDialog.dismiss();
				}
				if (mNegativeListener != null) {
					mNegativeListener.onClick(v);
				}
			}
		});
		positive.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mDismissOnPositiveClick) {
					mDialog.dismiss();
				}
				if (mPositiveListener != null) {
					mPositiveListener.onClick(v);
				}
			}
		});

	}
	
	public static MyDialogNoEdit obtain(Context context){
		return new MyDialogNoEdit(context);
	}
	
	public MyDialogNoEdit title(final CharSequence title){
		dialog_title.setText(title);
		return this;
	}
	
	public MyDialogNoEdit enableContentClickableSpan(){
		if (dialog_content != null) {
			dialog_content.setMovementMethod(LinkMovementMethod.getInstance());
		}
		return this;
	}
	
	/**
	 * Resolves the string through the dialog's context, then takes the CharSequence path.
	 */
	public MyDialogNoEdit title(@StringRes int titleResId){
		return title(mDialog.getContext().getString(titleResId));
	}
	
	public MyDialogNoEdit titleGravity(final int gravity){
		dialog_title.setGravity(gravity);
		return this;
	}
	
	public MyDialogNoEdit content(final CharSequence content){
		dialog_content.setText(content);
		return this;
	}

	public MyDialogNoEdit content(@StringRes int contentResId){
		return content(mDialog.getContext().getString(contentResId));
	}

	public MyDialogNoEdit contentGravity(final int gravity){
		dialog_content.setGravity(gravity);
		return this;
	}
	/**
	 * Field initializers run before any constructor body, so both flags are already true when init
	 * wires the buttons; they are read again on each click.
	 */
	protected boolean mDismissOnPositiveClick = true;
	protected boolean mDismissOnNegativeClick = true;
	
	public MyDialogNoEdit positive(final View.OnClickListener listener){
		mPositiveListener = listener;
		return this;
	}
	
	public MyDialogNoEdit negative(final View.OnClickListener listener){
		mNegativeListener = listener;
		return this;
	}
	
	/**
	 * Sets the label first and then the listener; the single-argument overloads each change only
	 * one of the two.
	 */
	public MyDialogNoEdit positive(final CharSequence text, final View.OnClickListener listener){
		positive(text);
		return positive(listener);
	}
	
	public MyDialogNoEdit negative(final CharSequence text, final View.OnClickListener listener){
		negative(text);
		return negative(listener);
	}
	
	/**
	 * @param dismiss 点击确认按钮时是否dismiss dialog，默认为true
	 */
	public MyDialogNoEdit dismissOnPositiveClick(final boolean dismiss){
		mDismissOnPositiveClick = dismiss;
		return this;
	}
	
	/**
	 * @param dismiss 点击否定按钮时是否dismiss dialog，默认为true
	 */
	public MyDialogNoEdit dismissOnNegativeClick(final boolean dismiss){
		mDismissOnNegativeClick = dismiss;
		return this;
	}
	
	public MyDialogNoEdit positive(final CharSequence text){
		positive.setText(text);
		return this;
	}
	
	public MyDialogNoEdit negative(final CharSequence text){
		negative.setText(text);
		return this;
	}
	
	public MyDialogNoEdit positive(int strResId){
		return positive(mDialog.getContext().getString(strResId));
	}
	
	public MyDialogNoEdit negative(int strResId){
		return negative(mDialog.getContext().getString(strResId));
	}
	
	/**
	 * Applies the same setting to back-key cancel and to outside-touch cancel, then attaches or
	 * removes the background tap handler so a tap on dialog_bg follows it too.
	 */
	public MyDialogNoEdit cancelAble(final boolean cancelable){
		mDialog.setCancelable(cancelable);
		mDialog.setCanceledOnTouchOutside(cancelable);
		
		if(dialog_bg != null){
			//Dialog外点击是否消失
			if(cancelable){
				dialog_bg.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mDialog.dismiss();
					}
				});	
			}
			//如果false,点击空位也不消失
			else{
				dialog_bg.setOnClickListener(null);
			}
		}
		return this;
	}
	
	public void show(){
		mDialog.show();
	}
	
	public void dismiss(){
		mDialog.dismiss();
	}
	
	/**
	 * Dismisses only when isDialogShowing is true, so a null wrapper, a null Dialog or a hidden
	 * dialog is ignored.
	 */
	public static void dismissDialog(MyDialogNoEdit dialog){
		if(isDialogShowing(dialog)){
			dialog.mDialog.dismiss();
		}
	}
	
	public static boolean isDialogShowing(MyDialogNoEdit dialog){
		return dialog != null && dialog.mDialog != null && dialog.mDialog.isShowing();
	}

}
