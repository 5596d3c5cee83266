/*
 * Each list entry reports the key that picks its delegate adapter.
 */
package com.ss.scenes.base.rv.adapters

interface ViewType {
    fun getViewType(): Int
}
