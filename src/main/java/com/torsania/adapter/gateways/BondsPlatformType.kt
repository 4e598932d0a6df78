/*
 * Type token for BondsPlatformPayload, imported from the payloads package rather than
 * net.payloads.
 */
package com.torsania.adapter.gateways

import com.torsania.external.resource.payloads.BondsPlatformPayload
import io.ktor.client.call.TypeBase

class BondsPlatformType : TypeBase<BondsPlatformPayload>()
