/*
 * Edits one audio file whose path arrives as the intent's data. onCreate reads the file name,
 * wires the buttons and closes the list screens' loading dialogs. Cutting runs FFmpeg into a free
 * name in Downloads and reports the result in a Snackbar, while tag, album and cover edits go to
 * EditTags. The cover takes a second step: the picker's answer comes back through
 * onActivityResult, and FileUtils turns its content address into a path first.
 */
package ir.jalnomex.mp3cutter

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment

import androidx.appcompat.app.AppCompatActivity

import com.arthenica.mobileffmpeg.Config.RETURN_CODE_SUCCESS
import com.arthenica.mobileffmpeg.FFmpeg
import com.google.android.material.snackbar.Snackbar

import ir.jalnomex.mp3cutter.adapter.SongSection
import ir.jalnomex.mp3cutter.utils.CustomToast
import ir.jalnomex.mp3cutter.utils.EditTags
import ir.jalnomex.mp3cutter.utils.FileUtils

import kotlinx.android.synthetic.main.activity_ringtone_edit.*

import java.io.File

/**
 * Edits the file at the intent's data (a path): cuts a part of it into Downloads, and edits its
 * tags, album name and cover through EditTags.
 */
class RingtoneEditActivity : AppCompatActivity() {
    private val REQUEST_COVER = 553
    private lateinit var uri: Uri
    private lateinit var fileName: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ringtone_edit)
        // the list screen leaves its loading dialog showing until the editor is up
        SongSection.progressDialog?.dismiss()
        SongsListActivity.progressDialog?.dismiss()

        // The data is a plain path rather than a content address, so its text also serves as a
        // file path; an intent without data throws here.
        uri = intent.data!!
        fileName = File(uri.toString()).name
        txtFileName.text = fileName

        btnCut.setOnClickListener { cut() }
        btnSaveTags.setOnClickListener {
            EditTags().editTags(uri, fileName, edtTitle.text.toString(), edtArtist.text.toString(),
                    edtAlbum.text.toString(), edtGenre.text.toString(), "")
        }
        btnSaveAlbum.setOnClickListener { EditTags().editAlbumName(uri, fileName, edtAlbum.text.toString(), this) }
        btnCover.setOnClickListener {
            val intent = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
            // The chosen image comes back to onActivityResult under REQUEST_COVER.
            startActivityForResult(Intent.createChooser(intent, getString(R.string.txt_select_cover)), REQUEST_COVER)
        }
    }

    /**
     * Copies the part between the start and the end, in seconds, into Downloads, named as EditTags
     * names its copies.
     */
    private fun cut() {
        val start = edtStart.text.toString()
        val end = edtEnd.text.toString()
        if (start.isEmpty() || end.isEmpty()) {
            CustomToast.show(this, getString(R.string.enter_start_and_end))
            return
        }
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        val name = fileName.replace(".mp3", "")
        // For song.mp3 this tries song0.mp3, song1.mp3 and so on, taking the first that doesn't
        // exist, so an earlier cut isn't overwritten.
        val path = generateSequence(0) { it + 1 }.map { File(downloads, "$name$it.mp3") }.first { !it.exists() }
        // With -codec copy the audio is copied without re-encoding; a start of 1 and an end of 3
        // give a two-second file.
        FFmpeg.executeAsync(arrayOf("-i", uri.toString(), "-ss", start, "-to", end, "-codec", "copy",
                path.toString())) { _, returnCode ->
            val message = if (returnCode == RETURN_CODE_SUCCESS) R.string.cut_saved else R.string.something_is_wrong
            Snackbar.make(findViewById(android.R.id.content), getString(message), Snackbar.LENGTH_SHORT).show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_COVER && resultCode == Activity.RESULT_OK && data?.data != null) {
            // The picked image's content address is resolved to a file path before EditTags gets
            // it.
            EditTags().editCover(uri, Uri.parse(FileUtils.getPath(this, data.data!!)), fileName, this)
        }
    }
}
