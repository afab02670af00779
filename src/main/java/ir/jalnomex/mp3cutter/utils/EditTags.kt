/*
 * Writes a copy of an MP3 with changed tags into the public Downloads folder, using mobile-ffmpeg.
 * Each of the three methods picks a free file name by appending a counter. Each then runs ffmpeg
 * asynchronously with stream copy, so the audio is not re-encoded. On success it deletes the
 * source file. The result arrives in a callback after the method has returned. `editAlbumName` and
 * `editCover` report the outcome in a Snackbar, while `editTags` only logs it.
 */
package ir.jalnomex.mp3cutter.utils

import android.app.Activity
import android.net.Uri
import android.os.Environment
import android.util.Log

import com.arthenica.mobileffmpeg.Config
import com.arthenica.mobileffmpeg.Config.RETURN_CODE_CANCEL
import com.arthenica.mobileffmpeg.Config.RETURN_CODE_SUCCESS
import com.arthenica.mobileffmpeg.FFmpeg
import com.google.android.material.snackbar.Snackbar

import ir.jalnomex.mp3cutter.R

import java.io.File

class EditTags {
    fun editTags(uri: Uri, title: String, audioTitle: String, artist: String, album: String, genre: String, coverUri: String) {
        // Every ".mp3" in the title is removed, not only a trailing one, so "song.mp3" becomes
        // "song".
        val finallyFileName = title.replace(".mp3", "")
        val finalPath = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS).toString()
        // Counting starts at 0, so the first candidate is "song0.mp3"; if that exists, "song1.mp3"
        // is tried, and so on until a name is free.
        var x = 0
        var path: File = File("$finalPath${File.separator}$finallyFileName$x.mp3")
        while (path.exists()) {
            x++
            path = File("$finalPath${File.separator}$finallyFileName$x.mp3")
        }
        // Between this check and the moment ffmpeg writes, another writer could take the same
        // name.
        val newPath = path.toString()

        // arguments are passed one by one so tag values cannot inject extra options
        FFmpeg.executeAsync(arrayOf("-i", uri.toString(), "-codec", "copy", "-metadata", "artist=$artist",
                "-metadata", "album=$album", "-metadata", "title=$audioTitle", "-metadata", "genre=$genre",
                newPath)) { executionId, returnCode ->
            if (returnCode == RETURN_CODE_SUCCESS) {
                // The source is removed only after a successful copy, so on cancel or failure the
                // original stays in place; the URI's string form is used as the file path.
                File(uri.toString()).delete()
                Log.i(Config.TAG, "Command execution completed successfully.")

            } else if (returnCode == RETURN_CODE_CANCEL) {
                Log.i(Config.TAG, "Command execution cancelled by user.")
            } else {
                // Cancel and failure are told apart only by the return code; both leave the new
                // file's state to ffmpeg.
                Log.i(Config.TAG,
                        String.format("Command execution failed with rc=%d and the output below.",
                                returnCode))

            }
        }

    }

    /**
     * Same naming and copy flow as `editTags`, but only the album tag is set, and the result is
     * shown to the user in a Snackbar on the activity's content view.
     */
    fun editAlbumName(uri: Uri, title: String, album: String, activity: Activity) {
        val finallyFileName = title.replace(".mp3", "")
        val finalPath = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS).toString()
        var x = 0
        var path: File = File("$finalPath${File.separator}$finallyFileName$x.mp3")
        while (path.exists()) {
            x++
            path = File("$finalPath${File.separator}$finallyFileName$x.mp3")
        }
        val newPath = path.toString()

        FFmpeg.executeAsync(arrayOf("-i", uri.toString(), "-codec", "copy",
                "-metadata", "album=$album", newPath)) { executionId, returnCode ->
            if (returnCode == RETURN_CODE_SUCCESS) {
                File(uri.toString()).delete()
                // The Snackbar is anchored to `android.R.id.content` of the activity window, so
                // the activity must still have a window when the callback runs.
                Snackbar.make(activity.window.decorView.findViewById(android.R.id.content), activity.getString(R.string.album_name_changed_successfully), Snackbar.LENGTH_SHORT).show()
                Log.i(Config.TAG, "Command execution completed successfully.")

            } else if (returnCode == RETURN_CODE_CANCEL) {
                Snackbar.make(activity.window.decorView.findViewById(android.R.id.content), activity.getString(R.string.something_is_wrong), Snackbar.LENGTH_SHORT).show()
                Log.i(Config.TAG, "Command execution cancelled by user.")
            } else {
                // Failure shows the same message as cancel; only the log line carries the return
                // code.
                Snackbar.make(activity.window.decorView.findViewById(android.R.id.content), activity.getString(R.string.something_is_wrong), Snackbar.LENGTH_SHORT).show()
                Log.i(Config.TAG,
                        String.format("Command execution failed with rc=%d and the output below.",
                                returnCode))

            }
        }

    }

    /**
     * Embeds `coverUri` as the attached picture of a new copy, with the same naming scheme and
     * Snackbar reporting as `editAlbumName`.
     */
    fun editCover(uri: Uri, coverUri: Uri, title: String, activity: Activity) {
        val finallyFileName = title.replace(".mp3", "")
        val finalPath = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS).toString()
        var x = 0
        var path: File = File("$finalPath${File.separator}$finallyFileName$x.mp3")
        while (path.exists()) {
            x++
            path = File("$finalPath${File.separator}$finallyFileName$x.mp3")
        }
        val newPath = path.toString()

        // `-map 0:0` keeps only the first stream of the MP3, so a picture already embedded as a
        // later stream is dropped. `-map 1:0` adds the cover image. ID3v2.3 tags are written, and
        // the picture stream's comment sets its type to front cover.
        FFmpeg.executeAsync(arrayOf("-i", uri.toString(), "-i", coverUri.toString(), "-map", "0:0",
                "-map", "1:0", "-codec", "copy", "-id3v2_version", "3", "-metadata:s:v", "title=Album cover",
                "-metadata:s:v", "comment=Cover (front)", newPath)) { executionId, returnCode ->
            if (returnCode == RETURN_CODE_SUCCESS) {
                File(uri.toString()).delete()
                Snackbar.make(activity.window.decorView.findViewById(android.R.id.content), activity.getString(R.string.cover_changed_successflly), Snackbar.LENGTH_SHORT).show()
                Log.i(Config.TAG, "Command execution completed successfully.")

            } else if (returnCode == RETURN_CODE_CANCEL) {
                Snackbar.make(activity.window.decorView.findViewById(android.R.id.content), activity.getString(R.string.something_is_wrong), Snackbar.LENGTH_SHORT).show()

                Log.i(Config.TAG, "Command execution cancelled by user.")
            } else {
                Snackbar.make(activity.window.decorView.findViewById(android.R.id.content), activity.getString(R.string.something_is_wrong), Snackbar.LENGTH_SHORT).show()

                Log.i(Config.TAG,
                        String.format("Command execution failed with rc=%d and the output below.",
                                returnCode))

            }
        }

    }
}
