/*
 * Receives show results from a full-screen ad; overriding onShown is optional.
 */
package ad.fullscreen

abstract class FullScreenAdListener {
    open fun onShown() {}

    abstract fun onShowFailed(code: Int, message: String)

    abstract fun onDismissed()
}
