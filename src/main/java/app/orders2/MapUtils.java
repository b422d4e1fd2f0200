package app.orders2;

import java.util.AbstractMap;
import java.util.Map;

public abstract class MapUtils {
    /**
     * Takes exactly five key-value pairs and passes them to EntryMapBuilder in argument order.
     */
    public static Map createMap(Object key1, Object value1,
                                Object key2, Object value2,
                                Object key3, Object value3,
                                Object key4, Object value4,
                                Object key5, Object value5) {
        return EntryMapBuilder.ofEntries(new Map.Entry[]{new AbstractMap.SimpleEntry(key1, value1), new AbstractMap.SimpleEntry(key2, value2), new AbstractMap.SimpleEntry(key3, value3), new AbstractMap.SimpleEntry(key4, value4), new AbstractMap.SimpleEntry(key5, value5)});
    }
}
