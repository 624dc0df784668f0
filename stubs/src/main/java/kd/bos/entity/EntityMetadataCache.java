// Stand-in for the platform's metadata cache: reads every "entities.meta" on the classpath (format in the header of 001_gl/src/main/resources/entities.meta) and creates the tables in the database.
package kd.bos.entity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind;
import kd.bos.db.DB;

public final class EntityMetadataCache {
    public static final String RESOURCE = "entities.meta";
    private static volatile Map<String, MainEntityType> types;
    private static final Map<String, AppInfo> APPS = new java.util.concurrent.ConcurrentHashMap<>();
    private static final Map<String, String> OPERATION_PLUGINS = new java.util.concurrent.ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String name) {
        MainEntityType t = name == null ? null : all().get(name.toLowerCase());
        if (t == null) {
            throw new IllegalArgumentException("entity '" + name + "' is not described in " + RESOURCE);
        }
        return t;
    }

    public static boolean exists(String name) {
        return name != null && all().containsKey(name.toLowerCase());
    }

    public static Map<String, MainEntityType> all() {
        if (types == null) {
            synchronized (EntityMetadataCache.class) {
                if (types == null) {
                    types = Collections.unmodifiableMap(load());
                }
            }
        }
        return types;
    }

    /** Applications declared by "app <number> <id>" lines, by number. */
    static AppInfo getApp(String number) {
        all();
        return number == null ? null : APPS.get(number.toLowerCase());
    }

    /** The class name of the entity's operation plug-in declared by an "op <operationKey> <class>" line, or null. */
    public static String getOperationPlugin(String entity, String operationKey) {
        all();
        return entity == null ? null : OPERATION_PLUGINS.get(entity.toLowerCase() + "#" + operationKey);
    }

    // ---------------------------------------------------------------- parsing

    private static Map<String, MainEntityType> load() {
        Map<String, MainEntityType> map = new LinkedHashMap<>();
        try {
            // Entity metadata in this stub comes only from the entities.meta text resources found
            // on the classpath and is parsed once per process, whereas the platform's cache serves
            // metadata published from its designer.
            Enumeration<URL> urls = EntityMetadataCache.class.getClassLoader().getResources(RESOURCE);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                try (BufferedReader r = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
                    parse(r, url.toString(), map);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + RESOURCE + ": " + e.getMessage(), e);
        }
        return map;
    }

    static void parse(BufferedReader r, String source, Map<String, MainEntityType> map) throws IOException {
        MainEntityType main = null;
        DynamicObjectType current = null;
        String line;
        int no = 0;
        while ((line = r.readLine()) != null) {
            no++;
            int hash = line.indexOf('#');
            String text = (hash >= 0 ? line.substring(0, hash) : line).trim();
            if (text.isEmpty()) {
                continue;
            }
            String[] tok = text.split("\\s+");
            String first = tok[0].toLowerCase();
            if ("app".equals(first) && tok.length > 2) {
                APPS.put(tok[1].toLowerCase(), new AppInfo(tok[2]));
                continue;
            }
            if ("op".equals(first) && main != null && tok.length > 2) {
                OPERATION_PLUGINS.put(main.getName() + "#" + tok[1], tok[2]);
                continue;
            }
            if ("entity".equals(first)) {
                String name = tok[1].toLowerCase();
                String table = tok.length > 2 ? tok[2] : "t_" + name;
                boolean basedata = false;
                String route = "fi";
                String pk = "fid";
                for (int i = 3; i < tok.length; i++) {
                    if ("basedata".equalsIgnoreCase(tok[i])) {
                        basedata = true;
                    } else if (tok[i].toLowerCase().startsWith("route=")) {
                        route = tok[i].substring(6);
                    } else if (tok[i].toLowerCase().startsWith("pk=")) {
                        pk = tok[i].substring(3).toLowerCase();
                    }
                }
                main = map.get(name);
                if (main == null) {
                    main = basedata ? new BasedataEntityType(name) : new MainEntityType(name);
                    main.setAlias(table.toLowerCase());
                    main.setDBRouteKey(route);
                    main.setPkColumn(pk);
                    main.addProperty(new DynamicProperty("id", pk, Kind.LONG, null));
                    map.put(name, main);
                }
                current = main;
            } else if ("entry".equals(first)) {
                if (main == null) {
                    throw new IllegalStateException(source + ":" + no + ": entry before any entity");
                }
                String name = tok[1].toLowerCase();
                DynamicProperty existing = main.getProperty(name);
                if (existing != null && existing.isEntry()) {
                    current = existing.getItemType();
                    continue;
                }
                EntityType entry = new EntityType(name);
                entry.setAlias((tok.length > 2 ? tok[2] : main.getAlias() + name).toLowerCase());
                entry.setPkColumn("fentryid");
                entry.addProperty(new DynamicProperty("id", "fentryid", Kind.LONG, null));
                entry.addProperty(new DynamicProperty("seq", "fseq", Kind.INT, null));
                DynamicProperty p = new DynamicProperty(name, "", Kind.ENTRY, null);
                p.setItemType(entry);
                main.addProperty(p);
                current = entry;
            } else {
                if (current == null) {
                    throw new IllegalStateException(source + ":" + no + ": property before any entity");
                }
                String name = tok[0].toLowerCase();
                if (current.getProperty(name) != null) {
                    continue;
                }
                String type = tok.length > 1 ? tok[1] : "string";
                Kind kind;
                String ref = null;
                int colon = type.indexOf(':');
                if (colon > 0) {
                    kind = "flex".equalsIgnoreCase(type.substring(0, colon)) ? Kind.FLEX : Kind.REF;
                    ref = type.substring(colon + 1).toLowerCase();
                } else {
                    kind = kindOf(type, source + ":" + no);
                }
                String initial = tok[tok.length - 1].startsWith("default=") ? tok[tok.length - 1].substring(8) : null;
                String column = tok.length > (initial == null ? 2 : 3) ? tok[2]
                        : (kind == Kind.REF || kind == Kind.FLEX ? "f" + name + "id" : "f" + name);
                DynamicProperty property = new DynamicProperty(name, column.toLowerCase(), kind, ref);
                if (initial != null) {
                    property.setDefaultValue(initial);
                }
                current.addProperty(property);
            }
        }
    }

    private static Kind kindOf(String type, String where) {
        switch (type.toLowerCase()) {
            case "long":
                return Kind.LONG;
            case "int":
            case "integer":
                return Kind.INT;
            case "string":
            case "text":
                return Kind.STRING;
            case "decimal":
                return Kind.DECIMAL;
            case "date":
            case "datetime":
                return Kind.DATE;
            case "boolean":
                return Kind.BOOLEAN;
            case "multilang":
                return Kind.MULTILANG;
            default:
                throw new IllegalStateException(where + ": unknown property type " + type);
        }
    }

    // ---------------------------------------------------------------- tables

    /** Creates every table (and missing column) of the described entities. */
    public static void createTables(Connection conn) throws SQLException {
        try (Statement st = conn.createStatement()) {
            for (MainEntityType main : all().values()) {
                createTable(st, main, null);
                for (IDataEntityProperty p : main.getProperties()) {
                    DynamicProperty dp = (DynamicProperty) p;
                    if (dp.isEntry()) {
                        createTable(st, dp.getItemType(), main);
                    }
                }
            }
            createMetaRefTables(st);
        }
    }

    /** The platform's design tables on route sys.meta: t_meta_entitydesign (fid, fnumber) and t_meta_objecttyperef
     *  (fentityid, ftablename, ffieldname, frefobjecttypeid), one row per reference/flex field of every entity. */
    private static void createMetaRefTables(Statement st) throws SQLException {
        st.execute("CREATE TABLE IF NOT EXISTS t_meta_entitydesign (fid VARCHAR PRIMARY KEY, fnumber VARCHAR)");
        st.execute("CREATE TABLE IF NOT EXISTS t_meta_objecttyperef (fentityid VARCHAR, ftablename VARCHAR, ffieldname VARCHAR, frefobjecttypeid VARCHAR)");
        st.execute("DELETE FROM t_meta_objecttyperef");
        st.execute("DELETE FROM t_meta_entitydesign");
        try (PreparedStatement design = st.getConnection().prepareStatement("INSERT INTO t_meta_entitydesign (fid, fnumber) VALUES (?, ?)");
             PreparedStatement ref = st.getConnection().prepareStatement("INSERT INTO t_meta_objecttyperef VALUES (?, ?, ?, ?)")) {
            for (MainEntityType main : all().values()) {
                DB.bind(design, new Object[] {main.getName(), main.getName()});
                design.executeUpdate();
                for (EntityType t : main.getAllEntities().values()) {
                    for (IDataEntityProperty p : t.getProperties()) {
                        DynamicProperty dp = (DynamicProperty) p;
                        if (dp.isRef()) {
                            DB.bind(ref, new Object[] {main.getName(), t.getAlias(), dp.getAlias(), dp.getRefEntity()});
                            ref.executeUpdate();
                        }
                    }
                }
            }
        }
    }

    private static void createTable(Statement st, DynamicObjectType t, DynamicObjectType parent) throws SQLException {
        String table = t.getAlias();
        st.execute("CREATE TABLE IF NOT EXISTS " + table + " (" + t.getPkColumn() + " BIGINT NOT NULL PRIMARY KEY)");
        List<String> done = new ArrayList<>();
        done.add(t.getPkColumn());
        if (parent != null) {
            st.execute("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS fid BIGINT DEFAULT 0");
            st.execute("CREATE INDEX IF NOT EXISTS idx_" + table + "_fid ON " + table + " (fid)");
            done.add("fid");
        }
        for (IDataEntityProperty p : t.getProperties()) {
            DynamicProperty dp = (DynamicProperty) p;
            if (dp.isEntry() || done.contains(dp.getAlias())) {
                continue;
            }
            done.add(dp.getAlias());
            st.execute("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + dp.getAlias() + " " + dp.sqlType());
        }
    }
}
