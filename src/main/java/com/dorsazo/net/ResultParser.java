/*
 * Turns a response string into a typed result; JSONResultParser unwraps a JSON envelope by taking
 * the first element of the top-level "data" array and passing that object to a subclass.
 */
package com.dorsazo.net;

import org.json.JSONArray;
import org.json.JSONObject;

public interface ResultParser<T> {
    abstract class JSONResultParser<T> implements ResultParser<T> {

        @Override
        public final T parse(String data) throws Throwable {
            // Malformed JSON fails here in the JSONObject constructor; the checks below throw
            // IllegalArgumentException for a missing or empty array or a non-object first element.
            JSONObject obj = new JSONObject(data);
            JSONArray dataArray = obj.optJSONArray("data");
            if (dataArray == null) {
                throw new IllegalArgumentException("No 'data' key!");
            }
            if (dataArray.length() == 0) {
                throw new IllegalArgumentException("'data' array empty!");
            }
            JSONObject dataObject = dataArray.optJSONObject(0);
            if (dataObject == null) {
                throw new IllegalArgumentException("'data[0]' not a json object!");
            }
            return parse(dataObject);
        }

        protected abstract T parse(JSONObject dataObject) throws Throwable;
    }

    T parse(String data) throws Throwable;
}
