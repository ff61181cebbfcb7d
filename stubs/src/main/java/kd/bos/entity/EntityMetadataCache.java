/*
 * Stand-in for the platform's metadata cache: reads an entity's metadata from the class path the
 * first time it is asked for, and creates its tables in the embedded database.
 */
package kd.bos.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.DB;
import kd.bos.exception.KDException;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String name) {
        return TYPES.computeIfAbsent(name, EntityMetadataCache::load);
    }

    private static MainEntityType load(String name) {
        try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/metadata/" + name + ".json")) {
            if (in == null) {
                throw new KDException("entity metadata not found: " + name);
            }
            MainEntityType type = new MainEntityType(name, JSON.parseObject(in, StandardCharsets.UTF_8, JSONObject.class));
            // Tables are created on a connection of their own, outside any open transaction.
            try (Connection connection = DB.open(); Statement st = connection.createStatement()) {
                st.execute(createTable(type, "fid BIGINT PRIMARY KEY"));
                for (MainEntityType entry : type.getEntries().values()) {
                    st.execute(createTable(entry, "fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT"));
                }
            }
            return type;
        } catch (IOException | SQLException e) {
            throw new KDException(e.getMessage(), e);
        }
    }

    private static String createTable(MainEntityType type, String keys) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(type.getAlias()).append(" (").append(keys);
        for (String field : type.getAllFields().keySet()) {
            sql.append(", f").append(field).append(' ').append(type.getColumnType(field));
        }
        return sql.append(')').toString();
    }
}
