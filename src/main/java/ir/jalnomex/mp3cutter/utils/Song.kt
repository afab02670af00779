package ir.jalnomex.mp3cutter.utils

/**
 * One song of the media store; location is the file's path.
 */
data class Song(val songName: String, val artistName: String, val albumName: String, val location: String)
