/*
 * Exception that uses a fixed default message when none is given.
 */
package com.torsania.external.resource.net

class NotAuthorizedException(message: String = "twitter client is not authorized") : Exception(message)
