/*
 * Opens an entity trace span by delegating to Tracer.span.
 */
package kd.bos.dataentity.trace;

import kd.bos.trace.Tracer;

public class EntityTracer {

    public static EntityTraceSpan create(String type, String method) {
        return Tracer.span(type, method);
    }
}
