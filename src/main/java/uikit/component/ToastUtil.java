/*
 * Shows toasts from any thread by posting messages to a Handler bound to the main looper, so all
 * toast work for these messages runs on the UI thread. The handler keeps at most one custom
 * ToastView in a static field and cancels the previous one before showing the next. Resource-id
 * toasts resolve through sResources when it is set, and otherwise pass the id on to ToastView. The
 * filter-name and sub-mode overlays build an AnimationToast directly on the calling thread.
 * cancel() dismisses both kinds.
 */
package uikit.component;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import bootstrap.appContainer.AppConst;
import bootstrap.appContainer.ElephantApp;

import com.zenrinex.madv.R;

public class ToastUtil {
    private static final int MsgShowText = 0;
    private static final int MsgShowTextWithResID = 1;
    private static final int MsgShowFilterName = 2;
    private static final int MsgShowSubMode = 3;
    private static final int MsgCancel = 4;
    private static final int MsgShowSystemToast = 5;

    /**
     * Optional; while null, the resource-id messages hand the raw id to ToastView instead of a
     * resolved string.
     */
    private static Resources sResources;

    public static void setResources(Resources aResources){
        sResources=aResources;
    }
    private static ToastView toast;
    private static AnimationToast mToastHelper;
    
    private static Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {

        	switch(msg.what){
	        	case MsgShowText:
	        	{
		            String text = (String) msg.obj;
		            // Text that Util.isEmpty reports as empty is ignored and leaves any toast
		            // already showing untouched.
		            if (!Util.isEmpty(text)) {
		                if (toast != null)
		                    toast.cancel();
		                toast = new ToastView(ElephantApp.getInstance().getApplicationContext(),text);
		                toast.setGravity(Gravity.CENTER, 0, 0);
		                toast.show();
		            }
	        	}
		        break;
	        	case MsgShowTextWithResID:
	        	{
	        		if (toast != null)
	                    toast.cancel();
	        		
	        		if(sResources!=null){
	            		// The resource id travels in arg1 because obtainMessage's int slots avoid
	            		// boxing.
	            		String cmsg=sResources.getString(msg.arg1);
	        			toast = new ToastView(ElephantApp.getInstance().getApplicationContext(), cmsg);
	            		} 
	        		else{
		        		toast = new ToastView(ElephantApp.getInstance().getApplicationContext(), msg.arg1);
	        		}
	        		
	                toast.setGravity(Gravity.CENTER, 0, 0);
	                toast.show();
	        	}
	            break;
	        	case MsgCancel:
	        	{
	        		// Both static references are nulled so later shows don't cancel objects that
	        		// are already gone.
	        		if (toast != null) {
						toast.cancel();
						toast = null;
					}

					if (mToastHelper != null) {
						mToastHelper.dismiss();
						mToastHelper = null;
					}
	        	}
	        	break;
	        	case MsgShowSystemToast:
				{
					// arg1 carries the Toast duration; these toasts are not stored, so the cancel
					// message cannot dismiss them.
					Toast t = Toast.makeText(ElephantApp.getInstance().getApplicationContext(), (CharSequence)msg.obj, msg.arg1);
					t.show();
				}
					break;
        		default:
        			break;
        	}
    	}
    };

    /**
     * 以Handler的方式进行消息投递 在不同的线程中都可进行Toast提示
     */
    public static void toastShow(Context context, String text) {
        // The context argument goes unused; the handler always builds the toast from the
        // application context.
        handler.sendMessage(handler.obtainMessage(MsgShowText, 0, 0, text));
    }

    public static void toastShow(Context context, int resId) {
        handler.sendMessage(handler.obtainMessage(MsgShowTextWithResID, resId, 0, null));
    }
    public static void toastShow(String text) {
        handler.sendMessage(handler.obtainMessage(MsgShowText, 0, 0, text));
    }
    
    public static void showToastIfDebugMode(String text) {
    	// Shows only when AppConst.DEBUG is true and does nothing otherwise.
    	if(AppConst.DEBUG) {
			toastShow(text);
		}
	}
        
    public static void toastShow(int resId) {
    	 handler.sendMessage(handler.obtainMessage(MsgShowTextWithResID, resId, 0, null));
    }

    public static void toastShowFilterName(Context context, String title, String description) {
        // Runs on the caller's thread, not via the handler. The context must be an Activity
        // because of the cast for the decor view. Any previous overlay is cancelled first, and the
        // two text lines get the title and the description.
        if(mToastHelper!=null){
            mToastHelper.cancel();
        }
        View view = LayoutInflater.from(context).inflate(R.layout.filter_toast_view, null);
        TextView title_en_text = (TextView) view.findViewById(R.id.filter_toast_text_en);
        TextView title_zh_text = (TextView) view.findViewById(R.id.filter_toast_text_zh);
        title_en_text.setText(title);
        title_zh_text.setText(description);
        mToastHelper=new AnimationToast(context);
        mToastHelper.setDuration(Toast.LENGTH_SHORT);
        mToastHelper.setView(view);
        mToastHelper.setParent(((Activity) context).getWindow().getDecorView());
        mToastHelper.setAnimation(R.style.ToastAnimation);
        mToastHelper.show();
    }

    public static void toastShowSubMode(Context context,String title){
        if(mToastHelper!=null){
            mToastHelper.cancel();
        }
        View view = LayoutInflater.from(context).inflate(R.layout.filter_toast_view, null);
        TextView title_en_text = (TextView) view.findViewById(R.id.filter_toast_text_en);
        TextView title_zh_text = (TextView) view.findViewById(R.id.filter_toast_text_zh);
        title_en_text.setText(title);
        // Same overlay as the filter-name toast, with the second line emptied and a long duration.
        title_zh_text.setText("");
        mToastHelper=new AnimationToast(context);
        mToastHelper.setDuration(Toast.LENGTH_LONG);
        mToastHelper.setView(view);
        mToastHelper.setParent(((Activity) context).getWindow().getDecorView());
        mToastHelper.setAnimation(R.style.ToastAnimation);
        mToastHelper.show();
    }

    public static void cancel() {
        handler.sendMessage(handler.obtainMessage(MsgCancel, 0, 0, null));
    }

	public static void showSystemToast(Context context, CharSequence text, int duration) {
		handler.sendMessage(handler.obtainMessage(MsgShowSystemToast, duration, 0, text));
	}

	public static void showSystemToast(Context context, int resId, int duration) {
		// The text is resolved on the caller's thread from the given context, and only the
		// resolved text is posted.
		CharSequence text = context.getText(resId);
		handler.sendMessage(handler.obtainMessage(MsgShowSystemToast, duration, 0, text));
	}


}
