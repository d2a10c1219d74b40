// Stand-in for the host platform (not its code): written from the module's calls, only what they use.
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * JSON through fastjson; a record is written as its values (its rows as lists of their values).
 */
public class SerializationUtils {
    /**
     * Text that is no JSON, an empty text too, is refused.
     */
    public static <T> T fromJsonString(String json, Class<T> cls) {
        if (json.trim().isEmpty()) {
            throw new IllegalArgumentException("no JSON text");
        }
        return JSON.parseObject(json, cls);
    }

    public static String toJsonString(Object value) {
        return JSON.toJSONString(toPlain(value), SerializerFeature.DisableCircularReferenceDetect);
    }

    private static Object toPlain(Object value) {
        if (value instanceof DynamicObject) {
            return toPlain(((DynamicObject) value).getDataStorage());
        }
        if (value instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(k, toPlain(v)));
            return map;
        }
        if (value instanceof Collection || value instanceof Object[]) {
            List<Object> list = new ArrayList<>();
            for (Object item : value instanceof Object[] ? java.util.Arrays.asList((Object[]) value) : (Collection<?>) value) {
                list.add(toPlain(item));
            }
            return list;
        }
        return value;
    }
}
