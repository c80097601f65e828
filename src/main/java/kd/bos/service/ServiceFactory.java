/*
 * Returns the first ServiceLoader provider of the given type, or null when none is found.
 */
package kd.bos.service;

import java.util.Iterator;
import java.util.ServiceLoader;

public class ServiceFactory {

    public static Object getService(Class<?> cls) {
        Iterator<?> it = ServiceLoader.load(cls).iterator();
        return it.hasNext() ? it.next() : null;
    }
}
