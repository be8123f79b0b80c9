// Stand-in for the afinal ORM's net.tsz.afinal.db.table.TableInfo: the table an entity class maps to. The name is
// the class's @Table name, else its simple name; the id is the field "id" (INTEGER PRIMARY KEY AUTOINCREMENT); every
// other instance field that is neither static nor transient is a column of the same name.
package net.tsz.afinal.db.table;

import net.tsz.afinal.annotation.sqlite.Table;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TableInfo {

    private static final Map<Class<?>, TableInfo> CACHE = new HashMap<Class<?>, TableInfo>();

    private final String tableName;
    private Field id;
    private final List<Field> columns = new ArrayList<Field>();

    private TableInfo(Class<?> clazz) {
        Table table = clazz.getAnnotation(Table.class);
        tableName = table != null ? table.name() : clazz.getSimpleName();
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int mod = field.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || field.isSynthetic()) {
                    continue;
                }
                field.setAccessible(true);
                if ("id".equals(field.getName())) {
                    id = field;
                } else {
                    columns.add(field);
                }
            }
        }
        if (id == null) {
            throw new IllegalArgumentException(clazz.getName() + " has no field id");
        }
    }

    public static TableInfo get(Class<?> clazz) {
        synchronized (CACHE) {
            TableInfo info = CACHE.get(clazz);
            if (info == null) {
                info = new TableInfo(clazz);
                CACHE.put(clazz, info);
            }
            return info;
        }
    }

    public String getTableName() {
        return tableName;
    }

    public Field getId() {
        return id;
    }

    /**
     * The columns besides the id.
     */
    public List<Field> getColumns() {
        return Collections.unmodifiableList(columns);
    }
}
