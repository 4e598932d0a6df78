package com.torsania.util

import java.io.File

object FileUtils {
    fun joinPath(parent: String, child: String): String {
        return if (parent.isEmpty()) child else File(parent, child).path
    }

    /**
     * The value is used as it is stored: this build has no decoder for hidden values.
     */
    fun readSecret(stored: String, key: String): String {
        return stored
    }
}
