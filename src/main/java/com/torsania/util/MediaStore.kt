package com.torsania.util

import net.lingala.zip4j.core.ZipFile
import java.io.File

/**
 * Unpacks downloaded media archives.
 */
object MediaStore {
    /**
     * Extracts the zip at [source] into [destination]; an encrypted archive is opened with
     * [password].
     */
    fun saveToMedia(source: String, destination: String, password: String) {
        File(destination).mkdirs()
        ZipFile(source).apply {
            if (isEncrypted) setPassword(password)
            extractAll(destination)
        }
    }
}
