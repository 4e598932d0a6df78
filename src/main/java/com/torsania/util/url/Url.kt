/*
 * Adds toUrl, which parses a string into a Ktor Url object.
 */
package com.torsania.util.url

import io.ktor.http.Url

fun String.toUrl(): Url {
    return Url(this)
}
