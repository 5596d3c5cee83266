/*
 * Connects the paused and paused-practice screen buttons of the recorder fragment to
 * CompatStatusManager state changes, and styles both resume buttons with a translucent fill and a
 * white border. Nothing happens if the fragment or any view is null, because every call goes
 * through a safe call.
 */
package com.ss.scenes.recorder

import com.mcxiaoke.koi.ext.onClick
import com.ss.R
import com.ss.common.extensions.alert
import com.ss.common.extensions.dp2px
import com.ss.common.extensions.getColorFromApp
import com.ss.scenes.recorder.manager.CompatStatusManager
import org.at.sp.SPPlayerWrapper

fun RecordManager.initPausedUI() = recorderFragment?.apply {
    pausedRestartButton?.onClick {
        CompatStatusManager.loadStatusStartRestart()
    }

    pausedPractiseRestartButton?.onClick {
        CompatStatusManager.loadStatusStartRestart()
    }

    pausedPreviewButton?.onClick {
        // The threshold matches the 5s in the alert below; a shorter take shows the alert and
        // stays paused instead of finishing.
        if (SPPlayerWrapper.position() < 5000.0) {
            alert("Record is too short. You should record at least 5s.")
        } else {
            CompatStatusManager.completeRecorderProcess(false)
        }
    }

    pausedPractiseRecordButton?.onClick {
        // The restart state is loaded first so that recording then starts from a fresh take.
        CompatStatusManager.loadStatusStartRestart()
        CompatStatusManager.startRecordingProcess()
    }

    //resume button on paused screen
    resumeButton?.setBackgroundColor(getColorFromApp(R.color.ss_gray_dark_less_opacity))
    resumeButton?.borderColor = getColorFromApp(R.color.ss_white)
    resumeButton?.borderWidth = 2.dp2px()
    // The click listener goes on the surrounding layout, not on the styled button.
    resumeButtonLayout?.onClick {
        CompatStatusManager.loadStatusRecordingResume()
    }

    //resume practise button on pausedPractise screen
    resumePractiseButton?.setBackgroundColor(getColorFromApp(R.color.ss_gray_dark_less_opacity))
    resumePractiseButton?.borderColor = getColorFromApp(R.color.ss_white)
    resumePractiseButton?.borderWidth = 2.dp2px()
    resumePractiseButtonLayout?.onClick {
        CompatStatusManager.loadStatusRecordingResume()
    }
}
