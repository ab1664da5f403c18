/*
 * Shows a bottom text dialog saying that storage access was refused, with a settings button and a
 * cancel button. The settings button opens this app's details page in system settings, where the
 * permission can be turned on. The dialog is built through the chained BottomTextDialog builder,
 * and the click listener is passed in with the positive button.
 */
package module.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import com.zenrinex.madv.R;

import uikit.component.base.BottomTextDialog;

public class DialogUtil {

    /**
     * Explains that storage access was refused and offers the app's system settings page.
     */
    public static void showStoragePermissionDenyDialog(final Context context) {
        BottomTextDialog.obtain(context)
                .content(R.string.madv_helper_storage_message)
                .title(R.string.system_remider_text)
                .positive(R.string.madv_helper_setting)
                .negative(R.string.madv_helper_cancel)
                .positive(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // The package: scheme Uri tells the settings screen which app's details to
                        // show.
                        intent.setData(Uri.parse("package:" + context.getPackageName()));
                        context.startActivity(intent);
                    }
                }).show();
    }
}
