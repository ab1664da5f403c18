package uikit.component;

import android.content.Context;
import android.view.View;

/**
 * Confirmation dialog on the dialog_no_edit layout. Callers set their own listeners on positive
 * and negative and dismiss the dialog themselves.
 */
public class MyDialog extends MyDialogNoEdit {

    public MyDialog(Context context, String title, String content) {
        super(context, title, content);
    }

    public MyDialog(Context context, String content) {
        super(context, null, content);
    }

    public MyDialog hideTitle(boolean hide) {
        ((View) dialog_title.getParent()).setVisibility(hide ? View.GONE : View.VISIBLE);
        return this;
    }

    public MyDialog hideCancel(boolean hide) {
        negative.setVisibility(hide ? View.GONE : View.VISIBLE);
        return this;
    }

    public MyDialog ok(String text) {
        positive.setText(text);
        return this;
    }

    /**
     * Null-safe; acts only while the dialog is showing.
     */
    public static void dismiss(MyDialog dialog) {
        dismissDialog(dialog);
    }
}
