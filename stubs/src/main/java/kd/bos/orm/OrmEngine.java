// Stand-in for the platform ORM's query and persistence engine: turns entity names, dotted property paths, select expressions and QFilters into SQL over the tables of entities.meta (LEFT JOINs for references and entries), runs it on the database, and loads, saves and deletes DynamicObjects.
package kd.bos.orm;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public final class OrmEngine {
    private static final Set<String> KEYWORDS = new java.util.HashSet<>(Arrays.asList("and", "or", "not", "null", "is",
            "in", "case", "when", "then", "else", "end", "as", "like", "between", "true", "false", "distinct", "asc", "desc"));
    private static final int CHUNK = 1000;

    private OrmEngine() {
    }

    // ================================================================ path resolution

    /** A resolved column: its SQL and the property it stores (null for ids and expressions). */
    static final class Col {
        final String sql;
        final DynamicProperty prop;

        Col(String sql, DynamicProperty prop) {
            this.sql = sql;
            this.prop = prop;
        }
    }

    /** Resolves dotted paths of one query to columns, adding the joins they need. */
    static final class Resolver {
        final DynamicObjectType main;
        final Map<String, String> joins = new LinkedHashMap<>(); // path prefix -> table alias
        final StringBuilder joinSql = new StringBuilder();
        final List<Object> joinParams = new ArrayList<>(); // bound values of joinSql, in order
        final Map<String, String> selectAliases = new HashMap<>();

        Resolver(DynamicObjectType main) {
            this.main = main;
        }

        /** Joins table once per path prefix; in the condition {a} is the new alias, {p} the parent column, ? a value. */
        private String join(String key, String table, String on, String parentAlias, String parentCol, Object... values) {
            String alias = joins.get(key);
            if (alias == null) {
                alias = "t" + (joins.size() + 1);
                joins.put(key, alias);
                Collections.addAll(joinParams, values);
                joinSql.append(" LEFT JOIN ").append(table).append(' ').append(alias).append(" ON ")
                        .append(on.replace("{a}", alias).replace("{p}", parentAlias + "." + parentCol));
            }
            return alias;
        }

        Col resolve(String path) {
            String[] segs = path.trim().toLowerCase().split("\\.");
            DynamicObjectType cur = main;
            String alias = "t0";
            String prefix = "";
            for (int i = 0; i < segs.length; i++) {
                String seg = segs[i];
                boolean last = i == segs.length - 1;
                DynamicProperty p = cur.getProperty(seg);
                if (p == null && seg.endsWith("_id")) {
                    DynamicProperty base = cur.getProperty(seg.substring(0, seg.length() - 3));
                    if (base != null && base.isRef() && last) {
                        return new Col(alias + "." + base.getAlias(), base);
                    }
                }
                if (p == null) {
                    throw new IllegalArgumentException("'" + path + "': no property '" + seg + "' in entity " + cur.getName());
                }
                prefix = prefix + seg + ".";
                if (p.isEntry()) {
                    DynamicObjectType entry = p.getItemType();
                    String a = join(prefix, entry.getAlias(), "{a}.fid = {p}", alias, cur.getPkColumn());
                    if (last) {
                        return new Col(a + "." + entry.getPkColumn(), entry.getProperty("id"));
                    }
                    cur = entry;
                    alias = a;
                } else if (p.isRef()) {
                    if (last) {
                        return new Col(alias + "." + p.getAlias(), p);
                    }
                    String next = segs[i + 1];
                    if ("id".equals(next) && i + 1 == segs.length - 1) {
                        return new Col(alias + "." + p.getAlias(), p);
                    }
                    DynamicObjectType ref = EntityMetadataCache.getDataEntityType(p.getRefEntity());
                    if (p.getKind() == Kind.FLEX && ref.getProperty(next) == null && i + 1 == segs.length - 1
                            && next.matches("[a-z0-9_]+")) {
                        // a flex field of the assist group: its value row in t_gl_assist_bd
                        String a = join(prefix + next, "t_gl_assist_bd", "{a}.fid = {p} AND {a}.fflexfield = ?",
                                alias, p.getAlias(), next);
                        return new Col(a + ".fvalue", null);
                    }
                    alias = join(prefix, ref.getAlias(), "{a}." + ref.getPkColumn() + " = {p}", alias, p.getAlias());
                    cur = ref;
                } else {
                    if (!last) {
                        throw new IllegalArgumentException("'" + path + "': '" + seg + "' is not a reference or entry");
                    }
                    return new Col(alias + "." + p.getAlias(), p);
                }
            }
            throw new IllegalArgumentException("cannot resolve '" + path + "'");
        }

        String fromClause() {
            return " FROM " + main.getAlias() + " t0" + joinSql;
        }
    }

    // ================================================================ expressions

    private static List<String> tokenize(String s) {
        List<String> out = new ArrayList<>();
        int i = 0;
        int n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (Character.isLetter(c) || c == '_') {
                int j = i;
                while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_' || s.charAt(j) == '.')) {
                    j++;
                }
                out.add(s.substring(i, j));
                i = j;
            } else if (Character.isDigit(c)) {
                int j = i;
                while (j < n && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) {
                    j++;
                }
                out.add(s.substring(i, j));
                i = j;
            } else if (c == '\'' || c == '"') {
                int j = s.indexOf(c, i + 1);
                j = j < 0 ? n - 1 : j;
                out.add(s.substring(i, j + 1));
                i = j + 1;
            } else if (i + 1 < n && (s.startsWith(">=", i) || s.startsWith("<=", i) || s.startsWith("!=", i) || s.startsWith("<>", i))) {
                out.add(s.substring(i, i + 2));
                i += 2;
            } else {
                out.add(String.valueOf(c));
                i++;
            }
        }
        return out;
    }

    private static boolean isIdent(String t) {
        char c = t.charAt(0);
        return Character.isLetter(c) || c == '_';
    }

    private static boolean isOperand(String t) {
        return isIdent(t) && !KEYWORDS.contains(t.toLowerCase()) || Character.isDigit(t.charAt(0)) || t.startsWith("'")
                || ")".equals(t);
    }

    /** Translates an expression: property paths become columns, the rest is kept. */
    private static String translate(List<String> toks, Resolver r) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < toks.size(); i++) {
            String t = toks.get(i);
            String out = t;
            if (isIdent(t) && !KEYWORDS.contains(t.toLowerCase())) {
                boolean func = i + 1 < toks.size() && "(".equals(toks.get(i + 1));
                if (!func) {
                    String sel = r.selectAliases.get(t.toLowerCase());
                    out = sel != null ? sel : r.resolve(t).sql;
                }
            } else if (t.startsWith("\"")) {
                out = "'" + t.substring(1, t.length() - 1) + "'";
            }
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(out);
        }
        return sb.toString();
    }

    /** One select item: expression tokens and result name. */
    static final class Item {
        final List<String> expr;
        final String name;

        Item(List<String> expr, String name) {
            this.expr = expr;
            this.name = name;
        }
    }

    static List<Item> parseSelect(String select) {
        List<Item> items = new ArrayList<>();
        for (String part : splitTop(select)) {
            String text = part.trim();
            if (text.isEmpty()) {
                continue;
            }
            List<String> toks = tokenize(text);
            int n = toks.size();
            String name = text;
            List<String> expr = toks;
            if (n >= 3 && "as".equalsIgnoreCase(toks.get(n - 2)) && isIdent(toks.get(n - 1))) {
                name = toks.get(n - 1);
                expr = toks.subList(0, n - 2);
            } else if (n >= 2 && isIdent(toks.get(n - 1)) && !KEYWORDS.contains(toks.get(n - 1).toLowerCase())
                    && isOperand(toks.get(n - 2))) {
                name = toks.get(n - 1);
                expr = toks.subList(0, n - 1);
            }
            items.add(new Item(expr, name));
        }
        return items;
    }

    static List<String> splitTop(String s) {
        List<String> parts = new ArrayList<>();
        if (s == null) {
            return parts;
        }
        int depth = 0;
        int start = 0;
        boolean quote = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\'') {
                quote = !quote;
            } else if (!quote && c == '(') {
                depth++;
            } else if (!quote && c == ')') {
                depth--;
            } else if (!quote && c == ',' && depth == 0) {
                parts.add(s.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(s.substring(start));
        return parts;
    }

    // ================================================================ filters

    private static void where(QFilter f, Resolver r, StringBuilder sb, List<Object> params) {
        StringBuilder s = new StringBuilder();
        List<Object> ps = new ArrayList<>();
        base(f, r, s, ps);
        for (QFilter.QFilterNest nest : f.getNests()) {
            StringBuilder sub = new StringBuilder();
            where(nest.getFilter(), r, sub, ps);
            s.insert(0, '(').append(") ").append(nest.getOp().toUpperCase()).append(" (").append(sub).append(')');
        }
        sb.append(s);
        params.addAll(ps);
    }

    private static void base(QFilter f, Resolver r, StringBuilder sb, List<Object> params) {
        String prop = f.getProperty() == null ? "" : f.getProperty().trim();
        List<String> toks = tokenize(prop);
        Col col;
        if (toks.size() == 1 && isIdent(toks.get(0))) {
            col = r.resolve(prop);
        } else {
            col = new Col(translate(toks, r), null);
        }
        DynamicProperty p = col.prop;
        String cp = f.getCP();
        Object v = f.getValue();
        switch (cp) {
            case "is null":
                sb.append(col.sql).append(" IS NULL");
                return;
            case "is not null":
                sb.append(col.sql).append(" IS NOT NULL");
                return;
            case "in":
            case "not in": {
                List<Object> vals = flatten(v);
                if (vals.isEmpty()) {
                    sb.append("in".equals(cp) ? "1 = 0" : "1 = 1");
                    return;
                }
                sb.append(col.sql).append("in".equals(cp) ? " IN (" : " NOT IN (");
                for (int i = 0; i < vals.size(); i++) {
                    sb.append(i == 0 ? "?" : ",?");
                    params.add(coerce(p, vals.get(i)));
                }
                sb.append(')');
                return;
            }
            case "ftlike":
                sb.append(col.sql).append(" LIKE ?");
                params.add("%" + v + "%");
                return;
            default:
                if (v == null && ("=".equals(cp) || "!=".equals(cp) || "<>".equals(cp))) {
                    sb.append(col.sql).append("=".equals(cp) ? " IS NULL" : " IS NOT NULL");
                    return;
                }
                String op = "!=".equals(cp) ? "<>" : cp.toUpperCase();
                sb.append(col.sql).append(' ').append(op).append(" ?");
                params.add(coerce(p, v));
        }
    }

    private static List<Object> flatten(Object v) {
        List<Object> out = new ArrayList<>();
        if (v == null) {
            return out;
        }
        if (v instanceof Collection) {
            out.addAll((Collection<?>) v);
        } else if (v.getClass().isArray()) {
            int n = java.lang.reflect.Array.getLength(v);
            for (int i = 0; i < n; i++) {
                out.add(java.lang.reflect.Array.get(v, i));
            }
        } else {
            out.add(v);
        }
        return out;
    }

    private static Object coerce(DynamicProperty p, Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null || p == null) {
            return DB.toJdbc(v);
        }
        try {
            switch (p.getKind()) {
                case BOOLEAN:
                    return DynamicProperty.toBoolean(v);
                case LONG:
                case REF:
                case FLEX:
                    return v instanceof Number || v instanceof String ? DynamicProperty.toLong(v) : DB.toJdbc(v);
                case INT:
                    return v instanceof Number ? ((Number) v).intValue() : v instanceof String ? Integer.valueOf(((String) v).trim()) : v;
                case DECIMAL:
                    return v instanceof Number ? new BigDecimal(v.toString()) : v;
                case STRING:
                case MULTILANG:
                    return v instanceof Boolean ? ((Boolean) v ? "1" : "0") : v.toString();
                default:
                    return DB.toJdbc(v);
            }
        } catch (NumberFormatException e) {
            return DB.toJdbc(v);
        }
    }

    private static String whereClause(QFilter[] filters, Resolver r, List<Object> params) {
        StringBuilder sb = new StringBuilder();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f == null) {
                    continue;
                }
                sb.append(sb.length() == 0 ? " WHERE (" : " AND (");
                where(f, r, sb, params);
                sb.append(')');
            }
        }
        return sb.toString();
    }

    private static String orderClause(String orderBy, Resolver r) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String part : splitTop(orderBy)) {
            List<String> toks = tokenize(part.trim());
            if (toks.isEmpty()) {
                continue;
            }
            String dir = "";
            String last = toks.get(toks.size() - 1).toLowerCase();
            if ("asc".equals(last) || "desc".equals(last)) {
                dir = " " + last.toUpperCase();
                toks = toks.subList(0, toks.size() - 1);
            }
            sb.append(sb.length() == 0 ? " ORDER BY " : ", ").append(translate(toks, r)).append(dir);
        }
        return sb.toString();
    }

    // ================================================================ queries

    /** A built select: SQL, parameters and result names. */
    static final class Built {
        String sql;
        List<Object> params = new ArrayList<>();
        String[] names;
    }

    static Built build(DynamicObjectType type, String select, QFilter[] filters, String orderBy, int top, boolean distinct) {
        Resolver r = new Resolver(type);
        List<Item> items = parseSelect(select == null || select.trim().isEmpty() ? "id" : select);
        StringBuilder cols = new StringBuilder();
        Built b = new Built();
        b.names = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            Item it = items.get(i);
            b.names[i] = it.name;
            String col = translate(it.expr, r);
            // a multi-select without rows reads 0, as an empty reference does
            boolean multi = it.expr.size() == 1 && it.expr.get(0).toLowerCase().contains(".fbasedataid");
            cols.append(i == 0 ? "" : ", ").append(multi ? "COALESCE(" + col + ", 0)" : col).append(" AS c").append(i);
        }
        String where = whereClause(filters, r, b.params);
        for (int i = 0; i < items.size(); i++) {
            r.selectAliases.putIfAbsent(items.get(i).name.toLowerCase(), "c" + i);
        }
        String order = orderClause(orderBy, r);
        b.params.addAll(0, r.joinParams);
        b.sql = "SELECT " + (distinct ? "DISTINCT " : "") + cols + r.fromClause() + where + order
                + (top > 0 ? " LIMIT ?" : "");
        if (top > 0) {
            b.params.add(top);
        }
        return b;
    }

    public static DataSet queryDataSet(String algoKey, DynamicObjectType type, String select, QFilter[] filters,
                                       String orderBy, int top, boolean distinct) {
        Built b = build(type, select, filters, orderBy, top, distinct);
        return DB.withConnection(conn -> {
            try (PreparedStatement ps = conn.prepareStatement(b.sql)) {
                DB.bind(ps, b.params.toArray());
                try (ResultSet rs = ps.executeQuery()) {
                    return DB.toDataSet(algoKey, rs, b.names);
                }
            } catch (SQLException e) {
                throw DB.sqlError(e, b.sql);
            }
        });
    }

    /** Flat rows keyed by the select names. */
    public static DynamicObjectCollection query(DynamicObjectType type, String select, QFilter[] filters, String orderBy, int top) {
        Built b = build(type, select, filters, orderBy, top, false);
        return DB.withConnection(conn -> {
            try (PreparedStatement ps = conn.prepareStatement(b.sql)) {
                DB.bind(ps, b.params.toArray());
                try (ResultSet rs = ps.executeQuery()) {
                    ResultSetMetaData md = rs.getMetaData();
                    DynamicObjectType flat = new DynamicObjectType(type.getName());
                    for (int i = 0; i < b.names.length; i++) {
                        flat.addProperty(new DynamicProperty(b.names[i], b.names[i], kindOf(md.getColumnType(i + 1)), null));
                    }
                    DynamicObjectCollection rows = new DynamicObjectCollection(flat, null);
                    while (rs.next()) {
                        DynamicObject o = new DynamicObject(flat);
                        for (int i = 0; i < b.names.length; i++) {
                            o.set(b.names[i], DB.readValue(rs, i + 1));
                        }
                        rows.add(o);
                    }
                    return rows;
                }
            } catch (SQLException e) {
                throw DB.sqlError(e, b.sql);
            }
        });
    }

    private static Kind kindOf(int sqlType) {
        switch (sqlType) {
            case Types.BIGINT:
                return Kind.LONG;
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return Kind.INT;
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return Kind.DECIMAL;
            case Types.BOOLEAN:
            case Types.BIT:
                return Kind.BOOLEAN;
            case Types.DATE:
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return Kind.DATE;
            default:
                return Kind.STRING;
        }
    }

    public static boolean exists(DynamicObjectType type, QFilter[] filters) {
        return !queryIds(type, filters, null, 1).isEmpty();
    }

    /** Distinct primary keys of the matching rows, in order. */
    public static List<Object> queryIds(DynamicObjectType type, QFilter[] filters, String orderBy, int top) {
        Resolver r = new Resolver(type);
        List<Object> params = new ArrayList<>();
        String where = whereClause(filters, r, params);
        String order = orderClause(orderBy, r);
        params.addAll(0, r.joinParams);
        String sql = "SELECT t0." + type.getPkColumn() + r.fromClause() + where + order;
        return DB.withConnection(conn -> {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                DB.bind(ps, params.toArray());
                Set<Object> ids = new LinkedHashSet<>();
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next() && (top <= 0 || ids.size() < top)) {
                        ids.add(rs.getLong(1));
                    }
                }
                return new ArrayList<>(ids);
            } catch (SQLException e) {
                throw DB.sqlError(e, sql);
            }
        });
    }

    // ================================================================ loading

    public static DynamicObject loadById(DynamicObjectType type, Object id) {
        Map<Object, DynamicObject> m = loadByIds(type, Collections.singletonList(id));
        return m.isEmpty() ? null : m.values().iterator().next();
    }

    /** Full objects (all properties, references as ids loaded on demand, entries) by primary key, in key order. */
    public static Map<Object, DynamicObject> loadByIds(DynamicObjectType type, Collection<?> ids) {
        List<Long> keys = new ArrayList<>();
        for (Object id : ids) {
            Long k = DynamicProperty.toLong(id);
            if (k != null && !keys.contains(k)) {
                keys.add(k);
            }
        }
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        if (keys.isEmpty()) {
            return result;
        }
        Map<Long, DynamicObject> found = new HashMap<>();
        DB.withConnection(conn -> {
            for (int from = 0; from < keys.size(); from += CHUNK) {
                List<Long> part = keys.subList(from, Math.min(keys.size(), from + CHUNK));
                for (DynamicObject o : readRows(conn, type, type.getPkColumn(), part, null)) {
                    found.put(DynamicProperty.toLong(o.getPkValue()), o);
                }
                // Only entries directly under the main entity are read here, and readRows skips
                // entry properties, so entries nested inside entry rows are never loaded, unlike
                // the platform, which also loads sub-entries.
                for (IDataEntityProperty ip : type.getProperties()) {
                    DynamicProperty p = (DynamicProperty) ip;
                    if (!p.isEntry()) {
                        continue;
                    }
                    for (DynamicObject row : readRows(conn, p.getItemType(), "fid", part, "fid, fseq, fentryid")) {
                        DynamicObject owner = found.get(DynamicProperty.toLong(row.getStored("__fid")));
                        if (owner != null) {
                            owner.getDynamicObjectCollection(p.getName()).add(row);
                        }
                    }
                }
            }
            return null;
        });
        for (Long k : keys) {
            DynamicObject o = found.get(k);
            if (o != null) {
                result.put(k, o);
            }
        }
        return result;
    }

    private static List<DynamicObject> readRows(Connection conn, DynamicObjectType type, String keyCol, List<Long> keys,
                                                String order) throws SQLException {
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(type.getAlias()).append(" WHERE ").append(keyCol).append(" IN (");
        for (int i = 0; i < keys.size(); i++) {
            sql.append(i == 0 ? "?" : ",?");
        }
        sql.append(')');
        if (order != null) {
            sql.append(" ORDER BY ").append(order);
        }
        List<DynamicObject> out = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(sql.toString())) {
            DB.bind(ps, keys.toArray());
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                Map<String, Integer> idx = new HashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    idx.put(md.getColumnLabel(i).toLowerCase(), i);
                }
                while (rs.next()) {
                    EntryRow o = new EntryRow(type);
                    for (IDataEntityProperty ip : type.getProperties()) {
                        DynamicProperty p = (DynamicProperty) ip;
                        Integer i = p.isEntry() ? null : idx.get(p.getAlias());
                        if (i != null) {
                            Object v = DB.readValue(rs, i);
                            if (v != null || p.getKind() == Kind.DATE) {
                                o.set(p.getName(), v);
                            }
                        }
                    }
                    Integer parent = idx.get("fid");
                    o.parentId = parent == null ? null : rs.getLong(parent);
                    out.add(o);
                }
            }
        }
        return out;
    }

    /** A loaded row that remembers its parent id until it is attached. */
    private static final class EntryRow extends DynamicObject {
        Long parentId;

        EntryRow(DynamicObjectType type) {
            super(type);
        }

        @Override
        public Object getStored(String name) {
            return "__fid".equals(name) ? parentId : super.getStored(name);
        }
    }

    // ================================================================ saving and deleting

    public static void save(DynamicObject[] objs) {
        if (objs == null || objs.length == 0) {
            return;
        }
        try (TXHandle h = TX.required()) {
            try {
                DB.withConnection(conn -> {
                    for (DynamicObject o : objs) {
                        if (o != null) {
                            saveOne(conn, o);
                        }
                    }
                    return null;
                });
            } catch (RuntimeException e) {
                h.markRollback();
                throw e;
            }
        }
    }

    private static void saveOne(Connection conn, DynamicObject o) throws SQLException {
        DynamicObjectType type = o.getDataEntityType();
        if (type.getAlias() == null) {
            throw new IllegalArgumentException("entity " + type.getName() + " has no table");
        }
        Long id = DynamicProperty.toLong(o.getPkValue());
        if (id == null || id == 0L) {
            id = DB.genLongId(type.getAlias());
            o.set("id", id);
        }
        merge(conn, type, o, null, 0);
        // Only the object's own entries are saved, because merge skips entry properties. Entries
        // nested inside entry rows are neither written nor pruned, unlike a platform save, which
        // also handles sub-entries.
        for (IDataEntityProperty ip : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (!p.isEntry()) {
                continue;
            }
            Object stored = o.getStored(p.getName());
            if (!(stored instanceof DynamicObjectCollection)) {
                continue;
            }
            DynamicObjectCollection rows = (DynamicObjectCollection) stored;
            DynamicObjectType et = p.getItemType();
            List<Object> keep = new ArrayList<>();
            keep.add(id);
            StringBuilder del = new StringBuilder("DELETE FROM " + et.getAlias() + " WHERE fid = ?");
            for (DynamicObject row : rows) {
                Long rid = DynamicProperty.toLong(row.getPkValue());
                if (rid != null && rid != 0L) {
                    del.append(keep.size() == 1 ? " AND fentryid NOT IN (?" : ",?");
                    keep.add(rid);
                }
            }
            if (keep.size() > 1) {
                del.append(')');
            }
            try (PreparedStatement ps = conn.prepareStatement(del.toString())) {
                DB.bind(ps, keep.toArray());
                ps.executeUpdate();
            }
            int seq = 0;
            for (DynamicObject row : rows) {
                Long rid = DynamicProperty.toLong(row.getPkValue());
                if (rid == null || rid == 0L) {
                    row.set("id", DB.genLongId(et.getAlias()));
                }
                row.set("seq", ++seq);
                merge(conn, et, row, id, seq);
            }
        }
    }

    private static void merge(Connection conn, DynamicObjectType type, DynamicObject o, Long parentId, int seq) throws SQLException {
        List<String> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        if (parentId != null) {
            cols.add("fid");
            vals.add(parentId);
        }
        for (IDataEntityProperty ip : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (p.isEntry() || cols.contains(p.getAlias())) {
                continue;
            }
            cols.add(p.getAlias());
            Object v = o.getStored(p.getName());
            // Multi-language text is flattened by toString into the entity's own column here. The
            // platform keeps localized text in a separate table, one row per language.
            if (v instanceof kd.bos.dataentity.entity.LocaleString) {
                v = v.toString();
            }
            // blank text is stored as one space, as the platform does
            if ((p.getKind() == Kind.STRING || p.getKind() == Kind.MULTILANG) && "".equals(v)) {
                v = " ";
            }
            vals.add(DB.toJdbc(v));
        }
        // MERGE INTO ... KEY (...) is H2's upsert syntax, so this stub's save runs only on H2,
        // while the platform's save is not tied to one database.
        StringBuilder sql = new StringBuilder("MERGE INTO ").append(type.getAlias()).append(" (").append(String.join(", ", cols))
                .append(") KEY (").append(type.getPkColumn()).append(") VALUES (");
        for (int i = 0; i < cols.size(); i++) {
            sql.append(i == 0 ? "?" : ",?");
        }
        sql.append(')');
        try (PreparedStatement ps = conn.prepareStatement(sql.toString())) {
            DB.bind(ps, vals.toArray());
            ps.executeUpdate();
        }
    }

    public static int delete(DynamicObjectType type, QFilter[] filters) {
        List<Object> ids = queryIds(type, filters, null, -1);
        return deleteByIds(type, ids);
    }

    public static int deleteByIds(DynamicObjectType type, List<Object> ids) {
        if (ids.isEmpty()) {
            return 0;
        }
        try (TXHandle h = TX.required()) {
            try {
                return DB.withConnection(conn -> {
                    int n = 0;
                    for (int from = 0; from < ids.size(); from += CHUNK) {
                        List<Object> part = ids.subList(from, Math.min(ids.size(), from + CHUNK));
                        String marks = String.join(",", Collections.nCopies(part.size(), "?"));
                        // Only the entry tables one level down are cleared before the main rows.
                        // Rows of entries nested inside those entries stay behind, unlike a
                        // platform delete.
                        for (IDataEntityProperty ip : type.getProperties()) {
                            DynamicProperty p = (DynamicProperty) ip;
                            if (p.isEntry()) {
                                try (PreparedStatement ps = conn.prepareStatement("DELETE FROM " + p.getItemType().getAlias()
                                        + " WHERE fid IN (" + marks + ")")) {
                                    DB.bind(ps, part.toArray());
                                    ps.executeUpdate();
                                }
                            }
                        }
                        try (PreparedStatement ps = conn.prepareStatement("DELETE FROM " + type.getAlias() + " WHERE "
                                + type.getPkColumn() + " IN (" + marks + ")")) {
                            DB.bind(ps, part.toArray());
                            n += ps.executeUpdate();
                        }
                    }
                    return n;
                });
            } catch (RuntimeException e) {
                h.markRollback();
                throw e;
            }
        }
    }
}
