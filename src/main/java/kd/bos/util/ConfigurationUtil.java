/*
 * Reads integer settings from system properties and keeps listeners per key. setProperty calls
 * them one after another on the caller's thread, in the order they were registered, after the
 * property has changed.
 */
package kd.bos.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Settings are system properties; setProperty stands in for the configuration centre and tells the
 * listeners that observe the key.
 */
public class ConfigurationUtil {

    private static final Map<String, List<ConfigurationChangeListener>> LISTENERS = new ConcurrentHashMap<>();

    public static int getInteger(String key, int defaultValue) {
        // A value that does not parse as an integer gives the default, as an unset one does.
        return Integer.getInteger(key, defaultValue);
    }

    public static void observeChange(String key, ConfigurationChangeListener listener) {
        // CopyOnWriteArrayList lets listeners be added while setProperty iterates; a listener
        // added twice is called twice.
        LISTENERS.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public static void setProperty(String key, String value) {
        // A null value clears the key. old is the prior value or null, and the listeners run even
        // when the value is unchanged.
        String old = value == null ? System.clearProperty(key) : System.setProperty(key, value);
        for (ConfigurationChangeListener listener : LISTENERS.getOrDefault(key, new CopyOnWriteArrayList<>())) {
            listener.onChange(old, value);
        }
    }
}
