// Stand-in for an outside context-wrapper library (BaseContextWrapper.wrap, which the older
// launcher's attachBaseContext wraps its base context with, e.g. for fonts): the context is
// returned as it is.
package context.wrapper.support.base;

import android.content.Context;

public class BaseContextWrapper {
    private BaseContextWrapper() {
    }

    public static Context wrap(Context base) {
        return base;
    }
}
