package com.ss.common

/**
 * App-wide values read by the lists, the search fields, the recorder and the backend client.
 */
object Constants {

    // List orientation, the same values as LinearLayoutManager.HORIZONTAL / VERTICAL.
    const val HORZ = 0
    const val VERT = 1

    // View types of the list adapters.
    const val CONTENT = 1
    const val LOADING = 2

    // Page sizes.
    const val PER_PAGE = 20
    const val LIMIT = 10
    const val PER_PAGE_TOTAL = 100

    // Where a list was opened from; bit flags, combined with or/and.
    const val FROM_NORMAL = 0
    const val FROM_SING_TAB = 1
    const val FROM_OPENDUETS_TAB = 2
    const val FROM_LISTEN_TAB = 4

    const val SEARCH_MIN_LENGTH = 3
    const val SEARCH_DELAY = 500L

    // Window in which a second press confirms an action, in milliseconds.
    const val CONFIRM_DELAY = 2000L
    const val SPLASH_DELAY = 1500L

    // Network: timeout in seconds, retry pause in milliseconds.
    const val TIMEOUT = 60L
    const val RETRY_DELAY = 1000L
    const val MAX_RETRY_COUNT = 3

    const val REQUEST_CODE_STORAGE_PERMISSION = 101
    const val REQUEST_CODE_CAMERA_PERMISISON = 102
    const val REQUEST_CODE_RECORDER_PERMISISON = 103

    const val BLUR_RADIUS = 10

    // Dates as the API sends them, e.g. "2024-05-01 18:30:00".
    const val DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss"

    // Codes with which the API answers for a recording that is gone.
    val HTTP_CODES_RECORDING_NOT_FOUND = listOf(404, 410)

    // Push channels and their event.
    const val CHANNEL_SINGSNAP = "public-updates"
    const val CHANNEL_USER_PREFIX = "private-user."
    const val EVENT = "message"

    // Form login for an app token (relative to the API address); no real account here.
    const val LOGIN_FOR_TOKEN_URL = "auth/token"
    const val TOKEN_LOGIN = "app"
    const val TOKEN_PASS = "app"

    // Screen name and e-mail address of the support account.
    const val SUPPORT_CONTACT = "support"
    const val SUPPORT_CONTACT_EMAIL = "support@example.com"
}
