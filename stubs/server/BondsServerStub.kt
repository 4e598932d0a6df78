// Stand-in for the Bonds API server (the environment's bonds entry), for tests and local runs; not
// the real server. Every request needs an X-API-Token that the game-server stand-in issued
// (GET /api/bonds/token), not expired and not deleted. Data is kept in memory (StubState).
package stubs.server

import kotlinx.serialization.json.JsonArray

internal class BondsServerStub(private val state: StubState) {

    fun handle(call: Call): Reply {
        val token = call.header("X-API-Token")?.let { state.bondsTokens[it] }
            ?: throw HttpError(401, "X-API-Token is missing or unknown")
        if (token.expiredAt < System.currentTimeMillis() / 1000) throw HttpError(401, "X-API-Token has expired")

        call.on("GET", "/platform/([^/]+)")?.let { return jsonReply(obj("id" to platformId(it[0]), "name" to it[0])) }
        call.on("PUT", "/platform/account/([^/]+)/([^/]+)")?.let { return register(it[0], it[1], call) }
        call.on("GET", "/platform/account/([^/]+)/([^/]+)")?.let { return account(it[0], it[1]) }
        call.on("PUT", "/account/link/(\\d+)/(\\d+)")?.let {
            state.link(byId(it[0]), byId(it[1]))
            return ok
        }
        call.on("GET", "/account/link/(\\d+)/?")?.let {
            return jsonReply(JsonArray(byId(it[0]).links.map { account -> toJson(account, null) }))
        }
        call.on("DELETE", "/token/([^/]+)")?.let {
            if (it[0] != token.token) throw HttpError(403, "a token can only delete itself")
            state.bondsTokens.remove(it[0])
            return ok
        }
        throw HttpError(404, "no such path: ${call.method} ${call.path}")
    }

    private fun platformId(name: String) =
        state.platformId(name).takeIf { it > 0 } ?: throw HttpError(404, "no platform $name")

    /** Makes the account or, when it exists, updates its nickname; either way answers it. */
    private fun register(platform: String, userId: String, call: Call): Reply {
        platformId(platform)
        val existed = state.findBondsAccount(platform, userId) != null
        val account = state.bondsAccount(platform, userId)
        call.param("platform_nickname")?.takeIf { it.isNotEmpty() }?.let { account.meta["platform_nickname"] = it }
        return jsonReply(toJson(account, if (existed) "updated" else "created"))
    }

    private fun account(platform: String, userId: String): Reply {
        platformId(platform)
        val account = state.findBondsAccount(platform, userId) ?: throw HttpError(404, "no account $platform/$userId")
        return jsonReply(toJson(account, "found"))
    }

    private fun byId(id: String) =
        state.bondsAccounts.find { it.id.toString() == id } ?: throw HttpError(404, "no account $id")

    private fun toJson(account: StubState.BondsAccount, message: String?) = obj(
        "id" to account.id, "platform_id" to state.platformId(account.platform), "user_id" to account.userId,
        "meta" to obj(*account.meta.toList().toTypedArray()), "message" to message,
    )

    companion object {
        /** 200 with no body, for a link and a deleted token (clients check for 200). */
        private val ok = Reply(200, null, ByteArray(0))

        fun error(e: HttpError): Reply = jsonReply(obj("message" to e.message), e.status)
    }
}
