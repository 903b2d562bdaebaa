/*
 * Fetches a small JSON update feed over HTTPS, turns it into an AppUpdate, downloads the APK it
 * names into the cache's updates folder and builds an install intent for it. check gets the feed
 * through read, which follows redirects itself and checks each hop's URL. download reuses a cached
 * APK whose SHA-256 matches, or else streams a fresh copy to a temp file while hashing it. Both
 * download paths end in validateApk, which compares package name, version code and signer
 * certificate digests with the installed app. installer then wraps the returned file in a content
 * URI for the system installer.
 */
package cn.lannevel.homepayroll

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InterruptedIOException
import java.net.HttpURLConnection
import java.net.URI
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONObject

/** Checks the update feed and downloads HTTPS APKs verified by SHA-256 digest and signing certificate. */
class UpdateService(private val context: Context) {
    private val feed = URI("https://updates.example/homepayroll/android/latest.json")
    /**
     * A getter, so the directory is resolved again on each access and only created when download
     * runs.
     */
    private val cache get() = context.cacheDir.resolve("updates")

    fun check(): AppUpdate? {
        val root = JSONObject(read(feed) { it.inputStream.use { stream ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(4096)
            while (true) {
                val count = stream.read(buffer)
                if (count < 0) break
                // The limit is checked before writing, so a body of exactly 32768 bytes passes and
                // 32769 fails.
                check(output.size() + count <= 32768) { "更新信息过大。" }
                output.write(buffer, 0, count)
            }
            output.toString(Charsets.UTF_8.name())
        } })
        val version = root.getInt("versionCode")
        // Version codes of 3 or lower return null before any other field is read or checked.
        if (version <= 3) return null
        val name = root.getString("versionName").trim()
        // apkUrl may be relative; it is resolved against the feed URI, and verifyUrl then requires
        // HTTPS, a host and no user info.
        val apk = feed.resolve(root.getString("apkUrl"))
        val digest = root.getString("sha256").lowercase(Locale.ROOT)
        // The digest was lowercased first, so uppercase hex in the feed still matches the
        // lowercase output of hex().
        check(name.length in 1..40 && digest.matches(Regex("[0-9a-f]{64}"))) { "更新信息无效。" }
        verifyUrl(apk)
        // Missing notes become an empty string, and long notes are cut to 600 characters.
        return AppUpdate(version, name, apk, digest, root.optString("notes").take(600))
    }

    fun download(update: AppUpdate, progress: (Int?) -> Unit): File {
        check(cache.isDirectory || cache.mkdirs()) { "无法创建更新目录。" }
        val destination = cache.resolve("homepayroll-${update.versionCode}.apk")
        // A cached file is reused only when its hash matches, and it still goes through
        // validateApk.
        if (destination.isFile && destination.matchesHash(update.sha256)) {
            validateApk(destination, update.versionCode)
            return destination
        }
        // The temp file is created in the same directory as the destination so that renameTo only
        // moves it within that directory; finally removes it if anything fails.
        val temporary = File.createTempFile("download-", ".tmp.apk", cache)
        return try {
            val digest = MessageDigest.getInstance("SHA-256")
            read(update.apk) { connection ->
                val length = connection.contentLengthLong
                // An unknown length is -1 and passes here; the running copied count enforces the
                // cap instead.
                check(length <= MAX_APK_BYTES) { "安装包过大。" }
                connection.inputStream.use { input -> temporary.outputStream().use { output ->
                    val buffer = ByteArray(65536)
                    var copied = 0L
                    var previous: Int? = null
                    while (true) {
                        if (Thread.currentThread().isInterrupted) throw InterruptedIOException()
                        val count = input.read(buffer)
                        if (count == -1) break
                        copied += count
                        check(copied <= MAX_APK_BYTES) { "安装包过大。" }
                        output.write(buffer, 0, count)
                        digest.update(buffer, 0, count)
                        // With length 1000 and 250 bytes copied this gives 25; with no known
                        // length it is null, and progress fires only when the value changes.
                        val percent = if (length > 0) (copied * 100 / length).toInt().coerceIn(0, 100) else null
                        if (previous != percent) { previous = percent; progress(percent) }
                    }
                    // Rejects an empty body, or one whose size differs from a declared
                    // Content-Length.
                    check(copied > 0 && (length < 0 || length == copied)) { "安装包下载不完整。" }
                } }
            }
            check(digest.digest().hex() == update.sha256) { "安装包校验失败，请重新下载。" }
            validateApk(temporary, update.versionCode)
            check(temporary.renameTo(destination)) { "无法保存更新安装包。" }
            // Removes every other .apk in the folder, including leftover temp files, whose names
            // end in .tmp.apk.
            cache.listFiles()?.filter { it != destination && it.extension == "apk" }?.forEach(File::delete)
            destination
        } finally { temporary.delete() }
    }

    fun installer(file: File): Intent {
        // The ClipData carries the same URI, so the read grant flag also covers it.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.updates", file)
        return Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            .apply { clipData = ClipData.newRawUri("HomePayroll APK", uri) }
    }

    @Suppress("DEPRECATION")
    private fun validateApk(file: File, version: Int) {
        val flags = if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES
        else PackageManager.GET_SIGNATURES
        val manager = context.packageManager
        val candidate = manager.getPackageArchiveInfo(file.absolutePath, flags)
            ?: throw IllegalStateException("下载文件不是有效的 Android 安装包。")
        val installed = manager.getPackageInfo(context.packageName, flags)
        val candidateVersion = if (Build.VERSION.SDK_INT >= 28) candidate.longVersionCode
        else candidate.versionCode.toLong()
        // version > 3 repeats the rule from check, so a cached or downloaded file can never
        // install a version at or below that value.
        check(candidate.packageName == context.packageName && candidateVersion == version.toLong() &&
            version > 3) { "安装包与本应用或更新版本不匹配。" }
        val installedSigners = installed.signers()
        // Set equality ignores signer order; an installed app with no readable signers is rejected
        // outright.
        check(installedSigners.isNotEmpty() && candidate.signers() == installedSigners) { "安装包签名和当前应用不一致。" }
    }

    @Suppress("DEPRECATION")
    private fun PackageInfo.signers(): Set<String> {
        val certificates = if (Build.VERSION.SDK_INT >= 28) signingInfo?.apkContentsSigners
        else signatures
        // A null certificate array yields an empty set rather than an exception.
        return (certificates ?: emptyArray()).map {
            MessageDigest.getInstance("SHA-256").digest(it.toByteArray()).hex()
        }.toSet()
    }

    private fun File.matchesHash(expected: String): Boolean {
        // Empty files and files over the cap count as mismatches without being read.
        if (length() !in 1..MAX_APK_BYTES) return false
        val digest = MessageDigest.getInstance("SHA-256")
        inputStream().use { input ->
            val buffer = ByteArray(65536)
            while (true) { val count = input.read(buffer); if (count < 0) break; digest.update(buffer, 0, count) }
        }
        return digest.digest().hex() == expected
    }

    private fun verifyUrl(uri: URI) = check(uri.scheme == "https" && uri.userInfo == null &&
        !uri.host.isNullOrEmpty()) { "更新地址无效。" }

    // Redirects are followed by hand so that every hop goes through verifyUrl.
    private fun <T> read(initial: URI, consume: (HttpURLConnection) -> T): T {
        var location = initial
        // Allows four requests, the first plus up to three redirects; a fourth redirect response
        // ends the loop and throws below.
        repeat(4) {
            verifyUrl(location)
            var connection: HttpURLConnection? = null
            try {
                connection = location.toURL().openConnection() as HttpURLConnection
                connection.instanceFollowRedirects = false
                connection.connectTimeout = 10_000
                connection.readTimeout = 15_000
                // Asks for uncompressed data so that Content-Length matches the byte count checked
                // in download.
                connection.setRequestProperty("Accept-Encoding", "identity")
                when (connection.responseCode) {
                    // consume runs inside try, so the connection is disconnected only after the
                    // body has been read.
                    HttpURLConnection.HTTP_OK -> return consume(connection)
                    // A relative Location is resolved against the current hop, not the first URL.
                    301, 302, 303, 307, 308 -> location = location.resolve(connection.getHeaderField("Location")
                        ?: throw IllegalStateException("更新链接无效。"))
                    else -> throw IllegalStateException("暂时无法访问更新服务器。")
                }
            } finally { connection?.disconnect() }
        }
        throw IllegalStateException("更新链接重定向次数过多。")
    }

    /**
     * Each byte becomes two lowercase hex digits; a byte of -1 formats as ff, not as a signed
     * value.
     */
    private fun ByteArray.hex() = joinToString("") { "%02x".format(it) }

    companion object {
        /**
         * 150 MiB, which is 157286400 bytes.
         */
        private const val MAX_APK_BYTES = 150L * 1024 * 1024
    }
}
