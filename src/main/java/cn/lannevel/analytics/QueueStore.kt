/*
 * Persists a QueueState as a versioned JSON file and reads it back. load and save share one
 * layout: version 1, an optional installation object with id and first_open_at, and an events
 * array. save writes to a sibling .tmp file, syncs it to disk, then atomically moves it over the
 * queue file.
 */
package cn.lannevel.analytics

import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import java.io.IOException

internal class QueueStore(private val file: File) {
    @Throws(IOException::class, JSONException::class)
    fun load(): QueueState {
        // A missing file means nothing was saved yet, so an empty state is returned.
        if (!file.exists()) return QueueState()

        return file.readText().let(::JSONObject).run {
            // Any version other than 1 throws IllegalStateException.
            check(getInt("version") == 1) { "Unsupported analytics queue version" }
            QueueState(
                installation =
                    optJSONObject("installation")?.let { installation ->
                        Installation(
                            id = installation.getString("id"),
                            firstOpenAt = installation.getString("first_open_at"),
                        )
                    },
                events = getJSONArray("events").let { array ->
                    List(array.length()) { index -> array.getJSONObject(index) }
                },
            )
        }
    }

    @Throws(IOException::class, JSONException::class)
    fun save(state: QueueState) {
        val payload =
            JSONObject()
                .put("version", 1)
                .put(
                    "installation",
                    state.installation?.let {
                        JSONObject()
                            .put("id", it.id)
                            .put("first_open_at", it.firstOpenAt)
                    },
                )
                .put("events", JSONArray(state.events))
                .toString()
                .toByteArray()

        // A file with no parent path makes this throw IllegalArgumentException.
        val parent = requireNotNull(file.parentFile)
        parent.toPath().let(Files::createDirectories)
        // Write to a temporary file first, then atomically replace the queue file.
        val temporary = parent.resolve("${file.name}.tmp")
        try {
            FileOutputStream(temporary).use { output ->
                output.write(payload)
                // Syncing before the move keeps a crash from leaving a renamed but incomplete
                // queue file.
                output.fd.sync()
            }
            Files.move(
                temporary.toPath(),
                file.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } finally {
            // After a successful move the temporary file no longer exists, so this only removes it
            // when writing or moving failed.
            temporary.delete()
        }
    }
}
