package com.ss.scenes.base.rv.adapters

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.ss.R
import com.ss.common.backend.api.LyricsPart
import com.ss.common.extensions.capitalizeAll
import com.ss.common.extensions.inflate
import com.ss.common.extensions.setLayoutWeight
import com.ss.common.extensions.showOrHide
import com.ss.scenes.base.rv.widget.LyricsPartsRecyclerView

class LyricsPartsDelegateAdapter(rv: LyricsPartsRecyclerView) : _BaseDelegateAdapter<LyricsPart>(rv) {

    override fun onCreateViewHolder(parent: ViewGroup): _BaseTurnsViewHolder<LyricsPart> = TurnsViewHolder(parent)

    override val layoutRes: Int get() = R.layout.item_lyrics_part

    inner class TurnsViewHolder(parent: ViewGroup): _BaseTurnsViewHolder<LyricsPart>(parent.inflate(layoutRes)) {

        override fun bind(item: LyricsPart) {
            itemView.let { view ->
                val adapter = this@LyricsPartsDelegateAdapter

                // Items with visible == false are drawn as a group header and can never be
                // selected.
                val isPartTitle = !item.visible

                val lyricsPartContentContainer = view.findViewById<LinearLayout>(R.id.lyricsPartContentContainer)

                val lyricsPartTitle = view.findViewById<AppCompatTextView>(R.id.lyricsPartTitle)
                val lyricsPartSelectedIcon = view.findViewById<View>(R.id.lyricsPartSelectedIcon)
                val lyricsPartUnSelectedIcon = view.findViewById<View>(R.id.lyricsPartUnSelectedIcon)
                val lyricsPartIconsContainer = view.findViewById<View>(R.id.lyricsPartIconsContainer)
                val lyricsPartColorPreview = view.findViewById<ImageView>(R.id.lyricsPartColorPreview)

                // Both branches set gravity, layout weight and preview visibility, because a
                // recycled view may last have shown the other kind of row.
                if (!isPartTitle) {

                    // Exactly one of the two icons is visible, depending on whether this item is
                    // the selected one.
                    lyricsPartSelectedIcon?.showOrHide(adapter.rv?.selectedItem == item)
                    lyricsPartUnSelectedIcon?.showOrHide((adapter.rv?.selectedItem != item))

                    lyricsPartContentContainer.gravity = Gravity.CENTER
                    lyricsPartContentContainer.setLayoutWeight(1f)
                    lyricsPartColorPreview.visibility = View.GONE
                    lyricsPartIconsContainer.visibility = View.VISIBLE

                    lyricsPartTitle?.text = item.displayName.capitalizeAll()
                    lyricsPartTitle?.setTextColor(item.color)
                    lyricsPartTitle.gravity = Gravity.START
                } else {
                    lyricsPartIconsContainer.visibility = View.GONE
                    lyricsPartContentContainer.gravity = Gravity.CENTER_VERTICAL
                    lyricsPartContentContainer.setLayoutWeight(0f)

                    lyricsPartColorPreview.visibility = View.VISIBLE
                    lyricsPartColorPreview.setColorFilter(item.color)

                    lyricsPartTitle?.setText(R.string.lyrics_picker_together_part)
                    lyricsPartTitle?.setTextColor(ContextCompat.getColor(view.context, R.color.ss_gray_dark))

                }
                // The previous selection is cleared and its row redrawn first. The index check
                // covers a selected item that is no longer in items.
                itemView.setOnClickListener {
                    val rv = adapter.rv!!
                    rv.selectedItem?.let {
                        val lastIndex = rv.items.indexOf(it)
                        rv.selectedItem = null
                        if (lastIndex >= 0) rv.adapter?.notifyItemChanged(lastIndex)
                    }
                    // A header tap only clears the selection and selects nothing.
                    if (isPartTitle) return@setOnClickListener
                    rv.selectedItem = item
                    rv.adapter?.notifyItemChanged(rv.items.indexOf(item))

                }
            }
        }

    }

}
