/*
 * Stand-in for the platform's entity metadata, read from /metadata/<entity>.json: the table, each
 * field with its type (string, long, int, decimal, date, boolean) or the entity it references, the
 * entry collections with their own tables, and the main org field. Column of field x: fx; primary
 * key fid; entry rows: fentryid, fid (the header's id), fseq.
 */
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MainEntityType {

    private static final List<String> BASIC_TYPES = Arrays.asList("string", "long", "int", "decimal", "date", "boolean");

    private final String name;

    private final String alias;

    private final String mainOrg;

    private final Map<String, String> fields = new LinkedHashMap<>();

    private final Map<String, MainEntityType> entries = new LinkedHashMap<>();

    MainEntityType(String name, JSONObject json) {
        this.name = name;
        this.alias = json.getString("table");
        this.mainOrg = json.getString("mainOrg");
        JSONObject fieldJson = json.getJSONObject("fields");
        for (String field : fieldJson.keySet()) {
            fields.put(field, fieldJson.getString(field));
        }
        JSONObject entryJson = json.getJSONObject("entries");
        if (entryJson != null) {
            for (String entry : entryJson.keySet()) {
                entries.put(entry, new MainEntityType(entry, entryJson.getJSONObject(entry)));
            }
        }
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public Map<String, String> getAllFields() {
        return fields;
    }

    public String getMainOrg() {
        return mainOrg;
    }

    public Map<String, MainEntityType> getEntries() {
        return entries;
    }

    /**
     * The entity that a reference field points to, or null for a plain field.
     */
    public String getRefEntity(String field) {
        String type = fields.get(field);
        return type == null || BASIC_TYPES.contains(type) ? null : type;
    }

    /**
     * A new object's value: numbers start at 0 and booleans at false, the rest at null.
     */
    public Object getDefaultValue(String field) {
        switch (fields.get(field)) {
            case "long":
                return 0L;
            case "int":
                return 0;
            case "decimal":
                return BigDecimal.ZERO;
            case "boolean":
                return Boolean.FALSE;
            default:
                return null;
        }
    }

    String getColumnType(String field) {
        switch (fields.get(field)) {
            case "string":
                return "VARCHAR";
            case "int":
                return "INT";
            case "decimal":
                return "DECIMAL(23,10)";
            case "date":
                return "TIMESTAMP";
            case "boolean":
                return "BOOLEAN";
            default:
                return "BIGINT";
        }
    }
}
