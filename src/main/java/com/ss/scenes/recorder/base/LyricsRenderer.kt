/*
 * Draws karaoke lyrics as a vertical stack of lines: the current line in the middle slot, previous
 * lines above it, upcoming lines below it, and a colored cover that sweeps across the current line
 * as it is sung. init parses the raw lyrics into LyricLine entries with Timing values, builds
 * lyricParts (the color for each part type), and only then sets prepared, which onPlaying and
 * onDraw both check first. onPlaying turns a playback position into lyricLineIndex. Raising that
 * index starts an animation that runs linesScrollPercent from 1 to 0, and onDraw uses that value
 * to slide, resize and fade every line. onMeasure sizes the height to exactly the slots onDraw
 * fills.
 */
package com.ss.scenes.recorder.base

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.View
import com.github.florent37.viewanimator.AnimationListener
import com.github.florent37.viewanimator.ViewAnimator
import com.mcxiaoke.koi.ext.dpToPx
import com.mcxiaoke.koi.log.logd
import com.ss.common.Pref
import com.ss.common.backend.api.LyricsPart
import com.ss.common.backend.api.LyricsResponse
import com.ss.common.extensions.log
import com.ss.common.utils.FontsManager

@Suppress("MemberVisibilityCanBePrivate")
class LyricsRenderer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0

) : View(context, attrs, defStyleAttr) {

    companion object {
        const val LYRICS_BOTH_LINE = "both"
        const val LYRICS_MALE_LINE = "male"
        const val LYRICS_FEMALE_LINE = "female"
        const val LYRICS_ERROR_LINE = "error"
        const val LYRICS_NULL_LINE = "null"

        private val LYRICS_DEFAULT_COLOR = 0xFFFFFFFF.toInt()
        private val LYRICS_STROKE_COLOR = Color.parseColor("#21253b")
        private val LYRICS_COVER_COLOR = Color.parseColor("#5dc7c8")
        private val LYRICS_OTHER_COVER_COLOR = Color.parseColor("#90919d")

        /**
         * Size of the current line's text; previous and next lines shrink from it by 10% for each
         * slot of distance.
         */
        private val LYRICS_CUR_LINE_SIZE = 25F.dpToPx().toFloat()
        private val LYRICS_LINE_SPACE = 72F.dpToPx().toFloat()
        /**
         * Equals 36dp (72dp minus 36dp); onDraw places the first slot at minus half of this minus
         * half a line space, which is -54dp, above the view's top edge.
         */
        private val LYRICS_LINE_INIT_SPACE = LYRICS_LINE_SPACE - 36F.dpToPx()
        private val LYRICS_DEF_LINE_BORDER = 1F.dpToPx().toFloat()
        private val LYRICS_SELECTED_LINE_BORDER = 1F.dpToPx().toFloat()

        /**
         * Equal to one line space, so a scroll animation from 1 to 0 moves every line by exactly
         * one slot.
         */
        private val LYRICS_MAX_ANIMATION_OFFSET = LYRICS_LINE_SPACE

        private const val LYRICS_SCROLL_ANIMATION_DURATION = 300L
        private const val LYRICS_SCROLL_OFFSET_DURATION = 300L
        /**
         * Lead used by onPlaying: a line becomes current once the playback position is within this
         * many timing units of its start.
         */
        private const val PLAYING_TIME_THRESHOLD = 300L
        /**
         * Alpha step per slot for the current and next lines, so opacity steps through 1.0, 0.8,
         * 0.6 and so on.
         */
        internal const val LYRICS_ALPHA_DELTA = 0.2f

        /**
         * Margin subtracted from the display width when fitTextSize shrinks a line.
         */
        private val LINE_X_OFFSET = 16F.dpToPx().toInt()

        fun getEmptyLine(): LyricsPart {
            return LyricsPart("", "", false, 0)
        }
    }

    /**
     * Parses one raw entry of the form [text, start, duration], or, in the five-item form, the
     * same three items followed by a list of [start, end] word pairs and a part type. The line
     * timing is start..start+duration, while word timings are absolute. Any other size gives the
     * error type and no word timings; for example ["la la", 1000.0, 500.0] becomes timing
     * 1000..1500 with type error.
     */
    class LyricLine(inList: List<*>) {
        val line = inList[0] as String
        /**
         * Splits on single spaces and drops blanks, so double spaces yield no empty words; this
         * count must match the number of word timings.
         */
        val words: List<String> = line.split(' ').filter { it.isNotBlank() }
        var timing = Timing(inList[1], inList[2], true)
        val wordTimings: List<Timing>?
        val type: String

        init {
            if (inList.size == 5) {

                val items = inList[3] as List<*>
                val list: MutableList<Timing> = mutableListOf()
                var timingGood = true
                for (i in items.indices) {
                    val item = items[i] as List<*>
                    val wordTiming = Timing(item[0], item[1], false)
                    if (wordTiming.startAt <= wordTiming.endAt) {
                        list.add(wordTiming)
                    } else {
                        // Collection stops at the first word whose start is after its end. Words
                        // gathered before that point stay in list, but the line loses its word
                        // timings.
                        timingGood = false
                        log("Word timing is not correct: $inList")
                        break
                    }
                }

                // On a count mismatch, the line timing is rebuilt from the first start and last
                // end of the collected pairs, and word timings are dropped; for example, pairs
                // [0,400] and [500,900] give 0..900.
                if (items.size != words.size) {
                    if (list.isNotEmpty()) {
                        val first = list.first()
                        val last = list.last()
                        timing = Timing(first.startAt, last.endAt, false)
                    }
                    wordTimings = null

                    log("Words count is not correct: $inList")
                } else {
                    // Word timings survive only when the counts match and every pair was ordered;
                    // otherwise the cover uses the linear line timing.
                    wordTimings = if (timingGood) list else null
                }

                type = inList[4] as String
            } else {
                wordTimings = null
                type = LYRICS_ERROR_LINE
                log("Lyrics format error: $inList")
            }
        }
    }

    /**
     * Accepts a Double or a numeric String; anything else, including an Int or null, throws
     * IllegalArgumentException, which escapes through LyricLine into init. With isDuration the
     * second value is a length added to start, so (1000.0, 500.0, true) gives 1000..1500; without
     * it, the second value is the absolute end.
     */
    class Timing(start: Any?, duration: Any?, isDuration: Boolean = false) {
        val startAt: Double
        val endAt: Double

        init {
            startAt = when (start) {
                is Double -> start
                is String -> start.toDouble()
                else -> throw IllegalArgumentException()
            }

            val minTime = if (isDuration) startAt else 0.0

            endAt = when (duration) {
                is Double -> duration + minTime
                is String -> duration.toDouble() + minTime
                else -> throw IllegalArgumentException()
            }
        }
    }

    /**
     * Assigned by init; onDraw checks isInitialized and prepared before reading them.
     */
    lateinit var lyricLines: List<LyricLine>
    lateinit var lyricParts: List<LyricsPart>

    private val curPaint: Paint
    private val curBorderPaint: Paint
    private lateinit var displayMetrics: DisplayMetrics

    private val prevnextPaint: Paint
    private val prevnextBorderPaint: Paint
    private var selectedPart: LyricsPart? = null

    /**
     * onDraw draws prevLineCount + 1 lines above the current one; the extra line is the one
     * leaving at the top during a scroll.
     */
    var prevLineCount = 0
    var nextLineCount = 2
    var drawCover = true
    var hasTextResizeAnimation = true
    /**
     * Last position passed to onPlaying; it is -1 until the first call.
     */
    private var position = -1
    /**
     * Current line index, or -1 when there is none. The setter passes the old and new values to
     * lyricLineChanged before storing, so any move upward starts the scroll animation.
     */
    private var lyricLineIndex = -1
        set(value) {
            lyricLineChanged(field, value)
            field = value
        }

    private var hasWordTiming = false

    /**
     * Scroll progress: 1 right after the line changes, 0 at rest.
     */
    var linesScrollPercent = 0F

    /**
     * Set only at the end of init; onPlaying and onDraw do nothing until it is true.
     */
    var prepared = false

    /**
     * Returns without changes when lyrics is null, leaving prepared as it was. A null list inside
     * the response throws, and every entry must be a List. Display metrics must be supplied here
     * because fitTextSize reads them on every draw.
     */
    fun init(
        lyrics: LyricsResponse?, parts: Map<String, Boolean>?,
        displayMetrics: DisplayMetrics,
        prevLineCount: Int = this.prevLineCount,
        nextLineCount: Int = this.nextLineCount,
        drawCover: Boolean = this.drawCover,
        hasWordTiming: Boolean = false
    ) {
        if (lyrics == null) return

        lyricLines = lyrics.lyrics!!.map { LyricLine(it as List<*>) }
        this.displayMetrics = displayMetrics
        this.prevLineCount = prevLineCount
        this.nextLineCount = nextLineCount
        this.drawCover = drawCover
        this.hasWordTiming = hasWordTiming
        logd("LYRICS", "hasWordTiming $hasWordTiming")
        // firstLoad stays false here, so part colors come from the parts map rather than from the
        // line types.
        initLyricsTypes(parts)
        prepared = true
    }

    fun selectPart(selectedPart: LyricsPart?) {
        logd("DuetPartDialog", "selectPart ${selectedPart?.type}")
        this.selectedPart = selectedPart
        invalidate()
    }

    /**
     * Previous and next paints start at 90% of the current size. Border paints use STROKE, so
     * drawing the same text twice gives a fill plus an outline. The current-line paints are copies
     * of these at full size.
     */
    init {
        val font = FontsManager.boldFont.value
        prevnextPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        prevnextPaint.textAlign = Paint.Align.LEFT
        prevnextPaint.textSize = LYRICS_CUR_LINE_SIZE * 0.9F
        prevnextPaint.color = LYRICS_DEFAULT_COLOR
        prevnextPaint.style = Paint.Style.FILL
        prevnextPaint.typeface = font
        prevnextPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OVER)

        prevnextBorderPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        prevnextBorderPaint.textAlign = Paint.Align.LEFT
        prevnextBorderPaint.textSize = LYRICS_CUR_LINE_SIZE * 0.9F
        prevnextBorderPaint.color = LYRICS_STROKE_COLOR
        prevnextBorderPaint.style = Paint.Style.STROKE
        prevnextBorderPaint.strokeWidth = LYRICS_DEF_LINE_BORDER
        prevnextBorderPaint.typeface = font
        prevnextBorderPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OVER)

        curPaint = Paint(prevnextPaint)
        curPaint.textSize = LYRICS_CUR_LINE_SIZE
        curPaint.typeface = font
        curPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OVER)

        curBorderPaint = Paint(prevnextBorderPaint)
        curBorderPaint.textSize = LYRICS_CUR_LINE_SIZE
        curBorderPaint.typeface = font
        curBorderPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OVER)

    }

    /**
     * Works down the view through startSpaceTop2, one LINE_SPACE per slot: previous lines first,
     * then the current line and its cover, then the next lines.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val wWidth = canvas.width
        val wHeight = canvas.height
        var position = this.position


        if (!prepared || !::lyricLines.isInitialized) {
            return
        }

        // At rest this is -54dp (-18dp - 36dp), which puts the first slot above the view. At
        // linesScrollPercent 1 it is +18dp, so the animation slides everything up by one slot.
        var startSpaceTop = -LYRICS_LINE_INIT_SPACE / 2F - LYRICS_LINE_SPACE / 2F

        startSpaceTop += (LYRICS_MAX_ANIMATION_OFFSET * linesScrollPercent) // Animate

        // Draw lyrics text
        // Shrinks the text size of paint until the line fits the screen width, then copies it to paint2
        fun fitTextSize(paint: Paint, paint2: Paint, textSize: Float, lineText: String): Paint {
            // to-- returns the old value, so the first pass measures at the requested size and
            // each later pass is one pixel smaller. An empty line measures 0 and keeps its size.
            var to = textSize
            do {
                val currentFontSize = to--

                paint.textSize = currentFontSize

                val width = paint.measureText(lineText)
            } while (width > displayMetrics.widthPixels - LINE_X_OFFSET)

            paint2.textSize = paint.textSize

            return paint2
        }

        fun drawPrevStrokeText(
            lineText: String,
            x: Float,
            y: Float,
            lineOffset: Int,
            paint: Paint
        ) {
            // Previous lines fade out during the first quarter of the scroll: alpha is 255 at
            // percent 1 and 0 at 0.75 and below.
            val maxAlpha = Math.max(255F * (1F - (1F - linesScrollPercent) * 4F), 0F)

            paint.alpha = maxAlpha.toInt()
            canvas.drawText(
                lineText,
                x,
                y,
                paint
            )
        }

        var startSpaceTop2 = startSpaceTop
        // With word timing, previous lines take the color of the line just finished. Otherwise
        // prevnextPaint keeps the default color set near the end of the last draw.
        if (hasWordTiming){
            prevnextPaint.color = getLyricColor(lyricLineIndex - 1)
        }
        // Draw prev lines
        for (i in 1..(prevLineCount + 1)) {
            // With prevLineCount 0 and i = 1, the size goes from 25dp at percent 1 (when this was
            // the current line) to 22.5dp at rest.
            val coeff = if (hasTextResizeAnimation) (prevLineCount - i + 2 - linesScrollPercent) else (prevLineCount - i + 2).toFloat()
            prevnextPaint.textSize = LYRICS_CUR_LINE_SIZE * (1F - 0.1F * coeff)

            prevnextBorderPaint.color = getLyricColor(lyricLineIndex - i, true)

            val coeff2 = if (hasTextResizeAnimation) (prevLineCount - i + 2 - linesScrollPercent) else (prevLineCount - i + 2).toFloat()

            prevnextBorderPaint.textSize =
                LYRICS_CUR_LINE_SIZE * (1F - 0.1F * coeff2)

            val lineText: String
            // Slots before the first line are drawn with empty text, which keeps the vertical
            // spacing.
            if (lyricLineIndex - i >= 0) {
                lineText = lyricLines[lyricLineIndex - i].line
            } else {
                lineText = ""
            }
            fitTextSize(prevnextPaint, prevnextBorderPaint, prevnextPaint.textSize, lineText)

            val desiredWidth = prevnextPaint.measureText(lineText)
            val x = wWidth / 2F - desiredWidth / 2F
            // Subtracting half of top plus bottom centers the glyphs on the slot line, because top
            // is negative and bottom is positive.
            val y = startSpaceTop2 - (prevnextPaint.fontMetrics.run { bottom + top }) / 2F

            // The fill is drawn first and the outline second, so the stroke stays on top.
            drawPrevStrokeText(lineText, x, y, i, prevnextPaint)
            drawPrevStrokeText(lineText, x, y, i, prevnextBorderPaint)

            startSpaceTop2 += LYRICS_LINE_SPACE
        }

        // Draw cur line
        if (lyricLineIndex >= 0) {
            val y = startSpaceTop2 - (curPaint.fontMetrics.run { bottom + top }) / 2F
            val lineText = lyricLines[lyricLineIndex].line

            curPaint.color = LYRICS_DEFAULT_COLOR
            // The current line is slightly faded while it scrolls in: alpha 204 at percent 1 and
            // 255 at rest.
            curPaint.alpha = (255F * (1F - linesScrollPercent * LYRICS_ALPHA_DELTA)).toInt()
            curBorderPaint.color = getLyricColor(lyricLineIndex, true)
            curBorderPaint.strokeWidth = getLyricBorderSize(lyricLineIndex)


            // With resizing, the size grows from 22.5dp to 25dp as percent falls, matching the
            // size the line had in the first next slot.
            fitTextSize(
                curPaint,
                curBorderPaint,
                if (hasTextResizeAnimation) LYRICS_CUR_LINE_SIZE * (1F - linesScrollPercent * 0.1F) else LYRICS_CUR_LINE_SIZE,
                lineText
            )

            fun drawText(paint: Paint) {
                // Both paints share the size set by fitTextSize, so a width measured with curPaint
                // also centers the outline.
                val desiredWidth = curPaint.measureText(lineText)

                val x = wWidth / 2F - desiredWidth / 2F

                canvas.drawText(lineText, x, y, paint)
            }

            drawText(curPaint)
            drawText(curBorderPaint)

            // Draw cover
            if (drawCover && lyricLines[lyricLineIndex].timing.startAt < position) {
                val desiredWidth = curPaint.measureText(lyricLines[lyricLineIndex].line)

                // Without word timing the width is 0, so the clip is empty and no cover shows.
                val coverWidth = if (hasWordTiming) {

                    if (lyricLines[lyricLineIndex].wordTimings != null) {
                        logd("LYRICS", "line has timings = true")
                        try {
                            // Width of the already sung words plus the sung part of the current word
                            fun getCurrentTimingOffset(): Float {
                                var aggregatedLineOffset = 0F
                                var xxx = 0F
                                val spaceWidth = curPaint.measureText(" ")

                                for (i in 0..lyricLines[lyricLineIndex].wordTimings!!.lastIndex) {
                                    if (i != 0) aggregatedLineOffset += spaceWidth
                                    xxx = curPaint.measureText(lyricLines[lyricLineIndex].words[i])

                                    if (lyricLines[lyricLineIndex].wordTimings!![i].endAt < position) {
                                        aggregatedLineOffset += xxx
                                    } else {
                                        if (lyricLines[lyricLineIndex].wordTimings!![i].startAt < position) {
                                            aggregatedLineOffset += xxx * (
                                                    (position - lyricLines[lyricLineIndex].wordTimings!![i].startAt) /
                                                            (lyricLines[lyricLineIndex].wordTimings!![i].endAt - lyricLines[lyricLineIndex].wordTimings!![i].startAt)
                                                    ).toFloat()
                                        }

                                        break
                                    }
                                }

                                return aggregatedLineOffset
                            }

                            getCurrentTimingOffset()
                        } catch (e: Exception) {
                            // Any exception in the word walk falls back to the linear fraction of
                            // the line time.
                            logd("LYRICS", "line has timings = bad timing  ")
                            desiredWidth * ((position - lyricLines[lyricLineIndex].timing.startAt) / (lyricLines[lyricLineIndex].timing.endAt - lyricLines[lyricLineIndex].timing.startAt)).toFloat()
                        }
                    } else {
                        logd("LYRICS", "line has timings = false")
                        // Linear fraction of the line time: a line spanning 1000..3000 at position
                        // 2000 with 400px of text gives 200px.
                        desiredWidth * ((position - lyricLines[lyricLineIndex].timing.startAt) / (lyricLines[lyricLineIndex].timing.endAt - lyricLines[lyricLineIndex].timing.startAt)).toFloat()
                    }
                } else 0F
                // The clip starts at the text's left edge and spans coverWidth, so redrawing the
                // fill in the part color paints only the sung portion. save and restore remove the
                // clip afterwards.
                canvas.save()
                canvas.clipRect(
                    wWidth / 2F - curPaint.measureText(lineText) / 2F,
                    0F,
                    wWidth / 2F - curPaint.measureText(lineText) / 2F + coverWidth,
                    wHeight.toFloat()
                )
                curPaint.color = getLyricColor(lyricLineIndex)
                drawText(curPaint)
                canvas.restore()
            }
        }

        // Draw next lines
        startSpaceTop2 += LYRICS_LINE_SPACE

        fun drawNextStrokeText(
            lineText: String,
            x: Float,
            y: Float,
            lineOffset: Int,
            paint: Paint
        ) {
            // Next lines fade by LYRICS_ALPHA_DELTA per slot, and the last slot also scales by (1
            // - percent) so it fades in as the scroll ends. With nextLineCount 2, slot 1 goes from
            // 153 to 204 and slot 2 goes from 0 to 153, the value slot 1 started from.
            val maxAlpha = if (lineOffset != nextLineCount) {
                255F
            } else 255F * (1F - lineOffset * LYRICS_ALPHA_DELTA)

            paint.alpha = ((maxAlpha) * (1F - (if (lineOffset == nextLineCount) linesScrollPercent else (lineOffset + linesScrollPercent) * LYRICS_ALPHA_DELTA))).toInt()
            canvas.drawText(
                lineText,
                x,
                y,
                paint
            )
        }

        // The slot cursor has already moved past the current line's slot, even when no current
        // line was drawn. Next lines always use the default fill, and this also resets
        // prevnextPaint for the following draw.
        prevnextPaint.color = LYRICS_DEFAULT_COLOR
        for (i in 1..nextLineCount) {
            // The loop stops at the end of the lyrics, so fewer next lines are drawn near the end.
            if (lyricLines.lastIndex < lyricLineIndex + i) break

            // At rest, slot i is 25dp * (1 - 0.1i), which gives 22.5dp for slot 1 and 20dp for
            // slot 2.
            val coeff = if (hasTextResizeAnimation) (i + linesScrollPercent) else i.toFloat()
            prevnextPaint.textSize = LYRICS_CUR_LINE_SIZE * (1F - 0.1F * coeff)

            prevnextBorderPaint.color = getLyricColor(lyricLineIndex + i, true)
            prevnextBorderPaint.strokeWidth = getLyricBorderSize(lyricLineIndex + i)


            val coeff2 = if (hasTextResizeAnimation) (i + linesScrollPercent) else i.toFloat()

            prevnextBorderPaint.textSize =
                LYRICS_CUR_LINE_SIZE * (1F - 0.1F * coeff2)

            val lineText = lyricLines[lyricLineIndex + i].line

            fitTextSize(prevnextPaint, prevnextBorderPaint, prevnextPaint.textSize, lineText)

            val desiredWidth = prevnextPaint.measureText(lineText)
            val x = wWidth / 2F - desiredWidth / 2F
            val y = startSpaceTop2 - (prevnextPaint.fontMetrics.run { bottom + top }) / 2F

            drawNextStrokeText(lineText, x, y, i, prevnextPaint)
            drawNextStrokeText(lineText, x, y, i, prevnextBorderPaint)

            startSpaceTop2 += LYRICS_LINE_SPACE
        }
    }

    /**
     * Maps a playback position to the current line and redraws only when the position has changed.
     * The search moves forward from the current index, or from 0 on a backward seek with fromSeek;
     * without fromSeek, a smaller position leaves the index where it is.
     */
    fun onPlaying(position: Int, fromSeek: Boolean = false) {
        if (!prepared) {
            return
        }

        // Position 0 resets the view to no current line; the setter starts no animation for this
        // downward move.
        if (position == 0) lyricLineIndex = -1

        var i = lyricLineIndex
        if (this.position != position) {
            // if seek
            if(fromSeek && position < this.position){
                i = 0
            }

            this.position = position
            val newLineIndex = if (i >= 0) {
                var foundPosition = -1
                // Advances while the next line starts within PLAYING_TIME_THRESHOLD of the
                // position. With starts 0, 5000 and 9000 and position 4800, the loop stops at
                // index 1. If no line stops it, i ends at the last index.
                while (i < lyricLines.lastIndex) {
                    val endDuration = lyricLines[i].timing.endAt
                    val startDuration = lyricLines[i + 1].timing.startAt
                    val timingOffset = Math.max(startDuration - endDuration, 0.0).toDouble()

                    if ((startDuration - this@LyricsRenderer.position) > PLAYING_TIME_THRESHOLD) {
                        foundPosition = i
                        break
                    }
                    i++
                }
                if (foundPosition != -1) {
                    foundPosition
                } else {
                    i
                }
            } else {

                // Starting from no current line, one call only reaches index 0; later lines are
                // found by later calls, which begin the forward search from there.
                if (lyricLines.isEmpty() || lyricLines[0].timing.startAt > position + PLAYING_TIME_THRESHOLD) {
                    -1
                } else {
                    0
                }
            }


            lyricLineIndex = newLineIndex
            // postInvalidate, unlike invalidate, may be called from a thread other than the UI
            // thread.
            postInvalidate()
        }
    }

    /**
     * With no parts, or an index outside the lines, returns the cover color for fills and the
     * stroke color for borders. Inside the range, the line type is matched case-insensitively
     * against the part types, and that part's color is used for both fill and border. An unmatched
     * type gets LYRICS_OTHER_COVER_COLOR.
     */
    private fun getLyricColor(lineIndex: Int, isBorderColor: Boolean = false): Int {
        when {
            lyricParts.isEmpty() -> return if (!isBorderColor) LYRICS_COVER_COLOR else LYRICS_STROKE_COLOR

            lineIndex in lyricLines.indices -> {
                val line = lyricLines[lineIndex]
                val part = lyricParts.firstOrNull { it.type.toLowerCase() == line.type.toLowerCase() }

                return part?.color ?: LYRICS_OTHER_COVER_COLOR
            }

            else -> return if (!isBorderColor) LYRICS_COVER_COLOR else LYRICS_STROKE_COLOR

        }
    }

    /**
     * Both constants are 1dp, so the width is the same whether or not parts exist.
     */
    private fun getLyricBorderSize(lineIndex: Int): Float {
        return if (lyricParts.isEmpty()) {
            LYRICS_DEF_LINE_BORDER
        } else {
            LYRICS_SELECTED_LINE_BORDER
        }
    }

    /**
     * Only a move to a higher index animates, so resets to -1 and backward seeks jump without
     * scrolling. The animation drives linesScrollPercent from 1 to 0 and invalidates on every
     * frame.
     */
    private fun lyricLineChanged(prevLine: Int, currentLine: Int) {
        if (currentLine > prevLine) {
            ViewAnimator.animate(this)
                .custom(AnimationListener.Update<LyricsRenderer> { renderer, value ->
                    renderer.linesScrollPercent = value
                    renderer.invalidate()
                }, 1F, 0F)
                .duration(LYRICS_SCROLL_ANIMATION_DURATION)
                .start()
        }
    }

    /**
     * Builds lyricParts from a map of type to visible flag and gives each part a color. Without
     * firstLoad, the parts map is used as given, and a null map yields no parts, which makes
     * getLyricColor fall back to its defaults.
     */
    private fun initLyricsTypes(parts: Map<String, Boolean>?, firstLoad: Boolean = false) {
        // parse items
        val types = if (firstLoad) {
            // With firstLoad, the types come from the lines themselves: lowercased, distinct,
            // without error and null, sorted, and all visible.
            val a = HashSet<String>()
            lyricLines.forEach { line ->
                a.add(line.type.toLowerCase())
            }
            a.removeAll(arrayOf(LYRICS_ERROR_LINE, LYRICS_NULL_LINE))

            a.toSortedSet().map { it to true }.toMap()
        } else parts?.map { it.key to (it.value != false) }?.toMap() ?: emptyMap()

        // fill color
        var i = 0
        lyricParts = types.map { type ->

            val color = when (type.key.toLowerCase()) {
                LYRICS_MALE_LINE -> getLyricColorForMalePart()
                LYRICS_FEMALE_LINE -> getLyricColorForFemalePart()
                LYRICS_BOTH_LINE -> getLyricColorForBothPart()

                else -> {
                    // Types other than the three standard ones: hidden types share the both color,
                    // while visible types take the first, second, then other singer color in map
                    // order. Example: {male: true, lead: true, backing: true, extra: false} gives
                    // the male color, first, second, and the both color.
                    if (!type.value) {
                        getLyricColorForBothPart()
                    } else {
                        getLyricColorForTypePosition(i++)
                    }
                }
            }
            LyricsPart(type.key, type.key, type.value, color)
        }.toList()

        // Hidden parts are shown under the name Together.
        lyricParts.filter { !it.visible }.forEach {
            it.displayName = "Together"
        }
    }

    private fun getLyricColorForBothPart(): Int{
        return Pref.lyricsColorsUpdated.bothColor.colorInt
    }
    private fun getLyricColorForMalePart(): Int {
        return Pref.lyricsColorsUpdated.maleColor.colorInt
    }

    private fun getLyricColorForFemalePart(): Int {
        return Pref.lyricsColorsUpdated.femaleColor.colorInt
    }

    private fun getLyricColorForTypePosition(position: Int): Int {
        return when (position) {
            0 -> Pref.lyricsColorsUpdated.firstSingerColor.colorInt
            1 -> Pref.lyricsColorsUpdated.secondSingerColor.colorInt
            else -> Pref.lyricsColorsUpdated.otherColor.colorInt
        }
    }

    /**
     * Keeps the given width but forces the height to one LINE_SPACE per drawn line; the default of
     * 0 previous and 2 next lines gives 4 * 72dp = 288dp.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((LYRICS_LINE_SPACE * (prevLineCount + nextLineCount + 2F)).toInt(), MeasureSpec.EXACTLY))
    }
}
