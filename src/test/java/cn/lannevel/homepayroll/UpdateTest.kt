/*
 * Robolectric tests of the in-app update flow against a local HTTPS server that answers for the
 * feed. Before each test the server starts with the server key, and the installed package's
 * signing info is set to the signer certificate. offer() then fills the answers map, which the
 * server reads on each request, with a feed JSON and an APK; it can also publish the digest of
 * other bytes. One test goes through MainActivity: an offer dialog for version 4, a download with
 * progress, a prompt for install permission, then the installer intent. The other calls
 * UpdateService directly and checks that it refuses an old version, bad bytes and a foreign
 * signer, leaving the update folder empty.
 */
package cn.lannevel.homepayroll

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.provider.Settings
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.security.KeyStore
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FallbackSigningInfo::class, ChannelFileDataSource::class])
class UpdateTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The feed.dir system property, or target/update-feed, holds the prepared APKs and PKCS12 key
     * stores.
     */
    private val dir = File(System.getProperty("feed.dir") ?: "target/update-feed")
    private val password = "changeit".toCharArray()
    private val apk = File(dir, "homepayroll-4.apk").readBytes()
    /**
     * A concurrent map, because the server's handler threads read it while the test thread writes
     * it.
     */
    private val answers = ConcurrentHashMap<String, ByteArray>()
    private lateinit var server: HttpsServer

    private fun keys(name: String) = KeyStore.getInstance("PKCS12").apply { File(dir, "$name.p12").inputStream().use { load(it, password) } }

    // The feed's own address: updates.example on port 443, pointed at this machine by the hosts file.
    @Before
    fun serveTheFeed() {
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys("server"), password) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) })
        server.createContext("/") { exchange ->
            val body = answers[exchange.requestURI.path]
            // An unknown path gets 404 with length -1, meaning no body; a known one gets 200 with
            // its exact length.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let(exchange.responseBody::write)
            exchange.close()
        }
        server.start()
        // The app's installed signer becomes the signer certificate, so a downloaded APK is
        // compared against it: one signed by that key matches, while other-4.apk does not.
        val installed = SigningInfo()
        Shadow.extract<FallbackSigningInfo>(installed).setSignatures(arrayOf(Signature(keys("signer").getCertificate("signer").encoded)))
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).signingInfo = installed
    }

    @After
    fun stop() = server.stop(0)

    private fun offer(version: Int, bytes: ByteArray, sha256: ByteArray = bytes) {
        // Lowercase hex SHA-256 of sha256, which defaults to the served bytes; passing other bytes
        // publishes a digest the download cannot match.
        val digest = MessageDigest.getInstance("SHA-256").digest(sha256).joinToString("") { "%02x".format(it) }
        // apkUrl is relative, and the APK is served beside latest.json under that name.
        answers["/homepayroll/android/latest.json"] =
            """{"versionCode": $version, "versionName": "$version", "apkUrl": "homepayroll-$version.apk", "sha256": "$digest", "notes": "修正提醒时间"}""".toByteArray()
        answers["/homepayroll/android/homepayroll-$version.apk"] = bytes
    }

    private fun latestDialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?

    private fun AlertDialog.press(button: Int) {
        // Clicks, then idles the main looper so the button's handler and whatever it posts have
        // run.
        getButton(button).performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun dailyCheckOffersDownloadsVerifiesAndOpensTheInstaller() {
        offer(4, apk)
        // setup() brings the activity to resumed; the offer dialog comes later from background
        // work, hence waitFor.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = shadowOf(controller.get())
        // latestDialog() is null until a dialog has been shown, so a missing dialog reads as not
        // ready yet.
        waitFor { latestDialog()?.let { shadowOf(it).title } == "发现新版本 4" }
        assertEquals("修正提醒时间", shadowOf(latestDialog()).message)
        latestDialog()!!.press(AlertDialog.BUTTON_POSITIVE)

        // Without the install permission the system setting is asked for first.
        waitFor { shadowOf(latestDialog()).title == "允许安装更新" }
        // The download dialog is found among all dialogs shown, because by now it has been
        // dismissed and the permission dialog is the latest.
        val download = ShadowDialog.getShownDialogs().single { shadowOf(it as AlertDialog).title == "下载 4" }
        assertTrue("已下载 100%" in download.window!!.decorView.texts())
        assertFalse(download.isShowing)
        // The file kept in cacheDir/updates has exactly the bytes that were served.
        assertEquals(File(context.cacheDir, "updates/homepayroll-4.apk").readBytes().toList(), apk.toList())
        latestDialog()!!.press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, activity.nextStartedActivity.action)
        // Permission is granted, then pause and resume let the activity carry on, and its next
        // started activity is the installer.
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        controller.pause().resume()

        val installer = activity.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        // Compared as URIs rather than as text; the path matches the file's place under cacheDir.
        assertEquals(URI("content://cn.lannevel.homepayroll.updates/updates/homepayroll-4.apk"), URI(installer.data.toString()))
        // The read grant lets the installer open the APK through the content URI.
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun onlyANewerVersionWithTheRightBytesAndSignerIsKept() {
        val service = UpdateService(context)
        val updates = File(context.cacheDir, "updates")
        offer(3, apk)
        // A versionCode of 3 gives no offer, while 4 below does.
        assertNull(service.check())

        offer(4, apk, sha256 = "something else".toByteArray())
        // The published digest is of other bytes, so the download throws with the checksum
        // message.
        val corrupt = assertThrows(IllegalStateException::class.java) { service.download(service.check()!!) {} }
        assertEquals("安装包校验失败，请重新下载。", corrupt.message)
        // An empty array rather than null: the updates folder must exist and hold no file after a
        // failure.
        assertArrayEquals(emptyArray<String>(), updates.list())

        // other-4.apk is offered with its own correct digest, so only its signer differs.
        offer(4, File(dir, "other-4.apk").readBytes())
        val progress = mutableListOf<Int?>()
        val foreign = assertThrows(IllegalStateException::class.java) { service.download(service.check()!!) { progress += it } }
        assertEquals("安装包签名和当前应用不一致。", foreign.message)
        // Progress reached 100 before the failure, so the signer is checked only after the whole
        // APK was downloaded.
        assertEquals(100, progress.last())
        assertArrayEquals(emptyArray<String>(), updates.list())
    }
}
