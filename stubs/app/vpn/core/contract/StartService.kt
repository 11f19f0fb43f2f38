// Stand-in for the VPN engine's start contract (app.vpn.core), see ../VpnRepository.kt. It asks
// Android for VPN consent through VpnService.prepare; the result false means go ahead.
package app.vpn.core.contract

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.VpnService
import androidx.activity.result.contract.ActivityResultContract

class StartService : ActivityResultContract<Void?, Boolean>() {
    override fun getSynchronousResult(context: Context, input: Void?): SynchronousResult<Boolean>? =
        if (VpnService.prepare(context) == null) SynchronousResult(false) else null

    override fun createIntent(context: Context, input: Void?): Intent = VpnService.prepare(context)!!

    override fun parseResult(resultCode: Int, intent: Intent?) = resultCode != Activity.RESULT_OK
}
