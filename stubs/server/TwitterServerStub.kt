// Stand-in for Twitter's API (OAuth 1.0a sign-in and status updates, as twitter4j calls them), for
// tests and local runs; not the real service. Point twitter4j at it with
// StubServers.Urls.twitter4jProperties. Signatures are not checked (consumer secrets are unknown
// here), but every API call needs an OAuth Authorization header and a token this stand-in issued.
package stubs.server

import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Routes each call by method and path: the sign-in page needs no Authorization header, but every
 * other path, unknown ones included, goes through oauthParams first, and tokens move from
 * requestTokens through authorize and accessToken into accessTokens, where user looks them up.
 */
internal class TwitterServerStub(private val state: StubState) {

    fun handle(call: Call): Reply {
        call.on("GET", "/oauth/(?:authorize|authenticate)")?.let { return authorize(call) }
        val oauth = oauthParams(call)
        call.on("POST", "/oauth/request_token")?.let { return requestToken(oauth) }
        call.on("POST", "/oauth/access_token")?.let { return accessToken(oauth) }
        call.on("POST", "/1.1/statuses/update.json")?.let { return update(user(oauth), call) }
        call.on("GET", "/1.1/account/verify_credentials.json")?.let { return jsonReply(userJson(user(oauth))) }
        throw HttpError(404, "Sorry, that page does not exist", 34)
    }

    /** The Authorization header's oauth_* pairs, plus oauth_* pairs sent in the body or query. */
    private fun oauthParams(call: Call): Map<String, String> {
        val header = call.header("Authorization")?.takeIf { it.startsWith("OAuth ") }
            ?: throw HttpError(401, "Bad Authentication data.", 215)
        val params = header.removePrefix("OAuth ").split(',').map { it.trim() }.filter { '=' in it }
            .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=').trim('"')) } +
            (call.query + call.form).filterKeys { it.startsWith("oauth_") }
        val missing = listOf("oauth_consumer_key", "oauth_nonce", "oauth_signature", "oauth_timestamp")
            .filter { params[it].isNullOrEmpty() }
        if (missing.isNotEmpty()) throw HttpError(401, "Could not authenticate you (no ${missing.joinToString()}).", 32)
        return params
    }

    private fun requestToken(oauth: Map<String, String>): Reply {
        val consumerKey = oauth.getValue("oauth_consumer_key")
        val token = StubState.OAuthToken(state.newSecret(), state.newSecret(), consumerKey, oauth["oauth_callback"])
        state.requestTokens[token.token] = token
        return form(
            "oauth_token" to token.token, "oauth_token_secret" to token.secret, "oauth_callback_confirmed" to "true",
        )
    }

    /**
     * The user "signs in" at once: as ?screen_name= when given, else as a new user. With a callback
     * URL this redirects there with oauth_token and oauth_verifier; otherwise the page shows the PIN.
     */
    private fun authorize(call: Call): Reply {
        val token = call.query["oauth_token"]?.let { state.requestTokens[it] }
            ?: throw HttpError(401, "This request token is unknown or has been used.", 89)
        val name = call.query["screen_name"]?.takeIf { it.isNotBlank() } ?: "stub_user_${state.twitterUsers.size + 1}"
        val user = state.twitterUsers.getOrPut(name) {
            StubState.TwitterUser(7_000_001L + state.twitterUsers.size, name)
        }
        val verifier = state.newSecret(8)
        token.user = user
        token.verifier = verifier
        val page = "<html><body><p>Signed in as @$name (stand-in).</p><p id=\"oauth_pin\">$verifier</p></body></html>"
        val callback = token.callback?.takeIf { it != "oob" } ?: return textReply(page, "text/html; charset=utf-8")
        val query = encode("oauth_token" to token.token, "oauth_verifier" to verifier)
        val target = callback + (if ('?' in callback) "&" else "?") + query
        return textReply(page, "text/html; charset=utf-8", 302, mapOf("Location" to target))
    }

    private fun accessToken(oauth: Map<String, String>): Reply {
        val request = state.requestTokens[oauth["oauth_token"]] ?: throw HttpError(401, "Invalid request token.", 89)
        val user = request.user?.takeIf {
            request.verifier == oauth["oauth_verifier"] && request.consumerKey == oauth["oauth_consumer_key"]
        } ?: throw HttpError(401, "Invalid oauth_verifier parameter", 32)
        state.requestTokens.remove(request.token)
        val token = StubState.OAuthToken(
            "${user.id}-${state.newSecret()}", state.newSecret(), request.consumerKey, null, user,
        )
        state.accessTokens[token.token] = token
        return form(
            "oauth_token" to token.token, "oauth_token_secret" to token.secret,
            "user_id" to "${user.id}", "screen_name" to user.screenName,
        )
    }

    private fun user(oauth: Map<String, String>): StubState.TwitterUser =
        state.accessTokens[oauth["oauth_token"]]?.takeIf { it.consumerKey == oauth["oauth_consumer_key"] }?.user
            ?: throw HttpError(401, "Invalid or expired token.", 89)

    private fun update(user: StubState.TwitterUser, call: Call): Reply {
        val text = call.param("status")?.takeIf { it.isNotBlank() }
            ?: throw HttpError(403, "Missing required parameter: status.", 170)
        // Counts code points, whereas Twitter weights characters, counting URLs and some scripts
        // such as CJK as more than one.
        if (text.codePointCount(0, text.length) > 280) throw HttpError(403, "Status is over 280 characters.", 186)
        // Compares only with the user's last status, whereas Twitter also rejects repeats of
        // earlier recent statuses.
        if (text == user.lastStatus) throw HttpError(403, "Status is a duplicate.", 187)
        user.lastStatus = text
        val id = state.nextStatusId++
        return jsonReply(obj(
            "created_at" to twitterDate(), "id" to id, "id_str" to "$id", "text" to text,
            "source" to "stand-in", "truncated" to false, "user" to userJson(user),
        ))
    }

    /**
     * Sets created_at to the current time on each call, where Twitter gives the account's creation
     * date.
     */
    private fun userJson(user: StubState.TwitterUser) = obj(
        "id" to user.id, "id_str" to "${user.id}", "name" to user.screenName,
        "screen_name" to user.screenName, "created_at" to twitterDate(),
    )

    private fun twitterDate() = SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())

    private fun encode(vararg pairs: Pair<String, String>) =
        pairs.joinToString("&") { (k, v) -> "$k=" + URLEncoder.encode(v, "UTF-8") }

    private fun form(vararg pairs: Pair<String, String>) =
        textReply(encode(*pairs), "application/x-www-form-urlencoded")

    companion object {
        /** Twitter's error body, which twitter4j reads into TwitterException.errorCode. */
        fun error(e: HttpError): Reply =
            jsonReply(obj("errors" to listOf(obj("code" to e.code, "message" to e.message))), e.status)
    }
}
