/*
 * Keeps one shared Resources reference and turns ConfigStrings entries into text through it.
 * initConfigKotlin must run before the two overloads without a Context, which otherwise throw
 * IllegalArgumentException from require. The Context overloads ignore the stored field and read
 * the given context's resources, so they work before initialisation.
 */
package jp.dorravel.loc.torsania.app.config

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Resources

object Config {

    /**
     * Resources reaches into a Context, so a static field holding it triggers the StaticFieldLeak
     * lint warning, which is suppressed here.
     */
    @SuppressLint("StaticFieldLeak")
    @JvmStatic
    var resources: Resources? = null

    /**
     * init with kotlin. called `Config.initConfigKotlin(resources)`
     */
    @JvmStatic
    fun initConfigKotlin(r: Resources) {
        resources = r
    }

    @JvmStatic
    fun getStrings(configStrings: ConfigStrings): String? {
        require(resources != null) { "you should initialize Config" }
        return configStrings.getMessage(resources)
    }

    @JvmStatic
    fun getStrings(configStrings: ConfigStrings, vararg formatArgs: String): String? {
        require(resources != null) { "you should initialize Config" }
        return configStrings.getMessage(resources, *formatArgs)
    }

    @JvmStatic
    fun getStrings(context: Context, configStrings: ConfigStrings): String? {
        return configStrings.getMessage(context.resources)
    }

    @JvmStatic
    fun getStrings(context: Context, configStrings: ConfigStrings, vararg formatArgs: String): String? {
        return configStrings.getMessage(context.resources, *formatArgs)
    }

}
