/*
 * Keeps one FilterSchemeL per locale id. Setting the same locale again replaces its entry, and
 * getItems returns the live map.
 */
package kd.bos.entity.filter;

import java.util.HashMap;
import java.util.Map;

/**
 * A filter scheme's texts by locale id.
 */
public class LocaleFilterScheme {

    private final Map<String, FilterSchemeL> items = new HashMap<>();

    public void setItem(String localeId, FilterSchemeL item) {
        items.put(localeId, item);
    }

    public Map<String, FilterSchemeL> getItems() {
        return items;
    }
}
