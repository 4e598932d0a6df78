/*
 * Subclasses TypeBase to capture List<BondsAccountPayload> as a runtime type token.
 */
package com.torsania.adapter.gateways

import com.torsania.external.resource.net.payloads.BondsAccountPayload
import io.ktor.client.call.TypeBase

class BondsAccountListType : TypeBase<List<BondsAccountPayload>>()
