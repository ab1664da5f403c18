package foundation.activeandroid.query;

import foundation.activeandroid.ActiveAndroid;
import foundation.activeandroid.Model;
import foundation.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Deletes rows: new Delete().from(Type.class).where("col = ?", value).execute(). Without a where
 * clause every row of the table is deleted.
 */
public final class Delete {
    private Class<? extends Model> mType;
    private final StringBuilder mWhere = new StringBuilder();
    private final List<String> mArgs = new ArrayList<>();

    public Delete from(Class<? extends Model> table) {
        mType = table;
        return this;
    }

    public Delete where(String clause, Object... args) {
        From.appendWhere(mWhere, mArgs, clause, args);
        return this;
    }

    /**
     * Returns the number of rows deleted.
     */
    public int execute() {
        return ActiveAndroid.getDatabase().delete(TableInfo.get(mType).getTableName(),
                mWhere.length() > 0 ? mWhere.toString() : null, mArgs.toArray(new String[0]));
    }
}
