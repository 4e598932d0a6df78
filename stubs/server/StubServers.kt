// Stand-ins for the game server, the Bonds API server and Twitter's API, for tests and local runs;
// not the real servers. This file holds the entry point, the shared in-memory data and the small
// HTTP helpers; the three servers are in GameServerStub.kt, BondsServerStub.kt, TwitterServerStub.kt.
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Starts the three stand-ins on 127.0.0.1 (free ports). All of them share one handler thread and
 * one [StubState], so the data needs no locks and a token issued by one is seen by the others.
 */
object StubServers {
    /** Base URLs without a trailing slash, e.g. `http://127.0.0.1:41234`. */
    data class Urls(val game: String, val bonds: String, val twitter: String) {
        /** twitter4j's system properties; set them before twitter4j's first use (it reads them once). */
        val twitter4jProperties: Map<String, String>
            get() = mapOf(
                "twitter4j.restBaseURL" to "$twitter/1.1/",
                "twitter4j.oauth.requestTokenURL" to "$twitter/oauth/request_token",
                "twitter4j.oauth.authorizationURL" to "$twitter/oauth/authorize",
                "twitter4j.oauth.authenticationURL" to "$twitter/oauth/authenticate",
                "twitter4j.oauth.accessTokenURL" to "$twitter/oauth/access_token",
            )
    }

    private var urls: Urls? = null

    /** What the running stand-ins remember; null while stopped. */
    internal var state: StubState? = null
        private set
    private var servers: List<HttpServer> = emptyList()
    private var pool: ExecutorService? = null

    /** Starts the servers once; later calls return the same URLs until [stop]. */
    @Synchronized
    fun start(): Urls {
        urls?.let { return it }
        val executor = Executors.newSingleThreadExecutor { Thread(it, "stub-servers").apply { isDaemon = true } }
        val state = StubState()
        val started = List(3) { HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0) }
        started.forEach { it.executor = executor }
        val (game, bonds, twitter) = started.map { "http://127.0.0.1:${it.address.port}" }
        started[0].route(GameServerStub::error, GameServerStub(state, game)::handle)
        started[1].route(BondsServerStub::error, BondsServerStub(state)::handle)
        started[2].route(TwitterServerStub::error, TwitterServerStub(state)::handle)
        started.forEach { it.start() }
        pool = executor
        servers = started
        this.state = state
        return Urls(game, bonds, twitter).also { urls = it }
    }

    /** Stops the servers and forgets their data. */
    @Synchronized
    fun stop() {
        servers.forEach { it.stop(0) }
        pool?.shutdownNow()
        servers = emptyList()
        pool = null
        urls = null
        state = null
    }
}

/** Everything the stand-ins remember, shared by the three of them. */
internal class StubState {
    class Device(val deviceId: String, val uuidHash: String, val rid: String)
    class BondsToken(val token: String, val rid: String, val expiredAt: Long)
    class BondsAccount(val id: Int, val platform: String, val userId: String) {
        val meta = mutableMapOf<String, String>()
        val links = mutableSetOf<BondsAccount>()
    }
    class TwitterUser(val id: Long, val screenName: String, var lastStatus: String? = null)
    class OAuthToken(
        val token: String, val secret: String, val consumerKey: String, val callback: String?,
        var user: TwitterUser? = null, var verifier: String? = null,
    )

    private val random = SecureRandom()
    private var nextRid = 1_000_001L

    // Game server
    val devices = HashMap<String, Device>()
    val fcmTokens = HashMap<String, String>()
    val purchases = HashMap<String, Pair<String, JsonElement>>()
    val bondsTokens = HashMap<String, BondsToken>()
    val voiceKeys = HashSet<String>()
    /** A hard maintenance period (start, end, notice) that /api/maintenance answers; null for none. */
    var maintenance: Triple<String, String, String>? = null
    /** The app version that /api/versions/<store> requires. */
    var requiredAppVersion = "1.0.0"
    /** How long /auth/native/register takes to answer, as a far server would (milliseconds). */
    @Volatile var registrationDelay = 0L

    // Bonds API server: the platforms the app knows; an id is the place in this list plus one.
    val platforms = listOf("denco:native", "twitter", "rock:native", "ekidash:native", "siro:native")
    val bondsAccounts = ArrayList<BondsAccount>()

    // Twitter
    val twitterUsers = LinkedHashMap<String, TwitterUser>()
    val requestTokens = HashMap<String, OAuthToken>()
    val accessTokens = HashMap<String, OAuthToken>()
    var nextStatusId = 1_300_000_000_000_000_000L

    fun newRid() = (nextRid++).toString()

    fun newSecret(bytes: Int = 16) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    fun platformId(name: String) = platforms.indexOf(name) + 1

    fun findBondsAccount(platform: String, userId: String) =
        bondsAccounts.find { it.platform == platform && it.userId == userId }

    fun bondsAccount(platform: String, userId: String): BondsAccount = findBondsAccount(platform, userId)
        ?: BondsAccount(bondsAccounts.size + 1, platform, userId).also { bondsAccounts += it }

    /** Links two accounts; each drops its earlier link to an account of the other's platform. */
    fun link(a: BondsAccount, b: BondsAccount) {
        for ((x, y) in listOf(a to b, b to a)) {
            for (old in x.links.filter { it.platform == y.platform }) {
                old.links -= x
                x.links -= old
            }
            x.links += y
        }
    }
}

/** A refusal: the status, the message, and Twitter's error code where one applies. */
internal class HttpError(val status: Int, message: String, val code: Int = 0) : Exception(message)

internal class Reply(
    val status: Int, val type: String?, val body: ByteArray, val headers: Map<String, String> = emptyMap(),
)

/** A JSON object from pairs; values are JSON elements, lists of them, strings, numbers, booleans or null. */
internal fun obj(vararg pairs: Pair<String, Any?>): JsonObject = buildJsonObject {
    for ((name, value) in pairs) put(name, element(value))
}

private fun element(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is List<*> -> JsonArray(value.map(::element))
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    else -> JsonPrimitive(value.toString())
}

internal fun jsonReply(body: JsonElement, status: Int = 200) =
    Reply(status, "application/json; charset=utf-8", body.toString().toByteArray())

internal fun textReply(body: String, type: String, status: Int = 200, headers: Map<String, String> = emptyMap()) =
    Reply(status, type, body.toByteArray(), headers)

internal val noContent = Reply(204, null, ByteArray(0))

/** One request: method, decoded path, query and body parameters, headers. */
internal class Call(private val exchange: HttpExchange) {
    val method: String = exchange.requestMethod
    val path: String = exchange.requestURI.path
    val query = parseForm(exchange.requestURI.rawQuery)
    val body: String by lazy { exchange.requestBody.readBytes().toString(Charsets.UTF_8) }

    /** The body as form pairs, or a JSON object's top-level string values. */
    val form: Map<String, String> by lazy {
        if (!header("Content-Type").orEmpty().contains("json") || body.isBlank()) parseForm(body)
        else Json.parseToJsonElement(body).jsonObject.mapValues { (_, v) -> (v as? JsonPrimitive)?.content.orEmpty() }
    }

    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

    fun param(name: String): String? = form[name] ?: query[name]

    fun required(name: String): String =
        param(name)?.takeIf { it.isNotBlank() } ?: throw HttpError(400, "parameter $name is missing")

    /** The path's groups when the method and the whole path match, else null. */
    fun on(method: String, pattern: String): List<String>? =
        if (method != this.method) null else Regex(pattern).matchEntire(path)?.groupValues?.drop(1)
}

internal fun parseForm(text: String?): Map<String, String> = text.orEmpty().split('&')
    .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=', "")) }
    .filterKeys { it.isNotEmpty() }

internal fun decode(text: String): String = URLDecoder.decode(text, "UTF-8")

internal fun sha1(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-1").digest(bytes).joinToString("") { "%02x".format(it) }

/** Serves every path of this server with [handle]; refusals and failures go through [error]. */
internal fun HttpServer.route(error: (HttpError) -> Reply, handle: (Call) -> Reply) {
    createContext("/") { exchange ->
        val reply = try {
            handle(Call(exchange))
        } catch (e: HttpError) {
            error(e)
        } catch (e: Exception) {
            error(HttpError(500, e.toString()))
        }
        reply.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
        reply.type?.let { exchange.responseHeaders.add("Content-Type", it) }
        exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        exchange.responseBody.use { it.write(reply.body) }
    }
}
