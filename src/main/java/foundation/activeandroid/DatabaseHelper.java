/*
 * Builds the SQLite helper for the model classes handed in, taking the database name and version
 * from the application's manifest meta-data and falling back to defaults. On first creation, on a
 * version upgrade and on every open it runs one create statement per model, each built by
 * TableInfo.
 */
package foundation.activeandroid;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

import foundation.activeandroid.util.Log;

import java.util.List;

/**
 * Opens the app database. Its name and version may be set by the manifest meta-data AA_DB_NAME
 * and AA_DB_VERSION; a higher version makes the application drop the old database.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DEFAULT_DB_NAME = "Application.db";
    private static final int DEFAULT_DB_VERSION = 1;

    private final List<Class<? extends Model>> mModels;

    DatabaseHelper(Context context, List<Class<? extends Model>> models) {
        // Static helpers supply the name and version because the instance cannot be used before
        // the super constructor returns.
        super(context, getDbName(context), null, getDbVersion(context));
        mModels = models;
    }

    public static String getDbName(Context context) {
        Bundle metaData = getMetaData(context);
        String name = metaData != null ? metaData.getString("AA_DB_NAME") : null;
        return name != null ? name : DEFAULT_DB_NAME;
    }

    public static Integer getDbVersion(Context context) {
        Bundle metaData = getMetaData(context);
        // A missing key and missing meta-data both give version 1.
        return metaData != null ? metaData.getInt("AA_DB_VERSION", DEFAULT_DB_VERSION) : DEFAULT_DB_VERSION;
    }

    private static Bundle getMetaData(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            return info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade runs the same statements as creation, and each is CREATE TABLE IF NOT EXISTS,
        // so it adds missing tables and keeps existing ones with their rows.
        createTables(db);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // A model added without a version bump still gets its table.
        createTables(db);
    }

    private void createTables(SQLiteDatabase db) {
        // An empty model list opens the database with no tables.
        for (Class<? extends Model> model : mModels) {
            String sql = TableInfo.get(model).getCreateSql();
            Log.v("ActiveAndroid", sql);
            db.execSQL(sql);
        }
    }
}
