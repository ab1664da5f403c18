/*
 * Prepares preferences and the ActiveAndroid database at app start and disposes the database on
 * terminate. When the helper reports a database version newer than the stored one, the old
 * database is deleted before initialization.
 */
package foundation.activeandroid.app;

import android.content.Context;
import android.content.SharedPreferences;

import foundation.activeandroid.ActiveAndroid;
import foundation.activeandroid.DatabaseHelper;
import foundation.helper.SystemInfo;

public class Application extends android.app.Application {

    public SharedPreferences shared;
    public SharedPreferences.Editor editor;

    @Override
    public void onCreate() {
        super.onCreate();
        shared = getSharedPreferences("DB", Context.MODE_PRIVATE);
        editor = shared.edit();
        Integer aaVersion = DatabaseHelper.getDbVersion(this);
        // The stored version defaults to 0, so the first launch with a positive version also
        // deletes the database, stores that version and clears the import-local-media flag.
        if (aaVersion > shared.getInt("versioncode", 0)) {
            deleteDatabase(DatabaseHelper.getDbName(this));
            editor.putInt("versioncode", aaVersion);
            editor.apply();
            SystemInfo.setImportLocalMedias(getApplicationContext(), false);
        }
        ActiveAndroid.initialize(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        ActiveAndroid.dispose();
    }
}
