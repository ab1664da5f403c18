/*
 * Builds and runs a SELECT on the table of one Model type, and is created by Select.from. where,
 * orderBy and limit only record parts of the query on the builder. execute hands those parts to
 * SQLiteDatabase.query and turns each cursor row into a model through TableInfo.load, and
 * executeSingle reuses execute with a limit of one. appendWhere is shared with Delete, so both
 * builders join clauses and convert arguments the same way.
 */
package foundation.activeandroid.query;

import android.database.Cursor;

import foundation.activeandroid.ActiveAndroid;
import foundation.activeandroid.Model;
import foundation.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The FROM part of a Select. Where clauses are joined with AND and their values are bound as "?"
 * arguments.
 */
public final class From {
    private final Class<? extends Model> mType;
    private final StringBuilder mWhere = new StringBuilder();
    /**
     * Holds the bound values in the order their clauses were added, so they line up with the "?"
     * marks of mWhere from left to right.
     */
    private final List<String> mArgs = new ArrayList<>();
    /**
     * A null orderBy or limit leaves that part out of the query.
     */
    private String mOrderBy;
    private String mLimit;

    From(Class<? extends Model> type) {
        mType = type;
    }

    public From where(String clause, Object... args) {
        appendWhere(mWhere, mArgs, clause, args);
        return this;
    }

    public From orderBy(String orderBy) {
        mOrderBy = orderBy;
        return this;
    }

    public From limit(int limit) {
        mLimit = String.valueOf(limit);
        return this;
    }

    /**
     * Returns the matching rows, or an empty list.
     */
    public <T extends Model> List<T> execute() {
        TableInfo info = TableInfo.get(mType);
        List<T> result = new ArrayList<>();
        // A null column list selects every column of the table for load to read from.
        Cursor cursor = ActiveAndroid.getDatabase().query(info.getTableName(), null,
                mWhere.length() > 0 ? mWhere.toString() : null, mArgs.toArray(new String[0]),
                null, null, mOrderBy, mLimit);
        try {
            while (cursor.moveToNext()) {
                result.add(info.<T>load(cursor));
            }
        } finally {
            // Closed in finally, so a load that throws still releases the cursor.
            cursor.close();
        }
        return result;
    }

    /**
     * Returns the first matching row, or null.
     */
    public <T extends Model> T executeSingle() {
        // The limit stays on the builder, so a later execute on the same From also returns at most
        // one row.
        mLimit = "1";
        List<T> result = execute();
        return result.isEmpty() ? null : result.get(0);
    }

    static void appendWhere(StringBuilder where, List<String> whereArgs, String clause, Object[] args) {
        if (where.length() > 0) {
            where.append(" AND ");
        }
        where.append('(').append(clause).append(')');
        if (args != null) {
            for (Object arg : args) {
                whereArgs.add(toArgument(arg));
            }
        }
    }

    private static String toArgument(Object arg) {
        if (arg == null) {
            return null;
        }
        // Booleans bind as "1" or "0" instead of "true" or "false".
        if (arg instanceof Boolean) {
            return (Boolean) arg ? "1" : "0";
        }
        // A Date binds as its milliseconds since the epoch, e.g. 1000 ms after the epoch binds as
        // "1000".
        if (arg instanceof Date) {
            return String.valueOf(((Date) arg).getTime());
        }
        return String.valueOf(arg);
    }
}
