/*
 * Converts between org.json values and typed objects by handing each single object to a
 * JsonParser, whose onParse reads a JSONObject and whose toJson writes one. The list helpers loop
 * over an array or list and call the same parser on each element, so one parser serves both the
 * single and the list forms. Every method turns a null input into a null output rather than an
 * empty result. Null or unconvertible elements are dropped instead of failing the whole list.
 */
package ashy.earl.common.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParserUtil {

    /**
     * A null object returns null without calling the parser; otherwise whatever the parser
     * returns, null included, is passed back unchanged.
     */
    public static <T> T parseObject(JSONObject jobj, JsonParser<T> parser) {
        if (jobj == null) {
            return null;
        }

        return parser.onParse(jobj);
    }

    public static <T> JSONObject toJson(T obj, JsonParser<T> parser) {
        if (obj == null) {
            return null;
        }
        return parser.toJson(obj);
    }

    public static <T> ArrayList<T> parseList(JSONArray array, JsonParser<T> parser) {
        if (array == null) {
            return null;
        }
        final int len = array.length();
        ArrayList<T> l = new ArrayList<T>(len);
        JSONObject jobj;
        for (int i = 0; i < len; i++) {
            // optJSONObject gives null for entries that are not objects, so [{...}, 5, {...}]
            // yields at most two items; items the parser returns as null are dropped too, so the
            // list can be shorter than the array.
            if ((jobj = array.optJSONObject(i)) != null) {
                T item = parser.onParse(jobj);
                if (item != null) {
                    l.add(item);
                }
            }
        }
        return l;
    }

    public static <T> JSONArray toJson(List<T> list, JsonParser<T> parser) {
        if (list == null) {
            return null;
        }

        JSONArray jarray = new JSONArray();
        for (T item : list) {
            // Null elements and elements the parser renders as null are skipped, so the output
            // array may be shorter than the list.
            if (item == null) {
                continue;
            }

            JSONObject jobj = parser.toJson(item);
            if (jobj == null) {
                continue;
            }

            jarray.put(jobj);
        }

        return jarray;
    }

    public static List<String> parseStringList(JSONArray array) {
        if (array == null) {
            return null;
        }
        final int len = array.length();
        ArrayList<String> l = new ArrayList<String>(len);
        // Every index goes through optString, so unlike parseList no element is filtered out by
        // its type.
        for (int i = 0; i < len; i++) {
            String item = array.optString(i);
            if (item != null) {
                l.add(item);
            }
        }
        return l;
    }

    public static JSONArray stringListToJson(List<String> list) {
        if (list == null) {
            return null;
        }
        JSONArray jarray = new JSONArray();
        for (String item : list) {
            if (item == null) {
                continue;
            }
            jarray.put(item);
        }
        return jarray;
    }
}
