/*
 * Converts between JSON text and Java beans through one shared Jackson ObjectMapper, configured
 * once when the class loads. Every read goes through fromJson(String, JavaType), which turns a
 * null input or any parse failure into null, so callers check for null instead of catching
 * exceptions. parseList takes either raw JSON text or a value that is already parsed; a parsed
 * value is first written back to text with toJson.
 */
package com.talrizo.core.util;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.type.JavaType;

import java.util.List;

/**
 * JSON to and from beans with Jackson. Unknown properties are skipped; a bad or null input gives
 * null.
 */
public class JsonUtils {

    /**
     * Shared by every caller and handed out by getMapper, so any setting changed on it affects all
     * conversions in the process.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    static {
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.configure(SerializationConfig.Feature.FAIL_ON_EMPTY_BEANS, false);
        // Null bean properties are left out of the output, so a bean whose name is null is written
        // with no name key at all.
        mapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
    }

    public static ObjectMapper getMapper() {
        return mapper;
    }

    public static String toJson(Object value) {
        try {
            return mapper.writeValueAsString(value);
        } catch (Exception e) {
            return null;
        }
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return fromJson(json, mapper.getTypeFactory().constructType(type));
    }

    /**
     * A null input returns null without calling Jackson, and so does any read error, whether the
     * JSON is malformed or doesn't fit the type.
     */
    public static <T> T fromJson(String json, JavaType type) {
        if (json == null) {
            return null;
        }
        try {
            return mapper.readValue(json, type);
        } catch (Exception e) {
            return null;
        }
    }

    /** A list of beans from a JSON array given as text, or as a value already parsed. */
    public static <T> List<T> parseList(Object json, Class<T> elementType) {
        if (json == null) {
            return null;
        }
        // A parsed value, such as a List of Maps, is written back out so it can be read again as
        // typed beans; if that write fails, text is null and the result is null.
        String text = json instanceof String ? (String) json : toJson(json);
        return fromJson(text, mapper.getTypeFactory().constructCollectionType(List.class, elementType));
    }
}
