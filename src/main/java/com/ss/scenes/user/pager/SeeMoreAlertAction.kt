/*
 * A no-argument action that shows an alert with a fixed message.
 */
package com.ss.scenes.user.pager

import com.ss.common.extensions.alert

internal object SeeMoreAlertAction : () -> Unit {
    override fun invoke() {
        alert("No see more logic for now")
    }
}
