/*
 * Stand-in for the SnappyDB library's factory (SnappyDB is not served on Maven Central).
 * Own code, written from what FileCacheImpl calls: opens the file-backed store of one name.
 */
package com.snappydb;

import android.content.Context;

import java.io.File;

public class DBFactory {

    private DBFactory() {
    }

    /**
     * Opens (creating if needed) the store kept in the app's files folder under this name.
     */
    public static DB open(Context context, String dbName) throws SnappydbException {
        File dir = new File(context.getFilesDir(), "snappydb");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new SnappydbException("cannot create " + dir);
        }
        return new DB(new File(dir, dbName));
    }
}
