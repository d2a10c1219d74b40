// Stand-in for the host platform (not its code): written from the module's calls, only what they use.
package kd.bos.servicehelper;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

/**
 * The platform's database in memory: records per entity name, by key, in the order they were first saved.
 */
public class DataStore {
    /**
     * Records live only in this process's memory, keyed per entity name and then by the key's
     * text, so they are gone when the process ends, unlike the platform, whose saves go to its
     * database.
     */
    private static final Map<String, Map<String, DynamicObject>> TABLES = new ConcurrentHashMap<>();

    static DynamicObjectType typeOf(String entityName) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        return type != null ? type : new MainEntityType(entityName);
    }

    public static void save(DynamicObject[] records) {
        for (DynamicObject record : records) {
            if (record.getPkValue() == null || Long.valueOf(0L).equals(record.getPkValue())) {
                record.set("id", ID.genLongId());
            }
            String entityName = record.getDynamicObjectType().getName();
            TABLES.computeIfAbsent(entityName, k -> new LinkedHashMap<>()).put(String.valueOf(record.getPkValue()), copy(record, entityName));
        }
    }

    static List<DynamicObject> query(String entityName, QFilter[] filters, String orderBy, int top) {
        Stream<DynamicObject> rows = TABLES.getOrDefault(entityName, new LinkedHashMap<>()).values().stream()
                .filter(row -> filters == null || Arrays.stream(filters).allMatch(f -> f == null || test(f, row)));
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<DynamicObject> order = null;
            for (String item : orderBy.split(",")) {
                String[] parts = item.trim().split("\\s+");
                Comparator<DynamicObject> next = (a, b) -> compare(a.get(parts[0]), b.get(parts[0]));
                next = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? next.reversed() : next;
                order = order == null ? next : order.thenComparing(next);
            }
            rows = rows.sorted(order);
        }
        if (top > 0) {
            rows = rows.limit(top);
        }
        return rows.map(row -> copy(row, entityName)).collect(Collectors.toList());
    }

    public static int delete(String entityName, QFilter[] filters) {
        List<DynamicObject> rows = query(entityName, filters, null, -1);
        Map<String, DynamicObject> table = TABLES.getOrDefault(entityName, new LinkedHashMap<>());
        rows.forEach(row -> table.remove(String.valueOf(row.getPkValue())));
        return rows.size();
    }

    private static DynamicObject copy(DynamicObject record, String entityName) {
        DynamicObject copy = new DynamicObject(typeOf(entityName));
        copy.getDataStorage().putAll(record.getDataStorage());
        return copy;
    }

    private static boolean test(QFilter filter, DynamicObject row) {
        Object left = "id".equals(filter.getProperty()) ? row.getPkValue() : row.get(filter.getProperty());
        left = left instanceof DynamicObject ? ((DynamicObject) left).getPkValue() : left;
        Object right = filter.getValue();
        switch (filter.getCP().trim().toLowerCase()) {
            case "=":
                return compare(left, right) == 0;
            case "!=":
            case "<>":
                return compare(left, right) != 0;
            case ">":
                return left != null && compare(left, right) > 0;
            case ">=":
                return left != null && compare(left, right) >= 0;
            case "<":
                return left != null && compare(left, right) < 0;
            case "<=":
                return left != null && compare(left, right) <= 0;
            case "in":
                final Object l = left;
                return toList(right).stream().anyMatch(v -> compare(l, v) == 0);
            case "like":
                String regex = Pattern.quote(String.valueOf(right)).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
                return left != null && Pattern.compile(regex, Pattern.DOTALL).matcher(left.toString()).matches();
            default:
                throw new IllegalArgumentException("unsupported compare: " + filter.getCP());
        }
    }

    private static List<Object> toList(Object value) {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        List<Object> list = new ArrayList<>();
        if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }

    /**
     * Nulls first; numbers (or numeric text against a number) by value, dates by time, the rest as text.
     */
    static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        BigDecimal x = toNumber(a);
        BigDecimal y = toNumber(b);
        if (x != null && y != null && (a instanceof Number || b instanceof Number)) {
            return x.compareTo(y);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        return Objects.toString(a).compareTo(Objects.toString(b));
    }

    private static BigDecimal toNumber(Object value) {
        try {
            return value instanceof Boolean || value instanceof Date ? null : new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
