/*
 * Called with the previous and new value of an observed key; either may be null.
 */
package kd.bos.util;

public interface ConfigurationChangeListener {

    void onChange(Object oldValue, Object newValue);
}
