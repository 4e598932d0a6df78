/*
 * Plain DencoException subtype; catch blocks distinguish it only by its type.
 */
package com.torsania.adapter.presenter

class DencoPurchaseStatusNotPurchasedException : DencoException()
