// Stand-in for the VPN engine (app.vpn.core), which is not to be had here: a plain stand-in, since
// no tunnel can run on this machine. It keeps the server to use and the engine's state; bringing
// the tunnel up moves the state Connecting -> Connected, taking it down Stopping -> Stopped, and
// each change is reported to the connected listeners.
package app.vpn.core

import app.vpn.core.profile.ServerInfo
import app.vpn.core.service.VpnServiceConnection
import app.vpn.core.state.VpnState

object VpnRepository {
    var server: ServerInfo? = null
        private set
    var state = VpnState.Idle
        private set
    internal val listeners = mutableSetOf<VpnServiceConnection.Listener>()

    fun saveServer(info: ServerInfo) {
        server = info
    }

    /** Brings the tunnel up with the saved server. */
    fun recordSuccess() {
        val profile = server?.toString()
        moveTo(VpnState.Connecting, profile, null)
        if (server == null) moveTo(VpnState.Stopped, null, "No server saved") else moveTo(VpnState.Connected, profile, null)
    }

    /** Takes the tunnel down. */
    fun recordFailure() {
        val profile = server?.toString()
        moveTo(VpnState.Stopping, profile, null)
        moveTo(VpnState.Stopped, profile, null)
    }

    private fun moveTo(newState: VpnState, profile: String?, error: String?) {
        state = newState
        synchronized(listeners) { listeners.toList() }.forEach { it.onStateChanged(newState, profile, error) }
    }
}
