package ir.jalnomex.mp3cutter.adapter

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import ir.jalnomex.mp3cutter.utils.Song

/**
 * Shows the songs of its sections, one row each; each section makes its own rows, its id being
 * their view type.
 */
class SongsListAdapter : RecyclerView.Adapter<EnhancedViewHolder<Song>>() {
    private val sections = ArrayList<ListSection<Song>>()
    // the shown rows: a section and the position of the song in it
    private var rows = listOf<Pair<ListSection<Song>, Int>>()

    abstract class ListSection<T>(val id: Int, private val data: List<T>?) {
        fun getData(): List<T>? = data

        abstract fun createViewHolder(adapter: SongsListAdapter, parent: ViewGroup): EnhancedViewHolder<T>
    }

    fun addSection(section: ListSection<Song>) {
        sections.add(section)
        searchInList("")
    }

    /**
     * Keeps the songs whose name holds text, case ignored; an empty text shows them all.
     */
    fun searchInList(text: String) {
        rows = sections.flatMap { section ->
            section.getData().orEmpty().withIndex()
                    .filter { it.value.songName.contains(text, ignoreCase = true) }
                    .map { section to it.index }
        }
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = rows.size

    override fun getItemViewType(position: Int): Int = rows[position].first.id

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EnhancedViewHolder<Song> =
            sections.first { it.id == viewType }.createViewHolder(this, parent)

    override fun onBindViewHolder(holder: EnhancedViewHolder<Song>, position: Int) {
        val (section, index) = rows[position]
        holder.update(section.getData()!![index], index)
    }
}
