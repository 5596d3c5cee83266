/*
 * Maps a picked user name to its id for MentionsTokenizer; may return null.
 */
package com.ss.common.layout.mentions

interface UserIdProvider {
    fun provideId(userName: String): Int?
}
