/*
 * Stand-in for the platform's object-relational layer over the embedded database: creates new
 * objects from metadata, saves them (insert new, update loaded, entry rows replaced, ids
 * generated where unset), loads them with their entries and references, and runs queries of
 * selected fields under filters.
 */
package kd.bos.orm;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * Maps each entity to its alias table, with the key in fid and each field in a column named f plus
 * the field; entry tables hold fentryid, the parent's fid and fseq. save gives an unset or zero id
 * a new generated one, updates objects marked as from the database, inserts the rest, and rewrites
 * an entry's rows only when the object holds that entry. When deep, load adds entry rows in fseq
 * order and resolves references one level down. query turns dotted names into joins on entry or
 * referenced tables, ANDs the filters, and returns flat rows keyed by the selected names.
 */
public class EntityStore {

    public static DynamicObject newObject(MainEntityType type) {
        DynamicObject obj = new DynamicObject(type);
        for (String field : type.getAllFields().keySet()) {
            obj.set(field, type.getDefaultValue(field));
        }
        for (String entry : type.getEntries().keySet()) {
            obj.getDynamicObjectCollection(entry);
        }
        return obj;
    }

    /**
     * Writes the fields each object holds, and replaces the entry rows of each entry it holds.
     */
    public static void save(Collection<DynamicObject> objs) {
        for (DynamicObject obj : objs) {
            MainEntityType type = obj.getDataEntityType();
            Object id = ensureId(obj, type.getAlias());
            writeRow(type, obj, "fid", id, obj.isFromDatabase(), Collections.emptyMap());
            for (Map.Entry<String, MainEntityType> entry : type.getEntries().entrySet()) {
                if (!obj.getValues().containsKey(entry.getKey())) {
                    continue;
                }
                MainEntityType entryType = entry.getValue();
                DB.update("DELETE FROM " + entryType.getAlias() + " WHERE fid = ?", Collections.singletonList(id));
                int seq = 0;
                for (DynamicObject row : obj.getDynamicObjectCollection(entry.getKey())) {
                    Object entryId = ensureId(row, entryType.getAlias());
                    seq++;
                    Map<String, Object> keys = new LinkedHashMap<>();
                    keys.put("fid", id);
                    keys.put("fseq", row.getInt("seq") > 0 ? row.getInt("seq") : seq);
                    writeRow(entryType, row, "fentryid", entryId, false, keys);
                }
            }
            obj.setFromDatabase(true);
        }
    }

    private static Object ensureId(DynamicObject obj, String table) {
        Object id = obj.getPkValue();
        if (id == null || (id instanceof Number && ((Number) id).longValue() == 0)) {
            id = DBServiceHelper.genLongIds(table, 1)[0];
            obj.set("id", id);
        }
        return id;
    }

    private static void writeRow(MainEntityType type, DynamicObject obj, String keyColumn, Object id, boolean update,
                                 Map<String, Object> extraColumns) {
        List<String> columns = new ArrayList<>(extraColumns.keySet());
        List<Object> params = new ArrayList<>(extraColumns.values());
        for (String field : type.getAllFields().keySet()) {
            if (obj.getValues().containsKey(field)) {
                columns.add("f" + field);
                Object value = obj.get(field);
                params.add(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
        }
        if (update) {
            if (columns.isEmpty()) {
                return;
            }
            params.add(id);
            DB.update("UPDATE " + type.getAlias() + " SET " + String.join(" = ?, ", columns) + " = ? WHERE " + keyColumn + " = ?", params);
        } else {
            columns.add(0, keyColumn);
            params.add(0, id);
            DB.update("INSERT INTO " + type.getAlias() + " (" + String.join(", ", columns) + ") VALUES ("
                    + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")", params);
        }
    }

    /**
     * Loads the objects with the given ids, with their entry rows; references (also in entry rows)
     * are loaded as objects of their own fields only, a missing one as null.
     */
    public static List<DynamicObject> load(MainEntityType type, Collection<?> ids, boolean deep) {
        List<DynamicObject> objs = new ArrayList<>();
        if (ids.isEmpty()) {
            return objs;
        }
        for (Object[] row : DB.query(selectAll(type, "fid") + " WHERE fid IN (" + marks(ids.size()) + ")", new ArrayList<>(ids))) {
            DynamicObject obj = readRow(type, row, deep);
            if (deep) {
                for (Map.Entry<String, MainEntityType> entry : type.getEntries().entrySet()) {
                    MainEntityType entryType = entry.getValue();
                    DynamicObjectCollection rows = obj.getDynamicObjectCollection(entry.getKey());
                    for (Object[] entryRow : DB.query(selectAll(entryType, "fentryid, fseq") + " WHERE fid = ? ORDER BY fseq",
                            Collections.singletonList(obj.getPkValue()))) {
                        DynamicObject entryObj = readRow(entryType, entryRow, true);
                        entryObj.set("seq", entryRow[1]);
                        rows.add(entryObj);
                    }
                }
            }
            objs.add(obj);
        }
        return objs;
    }

    private static String selectAll(MainEntityType type, String keys) {
        StringBuilder sql = new StringBuilder("SELECT ").append(keys);
        for (String field : type.getAllFields().keySet()) {
            sql.append(", f").append(field);
        }
        return sql.append(" FROM ").append(type.getAlias()).toString();
    }

    private static DynamicObject readRow(MainEntityType type, Object[] row, boolean withRefs) {
        DynamicObject obj = new DynamicObject(type);
        obj.setFromDatabase(true);
        obj.set("id", row[0]);
        int i = row.length - type.getAllFields().size();
        for (String field : type.getAllFields().keySet()) {
            Object value = row[i++];
            String ref = type.getRefEntity(field);
            if (withRefs && ref != null && value != null) {
                List<DynamicObject> refs = load(EntityMetadataCache.getDataEntityType(ref), Collections.singletonList(value), false);
                value = refs.isEmpty() ? null : refs.get(0);
            }
            obj.set(field, value);
        }
        return obj;
    }

    /**
     * Rows keyed by the selected names; selecting entry fields gives one row per matching entry row.
     */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        Map<String, String> joins = new LinkedHashMap<>();
        List<String> names = new ArrayList<>();
        List<String> columns = new ArrayList<>();
        for (String name : selectFields.split(",")) {
            names.add(name.trim());
            columns.add(column(type, name.trim(), joins));
        }
        List<String> conditions = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            condition(type, filter, joins, conditions, params);
        }
        StringBuilder sql = new StringBuilder("SELECT ").append(String.join(", ", columns)).append(" FROM ")
                .append(type.getAlias()).append(" h");
        joins.values().forEach(join -> sql.append(join));
        if (!conditions.isEmpty()) {
            sql.append(" WHERE ").append(String.join(" AND ", conditions));
        }
        DynamicObjectCollection result = new DynamicObjectCollection(type);
        for (Object[] row : DB.query(sql.toString(), params)) {
            DynamicObject obj = new DynamicObject(type);
            obj.setFromDatabase(true);
            for (int i = 0; i < names.size(); i++) {
                obj.set(names.get(i), row[i]);
            }
            result.add(obj);
        }
        return result;
    }

    private static void condition(MainEntityType type, QFilter filter, Map<String, String> joins, List<String> conditions,
                                  List<Object> params) {
        String column = column(type, filter.getProperty(), joins);
        Object value = filter.getValue();
        if ("in".equalsIgnoreCase(filter.getCp())) {
            List<Object> values = new ArrayList<>();
            if (value instanceof Collection) {
                values.addAll((Collection<?>) value);
            } else {
                for (int i = 0; i < Array.getLength(value); i++) {
                    values.add(Array.get(value, i));
                }
            }
            conditions.add(values.isEmpty() ? "1 = 0" : column + " IN (" + marks(values.size()) + ")");
            params.addAll(values);
        } else {
            conditions.add(column + ("!=".equals(filter.getCp()) ? " <> ?" : " = ?"));
            params.add(value);
        }
        for (QFilter and : filter.getAnds()) {
            condition(type, and, joins, conditions, params);
        }
    }

    private static String column(MainEntityType type, String name, Map<String, String> joins) {
        int dot = name.indexOf('.');
        if (dot < 0) {
            return "id".equals(name) ? "h.fid" : "h.f" + name;
        }
        String head = name.substring(0, dot);
        String field = name.substring(dot + 1);
        MainEntityType entry = type.getEntries().get(head);
        if (entry != null) {
            joins.put(head, " LEFT JOIN " + entry.getAlias() + " e_" + head + " ON e_" + head + ".fid = h.fid");
            return "e_" + head + ("id".equals(field) ? ".fentryid" : ".f" + field);
        }
        if ("id".equals(field)) {
            return "h.f" + head;
        }
        MainEntityType ref = EntityMetadataCache.getDataEntityType(type.getRefEntity(head));
        joins.put(head, " LEFT JOIN " + ref.getAlias() + " r_" + head + " ON r_" + head + ".fid = h.f" + head);
        return "r_" + head + ".f" + field;
    }

    private static String marks(int count) {
        return String.join(", ", Collections.nCopies(count, "?"));
    }
}
