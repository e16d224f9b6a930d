package ashy.earl.common.data;

import org.json.JSONObject;

/**
 * Converts between T and its JSON object.
 */
public interface JsonParser<T> {
    T onParse(JSONObject json);

    JSONObject toJson(T t);
}
