/*
 * Signals that the token task failed without an exception or returned no result.
 */
package com.torsania.external.resource.firebase

class DencoFirebaseException : Exception()
