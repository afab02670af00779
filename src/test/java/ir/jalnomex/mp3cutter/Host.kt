/*
 * Test helpers: a content provider that answers the media store's queries under the "media"
 * authority from a shared song list, plus helpers that read the list screen's rows, poll for a
 * condition and read a file's tags with ffprobe.
 */
package ir.jalnomex.mp3cutter

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import ir.jalnomex.mp3cutter.utils.Song

import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper

import java.io.File

/**
 * The host's media store: the rows that a media scan gives for songs, looked up by their index as id.
 */
class MediaStoreProvider : ContentProvider() {
    companion object {
        val songs = ArrayList<Song>()

        fun install(vararg scanned: Song) {
            // The list is static and outlives each test, so it is replaced rather than appended
            // to.
            songs.clear()
            songs.addAll(scanned)
            Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
        }
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val cursor = MatrixCursor(projection)
        songs.forEachIndexed { id, song ->
            if (selection?.startsWith("_id") != true || selectionArgs!![0] == id.toString()) {
                val row = mapOf("_id" to id, "title" to song.songName, "artist" to song.artistName,
                        "album" to song.albumName, "_data" to song.location)
                // Columns missing from the map read as null.
                cursor.addRow(projection!!.map { row[it] })
            }
        }
        return cursor
    }

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}

fun rows(activity: Activity): List<String> {
    // Runs pending main-thread work so the list has bound its rows; only laid-out children are
    // read.
    ShadowLooper.idleMainLooper()
    val list = activity.findViewById<RecyclerView>(R.id.recyclerSongsList)
    return (0 until list.childCount).map {
        val row = list.getChildAt(it)
        row.findViewById<TextView>(R.id.row_title).text.toString() + " / " + row.findViewById<TextView>(R.id.row_artist).text
    }
}

fun waitFor(condition: () -> Boolean) {
    // Gives up after 20 seconds; each pass idles the main looper so that callbacks posted from
    // background work can run.
    val end = System.currentTimeMillis() + 20000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(50)
        ShadowLooper.idleMainLooper()
    }
}

fun probe(file: File): Map<String, String> {
    val process = ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration:format_tags:stream=codec_name",
            "-of", "default=nw=1", file.path).start()
    // default=nw=1 prints key=value lines such as duration=2.000000 or TAG:title=Rain.
    return process.inputStream.bufferedReader().readLines().associate { it.substringBefore("=") to it.substringAfter("=") }
}
