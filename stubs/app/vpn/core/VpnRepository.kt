// Stand-in for the VPN engine (app.vpn.core), which is not to be had here: a plain stand-in, since
// no tunnel can run on this machine. It keeps the server to use, the engine's state and a count of
// the connections that succeeded and failed. Starting the service moves the state to Connecting,
// and to Connected once a server is saved; stopping it moves Stopping -> Stopped. Each change is
// reported to the connected listeners.
package app.vpn.core

import app.vpn.core.profile.ServerInfo
import app.vpn.core.service.VpnServiceConnection
import app.vpn.core.state.VpnState

object VpnRepository {
    var server: ServerInfo? = null
        private set
    var state = VpnState.Idle
        private set
    var successes = 0
        private set
    var failures = 0
        private set
    internal val listeners = mutableSetOf<VpnServiceConnection.Listener>()

    fun saveServer(info: ServerInfo) {
        server = info
        if (state == VpnState.Connecting) moveTo(VpnState.Connected)
    }

    /** Brings the tunnel up with the saved server, or with the next one saved. */
    fun startService() {
        moveTo(VpnState.Connecting)
        if (server != null) moveTo(VpnState.Connected)
    }

    /** Takes the tunnel down. */
    fun stopService() {
        moveTo(VpnState.Stopping)
        moveTo(VpnState.Stopped)
    }

    fun recordSuccess() {
        successes++
    }

    fun recordFailure() {
        failures++
    }

    private fun moveTo(newState: VpnState) {
        state = newState
        val profile = server?.toString()
        synchronized(listeners) { listeners.toList() }.forEach { it.onStateChanged(newState, profile, null) }
    }
}
