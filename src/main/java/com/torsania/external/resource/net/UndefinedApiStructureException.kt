/*
 * Open exception that uses the toString of any given value as its message, and a secondary
 * constructor supplies a default.
 */
package com.torsania.external.resource.net

open class UndefinedApiStructureException(url: Any) : Exception(url.toString()) {
    constructor() : this("")
}
