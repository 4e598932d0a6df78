/*
 * An exception type with no message or cause, raised from location lookup.
 */
package com.torsania.external.resource.platform

class DencoLocationException : Exception()
