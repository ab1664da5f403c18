/*
 * Shows a loading dialog with a looping frame animation and an optional message, and outside
 * touches do not close it. Callers can create it directly, or use the static factories that return
 * only the raw Dialog. showDialog stores a new instance in an ObjWrapper only when its obj is
 * empty, and LoadingDialogProxy creates and shows one in its constructor. show starts the
 * animation only when the dialog was hidden, and dismiss stops it only when it was showing, so
 * repeated calls do nothing.
 */
package uikit.component;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrinex.madv.R;
import com.zenrinex.madv.common.UiThreadExecutor;

import foundation.fds.ObjWrapper;

/**
 * 图片帧动画加载提示框
 */
public class MyProgressDialog {
	public Dialog mDialog;
	private TextView dialogText;
	private AnimationDrawable animationDrawable = null;
	
	public MyProgressDialog(Context context){
		final View view = LayoutInflater.from(context).inflate(
				R.layout.progress_view, null);
		this.dialogText = (TextView)view.findViewById(R.id.progress_message);
		ImageView loadingImage = (ImageView)view.findViewById(R.id.progress_view);
		loadingImage.setImageResource(R.drawable.loading_animation);
		animationDrawable = (AnimationDrawable) loadingImage.getDrawable();
		animationDrawable.setOneShot(false);	//通过循环的方式显示动画
		// This constructor starts the animation before show; the message constructor leaves that
		// to show.
		animationDrawable.start();
		mDialog = new Dialog(context, R.style.dialog);
        mDialog.setContentView(view);
        mDialog.setCanceledOnTouchOutside(false);
	}
	
	public MyProgressDialog(Context context, String message){
		final View view = LayoutInflater.from(context).inflate(
				R.layout.progress_view, null);
		this.dialogText = (TextView)view.findViewById(R.id.progress_message);
		this.dialogText.setText(message);
		ImageView loadingImage = (ImageView)view.findViewById(R.id.progress_view);
		loadingImage.setImageResource(R.drawable.loading_animation);
		animationDrawable = (AnimationDrawable) loadingImage.getDrawable();
		animationDrawable.setOneShot(false);	//通过循环的方式显示动画
		mDialog = new Dialog(context, R.style.dialog);
        mDialog.setContentView(view);
        mDialog.setCanceledOnTouchOutside(false);	//点击dialog以外的区域Dialog不消失
	}
	
	/**
	 * Returns only the Dialog, so the wrapper's show and dismiss, which start and stop the
	 * animation, are out of reach.
	 */
	public static Dialog getProgressDialog(Context context){
		MyProgressDialog mProDialog = new MyProgressDialog(context);
		return mProDialog.mDialog;
	}

	public static Dialog getProgressDialog(Context context, String text){
		MyProgressDialog mProDialog = new MyProgressDialog(context, text);
		return mProDialog.mDialog;
	}

	public MyProgressDialog show(){
		if (!mDialog.isShowing()){
			mDialog.show();
			animationDrawable.start();		//显示dialog之后启动加载动画
		}
		return this;
	}
	
	public boolean isShowing(){
		return mDialog != null && mDialog.isShowing(); 
	}

	public MyProgressDialog setDialogText(String message){
		this.dialogText.setText(message);
		return this;
	}
	
	public MyProgressDialog setCanceledOnTouchOutside(boolean cancel){
	    mDialog.setCanceledOnTouchOutside(cancel);
        return this;
	}
	
	public MyProgressDialog setCancelable(boolean cancelable){
        mDialog.setCancelable(cancelable);
        return this;
    }
	
	public void dismiss(){
		if (mDialog.isShowing()) {
			mDialog.dismiss();
			animationDrawable.stop();
		}
	}
	
	public static void dismiss(MyProgressDialog dialog){
		if( dialog != null && dialog.isShowing() )
			dialog.dismiss();
	}
	
	/**
	 * Does nothing when the wrapper is null, show is false or obj is already set. obj keeps the
	 * instance after dismissDialog, so a later call with the same wrapper does not create a second
	 * dialog.
	 */
	public static void showDialog(ObjWrapper<MyProgressDialog> dialogWrapper, Context context, boolean show, boolean cancelAble){
	    if(dialogWrapper != null){
	        if(show && dialogWrapper.obj == null){
                dialogWrapper.obj = new MyProgressDialog(context);
                dialogWrapper.obj.setCancelable(cancelAble);
                dialogWrapper.obj.show();
            }
	    }
	}
	
	/**
	 * Dismisses through the null-safe static dismiss and leaves obj assigned.
	 */
	public static void dismissDialog(ObjWrapper<MyProgressDialog> dialogWrapper){
        if(dialogWrapper != null && dialogWrapper.obj != null){
            dismiss(dialogWrapper.obj);
        }
    }
	
	public static void dismiss(LoadingDialogProxy dialogProxy){
	    if(dialogProxy != null) dialogProxy.dismiss();
	}
	
	/**
	 * The wrapper exists only when show was true; with show false, dismiss finds a null wrapper
	 * and does nothing.
	 */
	public static class LoadingDialogProxy{
	    private ObjWrapper<MyProgressDialog> dialogWrapper;
	    
	    public LoadingDialogProxy(Context context, boolean cancelAble,boolean show){
	        if(show){
	            dialogWrapper = new ObjWrapper<MyProgressDialog>();
	            dialogWrapper.obj = new MyProgressDialog(context);
	            dialogWrapper.obj.setCancelable(cancelAble);
	            dialogWrapper.obj.show();
	        }
	    }
	    
	    /**
	     * Defaults to a dialog that the back key cannot cancel.
	     */
	    public LoadingDialogProxy(Context context, boolean show){
	        this(context,false, show);
	    }
	    
	    public void dismiss(){
            // The dismissal is handed to UiThreadExecutor.runTask with an empty name and a zero
            // delay argument, and the null checks run inside the task.
            UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    if(dialogWrapper != null && dialogWrapper.obj != null){
                        dialogWrapper.obj.dismiss();
                    }
                }
            }, 0L);
        }
	}
}
