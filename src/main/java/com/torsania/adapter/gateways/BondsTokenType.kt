/*
 * Subclasses TypeBase to capture BondsTokenPayload as a runtime type token.
 */
package com.torsania.adapter.gateways

import com.torsania.external.resource.net.payloads.BondsTokenPayload
import io.ktor.client.call.TypeBase

class BondsTokenType : TypeBase<BondsTokenPayload>()
