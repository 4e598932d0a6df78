/*
 * Checks the utility classes that the app's jobs rest on: the Kalman filter used in check-ins,
 * encryption and hashing, JSON and path checks, cache storage with its versions and zip packs,
 * pause timing, retry and lifecycle-bound runnables, the sound players, and the icon font
 * drawable, button and manager. Each test builds its own objects from the Robolectric application
 * context. The storage tests share that context's cache directory, which the cache getter reads
 * afresh on each use.
 */
package jp.dorravel.loc.torsania.app.util

import android.app.Activity
import android.content.Context
import android.media.MediaPlayer
import android.os.Looper
import android.view.MotionEvent
import java.io.File
import java.security.InvalidKeyException
import java.util.Date
import jp.dorravel.loc.torsania.app.util.audio.BgmPlayer
import jp.dorravel.loc.torsania.app.util.audio.CharacterSampleVoice
import jp.dorravel.loc.torsania.app.util.audio.SePlayer
import jp.dorravel.loc.torsania.app.util.audio.WebBackgroundMusic
import jp.dorravel.loc.torsania.app.util.audio.WebSoundEffect
import jp.dorravel.loc.torsania.app.util.filter.kalman.KalmanFilter
import jp.dorravel.loc.torsania.app.util.font.IconFontButton
import jp.dorravel.loc.torsania.app.util.font.IconFontDrawable
import jp.dorravel.loc.torsania.app.util.font.IconFontManager
import net.lingala.zip4j.core.ZipFile
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class UtilTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val cache get() = context.cacheDir

    // Job: the check-in tracker smooths its fixes before comparing them with the track.
    @Test
    fun kalmanFilterTakesTheFirstFixAndSmoothsLaterOnes() {
        // Before any update the position reads 0; the first update is taken exactly, with no
        // smoothing.
        val filter = KalmanFilter(3.0)
        assertEquals(0.0, filter.latitude(), 0.0)
        filter.update(35.0, 139.0, 0.0)
        assertEquals(35.0, filter.latitude(), 0.0)
        assertEquals(139.0, filter.longitude(), 0.0)
        // A second fix one unit later is only partly followed, so the estimate lies strictly
        // between the old and new positions.
        filter.update(35.001, 139.001, 1.0)
        assertTrue(filter.latitude() > 35.0 && filter.latitude() < 35.001)
        assertTrue(filter.longitude() > 139.0 && filter.longitude() < 139.001)
        // Thirty more identical fixes pull the estimate to within 1e-7 degrees of them.
        repeat(30) { filter.update(35.001, 139.001, 1.0) }
        assertEquals(35.001, filter.latitude(), 1e-7)
        assertEquals(139.001, filter.longitude(), 1e-7)
    }

    @Test
    fun kalmanFilterFollowsAFixMoreClosely_theLongerTheGap() {
        // The same jump comes after a gap of 1 in one filter and 60 in the other. The longer gap
        // gives the new fix more weight, bringing the estimate to within 0.0002 of it.
        val short = KalmanFilter(3.0).apply { update(35.0, 139.0, 0.0); update(35.001, 139.0, 1.0) }
        val long = KalmanFilter(3.0).apply { update(35.0, 139.0, 0.0); update(35.001, 139.0, 60.0) }
        assertTrue(long.latitude() > short.latitude())
        assertEquals(35.001, long.latitude(), 0.0002)
    }

    // Job: AuthInfo and KeyInfo keep their data encrypted with the device's local key.
    @Test
    fun cryptoRoundTripsAndRefusesAnotherKey() {
        val plain = """{"uuidToken":"トークン-1","nonce":"n"}"""
        val data = Crypto.encrypt("local-key", plain)
        assertEquals(plain, Crypto.decrypt("local-key", data))
        // Encrypting the same text twice gives different output, and the plain text never appears
        // inside the result.
        assertNotEquals(data, Crypto.encrypt("local-key", plain))
        assertFalse(data.contains(plain))
        // A wrong key, text that is not Base64, and a Base64 string too short to hold a message
        // must all end in InvalidKeyException. Any other exception, or a successful decrypt, fails
        // the test.
        for (bad in listOf("other-key" to data, "local-key" to "not base64!", "local-key" to "AAAA")) {
            try {
                Crypto.decrypt(bad.first, bad.second)
                throw AssertionError("decrypted $bad")
            } catch (expected: InvalidKeyException) {
            }
        }
    }

    // Job: the request signature and the local key are keyed hashes (RFC 4231 and FIPS 180-2 vectors).
    @Test
    fun digestIsHmacSha256AndSha256InHex() {
        // Both results are lower-case hex. hmac takes the key as its first argument and the
        // message as its second.
        assertEquals("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843",
            Digest.hmac("Jefe", "what do ya want for nothing?"))
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", Digest.hash("abc"))
    }

    @Test
    fun formatCheckAcceptsOnlyAWholeJsonObjectOrArray() {
        // A whole object or array passes even with surrounding whitespace. null, empty text, a
        // bare number, plain text, an unclosed brace and trailing text all fail; each text is its
        // own assertion message.
        assertTrue(FormatCheck.isJson("""{"productId":"a","purchaseState":0}"""))
        assertTrue(FormatCheck.isJson(" [1, 2] "))
        for (text in listOf(null, "", "1", "abc", "{", """{"a":1} x""")) assertFalse(text, FormatCheck.isJson(text))
    }

    @Test
    fun filePathGivesTheDirectoryPart() {
        // The directory part is everything before the last slash. A root file keeps the slash, and
        // a bare name gives an empty string.
        assertEquals("/data/cache/fonts", FilePath.getDirectory("/data/cache/fonts/icon.ttf"))
        assertEquals("/", FilePath.getDirectory("/icon.ttf"))
        assertEquals("", FilePath.getDirectory("icon.ttf"))
    }

    // Job: the icon fonts are saved to and found in the cache.
    @Test
    fun storageSavesAndLoadsCacheFilesInSubdirectories() {
        val bytes = byteArrayOf(1, 2, 3)
        // Missing subdirectories are created on save, and the save reports success.
        assertTrue(Storage.saveLocalCache(context, "fonts/a/icon.ttf", bytes))
        assertArrayEquals(bytes, Storage.loadLocalCache(context, "fonts/a/icon.ttf"))
        assertEquals(File(cache, "fonts/a/icon.ttf"), Storage.loadLocalCacheFile(context, "fonts/a/icon.ttf"))
        // A missing file gives null from each loader rather than throwing.
        assertNull(Storage.loadLocalCacheFile(context, "fonts/none.ttf"))
        assertNull(Storage.loadLocalCache(context, "fonts/none.ttf"))
        // Text is written and read as bytes; the byte count below shows UTF-8.
        assertTrue(Storage.spitLocalCache(context, "text/a.txt", "駅メモ"))
        assertEquals("駅メモ", Storage.slurpLocalCache(context, "text/a.txt"))
        assertNull(Storage.slurpLocalCache(context, "text/none.txt"))
        assertTrue(Storage.hasLocalCache(context, "text/a.txt"))
        // Counts the bytes of every cached file: 3 from icon.ttf plus 9 for the three three-byte
        // characters, 12 in all.
        assertEquals(3L + "駅メモ".toByteArray().size, Storage.getTotalCacheSize(context))
    }

    @Test
    fun storageClearsResourcesOnlyForANewerVersionAndKeepsJson() {
        Storage.spitLocalCache(context, "a.json", "{}")
        Storage.spitLocalCache(context, "img/b.png", "b")
        // No version has been stored yet, so this is true even though files exist.
        assertTrue(Storage.isEmptyStaticCacheVersion(context))
        Storage.setStaticCacheVersion(context, 5)
        // Cleaning with the version already stored removes nothing.
        Storage.updateCacheWithClean(context, 5)
        assertTrue(Storage.hasLocalCache(context, "img/b.png"))
        // A higher version deletes resource files such as img/b.png but keeps .json files, and
        // stores 6 as the new version.
        Storage.updateCacheWithClean(context, 6)
        assertFalse(Storage.hasLocalCache(context, "img/b.png"))
        assertTrue(Storage.hasLocalCache(context, "a.json"))
        assertEquals(6, Storage.getStaticCacheVersion(context))
        // clearCache empties the cache directory but leaves the directory in place.
        Storage.clearCache(context)
        assertTrue(cache.exists() && cache.list()!!.isEmpty())
    }

    @Test
    fun storageZipsAndUnzipsNextToTheZip() {
        Storage.spitLocalCache(context, "src/x.txt", "zip me")
        // The pack directory is created before zipping.
        File(cache, "pack").mkdirs()
        assertTrue(Storage.createZipFile(File(cache, "src/x.txt"), File(cache, "pack/x.zip"), null))
        assertTrue(Storage.isZipFile("pack/x.zip"))
        // Only a trailing .zip is stripped; a name that does not end in .zip comes back unchanged.
        assertEquals("pack/x", Storage.getUnzipFilePath("pack/x.zip"))
        assertEquals("a.zip.bak", Storage.getUnzipFilePath("a.zip.bak"))
        // Entries are unzipped next to the archive, so x.txt lands in pack/, not in pack/x/.
        Storage.unzipCacheFile(context, "pack/x.zip", null)
        assertEquals("zip me", Storage.slurpLocalCache(context, "pack/x.txt"))
        // with a seed the archive is encrypted, and opens with it
        File(cache, "sealed").mkdirs()
        // A non-null seed encrypts the archive, and the same seed has to be given to unzip it.
        assertTrue(Storage.createZipFile(File(cache, "src/x.txt"), File(cache, "sealed/x.zip"), "seed"))
        assertTrue(ZipFile(File(cache, "sealed/x.zip")).isEncrypted)
        Storage.unzipCacheFile(context, "sealed/x.zip", "seed")
        assertEquals("zip me", Storage.slurpLocalCache(context, "sealed/x.txt"))
    }

    @Test
    fun storageSkipsAPreInstalledPackOlderThanTheStoredVersion() {
        // Pack version 4 is below the stored 5, so the pack is skipped. The callback gets false
        // before the call returns, and the missing none.zip is never opened.
        Storage.setStaticCacheVersion(context, 5)
        var result: Boolean? = null
        Storage.expandPreInstallResourceZipPack(context, "none.zip", null, 4) { result = it }
        assertEquals(false, result)
        // Bundled files under Application/ are read directly; a name that does not exist reports
        // as absent.
        assertNotNull(Storage.loadApplicationResource(context, "Application/sound/se/sample.ogg"))
        assertFalse(Storage.hasApplicationResource(context, "Application/none.ogg"))
    }

    // Job: the page gets the time the app was paused and resumed.
    @Test
    fun timeCheckerKeepsThePausedTimeAndItsRules() {
        val checker = TimeChecker(context)
        // setDate records the pause time; beforeDate holds the same Date.
        checker.setDate()
        val now = System.currentTimeMillis()
        assertTrue(now - checker.paused_at.time in 0..1999)
        assertEquals(checker.paused_at, checker.beforeDate)
        assertTrue(checker.resumed_at.time >= now)
        // Together, these two asserts place checkTime's limit between 29 and 31 minutes since the
        // given date.
        assertFalse(checker.checkTime(Date(now - 29 * 60_000)))
        assertTrue(checker.checkTime(Date(now - 31 * 60_000)))
        // 125 s gives 2, so the result is in whole minutes with the remainder dropped.
        assertEquals(2, checker.getDistanceTime(Date(now - 125_000)))
        // A null date gives false rather than an exception.
        assertFalse(checker.checkCallBackTimeDate(null))
    }

    @Test
    fun tryRunnableRetriesUntilTheFirstSuccess() {
        // run returns true only on its second call. retry(3) stops after that second call, and
        // retry(0) makes no call and reports false.
        var calls = 0
        val task = object : TryRunnable() {
            override fun run() = ++calls == 2
        }
        assertTrue(task.retry(3))
        assertEquals(2, calls)
        assertFalse(task.retry(0))
        assertEquals(2, calls)
    }

    @Test
    fun livedActivityRunnableRunsOnlyWhileTheActivityLives() {
        // The first run happens while the activity lives. After finish, the second run skips
        // runOnLivedActivity, so runs stays at 1.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var runs = 0
        val task = object : LivedActivityRunnable(activity) {
            override fun runOnLivedActivity() { runs++ }
        }
        task.run()
        activity.finish()
        task.run()
        assertEquals(1, runs)
    }

    // Job: sounds play from the assets; volume is clamped; a finished sound does not resume.
    @Test
    fun soundPlayersPlayAssetsWithClampedVolume() {
        val players = mutableListOf<MediaPlayer>()
        // Collects each MediaPlayer the players create, so looping can be checked on the latest
        // one.
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        // Every data source reports a 1000 ms duration and no preparation delay, so preparation
        // ends when the looper idles.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        val bgm = BgmPlayer(context)
        // 1.5 is clamped down to 1.
        bgm.setVolume(1.5f)
        assertEquals(1f, bgm.volume)
        // Background music plays looped; the sound effect below does not.
        assertTrue(bgm.play(WebBackgroundMusic.fromString("sample").assetPath))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(bgm.isPlaying)
        assertTrue(players.last().isLooping)
        assertTrue(bgm.pause() && bgm.resume())
        // stop is true only when something was playing, so the second call returns false.
        assertTrue(bgm.stop())
        assertFalse(bgm.stop())

        val se = SePlayer(context)
        // -0.2 is clamped up to 0.
        se.setVolume(-0.2f)
        assertEquals(0f, se.volume)
        assertTrue(se.play(WebSoundEffect.sample.assetPath))
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(players.last().isLooping)
        (se as MediaPlayer.OnCompletionListener).onCompletion(null)
        se.pause()
        assertFalse(se.resume())
        // A missing asset makes play return false instead of throwing.
        assertFalse(se.play("Application/sound/se/none.ogg"))
        assertEquals("Application/sound/voice/sample.ogg", CharacterSampleVoice.fromString("sample").assetPath)
        try {
            // An unknown name must throw IllegalArgumentException; reaching the next line fails
            // the test.
            WebSoundEffect.fromString("none")
            throw AssertionError("unknown name")
        } catch (expected: IllegalArgumentException) {
        }
    }

    // Job: the navigation buttons draw an icon-font glyph given as hex code point.
    @Test
    fun iconFontDrawableDrawsTheGlyphAtItsSize() {
        // With no icon set the drawable has no width. After a size and a hex code point are set,
        // it measures the glyph.
        val drawable = IconFontDrawable(context)
        assertEquals(0, drawable.intrinsicWidth)
        drawable.setIconSize(24f)
        drawable.setIcon("e900")
        assertEquals("e900", drawable.iconUnicode)
        assertTrue(drawable.intrinsicWidth > 0)
        // An empty font path is stored as null.
        drawable.setFontFilePath("")
        assertNull(drawable.fontFilePath)
    }

    @Test
    fun iconFontButtonKeepsTheDisabledColourWhenTouched() {
        // Records every colour the button applies; the third value passed to setIconColors is the
        // one a disabled button must keep.
        val colours = mutableListOf<Int>()
        val button = IconFontButton(context, null)
        button.setIconFontDrawable(object : IconFontDrawable(context) {
            override fun setIconColor(color: Int) { colours += color; super.setIconColor(color) }
        })
        button.setIconColors(1, 2, 3, 4)
        button.isEnabled = false
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            button.onTouchEvent(MotionEvent.obtain(0, 0, action, 1f, 1f, 0))
        }
        // After a down and an up touch, the last colour applied is still 3, not another state's
        // colour.
        assertEquals(3, colours.last())
    }

    @Test
    fun iconFontManagerFindsOnlyPlainCachedFontFiles() {
        // Only a plain file name lying directly in the cache gives a path. A missing file, a
        // parent reference, a subdirectory, ".." and an empty name all give an empty string.
        val manager = IconFontManager.getInstance(context)
        Storage.saveLocalCache(context, "icons.ttf", byteArrayOf(0))
        assertEquals(File(cache, "icons.ttf").path, manager.getFontFilePath("icons.ttf"))
        for (name in listOf("none.ttf", "../icons.ttf", "a/icons.ttf", "..", "")) assertEquals("", manager.getFontFilePath(name))
        // An unknown icon name gives a drawable with no font path and an empty code point, not
        // null.
        val unknown = manager.getIconFontDrawable("unknown", 24)
        assertNull(unknown.fontFilePath)
        assertEquals("", unknown.iconUnicode)
    }
}
