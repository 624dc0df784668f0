// Stand-in for the platform's JSON helper: parses JSON text into the given class (fastjson).
package kd.bos.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

public class JSONUtils {

    public static <T> T cast(String json, Class<T> cls) throws IOException {
        try {
            return JSON.parseObject(json, cls);
        } catch (JSONException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
