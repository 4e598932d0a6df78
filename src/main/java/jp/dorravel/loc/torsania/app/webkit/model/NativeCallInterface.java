package jp.dorravel.loc.torsania.app.webkit.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a native method that the page can call. InvokeResponseFactory reads it at run time and calls
 * the method for requests to uriPath.
 * <br>
 * sync: the method's result is the reply (otherwise an empty reply goes back at once).
 * uiThread: the method runs on the UI thread.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface NativeCallInterface {
    String uriPath();

    boolean sync() default false;

    boolean uiThread() default false;
}
