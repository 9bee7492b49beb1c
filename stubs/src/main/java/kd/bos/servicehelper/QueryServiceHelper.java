// Stand-in for the host platform: queries of the store into plain rows.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/**
 * Queries the store. The select list is "path [alias], ..."; a row's column is the alias, or
 * the path when there is none, and a reference in it is its pk. When a path goes through an
 * entry, each line of that entry gives a row, and filter keys through that entry read that line.
 */
public final class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        List<String[]> columns = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            String[] parts = field.trim().split("\\s+");
            if (!parts[0].isEmpty()) {
                columns.add(new String[] {parts[0], parts.length > 1 ? parts[parts.length - 1] : parts[0]});
            }
        }
        DynamicObjectType rowType = DynamicObjectType.loose(entity);
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (DynamicObject record : Store.rows(entity)) {
            String entry = expandedEntry(record, columns);
            if (entry == null) {
                if (passes(record, filters)) {
                    result.add(row(record, columns, rowType));
                }
                continue;
            }
            // The entry is narrowed to one line at a time, so paths through it read that line.
            DynamicObjectCollection lines = record.getDynamicObjectCollection(entry);
            List<DynamicObject> allLines = new ArrayList<>(lines);
            for (DynamicObject line : allLines) {
                lines.clear();
                lines.add(line);
                if (passes(record, filters)) {
                    result.add(row(record, columns, rowType));
                }
            }
        }
        return result;
    }

    /** The first row of the query, or null. */
    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        for (DynamicObject record : Store.rows(entity)) {
            if (passes(record, filters)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the record passes every filter (none given: all pass). */
    static boolean passes(DynamicObject record, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (!filter.test(record)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The entry of the first selected path that goes through one, or null. */
    private static String expandedEntry(DynamicObject record, List<String[]> columns) {
        for (String[] column : columns) {
            int dot = column[0].indexOf('.');
            if (dot > 0) {
                String head = column[0].substring(0, dot);
                if (record.get(head) instanceof DynamicObjectCollection) {
                    return head;
                }
            }
        }
        return null;
    }

    private static DynamicObject row(DynamicObject record, List<String[]> columns, DynamicObjectType rowType) {
        DynamicObject row = new DynamicObject(rowType);
        row.beginInit();
        for (String[] column : columns) {
            row.set(column[1], valueAt(record, column[0]));
        }
        row.endInit();
        return row;
    }

    /** The value at the path (an entry gives its first line); an object gives its pk. */
    private static Object valueAt(DynamicObject record, String path) {
        Object current = record;
        for (String segment : path.split("\\.")) {
            if (current instanceof Collection) {
                Collection<?> lines = (Collection<?>) current;
                current = lines.isEmpty() ? null : lines.iterator().next();
            }
            if (current instanceof DynamicObject) {
                current = ((DynamicObject) current).get(segment);
            } else if (!"id".equals(segment)) {
                current = null;
            }
        }
        return current instanceof DynamicObject ? ((DynamicObject) current).getPkValue() : current;
    }
}
