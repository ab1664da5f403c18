/*
 * Wraps a Dialog that shows a fixed message and a percentage. The constructor inflates the layout,
 * sets the message and keeps the progress TextView so setProgress can update it later. Touching
 * outside does not cancel the dialog unless the setter changes that. show and dismiss pass
 * through, and dismiss does nothing when the dialog is not showing.
 */
package uikit.component;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zenrinex.madv.R;

public class DownloadProgressDialog {

    public Dialog mDialog;

    public TextView mProgressText;

    public DownloadProgressDialog(Context context, String message) {
        View contentView = LayoutInflater.from(context).inflate(R.layout.download_progress_view, null);

        TextView messageText = (TextView) contentView.findViewById(R.id.progress_message);
        messageText.setText(message);

        mProgressText = (TextView) contentView.findViewById(R.id.progress_text);

        mDialog = new Dialog(context, R.style.dialog);
        mDialog.setContentView(contentView);
        mDialog.setCanceledOnTouchOutside(false);
    }

    public void show() {
        mDialog.show();
    }

    public void setCanceledOnTouchOutside(boolean cancel) {
        mDialog.setCanceledOnTouchOutside(cancel);
    }

    public void setProgress(int progress) {
        // No clamping is done, so 42 shows "42%" and -5 shows "-5%".
        String content = String.valueOf(progress) + "%";
        mProgressText.setText(content);
    }

    public void dismiss() {
        if(mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }
}
