// Stand-in for the form platform: the page cache of one form view, a string map.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

// Holds the map rather than extending HashMap: IPageCache.put returns void, HashMap.put does not.
public class PageCache implements IPageCache {

    private final Map<String, String> values = new HashMap<>();

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void put(String key, String value) {
        values.put(key, value);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }
}
