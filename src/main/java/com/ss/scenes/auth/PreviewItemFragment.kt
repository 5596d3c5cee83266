/*
 * Shows one preview page: a shared background image under the image, title and text passed in a
 * Serializable PreviewContent. getInstance stores that content in the fragment arguments.
 * onViewCreated reads the arguments back and fills the views. The background is scaled with a
 * matrix so it covers the view, centered horizontally and anchored to the top. If the view is not
 * yet measured, the same calculation waits for a global layout listener that removes itself after
 * the first pass with a nonzero size.
 */
package com.ss.scenes.auth

import android.graphics.Matrix
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.TextView
import com.ss.R
import com.ss.common.extensions.loadImg
import com.ss.scenes.base.BaseFragment
import java.io.Serializable

class PreviewItemFragment : BaseFragment() {

    companion object {
        private const val EXTRAS_PREVIEW_ITEM = "PreviewItemFragment_preview_item"

        /**
         * The content goes in the arguments bundle rather than a constructor so that Android can
         * restore it when it recreates the fragment.
         */
        fun getInstance(data: PreviewContent): PreviewItemFragment {
            return PreviewItemFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(EXTRAS_PREVIEW_ITEM, data)
                }
            }
        }
    }

    data class PreviewContent(
        val image: Int,
        val title: String,
        val content: String
    ) : Serializable

    override fun getLayoutRes(): Int = R.layout.fragment_auth_preview_item

    fun getPreviewItemBackground(): ImageView? = view?.findViewById(R.id.previewItemBackground)
    fun getPreviewItemImage(): ImageView? = view?.findViewById(R.id.previewItemImage)
    fun getPreviewItemTitle(): TextView? = view?.findViewById(R.id.previewItemTitle)
    fun getPreviewItemContent(): TextView? = view?.findViewById(R.id.previewItemContent)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initContents()
    }

    private fun initContents() {
        // If the arguments are missing or hold another type, the method returns here and the whole
        // page stays empty, background included.
        val data = arguments?.getSerializable(EXTRAS_PREVIEW_ITEM) as? PreviewContent ?: return
        val imageView = getPreviewItemBackground()
        imageView?.loadImg(R.drawable.auth_preview_background)
        // Scale the background to cover the view: centered horizontally, anchored to the top
        imageView?.apply {
            // The matrix depends on the view's size, which is zero until layout has run.
            if (measuredWidth > 0 && measuredHeight > 0) {
                val matrix = Matrix()
                val viewWidth = width
                val viewHeight = height
                val drawable = drawable
                val drawableWidth = drawable?.intrinsicWidth ?: 0
                val drawableHeight = drawable?.intrinsicHeight ?: 0
                val s: Float
                val dx: Float
                val dy: Float
                // Compares aspect ratios by cross-multiplying. For example, a 1000x1000 drawable
                // in a 1080x1920 view gives 1,920,000 > 1,080,000. The scale is then 1.92, the
                // drawable becomes 1920 wide, and dx = (1080 − 1920) × 0.5 = −420 crops both sides
                // evenly.
                if (drawableWidth * viewHeight > viewWidth * drawableHeight) {
                    s = viewHeight / drawableHeight.toFloat()
                    dx = (viewWidth - drawableWidth * s) * 0.5f
                    dy = (viewHeight - drawableHeight * s) * 0.0f
                } else {
                    // For a relatively taller drawable, the width fills the view and dx and dy are
                    // both zero, so the top stays fixed. For example, 1000x3000 at scale 1.08 in a
                    // 1080x1920 view is 3240 high, and the bottom 1320 pixels are cut off.
                    s = viewWidth / drawableWidth.toFloat()
                    dx = (viewWidth - drawableWidth * s) * 0f
                    dy = (viewHeight - drawableHeight * s) * 0.0f
                }
                matrix.setScale(s, s)
                // The offsets are rounded to whole pixels before they are applied after the scale.
                matrix.postTranslate(Math.round(dx).toFloat(), Math.round(dy).toFloat())
                // ImageView uses this matrix only when its scale type is MATRIX.
                imageMatrix = matrix
            } else {
                viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        if (measuredWidth > 0 && measuredHeight > 0) {
                            // The listener is removed before the work is done, so the matrix is
                            // set only once.
                            viewTreeObserver.removeOnGlobalLayoutListener(this)
                            val matrix = Matrix()
                            val viewWidth = width
                            val viewHeight = height
                            val drawable = drawable
                            val drawableWidth = drawable?.intrinsicWidth ?: 0
                            val drawableHeight = drawable?.intrinsicHeight ?: 0
                            val s: Float
                            val dx: Float
                            val dy: Float
                            if (drawableWidth * viewHeight > viewWidth * drawableHeight) {
                                s = viewHeight / drawableHeight.toFloat()
                                dx = (viewWidth - drawableWidth * s) * 0.5f
                                dy = (viewHeight - drawableHeight * s) * 0.0f
                            } else {
                                s = viewWidth / drawableWidth.toFloat()
                                dx = (viewWidth - drawableWidth * s) * 0f
                                dy = (viewHeight - drawableHeight * s) * 0.0f
                            }
                            matrix.setScale(s, s)
                            matrix.postTranslate(Math.round(dx).toFloat(), Math.round(dy).toFloat())
                            imageMatrix = matrix
                        }
                    }
                })
            }
        }
        getPreviewItemImage()?.loadImg(data.image)
        getPreviewItemTitle()?.text = data.title
        getPreviewItemContent()?.text = data.content
    }
}
