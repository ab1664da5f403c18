/*
 * A yes/no dialog built on MyDialogNoEdit that inflates its own update_dialog layout. It has a
 * visible title row and a message whose links can be tapped. The init override builds the Dialog
 * and wires both buttons to the parent's dismiss flags and listener fields. The fluent setters
 * then change the views that init created.
 */
package module.home.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrinex.madv.R;

import uikit.component.MyDialogNoEdit;

public class UpdateDialog extends MyDialogNoEdit {

    /**
     * Public, so callers can style or replace the message view directly.
     */
    public TextView dialog_message;
    private LinearLayout titleLayout;

    public UpdateDialog(Context context) {
        super(context);
    }

    public UpdateDialog(Context context, String title, String message) {
        super(context, title, message);
    }

    /**
     * Uses the one-argument constructor, so the title and message are set afterwards through calls
     * such as message().
     */
    public static UpdateDialog obtain(Context context){
        return new UpdateDialog(context);
    }

    @Override
    protected void init(Context context, String title, String message) {

        View view = LayoutInflater.from(context).inflate(R.layout.update_dialog, null);
        mDialog = new Dialog(context, R.style.dialog);
        mDialog.setContentView(view);
        // Tapping outside the dialog closes it.
        mDialog.setCanceledOnTouchOutside(true);

        titleLayout = (LinearLayout) view.findViewById(R.id.title_layout);
        titleLayout.setVisibility(View.VISIBLE);

        dialog_title = (TextView) view.findViewById(R.id.dialog_title);
        dialog_title.setText(title);
        dialog_message = (TextView) view.findViewById(R.id.dialog_message);
        dialog_message.setVisibility(View.VISIBLE);
        // Makes link spans in the message clickable. The transparent highlight hides the colour
        // flash when a link is tapped.
        dialog_message.setMovementMethod(LinkMovementMethod.getInstance());
        dialog_message.setHighlightColor(Color.TRANSPARENT);
        dialog_message.setText(message);

        positive = (TextView) view.findViewById(R.id.yes);
        negative = (TextView) view.findViewById(R.id.no);

        positive.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dismiss step comes before the optional listener and is controlled by the
                // parent's flag. The negative button follows the same order.
                if (mDismissOnPositiveClick)
                    mDialog.dismiss();
                if (mPositiveListener != null)
                    mPositiveListener.onClick(v);
            }
        });
        negative.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mDismissOnNegativeClick)
                    mDialog.dismiss();
                if (mNegativeListener != null)
                    mNegativeListener.onClick(v);

            }
        });
    }

    public void setPositiveText(String text) {
        // TextUtils.isEmpty is true for null as well, so null or empty text keeps the label from
        // the layout.
        if (!TextUtils.isEmpty(text))
            positive.setText(text);
    }

    public void setNegativeText(String text) {
        if (!TextUtils.isEmpty(text))
            negative.setText(text);
    }

    public UpdateDialog message(CharSequence message) {
        dialog_message.setText(message);
        return this;
    }

    public UpdateDialog message(int resId) {
        // The string is resolved through the dialog's own context.
        return message(mDialog.getContext().getString(resId));
    }

    public UpdateDialog showTitle(boolean show) {
        // GONE removes the whole title row from the layout rather than leaving blank space.
        titleLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        return this;
    }
}
