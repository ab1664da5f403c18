/*
 * Caches, per Model subclass, the table name and its @Column fields, and uses them three ways: to
 * build the create statement, to turn a model into ContentValues for save, and to turn a cursor
 * row back into a model. sqlType, toValues and readValue must agree type by type, since a value
 * written by one is read back by the other. Every table gets an Id integer primary key ahead of
 * the annotated columns.
 */
package foundation.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import foundation.activeandroid.annotation.Column;
import foundation.activeandroid.annotation.Table;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Table name and @Column fields of one Model subclass, read once by reflection. Converts between
 * field values and SQLite values: text, integers (boolean as 0/1, Date as milliseconds), reals,
 * blobs, and a list of strings as JSON text.
 */
public final class TableInfo {
    public static final String ID = "Id";

    /**
     * Shared by all threads, so each class is reflected over once per process rather than on every
     * save or load.
     */
    private static final ConcurrentHashMap<Class<?>, TableInfo> sInfos = new ConcurrentHashMap<>();

    private final Class<? extends Model> mType;
    private final String mTableName;
    private final List<Field> mFields = new ArrayList<>();

    private TableInfo(Class<? extends Model> type) {
        mType = type;
        Table table = type.getAnnotation(Table.class);
        // A model without @Table is stored under its class name.
        mTableName = table != null ? table.name() : type.getSimpleName();
        // Walks from the class up to, but not including, Model, so @Column fields inherited from
        // intermediate superclasses become columns too; static fields are skipped.
        for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Column.class) && !Modifier.isStatic(field.getModifiers())) {
                    // Lets toValues and load read and write private fields.
                    field.setAccessible(true);
                    mFields.add(field);
                }
            }
        }
    }

    public static TableInfo get(Class<? extends Model> type) {
        TableInfo info = sInfos.get(type);
        // Two threads missing at once may each build an entry; both read the same class, so
        // whichever put lands last describes the same columns.
        if (info == null) {
            info = new TableInfo(type);
            sInfos.put(type, info);
        }
        return info;
    }

    public String getTableName() {
        return mTableName;
    }

    String getCreateSql() {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(mTableName)
                .append(" (").append(ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : mFields) {
            Column column = field.getAnnotation(Column.class);
            sql.append(", ").append(column.name()).append(' ').append(sqlType(field.getType()));
            if (column.unique()) {
                sql.append(" UNIQUE");
            }
        }
        return sql.append(')').toString();
    }

    private static String sqlType(Class<?> type) {
        if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
            return "REAL";
        }
        if (type == byte[].class) {
            return "BLOB";
        }
        if (type == String.class || List.class.isAssignableFrom(type)) {
            return "TEXT";
        }
        // Everything not matched above, booleans and Dates included, is declared INTEGER.
        return "INTEGER";
    }

    ContentValues toValues(Model model) {
        ContentValues values = new ContentValues();
        try {
            for (Field field : mFields) {
                String name = field.getAnnotation(Column.class).name();
                Object value = field.get(model);
                // A null field is written as SQL NULL whatever its type.
                if (value == null) {
                    values.putNull(name);
                } else if (value instanceof Boolean) {
                    values.put(name, (Boolean) value ? 1 : 0);
                } else if (value instanceof Date) {
                    values.put(name, ((Date) value).getTime());
                } else if (value instanceof List) {
                    // The list is stored as JSON array text, for example ["a","b"], and parsed
                    // back in readValue.
                    values.put(name, new JSONArray((List<?>) value).toString());
                } else if (value instanceof byte[]) {
                    values.put(name, (byte[]) value);
                } else if (value instanceof Float || value instanceof Double) {
                    values.put(name, ((Number) value).doubleValue());
                } else if (value instanceof Number) {
                    values.put(name, ((Number) value).longValue());
                } else {
                    // Any other type is stored as its toString text.
                    values.put(name, value.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    /**
     * Builds one model from the cursor's current row. Columns missing from the cursor keep the
     * field's default.
     */
    @SuppressWarnings("unchecked")
    public <T extends Model> T load(Cursor cursor) {
        try {
            Constructor<? extends Model> constructor = mType.getDeclaredConstructor();
            constructor.setAccessible(true);
            Model model = constructor.newInstance();
            // The cursor must include the Id column; without it getColumnIndexOrThrow throws
            // IllegalArgumentException, which the catch below does not turn into
            // IllegalStateException.
            model.setId(cursor.getLong(cursor.getColumnIndexOrThrow(ID)));
            for (Field field : mFields) {
                int index = cursor.getColumnIndex(field.getAnnotation(Column.class).name());
                if (index >= 0) {
                    field.set(model, readValue(cursor, index, field.getType()));
                }
            }
            return (T) model;
        } catch (ReflectiveOperationException | JSONException e) {
            // A missing no-argument constructor and unparsable list JSON both surface as
            // IllegalStateException naming the model class.
            throw new IllegalStateException("cannot load " + mType.getName(), e);
        }
    }

    private static Object readValue(Cursor cursor, int index, Class<?> type) throws JSONException {
        boolean isNull = cursor.isNull(index);
        if (type == int.class || type == Integer.class) {
            // The (Object) cast keeps the conditional typed as Object, so a boxed null is returned
            // rather than unboxed into an int, which would throw; a NULL column gives 0 for a
            // primitive field and null for a boxed one.
            return isNull ? (type.isPrimitive() ? 0 : null) : (Object) cursor.getInt(index);
        } else if (type == long.class || type == Long.class) {
            return isNull ? (type.isPrimitive() ? 0L : null) : (Object) cursor.getLong(index);
        } else if (type == short.class || type == Short.class) {
            return isNull ? (type.isPrimitive() ? (short) 0 : null) : (Object) cursor.getShort(index);
        } else if (type == boolean.class || type == Boolean.class) {
            return isNull ? (type.isPrimitive() ? false : null) : (Object) (cursor.getInt(index) != 0);
        } else if (type == float.class || type == Float.class) {
            return isNull ? (type.isPrimitive() ? 0f : null) : (Object) cursor.getFloat(index);
        } else if (type == double.class || type == Double.class) {
            return isNull ? (type.isPrimitive() ? 0d : null) : (Object) cursor.getDouble(index);
        } else if (isNull) {
            return null;
        } else if (type == Date.class) {
            return new Date(cursor.getLong(index));
        } else if (type == byte[].class) {
            return cursor.getBlob(index);
        } else if (List.class.isAssignableFrom(type)) {
            // Each element comes back through getString, so the field receives an ArrayList of
            // Strings whatever element type it declares.
            JSONArray array = new JSONArray(cursor.getString(index));
            ArrayList<String> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
            return list;
        }
        // String fields and any type not matched above receive the column as text.
        return cursor.getString(index);
    }
}
