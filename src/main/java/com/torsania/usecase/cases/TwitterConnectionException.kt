/*
 * An Exception subclass that carries only a message string.
 */
package com.torsania.usecase.cases

class TwitterConnectionException(message: String): java.lang.Exception(message)
