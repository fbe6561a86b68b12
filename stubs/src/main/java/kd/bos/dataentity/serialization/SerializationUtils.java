/* Stand-in for the host platform's API. */
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

/** JSON text, handed on to fastjson. Maps and lists read back are plain LinkedHashMap and ArrayList. */
public class SerializationUtils {

    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj);
    }

    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String text, Class<T> type) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        if (type == Map.class || type == List.class || type == Object.class) {
            return (T) plain(JSON.parse(text));
        }
        return JSON.parseObject(text, type);
    }

    /** Copies fastjson's objects and arrays into LinkedHashMap and ArrayList, all the way down. */
    static Object plain(Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(String.valueOf(k), plain(v)));
            return map;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            ((Collection<?>) value).forEach(v -> list.add(plain(v)));
            return list;
        }
        return value;
    }
}
