/*
 * Creates spans named type.method that time themselves from construction and keep their tags;
 * close logs the name, the elapsed milliseconds and the tags at debug level. create and span
 * return the same kind of object, typed as the interface or as the class. Nothing is sent anywhere
 * else, and each call to close logs again.
 */
package kd.bos.trace;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import kd.bos.dataentity.trace.EntityTraceSpan;

/**
 * Spans that keep their tags and log them at debug level when closed.
 */
public class Tracer {

    private static final Logger LOG = LoggerFactory.getLogger(Tracer.class);

    public static TraceSpan create(String type, String method) {
        return span(type, method);
    }

    public static Span span(String type, String method) {
        return new Span(type + "." + method);
    }

    public static class Span implements TraceSpan, EntityTraceSpan {
        private final String name;
        /**
         * LinkedHashMap keeps the order tags were added; a repeated key replaces its value but
         * keeps its first position.
         */
        private final Map<String, Object> tags = new LinkedHashMap<>();
        private final long start = System.currentTimeMillis();

        Span(String name) {
            this.name = name;
        }

        @Override
        public boolean isRealtime() {
            // Read from the system property trace.realtime on every call, so it can change while a
            // span is open; it is false when the property is unset.
            return Boolean.getBoolean("trace.realtime");
        }

        @Override
        public void addTag(String key, String value) {
            tags.put(key, value);
        }

        @Override
        public void addLocaleTag(String key, Object value) {
            tags.put(key, value);
        }

        @Override
        public void close() {
            LOG.debug("span {} {}ms {}", name, System.currentTimeMillis() - start, tags);
        }
    }
}
