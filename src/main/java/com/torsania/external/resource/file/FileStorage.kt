/*
 * Keeps files under the temporary cache directory passed to the constructor, and every operation
 * first turns its relative path into a full one through resolvePath. save creates any missing
 * parent directories before writing the bytes, and it logs security and I/O failures before
 * rethrowing them as FileSaveException. delete removes a file or a whole directory tree and only
 * logs a security failure. exists reports whether the path is present.
 */
package com.torsania.external.resource.file

import com.torsania.util.Logger
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

class FileStorage(
    persistentDataPath: String,
    temporaryCachePath: String
) {
    private val cachePath = temporaryCachePath


    fun save(path: String, bytes: ByteArray) {
        val file = File(resolvePath(path))
        try {
            if (file.parentFile.exists().not()) {
                file.parentFile.mkdirs()
            }
            FileOutputStream(file).apply {
                write(bytes)
                close()
            }
        } catch (e: SecurityException) {
            Logger.log(e)
            throw FileSaveException()
        } catch (e: FileNotFoundException) {
            Logger.log(e)
            throw FileSaveException()
        } catch (e: IOException) {
            Logger.log(e)
            throw FileSaveException()
        }
    }

    /**
     * Joins with a single slash and does no normalisation, so a cache path "/c" and "img/a.png"
     * give "/c/img/a.png".
     */
    fun resolvePath(path: String) = cachePath + "/" + path

    fun delete(path: String) {
        val file = File(resolvePath(path))
        try {
            file.deleteRecursively()
        } catch (e: SecurityException) {
            Logger.log(e)
        }
    }

    fun exists(path: String) = File(resolvePath(path)).exists()
}
