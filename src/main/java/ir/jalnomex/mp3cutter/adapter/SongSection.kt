/*
 * Backs a list section of songs with row views and opens the editor for a tapped row.
 * `createViewHolder` inflates a `media_select_row` layout and hands it the section's data.
 * `update` fills the title and an "artist - album" line, and remembers the song and its position.
 * A tap anywhere but the options button shows a progress dialog, then launches the edit activity
 * for the song's location. `context` and `progressDialog` live in the companion object, so every
 * section and holder shares them. A section must have been built with the two-argument constructor
 * before any tap.
 */
package ir.jalnomex.mp3cutter.adapter

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.PopupMenu

import ir.jalnomex.mp3cutter.R
import ir.jalnomex.mp3cutter.utils.CustomTextView
import ir.jalnomex.mp3cutter.utils.Song

class SongSection : SongsListAdapter.ListSection<Song> {
    companion object {
        /**
         * Shared by all instances: the latest two-argument constructor call decides which context
         * every holder uses for dialogs and launches.
         */
        lateinit var context: Context
        const val ID = 9149
        var progressDialog: ProgressDialog? = null
    }

    /**
     * Leaves the shared context as it is, so an earlier context, or none, stays in effect.
     */
    constructor(data: List<Song>) : super(ID, data)
    constructor(data: List<Song>, _context: Context) : super(ID, data) {
        context = _context
    }

    override fun createViewHolder(
        adapter: SongsListAdapter,
        parent: ViewGroup
    ): EnhancedViewHolder<Song> {
        // The holder receives the section's whole list; `!!` throws if `getData()` returns null.
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.media_select_row, parent,
                false
            ), getData()!!
        )
    }

    class ViewHolder(itemView: View, private val songList: List<Song>) :
        EnhancedViewHolder<Song>(itemView),
        View.OnClickListener, PopupMenu.OnMenuItemClickListener {
        protected var reference: Song? = null
        protected var index: Int = 0
        private val songName: TextView =
            itemView.findViewById<CustomTextView>(R.id.row_title)
        private val detailText: TextView =
            itemView.findViewById<CustomTextView>(R.id.row_artist)

        private var songSectionItemView: View = itemView

        init {
            itemView.setOnClickListener(this)
            itemView.findViewById<ImageView>(R.id.row_options_button)
                .setOnClickListener(this)
        }

        /**
         * On null data the two texts keep whatever the recycled row last showed, while `reference`
         * becomes null.
         */
        override fun update(data: Song?, sectionPosition: Int) {
            reference = data
            if (data != null) {
                songName.text = data.songName
                detailText.text =
                    data.artistName + " - " + data.albumName
            }
            index = sectionPosition
        }

        override fun onClick(v: View) {
            // the options button has no action; the rest of the row opens the editor
            if (v.id != R.id.row_options_button) {
                // Throws if the last `update` got null, because `reference` is then null.
                openEditor(reference!!.location)
            }
        }

        fun openEditor(fileLocation: String) {
            try {
                // Uses the shared context, so this fails inside the try if no two-argument
                // constructor has run yet.
                progressDialog = ProgressDialog(context)
                progressDialog!!.setTitle(context.getString(R.string.progress_dialog_loading))
                progressDialog!!.setCancelable(false)
                progressDialog!!.show()
                // `Handler()` binds to the looper of the calling thread, here the click thread,
                // and the editor intent is posted to start 500 ms after the dialog is shown.
                Handler().postDelayed(object : Runnable {
                    override fun run() {
                        val intent =
                            Intent(Intent.ACTION_EDIT, Uri.parse(fileLocation))
                        intent.putExtra("was_get_content_intent", false)
                        // An explicit component is set, so the intent goes straight to that
                        // activity rather than being resolved by action and data.
                        intent.setClassName(
                            "ir.jalnomex.mp3cutter",
                            "ir.jalnomex.mp3cutter.RingtoneEditActivity"
                        )
                        context.startActivity(intent)
                    }
                }, 500)
            } catch (e: Exception) {
                // Only building the dialog and posting the runnable are covered; an exception
                // thrown inside `run` happens later, outside this try.
                Log.e(
                    "Ringtone",
                    "Couldn't start editor"
                )
            }
        }

        /**
         * Returning false reports the menu item as not handled.
         */
        override fun onMenuItemClick(menuItem: MenuItem): Boolean {
            return false
        }
    }
}
