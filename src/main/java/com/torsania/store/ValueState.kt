package com.torsania.store

import com.torsania.util.LiveValue

class ValueState {
    /**
     * All three start at 0.0f. The setters store values as given, with no check between start, end
     * and current.
     */
    val startValue = LiveValue(0.0f)
    val endValue = LiveValue(0.0f)
    val currentValue = LiveValue(0.0f)
    val enabled = LiveValue(true)
    fun setStartValue(value: Float) {
        startValue.update(value)
    }
    fun setEndValue(value: Float){
        endValue.update(value)
    }
    fun setCurrentValue(value: Float) {
        currentValue.update(value)
    }
    fun setEnabled(value: Boolean) {
        enabled.update(value)
    }
}
