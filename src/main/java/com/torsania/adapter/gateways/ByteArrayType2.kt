/*
 * Platform actual for an expected class: a Ktor TypeBase fixed to ByteArray.
 */
package com.torsania.adapter.gateways

import io.ktor.client.call.TypeBase

internal actual class ByteArrayType2 : TypeBase<ByteArray>()
