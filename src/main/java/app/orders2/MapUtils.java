package app.orders2;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the fixed maps of the app (endpoint URL to cached file name) from key-value pairs given in
 * argument order.
 */
public abstract class MapUtils {
    public static Map createMap(Object key1, Object value1, Object key2, Object value2) {
        return ofEntries(new Map.Entry[]{new AbstractMap.SimpleEntry(key1, value1), new AbstractMap.SimpleEntry(key2, value2)});
    }

    /**
     * Takes exactly five key-value pairs and passes them to ofEntries in argument order.
     */
    public static Map createMap(Object key1, Object value1,
                                Object key2, Object value2,
                                Object key3, Object value3,
                                Object key4, Object value4,
                                Object key5, Object value5) {
        return ofEntries(new Map.Entry[]{new AbstractMap.SimpleEntry(key1, value1), new AbstractMap.SimpleEntry(key2, value2), new AbstractMap.SimpleEntry(key3, value3), new AbstractMap.SimpleEntry(key4, value4), new AbstractMap.SimpleEntry(key5, value5)});
    }

    /**
     * An unmodifiable map of the entries that keeps their order; a later entry with the same key
     * replaces the earlier one.
     */
    public static Map ofEntries(Map.Entry[] entries) {
        Map map = new LinkedHashMap();
        for (Map.Entry entry : entries) {
            map.put(entry.getKey(), entry.getValue());
        }
        return Collections.unmodifiableMap(map);
    }
}
