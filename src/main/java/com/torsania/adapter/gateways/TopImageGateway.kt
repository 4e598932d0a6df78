/*
 * Brings the server's start_game background profiles and their image files behind the gateway
 * interface, using a preference cache, an HTTP client and a file store. fetchProfiles reads the
 * list from the server. saveProfiles writes it to the cache under a key scoped to the environment,
 * and loadProfiles reads it back. Both reads turn payload content into entities that point at the
 * same image folder. downloadImage, deleteImage and imageExists each pass the profile's file name
 * through imagePath, which keeps files inside that folder.
 */
package com.torsania.adapter.gateways

import com.torsania.data.entity.EnvironmentEntity
import com.torsania.data.entity.TopImageResourceProfileEntity
import com.torsania.external.resource.net.UndefinedApiStructureException
import com.torsania.external.resource.net.payloads.TopImageResourceProfilePayload
import com.torsania.util.Logger
import com.torsania.util.url.toUrl
import io.ktor.client.request.get
import kotlinx.serialization.builtins.ListSerializer

class TopImageGateway(
        env: EnvironmentEntity
) : com.torsania.gateway.TopImageGateway {
    /**
     * Putting the environment name in the key keeps the cached lists of different environments
     * apart.
     */
    private val cacheKey = "${env.name}.imageProfile.r1"
    /**
     * The store can be null. In that case loadProfiles returns null and saveProfiles does nothing.
     */
    private val cache = HttpClientFactory.createPreferenceStore()
    private val client = HttpClientFactory.createHttpClient { TopImageResourceProfilePayload.serializer() }
    private val imageFileStore = HttpClientFactory.createFileStore()
    private val baseUrl = env.appEntry

    companion object {
        private const val imageStore = "Images"

        private fun imagePath(fileName: String): String {
            // Rejects empty names, names starting with either slash, and any ".." segment. For
            // example, "a/../b.png" throws IllegalArgumentException, while "sub/b.png" becomes
            // "Images/sub/b.png".
            require(fileName.isNotEmpty()
                    && !fileName.startsWith("/")
                    && !fileName.startsWith("\\")
                    && fileName.split('/', '\\').none { it == ".." }) { "Invalid image file name: $fileName" }
            return "$imageStore/$fileName"
        }
    }

    override suspend fun loadProfiles(): List<TopImageResourceProfileEntity>? {
        // Yields null when there is no store or nothing saved. fileSaveBaseDir is not cached, so
        // it is rebuilt here.
        return this.cache?.load(key = this.cacheKey, serializer = ListSerializer(TopImageResourceProfilePayload.ContentData.serializer()))
                ?.map { data ->
                    TopImageResourceProfileEntity(
                            name = data.name,
                            version = data.version,
                            url = data.url,
                            isShow = data.isShow,
                            start = data.start,
                            end = data.end,
                            fileSaveBaseDir = this.imageFileStore.resolvePath(imageStore)
                    )
                }
    }

    override suspend fun fetchProfiles(): List<TopImageResourceProfileEntity> {
        // Replaces only the path and keeps the other parts of the entry URL.
        val api = this.baseUrl.copy(encodedPath = "/api/backgrounds/start_game")

        Logger.debug("$api")
        val response = this.client.client.get<TopImageResourceProfilePayload>(api)

        // A response with no contents counts as malformed and throws. An empty list is returned as
        // is.
        return response.contents?.map { data ->
            TopImageResourceProfileEntity(
                    name = data.name,
                    version = data.version,
                    url = data.url,
                    isShow = data.isShow,
                    start = data.start,
                    end = data.end,
                    fileSaveBaseDir = this.imageFileStore.resolvePath(imageStore)
            )
        } ?: throw UndefinedApiStructureException(api)
    }

    override suspend fun downloadImage(profile: TopImageResourceProfileEntity) {
        // An invalid file name throws here, before any lookup or network call.
        val path = imagePath(profile.fileName)

        // The image is already stored locally
        if (this.imageFileStore.exists(path)) {
            // No version check is made, so a file already at this path is kept as is.
            return
        }

        val url = profile.url.toUrl()
        Logger.debug("$url")
        // The whole body is read into memory before it is written to the store.
        val content = this.client.client.get<ByteArray>(url)

        this.imageFileStore.save(path, content)
    }

    override suspend fun saveProfiles(profiles: List<TopImageResourceProfileEntity>) {
        // fileSaveBaseDir is dropped here; loadProfiles derives it again.
        val data = profiles.map { profile ->
            TopImageResourceProfilePayload.ContentData(
                    name = profile.name,
                    version = profile.version,
                    url = profile.url,
                    isShow = profile.isShow,
                    start = profile.start,
                    end = profile.end
            )
        }

        this.cache?.save(key = this.cacheKey, value = data, serializer = ListSerializer(TopImageResourceProfilePayload.ContentData.serializer()))
    }

    override suspend fun deleteImage(profile: TopImageResourceProfileEntity) {
        // A bad file name throws before anything is deleted.
        this.imageFileStore.delete(imagePath(profile.fileName))
    }

    override suspend fun imageExists(profile: TopImageResourceProfileEntity): Boolean {
        val path = imagePath(profile.fileName)
        return this.imageFileStore.exists(path)
    }

}
