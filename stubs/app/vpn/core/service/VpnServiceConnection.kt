// Stand-in for the VPN engine's service connection (app.vpn.core), see ../VpnRepository.kt.
package app.vpn.core.service

import android.app.Activity
import app.vpn.core.VpnRepository
import app.vpn.core.state.VpnState

/** The engine's binder: its state as the ordinal of VpnState. */
class VpnServiceBinder internal constructor() {
    fun getState(): Int = VpnRepository.state.ordinal
}

class VpnServiceConnection(private val listenForDeath: Boolean) {
    interface Listener {
        fun onServiceConnected(service: VpnServiceBinder)
        fun onServiceDisconnected()
        fun onBinderDied()
        fun onStateChanged(state: VpnState, profile: String?, error: String?)
    }

    private var listener: Listener? = null

    fun connect(activity: Activity, listener: Listener) {
        this.listener = listener
        synchronized(VpnRepository.listeners) { VpnRepository.listeners.add(listener) }
        listener.onServiceConnected(VpnServiceBinder())
    }

    /** Unbinds: the listener hears no more; as with Android's unbindService, no disconnect is reported. */
    fun disconnect(activity: Activity) {
        val listener = listener ?: return
        synchronized(VpnRepository.listeners) { VpnRepository.listeners.remove(listener) }
        this.listener = null
    }
}
