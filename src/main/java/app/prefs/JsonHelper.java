/*
 * Wraps one shared Gson instance, so callers can parse into a reflective Type without any Gson
 * setup.
 */
package app.prefs;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;

public class JsonHelper {

    private static Gson gson = new Gson();

    public static <T> T fromJson(String raw, Type type) throws JsonSyntaxException {
        return gson.fromJson(raw, type);
    }

}
