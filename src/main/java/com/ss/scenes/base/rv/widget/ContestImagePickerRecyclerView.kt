/*
 * Offers contest images for picking, built on the shared image picker list. Backend media are
 * wrapped as picker items, and the first page also starts with a gallery entry and any local
 * image.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.ImagePickerItem
import com.ss.common.backend.api.ImageType
import com.ss.common.backend.getMediaContests

class ContestImagePickerRecyclerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ImagePickerRecyclerView(context, attrs, defStyleAttr) {

    override fun reqFunc() {
        defaultReqFunc({
            BackendManager.getMediaContests(page, sorters = sorters, query = query)
        }, {
            mutableListOf<ImagePickerItem>().apply {
                // Only page 1 adds these leading entries, so later pages append backend images
                // without repeating them.
                if (page == 1) {
                    add(ImagePickerItem(null, ImageType.GALLERY))
                    if(localImage != null) {
                        add(localImage!!)
                    }
                }
                // For example, page 1 with a local image and three backend images holds five
                // entries: gallery, local, then the three.
                addAll(it.map { ImagePickerItem(it, ImageType.BACKEND_IMAGE) })
            }
        })
    }
}
