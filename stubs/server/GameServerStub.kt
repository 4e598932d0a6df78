// Stand-in for the game server (the environment's app entry), for tests and local runs; not the
// real server. It answers the paths that the gateways in com.torsania.adapter.gateways call, with
// data built from the requests and kept in memory (StubState).
package stubs.server

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO

internal class GameServerStub(private val state: StubState, private val base: String) {
    private val backgrounds = listOf("start_game_spring", "start_game_summer")

    fun handle(call: Call): Reply {
        call.on("POST", "/auth/native/register")?.let { return register(call) }
        call.on("GET", "/api/agreement")?.let { return agreement() }
        call.on("GET", "/api/app")?.let { return appInfo(call) }
        call.on("GET", "/api/backgrounds/start_game")?.let { return startGameBackgrounds() }
        call.on("GET", "/images/([\\w-]+)\\.png")?.takeIf { it[0] in backgrounds }
            ?.let { return Reply(200, "image/png", png(it[0])) }
        call.on("GET", "/voices/([\\w-]+)\\.zip")?.let { return voiceZip(it[0]) }
        call.on("POST", "/api/fcm/token")?.let {
            state.fcmTokens[auth(call).rid] = call.required("token")
            return textReply("OK", "text/plain; charset=utf-8")
        }
        call.on("POST", "/api/payment/android/purchase")?.let { return purchase(auth(call), call) }
        call.on("GET", "/api/stories/([^/]+)/([^/]+)/([^/]+)/voices")?.let {
            auth(call)
            return voices(it)
        }
        call.on("GET", "/api/maps?/(.+)")?.let { return mapProfile(auth(call), it[0]) }
        call.on("GET", "/api/bonds/token")?.let { return bondsToken(auth(call)) }
        call.on("GET", "/api/bonds/sns_connection")?.let { return snsConnection(auth(call)) }
        call.on("GET", "/api/maintenance")?.let { return maintenance() }
        call.on("GET", "/api/versions/([\\w-]+)")?.let { return jsonReply(obj("contents" to obj("app_version" to state.requiredAppVersion))) }
        throw HttpError(404, "no such path: ${call.method} ${call.path}")
    }

    /** The headers that createHttpClientWithDefaults signs; the signature itself is not checked. */
    private fun auth(call: Call): StubState.Device {
        val missing = listOf("X-Denco-DeviceId", "X-Denco-Token", "X-Denco-Nonce", "X-Denco-Signature")
            .filter { call.header(it).isNullOrBlank() }
        if (missing.isNotEmpty()) throw HttpError(401, "missing headers: ${missing.joinToString()}")
        val (deviceId, token) = listOf("X-Denco-DeviceId", "X-Denco-Token").map { call.header(it)!! }
        // A device this run has not seen (an account saved by an earlier run) is taken in as it is.
        val device = state.devices.getOrPut(deviceId) { StubState.Device(deviceId, token, state.newRid()) }
        if (device.uuidHash != token) throw HttpError(401, "token does not belong to device $deviceId")
        return device
    }

    private fun register(call: Call): Reply {
        Thread.sleep(state.registrationDelay)
        val deviceId = call.required("device_id")
        val device = if (call.param("platform") == "twitter") registerWithTwitter(call, deviceId)
        else state.devices.getOrPut(deviceId) { StubState.Device(deviceId, newUuidHash(deviceId), state.newRid()) }
        return jsonReply(obj("uuid_hash" to device.uuidHash, "user_rid" to device.rid))
    }

    /** Takes over the account linked to the Twitter user, or makes one and links it. */
    private fun registerWithTwitter(call: Call, deviceId: String): StubState.Device {
        val platformId = call.required("platform_id")
        val nickname = call.required("platform_nickname")
        val token = state.accessTokens[call.required("platform_token")]
        if (token?.user?.id?.toString() != platformId || token.secret != call.required("platform_token_secret")) {
            throw HttpError(401, "the Twitter access token is not valid for user $platformId")
        }
        listOf("platform_nonce", "platform_signature").forEach { call.required(it) }
        val twitter = state.bondsAccount("twitter", platformId).apply { meta["platform_nickname"] = nickname }
        val rid = twitter.links.find { it.platform == "denco:native" }?.userId ?: state.newRid()
        state.link(state.bondsAccount("denco:native", rid), twitter)
        return StubState.Device(deviceId, newUuidHash(deviceId), rid).also { state.devices[deviceId] = it }
    }

    private fun newUuidHash(deviceId: String) = sha1("$deviceId:${state.newSecret()}".toByteArray())

    private fun agreement() = jsonReply(obj("contents" to obj("text" to "Terms of use (stand-in)\n\n" +
        "1. This text comes from a local stand-in server.\n2. Nothing you do here reaches the real service.")))

    /** Built from the User-Agent "DencoNativeClient/<name>/<code> (<platform> <os>; <model> Build/<id>)". */
    private fun appInfo(call: Call): Reply {
        val agent = call.header("User-Agent").orEmpty()
        val match = Regex("""[^/]+/([^/]+)/(\S+) \((\S+) ([^;]*); (.*) Build/(.*)\)""").find(agent)
        val (version, code, platform, os, model, build) =
            match?.destructured ?: throw HttpError(400, "unknown User-Agent: $agent")
        val device = call.header("X-Denco-DeviceId")?.let { state.devices[it] }
        val deviceInfo = obj("os_version" to os, "model" to model, "build" to build, "version_code" to code)
        return jsonReply(obj("contents" to obj(
            "device_info" to if (device == null) deviceInfo else JsonObject(deviceInfo + obj("user_rid" to device.rid)),
            "yoshiko_style" to "default", "app_version" to version, "platform" to platform,
            "environment" to obj("name" to "stub", "app_entry" to base),
        )))
    }

    /** One background shown since yesterday and one that starts in thirty days. */
    private fun startGameBackgrounds(): Reply {
        val day = 24 * 3600 * 1000L
        val now = System.currentTimeMillis()
        return jsonReply(obj("contents" to backgrounds.mapIndexed { i, name ->
            obj(
                "name_en" to name, "hash" to sha1(png(name)).take(12), "url" to "$base/images/$name.png",
                "show_fg" to true,
                "start_at" to date(now + (i * 31 - 1) * day), "end_at" to date(now + (i * 31 + 30) * day),
            )
        }))
    }

    private fun date(millis: Long) = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("Asia/Tokyo") }.format(Date(millis))

    /** A small one-colour PNG whose colour comes from the name. */
    private fun png(name: String): ByteArray {
        val image = BufferedImage(32, 48, BufferedImage.TYPE_INT_RGB)
        image.setRGB(0, 0, 32, 48, IntArray(32 * 48) { name.hashCode() and 0xffffff }, 0, 32)
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    /**
     * Checks Play's purchase JSON (as Purchase.originalJson) and records it once per token; the
     * message is "" for a newly granted purchase and "already_completed" for one granted before.
     */
    private fun purchase(device: StubState.Device, call: Call): Reply {
        if (call.param("no_decrypt_fg") != "1") throw HttpError(400, "encrypted purchase data is not accepted")
        val data = try {
            Json.parseToJsonElement(call.required("purchase_data")).jsonObject
        } catch (e: IllegalArgumentException) {
            throw HttpError(400, "purchase_data is not a JSON object")
        }
        fun text(name: String) = (data[name] as? JsonPrimitive)?.takeIf { it.isString }?.content
            ?: throw HttpError(400, "purchase_data has no $name")
        if (text("packageName") != "jp.dorravel.loc.torsania") throw HttpError(400, "purchase is for another app")
        if ((data["purchaseState"] as? JsonPrimitive)?.intOrNull != 0) throw HttpError(400, "purchase is not completed")
        val earlier = state.purchases[text("purchaseToken")]
        if (earlier != null && earlier.first != device.rid) throw HttpError(409, "purchase belongs to another user")
        state.purchases[text("purchaseToken")] = device.rid to data
        text("productId")
        val message = if (earlier == null) "" else "already_completed"
        return jsonReply(obj("message" to message))
    }

    /** Two voices per chapter; each url is a zip that [voiceZip] builds. */
    private fun voices(path: List<String>): Reply = jsonReply(obj("contents" to (1..2).map { n ->
        val key = "voice_${path.joinToString("_") { it.replace(Regex("\\W"), "-") }}_$n"
        state.voiceKeys += key
        obj("key" to key, "version" to "1", "url" to "$base/voices/$key.zip")
    }))

    /** A zip holding "<key>.ogg": an Ogg page marker and the key, not playable sound. */
    private fun voiceZip(key: String): Reply {
        if (key !in state.voiceKeys) throw HttpError(404, "no voice $key")
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { zip ->
            zip.putNextEntry(ZipEntry("$key.ogg"))
            zip.write("OggS\u0000\u0002 stand-in voice $key".toByteArray())
            zip.closeEntry()
        }
        return Reply(200, "application/zip", bytes.toByteArray())
    }

    /** Three stations placed around Tokyo from the path's hash. */
    private fun mapProfile(device: StubState.Device, name: String): Reply {
        val seed = name.hashCode() and 0xffff
        val locations = listOf("accessed", "unaccessed", "checkin").mapIndexed { i, status ->
            obj(
                "lat" to (35_681 + seed % 100 + i * 7) / 1000.0, "lng" to (139_767 + seed / 100 % 100 + i * 5) / 1000.0,
                "status" to status,
                "station" to obj("id" to seed * 10 + i, "kana" to "えき${i + 1}", "name" to "Station $seed-$i"),
            )
        }
        return jsonReply(obj("contents" to obj(
            "polyline_fg" to (seed % 2 == 0), "title" to name.substringAfterLast('/'),
            "subtitle" to "for user ${device.rid}", "locations" to locations,
        )))
    }

    /** The maintenance period that the test set in [StubState.maintenance]; none by default. */
    private fun maintenance(): Reply {
        val period = state.maintenance
        val flags = obj("hard" to (period != null), "normal" to false)
        return jsonReply(obj("contents" to if (period == null) obj("is_in_period" to flags) else obj(
            "is_in_period" to flags, "start_str" to period.first, "end_str" to period.second, "text" to period.third,
        )))
    }

    /** A one-time token for the Bonds API, valid for ten minutes. */
    private fun bondsToken(device: StubState.Device): Reply {
        val token = StubState.BondsToken(state.newSecret(), device.rid, System.currentTimeMillis() / 1000 + 600)
        state.bondsTokens[token.token] = token
        return jsonReply(obj("contents" to obj("expired_at" to token.expiredAt, "token" to token.token)))
    }

    /** The Bonds accounts linked to this user's account, one entry per platform. */
    private fun snsConnection(device: StubState.Device): Reply {
        val linked = state.findBondsAccount("denco:native", device.rid)?.links.orEmpty()
        val platforms = listOf("rock:native", "ekidash:native", "siro:native", "twitter").map { platform ->
            val account = linked.find { it.platform == platform }
            val nickname = account?.meta?.get("platform_nickname")
            platform to obj("id" to account?.userId, "name" to nickname, "connected_fg" to (account != null))
        }
        return jsonReply(obj("contents" to obj(*platforms.toTypedArray())))
    }

    companion object {
        /** The envelope the payloads read: contents, error (a string map), notifications. */
        fun error(e: HttpError): Reply {
            val error = obj("code" to "${e.status}", "message" to e.message)
            return jsonReply(obj("contents" to null, "error" to error, "notifications" to emptyList<Any>()), e.status)
        }
    }
}
