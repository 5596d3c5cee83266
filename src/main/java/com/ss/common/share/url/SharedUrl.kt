/*
 * Base for link types. Each subclass names a slug, parseUrl matches it against the URL's
 * slash-separated segments and stores itemId, and provideFragment turns that id into a screen.
 */
package com.ss.common.share.url

import com.ss.scenes.base.BaseFragment
import java.io.Serializable
import java.util.Collections

abstract class SharedUrl(val slug: String): Serializable {
  var itemId: String? = null
  abstract fun provideFragment(): BaseFragment?

  open fun parseUrl(url: String?): Boolean {
    val splits = url?.split('/') ?: emptyList()
    val slugParts = slug.split('/').filter { it.isNotBlank() }
    if (url != null && Collections.indexOfSubList(splits, slugParts) >= 0) {
      // the item id is the last non-blank path segment
      itemId = splits.last { it.isNotBlank() }
      return true
    }
    return false
  }

}
