package com.torsania.util

object StringDecoder {
    /**
     * The value is returned as it is stored: this build has no decoder for hidden values.
     */
    fun decode(stored: String, key: String?): String {
        return stored
    }
}
