/*
 * Lists backend artwork images for picking. On page 1, a gallery entry comes first, followed by
 * the local image if one is set. addLocalImage stores that image for later page-1 loads. Once
 * total is no longer -1, it also puts the image into the shown list and selects it.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet
import com.ss.R
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.ImagePickerItem
import com.ss.common.backend.api.ImageType
import com.ss.scenes.base.rv.adapters.ImagePickerDelegateAdapter
import com.ss.scenes.base.rv.adapters._BaseAdapter

open class ImagePickerRecyclerView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
): _BaseRecyclerView<ImagePickerItem>(context, attrs, defStyleAttr) {
  
  /**
   * Kept here so that reloading page 1 puts the image back right after the gallery entry.
   */
  var localImage: ImagePickerItem? = null
  
  override fun createAdapter(): _BaseAdapter<ImagePickerItem> =
    _BaseAdapter(this,
        ImagePickerDelegateAdapter(this),
        (if (isHorz()) R.layout.item_loading_horz_image_picker
        else null) ?: R.layout.item_loading_vert)
  
  override fun reqFunc() {
    defaultReqFunc({
      BackendManager.getMediaArtworks(page, sorters = sorters, query = query)
    }, { list ->
      val res = mutableListOf<ImagePickerItem>()
      
      // Only page 1 gets the extra entries: for example, with a local image and three artworks,
      // the result is gallery, local, then the three backend images.
      if (page == 1) {
        res.add(ImagePickerItem(null, type = ImageType.GALLERY))
        
        localImage?.let { res.add(it) }
      }
      
      res.addAll(list.map { ImagePickerItem(it, type = ImageType.BACKEND_IMAGE) })
      
      res
    })
  }
  
  fun addLocalImage(item: ImagePickerItem) {
    localImage = item
    
    // While total is still -1, only localImage is stored and the shown list is left alone.
    if (total != -1) {
      val pos = items?.indexOfFirst { (it as? ImagePickerItem)?.type == ImageType.LOCAL_IMAGE }
  
      // replace the existing local image, or insert it right after the gallery item
      if ((pos ?: -1) >= 0) {
        items[pos!!] = item
      } else {
        // Index 1 keeps the gallery entry at index 0, in the same order that reqFunc builds.
        items.add(1, item)
        adapter?.notifyItemInserted(1)
      }
      
      changeSelectedItem(item)
    }
  }
  
}
