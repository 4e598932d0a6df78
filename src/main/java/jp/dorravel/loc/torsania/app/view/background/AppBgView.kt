/*
 * Background layout that inflates four ImageViews and slides each sideways forever at a constant
 * speed. The back and front layers each get a pair of animations, one moving from 0 to +1 of the
 * image's own width and the other from -0.99 to 0. The front pair takes 20 s per cycle and the
 * back pair takes 25 s. Construction builds all four animations, attaches them in initViews and
 * then starts them; startAnimations and stopAnimations resume or pause all four together.
 */
package jp.dorravel.loc.torsania.app.view.background

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout

import jp.dorravel.loc.torsania.R
import jp.dorravel.loc.torsania.app.util.AppTranslateAnimation

class AppBgView(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs) {
    val backViewAnimation1: AppTranslateAnimation
    val backViewAnimation2: AppTranslateAnimation
    val frontViewAnimation1: AppTranslateAnimation
    val frontViewAnimation2: AppTranslateAnimation

    /**
     * The animations must exist before initViews attaches them to the inflated views.
     */
    init {
        backViewAnimation1 = createAnimation(0f, 1f, 25000)
        backViewAnimation2 = createAnimation(-0.99f, 0f, 25000)
        frontViewAnimation1 = createAnimation(0f, 1f, 20000)
        frontViewAnimation2 = createAnimation(-0.99f, 0f, 20000)
        initViews()
        startAnimations()
    }

    fun initViews() {
        LayoutInflater.from(context).inflate(R.layout.layout_appbgview, this)
        findViewById<ImageView>(R.id.back_view_1).animation = backViewAnimation1
        findViewById<ImageView>(R.id.back_view_2).animation = backViewAnimation2
        findViewById<ImageView>(R.id.front_view_1).animation = frontViewAnimation1
        findViewById<ImageView>(R.id.front_view_2).animation = frontViewAnimation2
    }

    fun startAnimations() {
        backViewAnimation1.resume()
        backViewAnimation2.resume()
        frontViewAnimation1.resume()
        frontViewAnimation2.resume()
    }

    fun stopAnimations() {
        backViewAnimation1.pause()
        backViewAnimation2.pause()
        frontViewAnimation1.pause()
        frontViewAnimation2.pause()
    }

    /**
     * Moves along X only, from start to end multiplied by the view's own width, over duration
     * milliseconds; Y stays at 0.
     */
    fun createAnimation(start: Float, end: Float, duration: Int): AppTranslateAnimation {
        val animation = AppTranslateAnimation(
                Animation.RELATIVE_TO_SELF, start,
                Animation.RELATIVE_TO_SELF, end,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f)
        animation.duration = duration.toLong()
        animation.interpolator = LinearInterpolator()
        animation.isFillEnabled = true
        animation.repeatCount = Animation.INFINITE
        return animation
    }
}
