/*
 * Gson-filled response holding a status code and an info string packed as one status digit, one
 * separator character, then a parameter.
 */
package hp.xszj.com.data;

import android.text.TextUtils;

public class BaseResult {

    private int code;

    private String info;

    public int getInfoStatus() {
        // Reads only the first character; for example "2,abc" gives 2 here and "abc" from
        // getParam, while an empty info gives 0.
        return !TextUtils.isEmpty(info) ? Integer.valueOf(info.substring(0, 1)) : 0;
    }

    public String getParam() {
        return TextUtils.isEmpty(info) ? "" : info.substring(2);
    }

    public boolean isRequestOk() {
        return code == 200;
    }

}
