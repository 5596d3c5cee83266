/*
 * A horizontal sync control holds a voice offset clamped to -1000..1000. The offset changes
 * through two pairs of step buttons or by dragging across a container, and is shown as a label
 * plus a center guideline position. Screen width and the left guideline give a pixel-to-value rate
 * used by drags, and margins used to place the guideline. The syncValue setter is the single path
 * for every change: it clamps, notifies the listener, relabels and repositions. init(listener)
 * must be called to wire the buttons and touch handling, and release() drops the listener.
 */
package com.ss.scenes.recorder.view

import android.content.Context
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.Guideline
import com.mcxiaoke.koi.ext.onClick
import com.mcxiaoke.koi.ext.onTouchEvent
import com.ss.R
import com.ss.common.extensions.guidePercent

class SyncControlView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : LinearLayout(context, attrs, defStyleAttr) {

    companion object {
        const val SYNC_STEP_SMALL = 1
        const val SYNC_STEP = 5
        const val MAX_SYNC_VALUE = 1000
    }

    private val syncVoiceLine get() = findViewById<TextView>(R.id.syncVoiceLine)
    private val syncVoiceLineContainer get() = findViewById<View>(R.id.syncVoiceLineContainer)
    private val syncSmallLeftButton get() = findViewById<View>(R.id.syncSmallLeftButton)
    private val syncSmallRightButton get() = findViewById<View>(R.id.syncSmallRightButton)
    private val syncLeftButton get() = findViewById<View>(R.id.syncLeftButton)
    private val syncRightButton get() = findViewById<View>(R.id.syncRightButton)
    private val syncPanelsLeftGuideline get() = findViewById<Guideline>(R.id.syncPanelsLeftGuideline)
    private val syncPanelsVerticalGuideline get() = findViewById<Guideline>(R.id.syncPanelsVerticalGuideline)

    private var syncChangeListener: SyncChangeListener? = null
    private var lastMotionValue: Float = 0.toFloat()

    var syncValue: Int = 0
        set(value) {
            if (field == value) {
                return
            }
            // Clamps the stored value, e.g. 1200 is stored as 1000.
            field = Math.min(Math.max(value, -MAX_SYNC_VALUE), MAX_SYNC_VALUE)
            // The listener receives the negated value, so +5 here arrives as -5.
            syncChangeListener?.onSyncChange(-field)
            // Positive values get an explicit plus, negatives carry their own minus sign, and zero
            // shows only "Voice".
            syncVoiceLine.text = ("Voice +" + field).takeIf { field > 0 }
                    ?: ("Voice $field").takeIf { field < 0 } ?: "Voice"
            updateSyncValueUI()
        }
    private var screenWidth: Float = 0.toFloat()
    private var pixelPrice: Float = 0.toFloat()
    private var leftPixelOffset: Float = 0.toFloat()
    private var leftOffset: Float = 0.0f
    private var rightOffset: Float = 0.0f

    init {
        LinearLayout.inflate(context, R.layout.sync_control_view, this)
        // Runs after inflation because it reads the inflated guideline.
        calculateSyncProgress()
        lastMotionValue = -1f
    }

    fun init(syncChangeListener: SyncChangeListener? = null) {
        this.syncChangeListener = syncChangeListener
        syncSmallLeftButton.onClick { stepLeft(SYNC_STEP_SMALL) }
        syncSmallRightButton.onClick { stepRight(SYNC_STEP_SMALL) }
        syncLeftButton.onClick { stepLeft(SYNC_STEP) }
        syncRightButton.onClick { stepRight(SYNC_STEP) }

        calculateSyncProgress()
        initOnTouchListener()
    }

    private fun stepLeft(stepVal: Int) {
        // Snaps down to the next lower multiple of stepVal; Kotlin's % keeps the dividend's sign.
        // With step 5: 7 has remainder 2 and goes to 5; -7 has remainder -2, steps 3 and goes to
        // -10; 10 goes to 5.
        val step = when (this@SyncControlView.syncValue % stepVal) {
            0 -> stepVal
            in 1..Integer.MAX_VALUE -> this@SyncControlView.syncValue % stepVal
            in Integer.MIN_VALUE..-1 -> stepVal + this@SyncControlView.syncValue % stepVal
            else -> 0
        }
        syncValue = this@SyncControlView.syncValue - step
    }

    private fun stepRight(stepVal: Int) {
        // Snaps up to the next higher multiple. With step 5: 7 steps 3 to 10; -7 steps 2 to -5; 10
        // goes to 15.
        val step = when (this@SyncControlView.syncValue % stepVal) {
            0 -> stepVal
            in 1..Integer.MAX_VALUE -> stepVal - this@SyncControlView.syncValue % stepVal
            in Integer.MIN_VALUE..-1 -> Math.abs(this@SyncControlView.syncValue % stepVal)
            else -> 0
        }

        syncValue = this@SyncControlView.syncValue + step
    }

    private fun initOnTouchListener() {
        syncVoiceLineContainer.onTouchEvent { _, event ->
            when (event.action) {
                MotionEvent.ACTION_UP -> {
                }
                MotionEvent.ACTION_DOWN -> {
                    lastMotionValue = event.rawX
                }
                MotionEvent.ACTION_MOVE -> {
                    val newValue = event.rawX
                    // Only positions between the left margin and its mirrored right margin change
                    // the value. The last position still updates outside that band, so re-entering
                    // does not jump.
                    if (event.rawX in leftPixelOffset..(screenWidth - leftPixelOffset)) {
                        // Truncation toward zero drops sub-unit movement from each event.
                        syncValue += ((newValue - lastMotionValue) * pixelPrice).toInt()
                    }
                    lastMotionValue = newValue
                }
                else -> return@onTouchEvent false
            }
            // Consuming down, move and up keeps the drag delivered to this container.
            true
        }
    }

    private fun calculateSyncProgress() {
        val displayMetrics = DisplayMetrics()
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val leftGuideLine = syncPanelsLeftGuideline
        val syncIndicatorWidth = resources.getDimensionPixelOffset(R.dimen.sync_line_width)
        screenWidth = displayMetrics.widthPixels.toFloat()
        leftPixelOffset = leftGuideLine.guidePercent * screenWidth
        // leftOffset is the fraction of screen width from the edge to the indicator centre at an
        // extreme.
        leftOffset = (leftPixelOffset + syncIndicatorWidth / 2f) / screenWidth
        rightOffset = leftOffset
        // Value units per pixel across the usable track. For example, a 1000 px screen with guide
        // 0.1 and a 20 px indicator gives a 110 px margin, a 780 px track, and 2000/780 ≈ 2.56.
        pixelPrice = MAX_SYNC_VALUE * 2f / (screenWidth - (leftPixelOffset + syncIndicatorWidth / 2f) * 2)
        updateSyncValueUI()
    }

    private fun updateSyncValueUI() {
        val centerGuideline = syncPanelsVerticalGuideline
        // Zero maps to 0.5. With offsets of 0.11, a value of 1000 maps to 0.5 + 0.78/2 = 0.89.
        centerGuideline.guidePercent = 0.5f + (syncValue * (1f - (leftOffset + rightOffset)) / (MAX_SYNC_VALUE * 2f))
    }

    interface SyncChangeListener {
        fun onSyncChange(syncValue: Int)
    }

    fun release() {
        // Only the listener is cleared.
        syncChangeListener = null
    }
}
