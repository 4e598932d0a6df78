/*
 * Wraps a random UUID made by create() and prints it in the standard UUID string form.
 */
package com.torsania.util

import java.util.UUID

class UniqueId(private val origUUID:UUID) {

    companion object{
        fun create():UniqueId{
            return UniqueId(UUID.randomUUID())
        }
    }

    override fun toString(): String {
        return origUUID.toString()
    }

}
