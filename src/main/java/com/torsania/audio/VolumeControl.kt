/*
 * Holds a volume level and a mute flag and passes the audible level to onChange whenever either
 * one actually changes.
 */
package com.torsania.audio

import kotlin.properties.Delegates
import kotlin.reflect.KProperty

class VolumeControl(
    level: Float,
    mute: Boolean,
    val onChange: (Float) -> Unit
) {
    /**
     * Starts muted at level 0, so a new VoicePlayer is silent until mute is cleared and a level is
     * set.
     */
    constructor(onChange: ((Float) -> Unit) = DefaultChange) : this(0f, true, onChange)

    private object DefaultChange : (Float) -> Unit {
        override fun invoke(level: Float) {}
    }

    var level by Delegates.observable(level) { _: KProperty<*>, old: Float, new: Float ->
        if (old != new) {
            onChange(effectiveLevel)
        }
    }
    var mute by Delegates.observable(mute) { _: KProperty<*>, old: Boolean, new: Boolean ->
        if (old != new) {
            onChange(effectiveLevel)
        }
    }
    /**
     * Mute overrides level without changing it: level 0.7 with mute true gives 0, and unmuting
     * gives 0.7 again.
     */
    val effectiveLevel: Float
        get() = if (mute) 0f else level
    val isSilent: Boolean
        get() = effectiveLevel == 0f
}
