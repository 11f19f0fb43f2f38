// Stand-in for the Pangle SDK's ad activities (see ../TTAdSdk.kt); the stand-in never starts them.
package com.bytedance.sdk.openadsdk.activity

import android.app.Activity

open class TTBaseVideoActivity : Activity()

class TTFullScreenVideoActivity : TTBaseVideoActivity()
