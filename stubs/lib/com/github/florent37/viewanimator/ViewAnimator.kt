// Stand-in for com.github.florent37:viewanimator (ViewAnimator, AnimationBuilder, AnimationListener):
// chained view animations run with android.animation; only what the app calls.
package com.github.florent37.viewanimator

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.view.View

interface AnimationListener {
    fun interface Start { fun onStart() }
    fun interface Stop { fun onStop() }
    fun interface Update<V> { fun update(view: V, value: Float) }
}

/** A chain of steps: each step's animations run together, the next step starts when one ends. */
class ViewAnimator private constructor() {
    private val steps = ArrayList<AnimationBuilder>()

    internal fun addStep(view: View?) = AnimationBuilder(this, view).also { steps.add(it) }

    fun start(): ViewAnimator {
        startStep(0)
        return this
    }

    private fun startStep(index: Int) {
        val step = steps.getOrNull(index) ?: return
        val set = AnimatorSet()
        set.playTogether(step.animators)
        set.duration = step.duration
        set.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) { step.startListener?.onStart() }
            override fun onAnimationEnd(animation: Animator) {
                step.stopListener?.onStop()
                startStep(index + 1)
            }
        })
        set.start()
    }

    companion object {
        @JvmStatic
        fun animate(view: View?): AnimationBuilder = ViewAnimator().addStep(view)
    }
}

class AnimationBuilder internal constructor(private val viewAnimator: ViewAnimator, private val view: View?) {
    internal val animators = ArrayList<Animator>()
    internal var duration = 300L
    internal var startListener: AnimationListener.Start? = null
    internal var stopListener: AnimationListener.Stop? = null

    private fun property(name: String, values: FloatArray) = apply {
        if (view != null) animators.add(ObjectAnimator.ofFloat(view, name, *values))
    }

    fun alpha(vararg values: Float) = property("alpha", values)
    fun translationY(vararg values: Float) = property("translationY", values)
    fun fadeIn() = alpha(0f, 1f)
    fun fadeOut() = alpha(1f, 0f)
    fun slideTop() = translationY(-(view?.height ?: 0).toFloat(), 0f).alpha(0f, 1f)

    fun height(vararg values: Float) = custom(AnimationListener.Update<View> { v, value ->
        v.layoutParams?.let {
            it.height = value.toInt()
            v.layoutParams = it
        }
    }, *values)

    fun <V> custom(update: AnimationListener.Update<V>, vararg values: Float) = apply {
        if (view != null) animators.add(ValueAnimator.ofFloat(*values).apply {
            @Suppress("UNCHECKED_CAST")
            addUpdateListener { update.update(view as V, it.animatedValue as Float) }
        })
    }

    fun duration(millis: Long) = apply { duration = millis }
    fun onStart(listener: AnimationListener.Start) = apply { startListener = listener }
    fun onStop(listener: AnimationListener.Stop) = apply { stopListener = listener }
    fun thenAnimate(view: View?): AnimationBuilder = viewAnimator.addStep(view)
    fun start(): ViewAnimator = viewAnimator.start()
}
