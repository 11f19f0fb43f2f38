/*
 * Gives every screen the same start-up. On creation it rescales the display metrics, then sets up
 * the status bar through ImmersionBar: either hidden, or white with dark icons, keyboard handling
 * and a keyboard listener. Subclasses steer this through three open hooks. isImmersionEnabled can
 * skip the bar setup entirely, shouldHideStatusBar picks the hidden variant, and
 * handleKeyboardVisibility receives keyboard changes forwarded by onKeyboardChange.
 */
package com.syrato.freelanguage.ui

import android.content.Context
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.syrato.freelanguage.R
import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ImmersionBar
import com.gyf.immersionbar.OnKeyboardListener

open class BaseActivity : AppCompatActivity(), OnKeyboardListener {

    private var toast: Toast? = null

    fun toastMessage(message: String, duration: Int = Toast.LENGTH_LONG) {
        if (toast == null) {
            // One Toast is kept and reused; later calls only change its duration and text.
            toast = Toast.makeText(baseContext, message, duration)
        } else {
            toast?.duration = duration
            toast?.setText(message)
        }
        toast?.show()
    }
    fun hideKeyboard(view: View) {
        val inputMethodManager =
            getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Flag 0 puts no condition on the hide request; the view only supplies the window token.
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }


    // Scales the display density so that the screen height maps to 780 units
    fun applyDisplayScaling() {
        // The DisplayMetrics object returned by resources is edited in place rather than replaced.
        val displayMetrics = resources.displayMetrics
        val currentHeight = displayMetrics.heightPixels
        val referenceHeight = 780f

        // Example: a screen 2340 pixels tall gives 2340 / 780 = 3.0, so density becomes 3.0 and
        // densityDpi becomes 160 * 3 = 480.
        val scalingFactor = currentHeight / referenceHeight
        displayMetrics.density = scalingFactor
        displayMetrics.scaledDensity = scalingFactor
        displayMetrics.densityDpi = (DisplayMetrics.DENSITY_DEFAULT * scalingFactor).toInt()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scaling runs before subclasses call setContentView after super.onCreate returns, so
        // their inflated views use the new density.
        applyDisplayScaling()

        // Returning false skips both branches, so no keyboard listener is set and
        // handleKeyboardVisibility is never called.
        if (!isImmersionEnabled()) return

        if (shouldHideStatusBar()) {
            ImmersionBar.with(this)
                .hideBar(BarHide.FLAG_HIDE_BAR)
                .init()
        } else {
            // Default immersion setup
            ImmersionBar.with(this)
                .statusBarColor(R.color.white)
                .statusBarDarkFont(true, 0.2f)
                .fitsSystemWindows(true)
                .keyboardEnable(true)
                .setOnKeyboardListener(this)
                .init()
        }

    }

    open fun shouldHideStatusBar(): Boolean {
        return false
    }

    open fun handleKeyboardVisibility(visible: Boolean) {
    }


    /**
     * Only the visibility flag is forwarded; the keyboard height is dropped.
     */
    override fun onKeyboardChange(visible: Boolean, height: Int) {
        handleKeyboardVisibility(visible)
    }

    open fun isImmersionEnabled(): Boolean {
        return true
    }

}
