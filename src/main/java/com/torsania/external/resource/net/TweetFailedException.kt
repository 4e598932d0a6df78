/*
 * Wraps the underlying failure and keeps an integer code for callers to inspect.
 */
package com.torsania.external.resource.net

class TweetFailedException(cause: Throwable, val code: Int) : Exception(cause)
