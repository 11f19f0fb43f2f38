// Stand-in for the VPN engine (app.vpn.core), see ../VpnRepository.kt.
package app.vpn.core.state

enum class VpnState {
    Idle, Connecting, Connected, Stopping, Stopped;

    val isConnected: Boolean
        get() = this == Connected
}
