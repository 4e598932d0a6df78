/*
 * An exception type that carries no message and no cause.
 */
package com.torsania.external.resource.properties

class SafeBoundaryInfringementException : Exception()
