package plugin.debug;

import android.content.Context;

import bootstrap.appContainer.EnviromentConfig;

import foundation.activeandroid.DatabaseHelper;
import foundation.activeandroid.util.Log;

/**
 * Debug aid for development and mock-server builds: turns on the app log and records which
 * backend and database the build uses.
 */
public class ElephantDebuger {
    private static final String TAG = "ElephantDebuger";

    public void showBug(Context context) {
        Log.setEnabled(true);
        Log.d(TAG, "environment " + EnviromentConfig.environment() + ", service " + EnviromentConfig.serviceUrl()
                + ", database " + DatabaseHelper.getDbName(context) + " v" + DatabaseHelper.getDbVersion(context));
    }
}
