package foundation.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import foundation.activeandroid.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens the database and creates a table for every stored model. The models are listed by name
 * and looked up at start, so a list entry whose class is not in the build is skipped.
 */
public final class ActiveAndroid {
    private static final String[] MODELS = {
            "module.protocol.AUDIOS",
            "module.protocol.LIKE_HISTORY",
            "module.protocol.SHARED_HISTORY",
            "module.protocol.TopAd",
            "com.zenrinex.madv.model.ExportVideoCache",
            "com.zenrinex.madv.model.SDCardWhiteListCache",
            "com.zenrinex.madv.model.MVShootingQuantity",
            "com.zenrinex.madv.media.MVMedia",
    };

    private static DatabaseHelper sHelper;
    private static SQLiteDatabase sDatabase;

    private ActiveAndroid() {
    }

    /**
     * Uses only the given context: it runs from Application.onCreate, before the app instance is
     * published.
     */
    public static synchronized void initialize(Context context) {
        if (sHelper != null) {
            return;
        }
        List<Class<? extends Model>> models = new ArrayList<>();
        for (String name : MODELS) {
            try {
                models.add(Class.forName(name).asSubclass(Model.class));
            } catch (ClassNotFoundException e) {
                Log.w("ActiveAndroid", "model not found: " + name);
            }
        }
        sHelper = new DatabaseHelper(context.getApplicationContext(), models);
        sDatabase = sHelper.getWritableDatabase();
    }

    public static synchronized void dispose() {
        if (sHelper != null) {
            sHelper.close();
        }
        sHelper = null;
        sDatabase = null;
    }

    public static synchronized SQLiteDatabase getDatabase() {
        if (sDatabase == null) {
            throw new IllegalStateException("ActiveAndroid is not initialized");
        }
        return sDatabase;
    }
}
