/*
 * Callback base that captures its own generic argument at construction, so HttpClientHelper knows
 * what to parse the response into. It must be subclassed with a concrete type, usually as an
 * anonymous class; onError and onSuccess are empty defaults to override.
 */
package app.prefs;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class ResponseCallback<T> {

    private Type type;

    public ResponseCallback() {
        type = resolveType(getClass());
    }

    private Type resolveType(Class<?> clazz) {
        Type superClass = clazz.getGenericSuperclass();
        // A plain new ResponseCallback<X>() has Object as its superclass, a raw Class, so it fails
        // here at construction.
        if (superClass instanceof Class) {
            throw new RuntimeException("Missing type parameter.");
        }
        ParameterizedType parameterized = (ParameterizedType) superClass;
        return com.google.gson.internal.$Gson$Types.canonicalize(parameterized.getActualTypeArguments()[0]);
    }

    public Type getType() {
        return type;
    }

    public void onError(Exception e) {
    }

    public void onSuccess(T data) {

    }

}
