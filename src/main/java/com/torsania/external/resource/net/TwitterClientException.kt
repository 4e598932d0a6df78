/*
 * Exception that carries only an optional message, which may be null.
 */
package com.torsania.external.resource.net

class TwitterClientException(message: String?) : Exception(message)
