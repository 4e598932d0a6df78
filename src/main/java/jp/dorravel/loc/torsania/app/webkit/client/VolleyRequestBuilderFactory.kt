package jp.dorravel.loc.torsania.app.webkit.client

import android.content.Context

/**
 * Makes request builders. A subclass puts what every request of its kind carries (such as the
 * project's auth headers) into each builder it creates.
 */
abstract class VolleyRequestBuilderFactory(context: Context) {

    abstract fun create(): VolleyRequestBuilder
}
