/*
 * Lists the media store's audio rows that aren't marked as non-music, sorted by title, as Song
 * values.
 */
package ir.jalnomex.mp3cutter.utils

import android.content.Context
import android.provider.MediaStore

object Library {
    /**
     * The device's music from the media store, in title order.
     */
    fun scanSongs(context: Context): List<Song> {
        val songs = ArrayList<Song>()
        val columns = arrayOf(MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DATA)
        // A null cursor leaves the list empty; the column indices below follow the order of
        // columns.
        context.contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns,
                MediaStore.Audio.Media.IS_MUSIC + " != ?", arrayOf("0"),
                MediaStore.Audio.Media.TITLE)?.use { cursor ->
            while (cursor.moveToNext()) {
                songs.add(Song(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3)))
            }
        }
        return songs
    }
}
