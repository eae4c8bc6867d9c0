/*
 * Both public methods walk a parsed org.json tree recursively. toMap and toList only drive the
 * iteration, while toValue decides, by runtime type, whether a value recurses, becomes null or
 * passes through unchanged.
 */
package cn.jalsavel.util;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * JSON 转为 Map 和 List：嵌套的对象为 Map，数组为 List，JSONObject.NULL 为 null
 */
public class JsonUtil {

    public static Map toMap(JSONObject json) {
        // A HashMap does not keep the key order of the JSON text.
        Map map = new HashMap();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toValue(json.opt(key)));
        }
        return map;
    }

    public static List toList(JSONArray array) {
        List list = new ArrayList();
        for (int i = 0; i < array.length(); i++) {
            list.add(toValue(array.opt(i)));
        }
        return list;
    }

    private static Object toValue(Object value) {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return toList((JSONArray) value);
        }
        // The key of a JSON null stays in the map with a null value, so containsKey is still true.
        // Strings, numbers and booleans pass through as org.json produced them, for example
        // Integer 5 for 5.
        return value == JSONObject.NULL ? null : value;
    }
}
