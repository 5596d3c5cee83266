/*
 * Picks the server set per environment: each entry holds a path prefix plus API, uploader and web
 * view base URLs.
 */
package com.ss.common.backend.api

enum class UrlLevel(val pathPrefix:String, val apiUrl:String, val uploaderUrl:String, val webViewUrl:String, val webViewUrlAlt: String) {
    /**
     * Prod uses an empty path prefix and an empty alternate web view URL, unlike Dev and Staging.
     */
    Prod("", "https://api.sample-host.example/v1/", "https://upload.mixer.sample-host.example:443", "https://webviews.sample-host.example:443",""),
    Dev("dev-", "https://dev-api.sample-host.example/v1/", "https://dev-recorder.sample-host.example:443", "https://dev-www.sample-host.example", "https://www.dev-sample-host.example"),
    Staging("staging-", "https://staging.sample-host.example:443/v1/", "https://staging.sample-host.example:443", "https://staging-www.sample-host.example", "https://www.staging-sample-host.example")
}
