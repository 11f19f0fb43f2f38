// Stand-in for the VPN engine (app.vpn.core), see ../VpnRepository.kt.
package app.vpn.core.profile

class ServerInfo {
    var name = ""
    var ip = ""
    var port = 0
    var method = ""
    var password = ""

    override fun toString() = "$name $ip:$port ($method)"
}
