package jp.dorravel.loc.torsania.app.webkit.response;

import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.dorravel.loc.torsania.app.util.log.AppLog;
import jp.dorravel.loc.torsania.app.util.log.AppLogChannel;
import jp.dorravel.loc.torsania.app.webkit.model.JsObjectInterface;
import jp.dorravel.loc.torsania.app.webkit.model.NativeCallInterface;

/**
 * Maps the URL paths of native calls to the methods marked with {@link NativeCallInterface} and
 * turns their results into web responses.
 * <br>
 * The query values are handed to the method's String parameters in the order they stand in the URL;
 * parameters without a value get null.
 */
public class InvokeResponseFactory {

    private static final String MIME_TYPE = "application/json";
    private static final String ENCODING = "UTF-8";
    private static final String VOID_BODY = "{}";

    /**
     * A registered method and how it is to be called.
     */
    public static class MethodInfo {
        private final Object mTarget;
        private final Method mMethod;
        private final boolean mSync;
        private final boolean mUiThread;

        MethodInfo(Object target, Method method, NativeCallInterface annotation) {
            mTarget = target;
            mMethod = method;
            mSync = annotation.sync();
            mUiThread = annotation.uiThread();
        }

        public boolean isSync() {
            return mSync;
        }

        public boolean isUiThread() {
            return mUiThread;
        }
    }

    private final Map<String, MethodInfo> mMethods = new HashMap<>();

    /**
     * Registers the annotated public methods of the object's own class, so that methods the
     * interface does not declare are found too.
     *
     * @return the number of methods registered
     */
    public int register(JsObjectInterface jsObject) {
        int count = 0;
        if (jsObject == null) return count;
        for (Method method : jsObject.getClass().getMethods()) {
            NativeCallInterface annotation = method.getAnnotation(NativeCallInterface.class);
            if (annotation != null) {
                mMethods.put(annotation.uriPath(), new MethodInfo(jsObject, method, annotation));
                count++;
            }
        }
        return count;
    }

    public boolean containsMethodPath(String path) {
        return path != null && mMethods.containsKey(path);
    }

    public MethodInfo getMethodInfo(String path) {
        return path != null ? mMethods.get(path) : null;
    }

    /**
     * Calls the method registered for the URL's path and wraps what it returns (null gives an empty
     * body). A path with no method, or a method that fails, gets the void response.
     */
    public WebResourceResponse createResponse(String url) {
        Uri uri = Uri.parse(url);
        MethodInfo info = getMethodInfo(uri.getPath());
        if (info == null) return createVoidResponse(url);

        Object[] args = new Object[info.mMethod.getParameterTypes().length];
        List<String> values = new ArrayList<>();
        for (String name : uri.getQueryParameterNames()) {
            values.add(uri.getQueryParameter(name));
        }
        for (int i = 0; i < args.length && i < values.size(); i++) {
            args[i] = values.get(i);
        }

        try {
            Object result = info.mMethod.invoke(info.mTarget, args);
            return createResponseOf(result != null ? result.toString() : "");
        } catch (IllegalAccessException | InvocationTargetException e) {
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            AppLog.loge(AppLogChannel.ERROR, "[invoke_response_factory] %s failed: %s", uri.getPath(), cause);
            return createVoidResponse(url);
        }
    }

    /**
     * The reply to calls whose result is not waited for, and to unknown native paths.
     */
    public WebResourceResponse createVoidResponse(String url) {
        return createResponseOf(VOID_BODY);
    }

    private static WebResourceResponse createResponseOf(String body) {
        return new WebResourceResponse(MIME_TYPE, ENCODING,
                new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
    }
}
