/*
 * Offers two ways to get a photo: pick an existing one or take a new one.
 */
package com.ss.scenes.base

interface PhotoPicker {

    fun selectExistingPhoto()

    fun takeNewPhoto()
}
