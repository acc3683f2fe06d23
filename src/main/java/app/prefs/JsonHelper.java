package app.prefs;

import com.a.a.e;
import com.a.a.p;

import java.lang.reflect.Type;

public class JsonHelper {

    /**
     * One static instance serves every fromJson call.
     */
    private static e gson = new e();

    public static <T> T fromJson(String raw, Type type) throws p {
        return gson.a(raw, type);
    }

}
