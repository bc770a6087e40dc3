/*
 * Map base for parsers built on TextScanner that may see the same key several times. put() records
 * every value in a per-key list, while the plain Map view keeps the first value. So get() answers
 * with the first occurrence and getAll() with all of them in insertion order. All other Map
 * methods read only the first-value map.
 */
package app.text;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class MultiValueMap extends TextScanner implements Map {
    protected Map valueMap;
    protected Map valueLists;

    protected MultiValueMap() {
        valueLists = new HashMap();
        valueMap = new HashMap();
    }

    public void clear() {
        valueLists.clear();
        valueMap.clear();
    }

    public boolean containsKey(Object key) {
        return valueMap.containsKey(key);
    }

    public boolean containsValue(Object value) {
        return valueMap.containsValue(value);
    }

    public Set entrySet() {
        return valueMap.entrySet();
    }

    public Object get(Object key) {
        return valueMap.get(key);
    }

    public boolean isEmpty() {
        return valueMap.isEmpty();
    }

    public Set keySet() {
        return valueMap.keySet();
    }

    /**
     * Returns null for a key that was never put.
     */
    public List getAll(Object key) {
        return (List) valueLists.get(key);
    }

    // every value is added to the key's list; the map keeps only the first one
    public Object put(Object key, Object value) {
        List list = (List) valueLists.get(key);
        Object o = valueMap.get(key);
        if (list == null) {
            list = new ArrayList();
            valueLists.put(key, list);
        }

        list.add(value);
        // Example: put(k,"a") then put(k,"b") leaves get(k)="a" and getAll(k)=["a","b"]; the first
        // call returns the previous value (null), and the second returns null.
        if (o == null) {
            return valueMap.put(key, value);
        }

        return null;
    }

    public void putAll(Map map) {
        Iterator it = map.keySet().iterator();
        while (it.hasNext()) {
            Object key = it.next();
            Object value = map.get(key);
            // Null values are skipped, so entries mapping to null never reach either map.
            if (value != null) {
                put(key, value);
            }
        }
    }

    public Object remove(Object key) {
        valueLists.remove(key);
        return valueMap.remove(key);
    }

    public int size() {
        return valueMap.size();
    }

    public Collection values() {
        return valueMap.values();
    }
}
