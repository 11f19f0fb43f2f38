/*
 * Shows a non-cancelable loading dialog whose TextLoadingView progress cycles from 0 to 100 once
 * per second until it is dismissed. setMessage takes effect only if called before the view is
 * created, since the text is applied in onViewCreated.
 */
package app.ui.dialog

import android.animation.ValueAnimator
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.fragment.app.DialogFragment

import com.syrato.freelanguage.R
import com.syrato.freelanguage.view.TextLoadingView

class LoadingDialog : DialogFragment() {
    private lateinit var loadingView: TextLoadingView
    private var animator: ValueAnimator? = null
    private var message = "Translating…"

    override fun onStart() {
        super.onStart()
        // Clearing the decor background leaves only the inflated layout visible.
        dialog?.window?.decorView?.background = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        isCancelable = false
        loadingView = view.findViewById(R.id.loading)
        loadingView.setText(message)
        // Cancels any animator left from an earlier view creation so only one drives loadingView.
        animator?.cancel()
        animator = ValueAnimator.ofInt(0, 100).apply {
            interpolator = AccelerateDecelerateInterpolator()
            repeatCount = ValueAnimator.INFINITE
            duration = 1000
            addUpdateListener {
                loadingView.setProgress(it.animatedValue as Int)
            }
            start()
        }
    }

    fun setMessage(msg: String) {
        message = msg
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        animator?.cancel()
        // After the animation stops, progress is set to 100 so the view ends full rather than
        // mid-cycle.
        loadingView.setProgress(100)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.dialog_loading, container, false)
    }
}
