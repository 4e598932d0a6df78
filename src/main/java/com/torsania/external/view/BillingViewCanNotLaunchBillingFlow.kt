/*
 * Exception with no message or cause, told apart only by its type.
 */
package com.torsania.external.view

class BillingViewCanNotLaunchBillingFlow : Exception()
