/*
 * Holds shared social-login state: a counter and two lateinit clients that must be assigned before
 * they are read. It also checks whether Google Play services can be used.
 */
package com.ss.common.thirdparty.socials

import com.facebook.CallbackManager
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.GoogleApiClient
import com.ss.App

object Socials {
    var stack = 0
    lateinit var callbackManager: CallbackManager
    lateinit var googleApiClient: GoogleApiClient

    fun isGoogleAvailable(): Boolean {
        val availability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(App.context)
        // A device that needs a Play services update still counts as available.
        val availables = listOf(ConnectionResult.SUCCESS, ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED)
        return availables.contains(availability)
    }

}
