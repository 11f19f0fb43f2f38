// Stand-in for the VPN engine's start contract (app.vpn.core), see ../VpnRepository.kt. It asks
// Android for VPN consent through VpnService.prepare and, once it is given, starts the engine's
// service; the result false means it was started.
package app.vpn.core.contract

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.VpnService
import androidx.activity.result.contract.ActivityResultContract
import app.vpn.core.VpnRepository

class StartService : ActivityResultContract<Void?, Boolean>() {
    override fun getSynchronousResult(context: Context, input: Void?): SynchronousResult<Boolean>? =
        if (VpnService.prepare(context) == null) SynchronousResult(parseResult(Activity.RESULT_OK, null)) else null

    override fun createIntent(context: Context, input: Void?): Intent = VpnService.prepare(context)!!

    override fun parseResult(resultCode: Int, intent: Intent?): Boolean {
        if (resultCode != Activity.RESULT_OK) return true
        VpnRepository.startService()
        return false
    }
}
