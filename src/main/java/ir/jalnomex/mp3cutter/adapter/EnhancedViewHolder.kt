package ir.jalnomex.mp3cutter.adapter

import android.view.View

import androidx.recyclerview.widget.RecyclerView

abstract class EnhancedViewHolder<T>(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * Binds the row to data, the item at sectionPosition of its section.
     */
    abstract fun update(data: T?, sectionPosition: Int)
}
