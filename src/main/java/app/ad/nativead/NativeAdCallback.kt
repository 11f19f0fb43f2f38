/*
 * Receives native ad events. onDismiss is optional; subclasses must implement the other three.
 */
package app.ad.nativead

abstract class NativeAdCallback {

    abstract fun onShown()
    abstract fun onClick()
    abstract fun onError(errorCode: Int, message: String)
    open fun onDismiss() {}

}
