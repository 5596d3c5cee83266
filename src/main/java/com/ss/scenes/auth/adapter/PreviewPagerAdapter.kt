/*
 * Supplies the auth preview pager with three fixed pages, each built by
 * PreviewItemFragment.getInstance from one PreviewContent entry: an image resource, a title and a
 * body text. The pager calls getCount for the page total and getItem for each page's fragment.
 */
package com.ss.scenes.auth.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.ss.R
import com.ss.scenes.auth.PreviewItemFragment

class PreviewPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

    override fun getItem(position: Int): Fragment {
        // Indexes previewItems directly, so only positions 0 to PREVIEW_ITEMS_COUNT - 1 are valid;
        // any other position throws.
        return PreviewItemFragment.getInstance(previewItems[position])
    }

    override fun getCount(): Int {
        return PREVIEW_ITEMS_COUNT
    }

    companion object {
        /**
         * Must equal the number of entries in previewItems, because getCount reports this constant
         * rather than the list size.
         */
        const val PREVIEW_ITEMS_COUNT = 3
    }

    private val previewItems by lazy {
        listOf(
            PreviewItemFragment.PreviewContent(
                R.drawable.auth_preview_1,
                "Sing Your Heart Out!",
                "Register for free access to singing and recording thousands of karaoke songs," +
                        " millions of recordings to listen to and entertainment that lasts a lifetime!"
            ),
            PreviewItemFragment.PreviewContent(
                R.drawable.auth_preview_2,
                "Join The Best Community In The World!",
                "With members from every corner of the earth, this is your chance to meet" +
                        " and collaborate with music lovers across the planet!"
            ),
            PreviewItemFragment.PreviewContent(
                R.drawable.auth_preview_3,
                "Fun and Fabulous Features!",
                "With new and innovative technology we make recording from your mobile device feel" +
                        " like a portable music studio!"
            )
        )
    }
}
