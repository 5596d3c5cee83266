/*
 * Renders image-picker tiles, each either a gallery entry or an image that is local, from the
 * backend or picked earlier. Binding branches on the item's type: a gallery tile shows only its
 * picker container, while an image tile loads its URI or a placeholder. An image tile also shows a
 * selection overlay when the list's selectedItem equals the item. Tapping the gallery tile asks
 * the foreground fragment, if it is a PhotoPickerFragment, to open its picker dialog, and tapping
 * any other tile hands the item to the list's changeSelectedItem.
 */
package com.ss.scenes.base.rv.adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.mcxiaoke.koi.ext.onClick
import com.ss.R
import com.ss.common.backend.api.ImagePickerItem
import com.ss.common.backend.api.ImageType
import com.ss.common.extensions.inflate
import com.ss.common.extensions.loadImg
import com.ss.common.extensions.showOrHide
import com.ss.scenes.base.PhotoPickerFragment
import com.ss.scenes.base.rv.widget._BaseRecyclerView
import com.ss.scenes.recorder.screen.RecordDetailsFragment

class ImagePickerDelegateAdapter(rv: _BaseRecyclerView<ImagePickerItem>) :
        _BaseDelegateAdapter<ImagePickerItem>(rv) {

    override fun onCreateViewHolder(parent: ViewGroup): _BaseTurnsViewHolder<ImagePickerItem> =
            TurnsViewHolder(parent)

    override val layoutRes: Int get() = R.layout.item_image_picker

    private fun showImagePicker() {
        // The fragment is looked up when the method is called, and only RecordDetailsFragment is
        // handled. Any other foreground fragment, or none, falls through the when and nothing
        // happens.
        val fragment = rvInfo!!.activity.foregroundFragment()
        when (fragment) {
            is RecordDetailsFragment -> fragment.openImagePicker()
        }
    }

    private fun showImagePickerDialog(context: Context) {
        val fragment = rvInfo!!.activity.foregroundFragment()
        when (fragment) {
            is PhotoPickerFragment -> fragment.showImagePickerDialog()
        }
    }

    inner class TurnsViewHolder(parent: ViewGroup) :
            _BaseTurnsViewHolder<ImagePickerItem>(parent.inflate(layoutRes)) {

        override fun bind(item: ImagePickerItem) {
            with(itemView) {

                // Types other than the four listed leave the views as a recycled holder last set
                // them.
                when (item.type) {
                    ImageType.GALLERY -> {
                        initPickerRV(item)
                    }
                    ImageType.LOCAL_IMAGE,
                    ImageType.BACKEND_IMAGE,
                    ImageType.OLD_PICKED_IMAGE,
                    -> initImageRV(item)
                    else -> Unit
                }

                onClick {
                    if (item.type == ImageType.GALLERY) {

                        // A tap on the gallery tile never changes the selection; it only tries to
                        // open the dialog.
                        showImagePickerDialog(context)

                    } else {
                        rv!!.changeSelectedItem(item)
                    }
                }
            }
        }

        /**
         * All three views get an explicit visibility here and in initPickerRV, because one holder
         * can be reused for gallery and image tiles in turn.
         */
        private fun initImageRV(item: ImagePickerItem) {
            with(itemView) {
                val imageView = findViewById<ImageView>(R.id.image_picker_item_image)
                val selectedContainer = findViewById<View>(R.id.image_picker_item_selected_container)
                val pickerContainer = findViewById<View>(R.id.image_picker_item_gallery_container)

                imageView.visibility = View.VISIBLE
                val uri = item.imageResponse?.uri
                // With no URI the small placeholder logo is loaded, so an image tile never keeps
                // the picture of a previous binding.
                uri?.let { imageView.loadImg(imageUrl = it, maxSize = 300) }
                        ?: kotlin.run { imageView.loadImg(imageRes = R.drawable.placeholder_logo_small) }

                // Selection is compared by equals against the list's selectedItem, which
                // changeSelectedItem in the click handler updates.
                selectedContainer.showOrHide(rv!!.selectedItem == item)

                pickerContainer.visibility = View.GONE
            }
        }

        private fun initPickerRV(item: ImagePickerItem) {
            with(itemView) {
                val imageView = findViewById<ImageView>(R.id.image_picker_item_image)
                val selectedContainer = findViewById<View>(R.id.image_picker_item_selected_container)
                val pickerContainer = findViewById<View>(R.id.image_picker_item_gallery_container)

                imageView.visibility = View.GONE
                selectedContainer.visibility = View.GONE
                pickerContainer.visibility = View.VISIBLE
            }
        }
    }
}
