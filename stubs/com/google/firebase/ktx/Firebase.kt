// Stand-in for Firebase's Kotlin entry point (see remoteconfig/FirebaseRemoteConfig.kt).
package com.google.firebase.ktx

object Firebase
