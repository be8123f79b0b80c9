// Stand-in for the afinal ORM's net.tsz.afinal.FinalDb, on Android's SQLiteDatabase: one instance per database
// file, tables made from the entities' TableInfo on first use, rows read back into new entity objects.
package net.tsz.afinal;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import net.tsz.afinal.db.table.TableInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FinalDb {

    private static final Map<String, FinalDb> INSTANCES = new HashMap<String, FinalDb>();

    private final SQLiteDatabase db;

    private FinalDb(Context context, String dbName) {
        db = context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
    }

    /**
     * One instance per database file (reopened once closed).
     */
    public static synchronized FinalDb create(Context context, String dbName) {
        String path = context.getDatabasePath(dbName).getPath();
        FinalDb finalDb = INSTANCES.get(path);
        if (finalDb == null || !finalDb.db.isOpen()) {
            finalDb = new FinalDb(context.getApplicationContext(), dbName);
            INSTANCES.put(path, finalDb);
        }
        return finalDb;
    }

    public SQLiteDatabase getSQLiteDatabase() {
        return db;
    }

    public boolean tableIsExist(TableInfo table) {
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?",
                new String[]{table.getTableName()});
        try {
            return cursor.moveToFirst() && cursor.getInt(0) > 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Creates the class's table when it does not exist yet.
     */
    public void checkTableExist(Class<?> clazz) {
        TableInfo table = TableInfo.get(clazz);
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table.getTableName())
                .append(" (\"").append(table.getId().getName()).append("\" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field column : table.getColumns()) {
            sql.append(", \"").append(column.getName()).append('"');
        }
        db.execSQL(sql.append(')').toString());
    }

    public <T> List<T> findAll(Class<T> clazz) {
        return findAllByWhere(clazz, null);
    }

    /**
     * @param strWhere an SQL condition without "WHERE", or null for every row
     */
    public <T> List<T> findAllByWhere(Class<T> clazz, String strWhere) {
        checkTableExist(clazz);
        TableInfo table = TableInfo.get(clazz);
        String sql = "SELECT * FROM " + table.getTableName() + (strWhere != null && strWhere.length() > 0 ? " WHERE " + strWhere : "");
        List<T> list = new ArrayList<T>();
        Cursor cursor = db.rawQuery(sql, null);
        try {
            while (cursor.moveToNext()) {
                list.add(toEntity(clazz, table, cursor));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    private static <T> T toEntity(Class<T> clazz, TableInfo table, Cursor cursor) {
        try {
            T entity = clazz.newInstance();
            setField(entity, table.getId(), cursor);
            for (Field column : table.getColumns()) {
                setField(entity, column, cursor);
            }
            return entity;
        } catch (InstantiationException e) {
            throw new IllegalStateException(clazz.getName() + " needs a public no-argument constructor", e);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(clazz.getName() + " needs a public no-argument constructor", e);
        }
    }

    private static void setField(Object entity, Field field, Cursor cursor) throws IllegalAccessException {
        int index = cursor.getColumnIndex(field.getName());
        if (index < 0 || cursor.isNull(index)) {
            return;
        }
        Class<?> type = field.getType();
        if (type == String.class) {
            field.set(entity, cursor.getString(index));
        } else if (type == int.class || type == Integer.class) {
            field.set(entity, cursor.getInt(index));
        } else if (type == long.class || type == Long.class) {
            field.set(entity, cursor.getLong(index));
        } else if (type == double.class || type == Double.class) {
            field.set(entity, cursor.getDouble(index));
        } else if (type == float.class || type == Float.class) {
            field.set(entity, cursor.getFloat(index));
        } else if (type == boolean.class || type == Boolean.class) {
            field.set(entity, cursor.getInt(index) != 0);
        }
    }
}
