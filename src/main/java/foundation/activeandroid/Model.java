package foundation.activeandroid;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;

/**
 * Base class of the stored entities. The row id is a plain field, so a model passed through an
 * Intent extra still updates its own row on the next save().
 */
public abstract class Model implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long mId = null;

    public Model() {
    }

    public final Long getId() {
        return mId;
    }

    public final void setId(Long id) {
        mId = id;
    }

    /**
     * Inserts a new row, or updates the row of this id (inserting it again if it was deleted).
     * Returns the row id, or -1 when the insert failed, e.g. on a unique column conflict.
     */
    public Long save() {
        TableInfo info = TableInfo.get(getClass());
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        ContentValues values = info.toValues(this);
        if (mId != null && db.update(info.getTableName(), values, TableInfo.ID + " = ?",
                new String[]{String.valueOf(mId)}) > 0) {
            return mId;
        }
        if (mId != null) {
            values.put(TableInfo.ID, mId);
        }
        long id = db.insert(info.getTableName(), null, values);
        if (id == -1) {
            return -1L;
        }
        mId = id;
        return mId;
    }

    public void delete() {
        if (mId == null) {
            return;
        }
        TableInfo info = TableInfo.get(getClass());
        ActiveAndroid.getDatabase().delete(info.getTableName(), TableInfo.ID + " = ?",
                new String[]{String.valueOf(mId)});
        mId = null;
    }
}
