/*
 * Part of the React Native host stand-in: the promise a JavaScript call gets, recording what the
 * native method resolved or rejected (React Native's own PromiseImpl needs the JS bridge).
 */
package host;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;

public class HostPromise implements Promise {
    public boolean settled;
    public boolean rejected;
    public Object value;
    public String code;
    public String message;
    public WritableMap userInfo;

    @Override
    public void resolve(Object value) {
        settled = true;
        this.value = value;
    }

    @Override
    public void reject(String code, String message, Throwable throwable, WritableMap userInfo) {
        settled = true;
        rejected = true;
        this.code = code;
        // A rejection with neither message nor throwable keeps a null message, and a missing code
        // stays null here; React Native's PromiseImpl falls back to the code EUNSPECIFIED and the
        // message "Error not specified.".
        this.message = message != null || throwable == null ? message : throwable.getMessage();
        this.userInfo = userInfo;
    }

    @Override
    public String toString() {
        if (!settled) return "not settled";
        if (!rejected) return "resolved " + value;
        return "rejected code=" + code + (message == null ? "" : " message=" + message) + (userInfo == null ? "" : " error=" + userInfo);
    }

    @Override
    public void reject(String code, String message) {
        reject(code, message, null, null);
    }

    @Override
    public void reject(String code, Throwable throwable) {
        reject(code, null, throwable, null);
    }

    @Override
    public void reject(String code, String message, Throwable throwable) {
        reject(code, message, throwable, null);
    }

    @Override
    public void reject(Throwable throwable) {
        reject(null, null, throwable, null);
    }

    @Override
    public void reject(Throwable throwable, WritableMap userInfo) {
        reject(null, null, throwable, userInfo);
    }

    @Override
    public void reject(String code, WritableMap userInfo) {
        reject(code, null, null, userInfo);
    }

    @Override
    public void reject(String code, Throwable throwable, WritableMap userInfo) {
        reject(code, null, throwable, userInfo);
    }

    @Override
    public void reject(String code, String message, WritableMap userInfo) {
        reject(code, message, null, userInfo);
    }

    @Override
    public void reject(String message) {
        reject(null, message, null, null);
    }
}
