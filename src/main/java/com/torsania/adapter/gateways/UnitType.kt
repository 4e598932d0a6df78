/*
 * Subclasses TypeBase to capture Unit, for calls whose response body is not read.
 */
package com.torsania.adapter.gateways

import io.ktor.client.call.TypeBase

class UnitType : TypeBase<Unit>()
