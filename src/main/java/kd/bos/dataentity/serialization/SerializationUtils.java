/*
 * Converts objects to and from JSON through one shared Jackson mapper and wraps any failure in a
 * KDException with the BOS code.
 */
package kd.bos.dataentity.serialization;

import java.util.List;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * JSON through Jackson.
 */
public class SerializationUtils {

    /**
     * Configured once at class load; ignoring unknown properties lets JSON carry fields that the
     * target class lacks.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static String toJsonString(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.bOS, e.getMessage());
        }
    }

    public static <T> T fromJsonString(String json, Class<T> cls) {
        try {
            return MAPPER.readValue(json, cls);
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.bOS, e.getMessage());
        }
    }

    /**
     * Builds a List-of-cls collection type so the elements become cls instances rather than the
     * maps Jackson produces for an untyped List.
     */
    public static <T> List<T> fromJsonStringToList(String json, Class<T> cls) {
        try {
            return MAPPER.readValue(json, MAPPER.getTypeFactory().constructCollectionType(List.class, cls));
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.bOS, e.getMessage());
        }
    }
}
