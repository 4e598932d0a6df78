/*
 * Thrown when saving a file fails; carries no message or cause.
 */
package com.torsania.external.resource.file

class FileSaveException : Exception()
