/*
 * Subclasses TypeBase to capture BondsSnsConnectionPayload as a runtime type token.
 */
package com.torsania.adapter.gateways

import com.torsania.external.resource.net.payloads.BondsSnsConnectionPayload
import io.ktor.client.call.TypeBase

class BondsSnsConnectionType : TypeBase<BondsSnsConnectionPayload>()
