/*
 * Extension functions for Android views that handle animated showing and hiding, image loading
 * with Glide and Picasso, margins and padding, user name colouring and badges, trinket slots, HTML
 * and animated text, and tab and toggle setup. No state is kept outside the views themselves. Most
 * helpers use showOrHide for visibility and loadImg for images. prepareForUser finds its child
 * views by id and passes them to prepareTagForUser, loadTrinkets and loadImg. replaceTextViewFont
 * waits in afterMeasured until the group has a size, then walks the tree with
 * updateViewsRecursively.
 */
package com.ss.common.extensions

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.widget.ImageViewCompat
import co.lujun.androidtagview.TagContainerLayout
import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.github.florent37.viewanimator.ViewAnimator
import com.google.android.material.tabs.TabLayout
import com.jgabrielfreitas.core.BlurImageView
import com.mcxiaoke.koi.ext.dpToPx
import com.mcxiaoke.koi.log.logd
import com.pawegio.kandroid.visible
import com.squareup.picasso.Picasso
import com.ss.App
import com.ss.R
import com.ss.common.Constants
import com.ss.common.backend.api.RecordingResponse
import com.ss.common.backend.api.UserResponse
import com.ss.common.backend.api.UserTagResponse
import com.ss.common.layout.DetailsSwitchView
import com.ss.scenes.payment.ShopCategoryType
import kotlin.math.min
import kotlin.reflect.KClass
import kotlin.reflect.cast

/**
 * Alpha and scale are reset to 0 first, so the animation always grows from fully hidden, even if
 * the view was already showing, and ends at full size over duration milliseconds.
 */
fun View.animateAppear(duration: Long = 1000) {
    alpha = 0f
    scaleX = 0f
    scaleY = 0f

    ViewCompat.animate(this).alpha(1f).scaleX(1f).scaleY(1f)
            .setDuration(duration).start()
}

/**
 * Animates only alpha, starting from whatever alpha the view has now.
 */
fun View.animateAlpha(alpha: Float = 0.5f, duration: Long = 200) {
    ViewCompat.animate(this).alpha(alpha).setDuration(duration).start()
}

/**
 * The receiver is passed as parent so the XML layout params are resolved against it. With
 * attachToRoot false the inflated view is returned unattached; with true the inflater returns this
 * group.
 */
fun ViewGroup.inflate(layoutId: Int, attachToRoot: Boolean = false): View =
        LayoutInflater.from(context).inflate(layoutId, this, attachToRoot)
 
/**
 * Only the first two children take part. The outgoing child slides out first, then the incoming
 * one slides in, each taking duration ms. For example, horizontal with showNext and width 300: the
 * first child moves x 0 to -300, then the second moves x 300 to 0.
 */
fun ViewGroup.switchChild(showNext: Boolean = true, duration: Long = 300, direction: Int = 0) {
    val childCount = childCount
    val firstChild = getChildAt(0)
    val secondChild = getChildAt(1)

    var disappearAnimator: ObjectAnimator? = null
    var appearAnimator: ObjectAnimator? = null

    // The travel distance is the group's width for horizontal moves and its height for vertical
    // ones.
    val param = if(direction == 0) width else height

    // direction 0 slides horizontally, any other value slides vertically
    when {
        direction == 0 && showNext == true -> {
            disappearAnimator = ObjectAnimator.ofFloat(firstChild, "x", 0f, -1f*param)
            appearAnimator = ObjectAnimator.ofFloat(secondChild, "x", 1f*width, 0f)
        }
        direction == 0 && showNext == false -> {
            disappearAnimator = ObjectAnimator.ofFloat(secondChild, "x", 0f, 1f*param)
            appearAnimator = ObjectAnimator.ofFloat(firstChild, "x", -1f*width, 0f)
        }
        showNext == true -> {
            disappearAnimator = ObjectAnimator.ofFloat(firstChild, "y", 0f, -1f*param)
            appearAnimator = ObjectAnimator.ofFloat(secondChild, "y", -1f*param, 0f)
        }
        else -> {
            disappearAnimator = ObjectAnimator.ofFloat(secondChild, "y", 0f, -1f*param)
            appearAnimator = ObjectAnimator.ofFloat(firstChild, "y", -1f*param, 0f)
        }
    }

    // The outgoing child is set to GONE only once its slide has finished, so it stays drawn while
    // it moves out.
    disappearAnimator?.addListener(object : Animator.AnimatorListener {
        override fun onAnimationRepeat(animation: Animator) {
        }

        override fun onAnimationEnd(animation: Animator) {
            ((disappearAnimator?.target) as View).visibility = View.GONE
        }

        override fun onAnimationCancel(animation: Animator) {
        }

        override fun onAnimationStart(animation: Animator) {
        }
    })
    // The incoming child is made visible when its own animation starts. Because the set plays in
    // sequence, that is after the outgoing slide has ended.
    appearAnimator?.addListener(object : Animator.AnimatorListener {
        override fun onAnimationRepeat(animation: Animator) {
        }

        override fun onAnimationEnd(animation: Animator) {
        }

        override fun onAnimationCancel(animation: Animator) {
        }

        override fun onAnimationStart(animation: Animator) {
            ((appearAnimator?.target) as View).visibility = View.VISIBLE
        }
    })

    val animatorSet = AnimatorSet()
    animatorSet.playSequentially(disappearAnimator?.setDuration(duration), appearAnimator?.setDuration(duration))
    animatorSet.start()
}


/**
 * The resize width is maxSize if given, else the smaller of the layout params width and height.
 * MATCH_PARENT and WRAP_CONTENT are negative, so they fail the width > 0 check and the URL stays
 * as is. Example: params 200x150 on an imgix URL gives "url?w=150".
 */
fun ImageView.loadImg(imageUrl: String?, fromCache: Boolean = true, requestResize: Boolean = true, maxSize: Int? = null) {
    val width = maxSize ?: min(layoutParams.width, layoutParams.height)
    val modifiedImageUrl = if(imageUrl?.contains(".imgix.net") == true && width > 0 && requestResize) "$imageUrl?w=$width" else imageUrl
    // A null or empty URL shows the placeholder logo instead of making a request.
    if (TextUtils.isEmpty(imageUrl)) {
        Glide.with(context).load(R.drawable.placeholder_logo).into(this)
    } else if (this is BlurImageView) {
        Glide.with(context).load(modifiedImageUrl).centerCrop().listener(object : RequestListener<Drawable> {
            override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                (this@loadImg as BlurImageView).run {
                    setImageDrawable(resource)
                    setBlur(Constants.BLUR_RADIUS)
                }
                return true
            }

            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean = false

        }).into(this)
    } else if (fromCache) {
        // DATA caches the downloaded source on disk; a failed load shows the placeholder.
        Glide.with(context).load(modifiedImageUrl).error(R.drawable.placeholder_logo).diskCacheStrategy(DiskCacheStrategy.DATA).into(this)
    } else {
        // No disk cache and skipMemoryCache force a fresh fetch on every call.
        Glide.with(context).load(modifiedImageUrl).error(R.drawable.placeholder_logo).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(this)
    }
}

/**
 * Vector resources skip Picasso and are set straight on the view; other resources load through
 * Picasso.
 */
fun ImageView.loadImg(imageRes: Int, isVector: Boolean = false) {
    if (!isVector) {
        Picasso.with(context).load(imageRes).into(this)
    } else {
        setImageResource(imageRes)
    }
}

/**
 * A null resource hides the view (GONE). Otherwise the view is made visible again before loading,
 * so a view that was hidden earlier reappears.
 */
fun ImageView.loadImgNullable(imageRes: Int?, isVector: Boolean = false) {
    if(imageRes == null){
        visibility = View.GONE
        return
    } else {
        visibility = View.VISIBLE
    }

    if (!isVector) {
        Picasso.with(context).load(imageRes).into(this)
    } else {
        setImageResource(imageRes)
    }
}

/**
 * Uses reflection to find a field named "mPopup" declared on the menu's runtime class and calls
 * setForceShowIcon(true) on the object it holds. Only fields declared on that exact class are
 * searched. Any failure, such as a missing field or method, is caught and printed, and the menu
 * then shows without icons.
 */
fun PopupMenu.displayIcons() {
    try {
        val fields = javaClass.declaredFields
        for (field in fields) {
            if ("mPopup" == field.name) {
                field.isAccessible = true
                val menuPopupHelper = field.get(this)
                val classPopupHelper = Class.forName(menuPopupHelper!!.javaClass.name)
                val setForceIcons = classPopupHelper.getMethod(
                    "setForceShowIcon", Boolean::class.javaPrimitiveType)
                setForceIcons.invoke(menuPopupHelper, true)
                break
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

/**
 * The first true flag, checked in the order bottom, slide, fade, picks the animation; with none
 * set the change is immediate. gone picks GONE over INVISIBLE when hiding. desiredHeight defaults
 * to the height at call time.
 */
fun View.showOrHide(
    isVisible: Boolean,
    gone: Boolean = true,
    desiredHeight: Int = height,
    bottomRevealAnimation: Boolean = false,
    slideRevealAnimation: Boolean = false,
    fadeRevealAnimation: Boolean = false ){
        
        // The bottom reveal grows the height from 0 to desiredHeight while fading in. Unlike the
        // other modes it does not check the current state, so it replays even when the view is
        // already shown or hidden. When hiding, visibility changes only after the animation stops.
        if(bottomRevealAnimation){
            if(isVisible){
                visibility = View.VISIBLE
                ViewAnimator.animate(this)
                        .height(0F,  desiredHeight.toFloat())
                        .alpha(0F, 1F)
                        .duration(300)
                        .onStop {
                            invalidate()
                        }
                        .start()
            } else {
                ViewAnimator.animate(this)
                        .height(desiredHeight.toFloat(),0F)
                        .alpha(1F, 0F)
                        .duration(300)
                        .onStop {
                            visibility = if (gone) View.GONE else View.INVISIBLE
                        }
                        .start()
            }
        } else if(slideRevealAnimation){

            // The call returns early if the view is already in the requested state. Only VISIBLE
            // counts as shown, so INVISIBLE and GONE both count as hidden.
            if((visibility == View.VISIBLE) == isVisible){
                return
            }

            if(isVisible){
                // The view rises 500 px from below into place while fading in.
                visibility = View.VISIBLE
                ViewAnimator.animate(this)
                        .translationY(500F, 0F)
                        .alpha(0F, 1F)
                        .duration(300)
                        .onStop {
                        }
                        .start()
            } else {
                ViewAnimator.animate(this)
                        .translationY(0F, 500f)
                        .alpha(1F, 0F)
                        .duration(300)
                        .onStop {
                            // Alpha is restored to 1 after the fade-out so that a later
                            // non-animated show is not left transparent.
                            alpha = 1f
                            visibility = if (gone) View.GONE else View.INVISIBLE
                        }
                        .start()
            }
        } else if(fadeRevealAnimation){
            if((visibility == View.VISIBLE) == isVisible){
                return
            }
            if(isVisible){
                this.visibility = View.VISIBLE
                ViewAnimator.animate(this)
                        .alpha(0F, 1F)
                        .duration(300)
                        .onStop {}
                        .start()
            } else {
                ViewAnimator.animate(this)
                        .alpha(1F, 0F)
                        .duration(300)
                        .onStop {
                            alpha = 1f
                            visibility = if (gone) View.GONE else View.INVISIBLE
                        }
                        .start()
            }
        } else {
            if(isVisible){
                visibility = View.VISIBLE
            } else {
                visibility = if (gone) View.GONE else View.INVISIBLE
            }
        }
}

/**
 * Only RelativeLayout and LinearLayout params are changed; at most one cast succeeds, and any
 * other params type is left as it is. A null argument keeps the current margin, so setMargin(top =
 * 16) on margins (4,4,4,4) gives (4,16,4,4). Reassigning layoutParams requests a new layout. The
 * view is returned for chaining.
 */
fun View.setMargin(left: Int? = null, top: Int? = null, right: Int? = null, bottom: Int? = null): View {
    val layoutParamsRelative = layoutParams as? RelativeLayout.LayoutParams
    val layoutParamsLinear = layoutParams as? LinearLayout.LayoutParams

    layoutParamsRelative?.apply {
        setMargins(
                left ?: layoutParamsRelative.leftMargin,
                top ?: layoutParamsRelative.topMargin,
                right ?: layoutParamsRelative.rightMargin,
                bottom ?: layoutParamsRelative.bottomMargin
        )
    }?.also { layoutParams = it }

    layoutParamsLinear?.apply {
        setMargins(
                left ?: layoutParamsLinear.leftMargin,
                top ?: layoutParamsLinear.topMargin,
                right ?: layoutParamsLinear.rightMargin,
                bottom ?: layoutParamsLinear.bottomMargin
        )
    }?.also { layoutParams = it }

    return this
}

/**
 * A null argument keeps the current pixel padding on that side; the view is returned for chaining.
 */
fun View.setCustomPadding(left: Int? = null, top: Int? = null, right: Int? = null, bottom: Int? = null): View {
    setPadding(
            left ?: paddingLeft,
            top ?: paddingTop,
            right ?: paddingRight,
            bottom ?: paddingBottom
    )
    return this
}

/**
 * A null receiver does nothing. If the user has a palette and no override colour, each character
 * of the name gets its own colour span, cycling through the palette. Otherwise the whole name gets
 * one colour: the override first, then the parsed tag colour (grey if it cannot be parsed), then
 * gold or common by premium status.
 */
fun TextView?.prepareForPremiumUser(item: UserResponse?, colorRes: Int? = null){
    if(this == null){
        return
    }
    val colorsList = item?.colors?.getColorsList() ?: listOf()
    if(colorsList.isNotEmpty() && colorRes == null) {
        val sb = SpannableStringBuilder()
        // A hair space is appended to the name before colouring. If screen_name is null the
        // builder stays empty and the text is cleared.
        item?.screen_name?.let { "$it\u200a" }?.let { name ->
            // whitespace keeps the current color, only visible characters advance through the palette
            var colorIndex = 0
            // Example with palette [red, green] and name "A B": A is red, the space is green, and
            // B is also green, because whitespace does not move the index.
            name.forEach { char ->
                sb.appendColorSpan(char.toString(), colorsList[colorIndex % colorsList.size])
                if (!char.isWhitespace()) {
                    colorIndex++
                }
            }
        }
        this.setText(sb, TextView.BufferType.SPANNABLE)
    } else {
        val color = item?.username_tag?.color
        val colorParsed = when{
            colorRes != null -> getColorFromApp(colorRes)
            color != null -> try { Color.parseColor(color) }
                    catch (e: Exception){
                        e.printStackTrace(); getColorFromApp(R.color.ss_gray_space)
                    }
            else -> getColorFromApp(if(item?.isPremium() == true) R.color.ss_gold_user else R.color.ss_common_user)
        }
        this.setTextColor(colorParsed)
        this.setText(item?.screen_name)
    }
}


/**
 * The tag is the user's username_tag. A gold user without one gets a synthetic "g" tag in the gold
 * colour, written with Integer.toHexString. An opaque colour gives eight hex digits, which
 * Color.parseColor reads as #AARRGGBB. With no tag the view is hidden at once.
 */
fun TextView.prepareTagForUser(item: UserResponse?, colorRes: Int? = null){
    if(item==null){
        return
    }
    val tag = item.username_tag ?: if(item.gold == true) UserTagResponse(label = "g", color = "#${Integer.toHexString(getColorFromApp(R.color.ss_gold_user))}") else null

    showOrHide(tag != null)

    tag?.let {
        val color = it.color
        // The colour is chosen in the same order as the name colour: the override resource, then
        // the tag colour (grey if it cannot be parsed), then premium gold or common.
        val colorParsed = when{
            colorRes != null -> getColorFromApp(colorRes)
            color != null -> try { Color.parseColor(color) }
            catch (e: Exception){
                e.printStackTrace(); getColorFromApp(R.color.ss_gray_space)
            }
            else -> getColorFromApp(if(!item.isPremium()) R.color.ss_common_user else R.color.ss_gold_user)
        }
        this.text = it.label
        this.setTextColor(colorParsed)
        // The badge drawable is loaded from the application context, and a MULTIPLY filter tints
        // it with the same colour as the label text.
        val background = ContextCompat.getDrawable(App.context, R.drawable.background_tag_badge)
        background?.colorFilter = PorterDuffColorFilter(colorParsed, PorterDuff.Mode.MULTIPLY)
        this.background = background
    }
}

/**
 * LinkMovementMethod makes ClickableSpans in the text respond to taps; a null receiver does
 * nothing.
 */
fun TextView?.setSpannableText(stringBuilder: SpannableStringBuilder){
    if(this == null){
        return
    }
    movementMethod = LinkMovementMethod.getInstance()
    setText(stringBuilder, TextView.BufferType.SPANNABLE)
}

/**
 * Takes the entry at index from the user's trinkets and hides the view when there is none. first
 * is loaded as the image URL, so a missing trinket loads the placeholder.
 */
fun ImageView?.loadTrinkets(userResponse: UserResponse?, index:Int = 0){
    if(this == null) return
    val trinket = userResponse?.trinkets?.toList()?.getOrNull(index)

    showOrHide(trinket != null)
    this.loadImg(imageUrl = trinket?.first)
}

/**
 * Every child view is looked up by id, and a missing id simply skips that part. The status image
 * changes only when statusDrawableResource is non-null, so otherwise the old image stays. The
 * level shows "0" when the user or level is null.
 */
fun View?.prepareForUser(item: UserResponse?) {
    if(this == null) return
    val goldStatusView = findViewById<TextView>(R.id.userGoldenStatusView)
    val firstTrinketContainer = findViewById<View>(R.id.userTrinketContainer)
    val firstTrinketIconView = findViewById<ImageView>(R.id.userTrinketView)
    val firstTrinketCounterView = findViewById<TextView>(R.id.userTrinketCounterView)
    val secondTrinketContainer = findViewById<View>(R.id.userTrinketSecondContainer)
    val secondTrinketIconView = findViewById<ImageView>(R.id.userTrinketSecondView)
    val secondTrinketCounterView = findViewById<TextView>(R.id.userTrinketCounterSecondView)
    val levelStatusView = findViewById<ImageView>(R.id.userSmallStatusView)
    val levelView = findViewById<TextView>(R.id.userLevelView)

    goldStatusView?.prepareTagForUser(item, null)
    loadTrinkets(firstTrinketContainer, firstTrinketIconView, firstTrinketCounterView, item, 0)
    loadTrinkets(secondTrinketContainer, secondTrinketIconView, secondTrinketCounterView, item, 1)

    item?.statusDrawableResource()?.also { levelStatusView?.loadImg(it, isVector = true) }
    levelView?.text = item?.level?.toString() ?: 0.toString()
}

/**
 * Fills one trinket slot: the container shows only when an entry exists at index, first is the
 * image URL and second is the count shown in the counter.
 */
fun loadTrinkets(container: View?, iconView: ImageView?, counterView: TextView?, userResponse: UserResponse?, index:Int){

    val trinket = userResponse?.trinkets?.toList()?.getOrNull(index)
    val trinketImg = trinket?.first
    val trinketCount = trinket?.second

    container?.showOrHide(trinket != null)

    iconView?.loadImg(imageUrl = trinketImg)
    counterView?.run {
        showOrHide(trinketCount ?: 0 > 1)
        text = trinketCount.toString()
    }
    }

/**
 * Tints the image with a colour resource resolved through the view's context.
 */
fun ImageView.loadTint(colorRes: Int){
    ImageViewCompat.setImageTintList(this,ColorStateList.valueOf(ContextCompat.getColor(context, colorRes)))
}

/**
 * Same as loadTint but takes a colour int that is already resolved.
 */
fun ImageView.loadTintColor(colorInt: Int){
    ImageViewCompat.setImageTintList(this,ColorStateList.valueOf(colorInt))
}

/**
 * The colour resource is resolved through getColorAltFromApp with the view's context.
 */
fun ImageView.loadTintAlt(colorRes: Int){
    ImageViewCompat.setImageTintList(this,ColorStateList.valueOf(getColorAltFromApp(colorRes, context)))
}

/**
 * Unlike the ImageView variant, this tints the background, not the text.
 */
fun TextView.loadTint(colorRes: Int) {
    backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, colorRes))
}

fun TextView.setTextColorWithCondition(condition: Boolean, firstColorRes: Int, secondColorRes: Int){
    setTextColor(if(condition) getColorFromApp(firstColorRes) else getColorFromApp(secondColorRes))
}

/**
 * Reads and writes the guideline's position as a fraction of its parent. Both accessors cast
 * layoutParams to ConstraintLayout.LayoutParams and throw if it is any other type. The setter
 * reassigns layoutParams so the change triggers a new layout.
 */
var Guideline.guidePercent: Float
    get() {
        return (layoutParams as ConstraintLayout.LayoutParams).guidePercent
    }
    set(value) {
        (layoutParams as ConstraintLayout.LayoutParams).apply {
            guidePercent = value
        }.also { layoutParams = it }
    }

/**
 * Font replacement waits until the group has a size, then applies the typeface to every TextView
 * found by the recursive walk, logging each text.
 */
fun ViewGroup.replaceTextViewFont(font: Typeface){
    afterMeasured {
        updateViewsRecursively(TextView::class){
            logd("replaceTextViewFont", "font replaced ${it.text}")
            it.typeface = font
        }
    }
}

/**
 * Runs f at once if the view already has a positive width and height. Otherwise it registers a
 * global layout listener that removes itself at the first callback with a positive size and then
 * runs f once. If the view never gets a size, f never runs and the listener stays registered.
 */
inline fun <T: View> T.afterMeasured(crossinline f: T.() -> Unit) {
    if (measuredWidth > 0 && measuredHeight > 0) {
        f()
    } else {
        viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (measuredWidth > 0 && measuredHeight > 0) {
                    viewTreeObserver.removeOnGlobalLayoutListener(this)
                    f()
                }
            }
        })
    }
}

/**
 * Children that match viewType are handed to action and are not searched further, even when they
 * are ViewGroups. Non-matching ViewGroups are searched through their own afterMeasured, so a
 * subtree with no size is processed only after it is laid out. The child list is copied before the
 * loop.
 */
fun <T: View> ViewGroup.updateViewsRecursively(viewType: KClass<T>, action: (T) -> Unit) {
    afterMeasured {
        val childViews = (0 until childCount).map { getChildAt(it) }
        for (view in childViews) {
            val matchedView = viewType.isInstance(view)
            if(matchedView){
                action(viewType.cast(view))
            } else if(view is ViewGroup){
                view.updateViewsRecursively(viewType, action)
            }
        }
    }
}

/**
 * A null string clears the text. API 24 and newer use compact HTML mode; older versions use the
 * single-argument form.
 */
fun TextView.loadHtml(html: String?) {
    if (html == null) {
        text = ""
        return
    }
    text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT)
    } else {
        @Suppress("DEPRECATION")
        Html.fromHtml(html)

    }
}

/**
 * Without animation the text is set directly, and null becomes "". With animation, a visible view
 * fades out over 150 ms, swaps its text when the fade stops, then fades back in over 150 ms. A
 * view that is not visible is made visible and its text set at once before the fade-in.
 */
fun TextView.setText(text: String?, animated: Boolean) {
    if(!animated){
        setText(text ?: "")
        return
    } else {
        val animator = ViewAnimator.animate(this)
        if(this.visible){
            animator.fadeOut().duration(150).onStop { setText(text ?: "") }
        } else {
            this.visibility = View.VISIBLE
            setText(text ?: "")
        }

        animator.thenAnimate(this).fadeIn().duration(150).start()
    }
}

/**
 * The cursor goes to the end of the text unless selectAll is set. The keyboard is then toggled
 * with SHOW_FORCED.
 */
fun Context.requestFocusForInput(view: EditText, selectAll: Boolean = false){
    view.requestFocus()
    if(!selectAll){
        view.setSelection(view.text.length)
    } else {
        view.selectAll()
    }
    (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?)?.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
}

/**
 * Only LinearLayout params are changed; any other params type is ignored.
 */
fun View.setLayoutWeight(weight: Float){
    (layoutParams as? LinearLayout.LayoutParams)?.apply { this.weight = weight }
}

/**
 * Returns null for an empty group.
 */
fun ViewGroup.lastViewOrNull(): View? = if(this.childCount > 0) getChildAt(this.childCount - 1) else null

/**
 * Works out one tag length limit so every tag, measured at 12sp, fits within the screen width
 * minus 76dp. The limit starts at 50 and only shrinks, carrying over from tag to tag, so the
 * result suits the longest tag. If the display metrics cannot be read, widthPixels stays 0 and the
 * limit drops to 0.
 */
fun TagContainerLayout.optimizeTagsWidth() {
    val widthRestriction = dpToPx(76)
    val displaySize = DisplayMetrics()
    (context?.getSystemService(Context.WINDOW_SERVICE) as WindowManager?)?.defaultDisplay?.getMetrics(displaySize)

    val paint = Paint()
    paint.textSize = 12f.spToPx()
    var optimalMaxTagLength = 50
    tags.forEach {
        var currentLength = paint.measureText(it.take(optimalMaxTagLength))
        while (optimalMaxTagLength > 0 && currentLength >= displaySize.widthPixels - widthRestriction) {
            currentLength = paint.measureText(it.take(--optimalMaxTagLength))
        }
    }
    // Setting tags to itself makes the container rebuild its tags with the new maximum length.
    tagMaxLength = optimalMaxTagLength
    tags = tags
}

/**
 * Shown for duets, completed duets and harmonies; the Harmony label takes priority over Duet.
 */
fun TextView.prepareDuetTagForRecording(item: RecordingResponse) {
    showOrHide(item.isDuet || item.isCompletedDuet || item.isHarmony)
    text = if (item.isHarmony) {
        "Harmony"
    } else {
        "Duet"
    }
}

/**
 * Shown only for recorded jams that are not harmonies.
 */
fun TextView.prepareJamTagForRecording(item: RecordingResponse) {
    showOrHide(item.isRecordedJam && !item.isHarmony)
}
/**
 * Disabling the toggle also unchecks it; enabling it leaves the checked state as it was.
 */
fun DetailsSwitchView.updateToggle(isDisabled: Boolean){
    if(isDisabled) {
        isChecked = false
    }
    isToggleEnabled = !isDisabled
}

/**
 * Negative values such as MATCH_PARENT or WRAP_CONTENT are never animated and are applied at once.
 * Other heights either animate from the current measured height over 300 ms or are set directly.
 */
fun View.updateHeight(newHeight: Int, isAnimated: Boolean) {
    if (newHeight < 0) {
        val params = layoutParams
        params.height = newHeight
        layoutParams = params
        return
    }

    if (isAnimated) {
        ViewAnimator.animate(this).height(height.toFloat(), newHeight.toFloat()).duration(300).start()
    } else {
        val params = layoutParams
        params.height = newHeight
        layoutParams = params
    }

}

/**
 * Existing tabs are removed first. Each new tab carries its category as its tag, so selection
 * handlers can read it back.
 */
fun TabLayout.addShopCategoriesTabs(items: List<ShopCategoryType>) {
    removeAllTabs()
    items.forEach { category ->
        addTab(newTab().setText(category.title).setTag(category))
    }
}

/**
 * A position out of range is ignored, because getTabAt returns null for it.
 */
fun TabLayout.selectTab(position: Int) {
    getTabAt(position)?.select()
}

/**
 * A null receiver does nothing. Checked with animation rewinds to the first frame and plays
 * forward. Checked without animation jumps to the last frame. Unchecked pauses on the first frame.
 */
fun LottieAnimationView?.setupIcon(isChecked: Boolean, animated: Boolean) {
    if (this == null) return
    if (isChecked) {
        if (animated) {
            progress = 0f
            resumeAnimation()
        } else {
            pauseAnimation()
            progress = 1f
        }
    } else {
        pauseAnimation()
        progress = 0f
    }
}
