/*
 * Runtime-visible annotation that tags a class or file with a channel bitmask, which defaults to
 * 0.
 */
package jp.dorravel.loc.torsania.app.util.log

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget

@Target(AnnotationTarget.CLASS, AnnotationTarget.FILE)
@Retention(AnnotationRetention.RUNTIME)
annotation class LogChannel(val channel: Int = 0)
