// Stand-in for the platform's flex service: finds or creates an assist-group combination in the flex table.
package kd.bos.flex;

import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexEntireData;

public class FlexService {

    /**
     * The id of the combination in the flex table named by the type's alias (e.g. T_GL_ASSIST): the row whose
     * fvalue holds the same JSON {flexfield: value}, or a new row (plus one detail row per id value in the
     * table "&lt;alias&gt;_bd": fid = combination, fflexfield, fvalue). An empty combination is 0.
     */
    public static long saveFlexData(MainEntityType flexType, FlexEntireData flexData) {
        Map<String, Object> values = flexData.toValueMap();
        if (values.isEmpty()) {
            return 0L;
        }
        String table = flexType.getAlias().toLowerCase();
        DBRoute route = DBRoute.of(flexType.getDBRouteKey());
        String json = JSON.toJSONString(values);
        synchronized (FlexService.class) {
            Long found = DB.query(route, "select fid from " + table + " where fvalue = ? order by fid", new Object[] {json},
                    rs -> rs.next() ? rs.getLong(1) : null);
            if (found == null) {
                // the same combination written in another form (key order, spacing, numbers as text)
                String firstKey = values.keySet().iterator().next();
                Map<String, Object> wanted = normalize(json);
                found = DB.query(route, "select fid, fvalue from " + table + " where fvalue like ? order by fid",
                        new Object[] {"%\"" + firstKey + "\"%"}, rs -> {
                            while (rs.next()) {
                                if (wanted.equals(normalize(rs.getString(2)))) {
                                    return rs.getLong(1);
                                }
                            }
                            return null;
                        });
            }
            if (found != null) {
                return found;
            }
            long id = DB.genLongIds(table, 1)[0];
            DB.execute(route, "insert into " + table + " (fid, fvalue) values (?, ?)", new Object[] {id, json});
            String detail = table + "_bd";
            String detailPk = detailPkColumn(detail);
            for (Map.Entry<String, Object> e : values.entrySet()) {
                if (e.getValue() instanceof Long) {
                    DB.execute(route, "insert into " + detail + " (" + detailPk + ", fid, fflexfield, fvalue) values (?, ?, ?, ?)",
                            new Object[] {DB.genLongIds(detail, 1)[0], id, e.getKey(), e.getValue()});
                }
            }
            return id;
        }
    }

    /** A stored combination's JSON as field to value, numbers as Long; null when it is not a JSON object. */
    private static Map<String, Object> normalize(String json) {
        try {
            JSONObject obj = JSON.parseObject(json);
            Map<String, Object> map = new TreeMap<>();
            for (Map.Entry<String, Object> e : obj.entrySet()) {
                Object v = e.getValue();
                if (v instanceof Number) {
                    v = ((Number) v).longValue();
                } else if (v instanceof String && ((String) v).matches("-?\\d+")) {
                    v = Long.valueOf((String) v);
                }
                map.put(e.getKey(), v);
            }
            return map;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The key column of the detail table as its entity describes it (fpkid when none does). */
    private static String detailPkColumn(String detailTable) {
        for (MainEntityType t : EntityMetadataCache.all().values()) {
            if (detailTable.equalsIgnoreCase(t.getAlias())) {
                return t.getPkColumn();
            }
        }
        return "fpkid";
    }
}
