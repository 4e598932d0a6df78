/*
 * Open base type for the app's exceptions; it carries no message or cause.
 */
package com.torsania.adapter.presenter

open class DencoException : Exception()
