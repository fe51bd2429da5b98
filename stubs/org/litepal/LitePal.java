/*
 * Stand-in for the LitePal ORM (org.litepal, which no registry serves): only the members the app
 * calls, over android.database.sqlite. Each model class (a LitePalSupport subclass) has a table
 * named after its simple name, made on first use, with an "id" INTEGER PRIMARY KEY and one column
 * per field of the models' plain types (String, boolean, int, long) that @Column does not ignore; a field named "id" holds the row id. Where clauses are the callers' own SQL with "?"
 * placeholders; every value goes in as a parameter.
 */
package org.litepal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.annotation.Column;
import org.litepal.crud.LitePalSupport;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LitePal {
    private static final String DATABASE_NAME = "litepal.db";
    private static Context appContext;
    private static SQLiteDatabase database;
    private static final Set<Class<?>> tablesMade = new HashSet<>();

    /**
     * Must run before any other call, once per process (the Application does it). Calling it
     * again closes the open database and starts over with the new context.
     */
    public static synchronized void initialize(Context context) {
        if (database != null) {
            database.close();
            database = null;
        }
        tablesMade.clear();
        appContext = context.getApplicationContext();
    }

    public static <T> List<T> findAll(Class<T> modelClass) {
        return query(modelClass, null, null);
    }

    /**
     * The row with this id, or null when there is none.
     */
    public static <T> T find(Class<T> modelClass, long id) {
        List<T> rows = query(modelClass, "id = ?", new String[]{String.valueOf(id)});
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * conditions[0] is the where clause, the rest are the values of its "?" placeholders.
     */
    public static FluentQuery where(String... conditions) {
        return new FluentQuery(conditions);
    }

    /**
     * Deletes the rows matching conditions (clause, then values), or every row when there are
     * none; returns how many were deleted.
     */
    public static int deleteAll(Class<?> modelClass, String... conditions) {
        String where = conditions.length > 0 ? conditions[0] : "1";
        String[] args = new String[Math.max(0, conditions.length - 1)];
        System.arraycopy(conditions, Math.min(1, conditions.length), args, 0, args.length);
        return getDatabase(modelClass).delete(tableName(modelClass), where, args);
    }

    static <T> List<T> query(Class<T> modelClass, String where, String[] args) {
        List<T> rows = new ArrayList<>();
        try (Cursor cursor = getDatabase(modelClass).query(tableName(modelClass), null, where, args, null, null, "id")) {
            while (cursor.moveToNext()) {
                rows.add(readRow(modelClass, cursor));
            }
        }
        return rows;
    }

    public static synchronized SQLiteDatabase getDatabase(Class<?> modelClass) {
        if (appContext == null) {
            throw new IllegalStateException("LitePal.initialize(Context) has not run");
        }
        if (database == null) {
            database = appContext.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        }
        if (tablesMade.add(modelClass)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableName(modelClass))
                    .append(" (id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field field : columns(modelClass)) {
                sql.append(", ").append(field.getName()).append(' ').append(sqlType(field.getType()));
                Column column = field.getAnnotation(Column.class);
                if (column != null) {
                    if (!column.nullable()) sql.append(" NOT NULL");
                    if (column.unique()) sql.append(" UNIQUE");
                    if (!column.defaultValue().isEmpty()) sql.append(" DEFAULT ").append(defaultLiteral(field, column.defaultValue()));
                }
            }
            database.execSQL(sql.append(')').toString());
        }
        return database;
    }

    public static String tableName(Class<?> modelClass) {
        return modelClass.getSimpleName().toLowerCase();
    }

    /**
     * The mapped fields of the class and its superclasses below LitePalSupport, the id excluded.
     */
    static List<Field> columns(Class<?> modelClass) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = modelClass; c != null && c != LitePalSupport.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int mod = field.getModifiers();
                Column column = field.getAnnotation(Column.class);
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || field.isSynthetic()
                        || (column != null && column.ignore()) || sqlType(field.getType()) == null
                        || "id".equalsIgnoreCase(field.getName())) {
                    continue;
                }
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    public static ContentValues toValues(Object model) {
        ContentValues values = new ContentValues();
        try {
            for (Field field : columns(model.getClass())) {
                Object value = field.get(model);
                if (value == null) continue;   // leaves the column's DEFAULT to the database
                if (value instanceof Boolean) value = ((Boolean) value) ? 1 : 0;
                putValue(values, field.getName(), value);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    private static void putValue(ContentValues values, String key, Object value) {
        if (value instanceof String) values.put(key, (String) value);
        else if (value instanceof Integer) values.put(key, (Integer) value);
        else if (value instanceof Long) values.put(key, (Long) value);
    }

    private static <T> T readRow(Class<T> modelClass, Cursor cursor) {
        try {
            Constructor<T> constructor = modelClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            T model = constructor.newInstance();
            setId(model, cursor.getLong(cursor.getColumnIndexOrThrow("id")));
            for (Field field : columns(modelClass)) {
                int index = cursor.getColumnIndex(field.getName());
                if (index < 0 || cursor.isNull(index)) continue;
                Class<?> type = field.getType();
                if (type == String.class) field.set(model, cursor.getString(index));
                else if (type == boolean.class || type == Boolean.class) field.set(model, cursor.getInt(index) != 0);
                else if (type == int.class || type == Integer.class) field.set(model, cursor.getInt(index));
                else if (type == long.class || type == Long.class) field.set(model, cursor.getLong(index));
            }
            return model;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot build " + modelClass.getName() + " from a row", e);
        }
    }

    /**
     * The model's "id" field, 0 when it has none.
     */
    public static long getId(Object model) {
        Field field = idField(model.getClass());
        try {
            return field == null ? 0 : ((Number) field.get(model)).longValue();
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void setId(Object model, long id) {
        Field field = idField(model.getClass());
        try {
            if (field == null) return;
            if (field.getType() == int.class || field.getType() == Integer.class) field.set(model, (int) id);
            else field.set(model, id);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field idField(Class<?> modelClass) {
        for (Class<?> c = modelClass; c != null && c != LitePalSupport.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if ("id".equalsIgnoreCase(field.getName()) && !Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    return field;
                }
            }
        }
        return null;
    }

    private static String sqlType(Class<?> type) {
        if (type == String.class) return "TEXT";
        if (type == boolean.class || type == Boolean.class || type == int.class || type == Integer.class
                || type == long.class || type == Long.class) return "INTEGER";
        return null;
    }

    /**
     * A boolean default ("true"/"false") becomes 1/0, a number stays as written, text is quoted.
     */
    private static String defaultLiteral(Field field, String value) {
        Class<?> type = field.getType();
        if (type == boolean.class || type == Boolean.class) return Boolean.parseBoolean(value) ? "1" : "0";
        if (!"TEXT".equals(sqlType(type))) return String.valueOf(Long.parseLong(value));
        return DatabaseUtils.sqlEscapeString(value);
    }
}
