package cn.lannevel.homepayroll

import java.net.URI

/** 更新源提供的新版本。 */
data class AppUpdate(
    val versionCode: Int,
    val versionName: String,
    val apk: URI,
    val sha256: String,
    val notes: String
)
