/*
 * Runs an in-app update flow for one Activity. It checks for an update on a background thread,
 * offers it in a dialog, downloads it with a progress dialog and then opens the system installer,
 * going through the unknown-sources settings screen when install permission is missing. The host
 * must forward resume, pause, save and destroy from the matching lifecycle callbacks. While
 * paused, results are parked in `offered` or `downloaded` and shown by the next showPending.
 * `task` allows one check or download at a time, and workers report back through runOnUiThread, so
 * the fields are only changed on the UI thread.
 */
package cn.lannevel.homepayroll

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.Future

class UpdateController(
    private val activity: Activity,
    state: Bundle?,
) {
    private val service = UpdateService(activity.applicationContext)
    /**
     * With a single thread, a check and a download never overlap, and shutdownNow in destroy
     * interrupts whichever one is running.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val preferences = activity.getSharedPreferences("update-checks", Context.MODE_PRIVATE)

    private var resumed = false
    private var task: Future<*>? = null
    /**
     * Incremented when each download starts and when one is cancelled. A worker compares its
     * captured value with this field to tell whether its callbacks still apply.
     */
    private var generation = 0
    private var offered: AppUpdate? = null
    private var downloaded: File? = null

    // Only a bare file name of the expected form is restored, and it is always resolved inside the
    // cache's update folder.
    private var awaitingPermission: File? = state
        ?.getString(stateFile)
        ?.takeIf { it.matches(Regex("homepayroll-[0-9]+\\.apk")) }
        ?.let { activity.cacheDir.resolve("updates").resolve(it) }

    /**
     * A return from the settings screen takes precedence and skips the daily check on that resume.
     * The saved file becomes the pending install only if permission is now granted.
     */
    fun resume() {
        resumed = true
        awaitingPermission?.let { file ->
            awaitingPermission = null
            if (activity.packageManager.canRequestPackageInstalls()) downloaded = file else toast("系统还未允许安装更新。")
            showPending()
            return
        }

        showPending()
        val now = System.currentTimeMillis()
        val last = preferences.getLong("last_check", 0)
        // A check runs when none is recorded, after a full day, or when the clock went backwards.
        // For example, with last = 1000 and now = 500, the test now >= last fails, so a check
        // runs.
        if (last != 0L && now - last < oneDay && now >= last) return
        checkUpdate(manual = false)
    }

    fun pause() {
        resumed = false
    }

    fun save(state: Bundle) {
        // Only the file name is stored, and restoring accepts only that name pattern. A null value
        // means nothing is waiting.
        state.putString(stateFile, awaitingPermission?.name)
    }

    fun destroy() {
        executor.shutdownNow()
    }

    /**
     * The timestamp is written before the check runs, so a failed automatic check still waits a
     * day before trying again. A manual check reports its outcome only while resumed.
     */
    fun checkUpdate(manual: Boolean) {
        if (task != null) {
            if (manual) toast("正在检查或下载更新。")
            return
        }
        preferences.edit().putLong("last_check", System.currentTimeMillis()).apply()
        if (manual) toast("正在检查更新…")

        task = executor.submit {
            val result = runCatching { service.check() }
            activity.runOnUiThread {
                task = null
                if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                result.onSuccess { update ->
                    if (update == null) {
                        // Automatic checks stay quiet when no update exists.
                        if (manual && resumed) toast("已是最新版本。")
                    } else {
                        offered = update
                        showPending()
                    }
                }
                if (result.isFailure && manual && resumed) {
                    message("检查更新失败", "暂时无法获取更新，请稍后重试。")
                }
            }
        }
    }

    /**
     * A finished download is handled before an offer. Each value is cleared before use, so it is
     * acted on only once.
     */
    private fun showPending() {
        if (!resumed || activity.isFinishing || activity.isDestroyed) return
        downloaded?.let { file ->
            downloaded = null
            openInstaller(file)
            return
        }
        val update = offered ?: return
        offered = null
        AlertDialog.Builder(activity)
            .setTitle("发现新版本 ${update.versionName}")
            .setMessage(update.notes.ifBlank { "下载完成后，手机会打开系统安装界面。" })
            .setNegativeButton("稍后", null)
            .setPositiveButton("下载并安装") { _, _ -> download(update) }
            .show()
    }

    private fun download(update: AppUpdate) {
        if (task != null) return
        // The captured value ties this download's progress and completion callbacks to this
        // attempt.
        val current = ++generation
        val progressView = TextView(activity).apply { text = "正在下载…" }
        val progressBar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
            isIndeterminate = true
            max = 100
        }
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            val padding = (24 * activity.resources.displayMetrics.density).toInt()
            setPadding(padding, padding / 2, padding, padding / 2)
            addView(progressView)
            // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
            addView(progressBar, LinearLayout.LayoutParams(-1, -2))
        }
        // Back and outside touches cannot dismiss the dialog, so cancelling goes only through the
        // button. The button advances generation, interrupts the worker and clears task so a new
        // check can start at once.
        val dialog = AlertDialog.Builder(activity)
            .setTitle("下载 ${update.versionName}")
            .setView(content)
            .setNegativeButton("取消") { _, _ ->
                generation++
                task?.cancel(true)
                task = null
            }
            .setCancelable(false)
            .show()

        task = executor.submit {
            val result = runCatching {
                service.download(update) { progress ->
                    // Progress from a cancelled or superseded download is ignored.
                    activity.runOnUiThread {
                        if (current == generation && progress != null && dialog.isShowing) {
                            progressBar.isIndeterminate = false
                            progressBar.progress = progress
                            progressView.text = activity.getString(R.string.update_download_progress, progress)
                        }
                    }
                }
            }
            activity.runOnUiThread {
                // A superseded worker returns before touching task, which may already belong to a
                // newer job.
                if (current != generation) return@runOnUiThread
                task = null
                if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                dialog.dismiss()
                result.onSuccess { file ->
                    downloaded = file
                    showPending()
                }
                // Error messages that start with the two known prefixes are shown as they are. Any
                // other failure, including one without a message, gets generic advice.
                result.exceptionOrNull()?.let { error ->
                    if (resumed) {
                        val detail = error.message?.takeIf {
                            it.startsWith("安装包") || it.startsWith("下载文件")
                        } ?: "请检查网络或可用空间，然后重试。"
                        message("未能下载更新", detail)
                    }
                }
            }
        }
    }

    private fun openInstaller(file: File) {
        if (!file.isFile) {
            message("安装包已清除", "请重新检查更新并下载。")
            return
        }
        // The file is stored in awaitingPermission before the settings screen opens, so resume, or
        // state restored through save, can find it afterwards. It is cleared again if the screen
        // cannot be started.
        if (!activity.packageManager.canRequestPackageInstalls()) {
            AlertDialog.Builder(activity)
                .setTitle("允许安装更新")
                .setMessage("请在系统设置中允许家薪日历安装来自此来源的应用。返回后会打开系统安装界面。")
                .setNegativeButton("稍后", null)
                .setPositiveButton("前往设置") { _, _ ->
                    awaitingPermission = file
                    val settings = Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${activity.packageName}"),
                    )
                    if (runCatching { activity.startActivity(settings) }.isFailure) {
                        awaitingPermission = null
                        message("无法打开系统设置", "请在手机设置中找到“安装未知应用”，允许家薪日历后重试。")
                    }
                }
                .show()
            return
        }

        // A failure to start the installer intent, such as a missing handler, is caught and
        // reported in a dialog.
        runCatching { activity.startActivity(service.installer(file)) }
            .onFailure {
                message("无法打开安装界面", "请检查手机的安装限制，然后在应用内重新检查更新。")
            }
    }

    private fun toast(text: String) = Toast.makeText(activity, text, Toast.LENGTH_SHORT).show()

    private fun message(title: String, body: String): AlertDialog =
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(body)
            .setPositiveButton("好", null)
            .show()

    private companion object {
        private const val stateFile = "update.permission.file"
        // 24 × 60 × 60 × 1000 = 86,400,000 milliseconds.
        private const val oneDay = 24L * 60 * 60 * 1000
    }
}
