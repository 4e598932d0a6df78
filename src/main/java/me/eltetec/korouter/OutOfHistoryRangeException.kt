/*
 * Signals a history move past the first or last recorded entry.
 */
package me.eltetec.korouter

class OutOfHistoryRangeException : Exception()
