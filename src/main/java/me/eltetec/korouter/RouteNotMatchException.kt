/*
 * Error whose message is the string given at construction.
 */
package me.eltetec.korouter

class RouteNotMatchException(override val message: String) : Exception()
