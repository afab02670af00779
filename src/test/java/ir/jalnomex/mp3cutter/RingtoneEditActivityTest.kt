/*
 * Drives the editor in Robolectric on a real five-second tone made with ffmpeg, and checks the
 * results with ffprobe. Each test opens the editor on a file path, types into fields, presses a
 * button and waits for the Snackbar that the asynchronous run shows. Copies land in the real
 * Downloads folder, named from the source's name plus the first free index.
 */
package ir.jalnomex.mp3cutter

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.view.View
import android.widget.EditText
import android.widget.TextView

import ir.jalnomex.mp3cutter.adapter.SongSection

import org.junit.Assert.*
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast.getTextOfLatestToast

import java.io.File

@RunWith(RobolectricTestRunner::class)
class RingtoneEditActivityTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
    private lateinit var song: File

    @Before
    fun setUp() {
        // The editor writes its copies here, so the folder has to exist before a run.
        downloads.mkdirs()
        // the list screens' dialogs of this test alone
        SongSection.progressDialog = ProgressDialog(RuntimeEnvironment.getApplication()).apply { show() }
        SongsListActivity.progressDialog = ProgressDialog(RuntimeEnvironment.getApplication()).apply { show() }
        song = File(folder.root, "song.mp3")
        // waitFor blocks until the file is written, since every test reads it.
        ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=duration=5", song.path).start().waitFor()
    }

    /**
     * The intent's data is the bare path, the form in which the list screen passes it.
     */
    private fun edit(file: File) = Robolectric.buildActivity(RingtoneEditActivity::class.java,
            Intent(Intent.ACTION_EDIT, Uri.parse(file.path))).setup().get()

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /**
     * Runs finish off the main thread, so this polls instead of asserting at once.
     */
    private fun snackbar(activity: Activity, message: Int) = waitFor {
        activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text == activity.getString(message)
    }

    @Test
    fun editorOpensOnTheFileAndCutsAPart() {
        val editor = edit(song)
        assertFalse(SongSection.progressDialog!!.isShowing || SongsListActivity.progressDialog!!.isShowing)
        assertEquals("song.mp3", editor.findViewById<TextView>(R.id.txtFileName).text)
        editor.type(R.id.edtStart, "1")
        editor.findViewById<View>(R.id.btnCut).performClick()
        // With the end still empty, the cut stops at the toast.
        assertEquals(editor.getString(R.string.enter_start_and_end), getTextOfLatestToast())
        editor.type(R.id.edtEnd, "3")
        editor.findViewById<View>(R.id.btnCut).performClick()
        snackbar(editor, R.string.cut_saved)
        // A start of 1 and an end of 3 leave two seconds in song0.mp3, the first free name for
        // song.mp3.
        assertEquals(2.0, probe(File(downloads, "song0.mp3"))["duration"]!!.toDouble(), 0.1)
    }

    @Test
    fun tagsGoIntoACopyAndTheOriginalIsDeleted() {
        val editor = edit(song)
        editor.type(R.id.edtTitle, "Rain")
        editor.type(R.id.edtArtist, "Ana")
        editor.type(R.id.edtAlbum, "Blue")
        editor.type(R.id.edtGenre, "Pop")
        editor.findViewById<View>(R.id.btnSaveTags).performClick()
        // The deletion comes after the asynchronous run, so the test waits for it.
        waitFor { !song.exists() }
        val tags = probe(File(downloads, "song0.mp3"))
        assertEquals(listOf("Rain", "Ana", "Blue", "Pop"), listOf("title", "artist", "album", "genre").map { tags["TAG:$it"] })
    }

    @Test
    fun albumNameAndCoverGoIntoCopies() {
        val editor = edit(song)
        editor.type(R.id.edtAlbum, "Gold")
        editor.findViewById<View>(R.id.btnSaveAlbum).performClick()
        snackbar(editor, R.string.album_name_changed_successfully)
        assertFalse(song.exists())
        val copy = File(downloads, "song0.mp3")
        assertEquals("Gold", probe(copy)["TAG:album"])

        // Editing the copy song0.mp3 names its next copy song00.mp3: the stem song0 plus index 0.
        val cover = edit(copy)
        cover.findViewById<View>(R.id.btnCover).performClick()
        val chooser = shadowOf(cover).nextStartedActivity
        // A file address, which FileUtils returns as its path.
        val picture = File("src/main/res/drawable/ic_launcher.png").toURI().toString()
        shadowOf(cover).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(Uri.parse(picture)))
        snackbar(cover, R.string.cover_changed_successflly)
        // The cover shows up as a png stream in the new copy.
        assertEquals("png", probe(File(downloads, "song00.mp3"))["codec_name"])
    }

    @Test
    fun failedRunKeepsTheOriginal() {
        // Text that isn't audio makes the run fail, and the file has to stay.
        song.writeText("not audio")
        val editor = edit(song)
        editor.findViewById<View>(R.id.btnSaveAlbum).performClick()
        snackbar(editor, R.string.something_is_wrong)
        assertTrue(song.exists())
    }
}
