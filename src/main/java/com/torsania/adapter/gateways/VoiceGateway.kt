/*
 * Fetches story voice listings from the app's API and stages voice files into a local cache and
 * media storage. fetchVoices reads a listing payload and maps each entry to a
 * VoiceResourceProfileEntity. prepareVoice takes such an entity, downloads its bytes only when the
 * cache lacks them, and then hands the cached path to MediaStore. The cache is shared by
 * prepareVoice and clearVoices.
 */
package com.torsania.adapter.gateways

import com.torsania.adapter.gateways.HttpClientFactory.createFileStore
import com.torsania.adapter.gateways.HttpClientFactory.createHttpClient
import com.torsania.adapter.gateways.HttpClientFactory.createHttpClientWithDefaults
import com.torsania.data.entity.EnvironmentEntity
import com.torsania.data.entity.VoiceResourceProfileEntity
import com.torsania.external.resource.file.FileStorage
import com.torsania.external.resource.net.DencoApiClient
import com.torsania.external.resource.net.UndefinedApiStructureException
import com.torsania.external.resource.net.payloads.StoryVoiceResourceProfilePayload
import com.torsania.util.DigestSigner
import com.torsania.util.FileUtils
import com.torsania.util.Logger
import com.torsania.util.MediaStore
import com.torsania.util.url.toUrl
import io.ktor.client.request.get
import io.ktor.http.Url

class VoiceGateway(env: EnvironmentEntity): com.torsania.gateway.VoiceGateway {
    private val client: DencoApiClient = createHttpClientWithDefaults { };
    private val cache: FileStorage = createFileStore()
    private val baseUrl: Url  =  env.appEntry

    private fun rootDirectory(): String
    {
        // The digest key is joined onto an empty prefix, and the result is passed as the last
        // argument of every saveToMedia call.
        return FileUtils.joinPath("", DigestSigner.digestKey)
    }

    override suspend fun fetchVoices(
        category: String,
        target: String,
        chapter: String
    ): List<VoiceResourceProfileEntity> {
        // リクエストを組み立て
        val url = baseUrl.copy(encodedPath = "/api/stories/$category/$target/$chapter/voices")
        Logger.debug("${url}")
        // A null contents list means the expected structure was absent, so the request URL is
        // thrown in UndefinedApiStructureException; an empty list returns an empty result.
        return client.client.get<StoryVoiceResourceProfilePayload>(url).contents?.map { v ->
            VoiceResourceProfileEntity(
                fileName = v.fileName,
                version = v.version,
                url = v.url
            )
        } ?: throw UndefinedApiStructureException(url)
    }

    override suspend fun prepareVoice(voice: VoiceResourceProfileEntity) {
        // The key carries the version, so a new version misses the cache and is downloaded again.
        val key = "${voice.fileNameWithVersion}"

        // Both branches end with the same saveToMedia call; only the download step differs.
        if(cache.exists(key)) {
            //キャッシュが存在する場合
            MediaStore.saveToMedia(cachePathFor(key), cachePathFor("Voices"), rootDirectory())
        }
        else
        {
            //キャッシュが存在しない場合、DL
            (createHttpClient { }).apply {
                val url = voice.url.toUrl()
                Logger.debug("${url}")
                // The whole file is read into memory as bytes before it is cached.
                val response = client.get<ByteArray>(url)
                cache.save(key, response)
            }

            //Mediaへ保存
            MediaStore.saveToMedia(cachePathFor(key), cachePathFor("Voices"), rootDirectory())
        }
    }


    override suspend fun clearVoices() {
        cache.delete("Voices")
    }

    private fun cachePathFor(key: String): String {
        // Turns a cache key into the path that MediaStore receives.
        return cache.resolvePath(key)
    }
}
