// Stand-in of the host platform: JSON helpers of the HR base.
package kd.hr.hbp.common.util;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;

/**
 * JSON parsing, handed on to Gson.
 */
public class HRJSONUtils {

    /** Whole numbers stay Long, so large ids keep every digit. */
    private static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    private static final Type MAP_TYPE = new TypeToken<Map<String, Object>>() { }.getType();

    private HRJSONUtils() {
    }

    /** A JSON object text parsed (whole numbers as Long) into a map; a map is returned as it is, null gives null. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> convertJSONObjectToMap(Object json) {
        if (json == null) {
            return null;
        }
        if (json instanceof Map) {
            return (Map<String, Object>) json;
        }
        return GSON.fromJson(json.toString(), MAP_TYPE);
    }

    /** A number or numeric text as a Long; null gives null. */
    public static Long getLongValOfCustomParam(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return new BigDecimal(value.toString().trim()).longValue();
    }
}
