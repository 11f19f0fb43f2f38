/*
 * Posts whether a set of runtime permissions is granted. It posts true at once when all of them
 * are already held; otherwise it asks the system, and the activity's result callback must pass the
 * answer to onPermissionsResult.
 */
package app.util

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData

/**
 * Holds whether the last requested permissions are granted.
 */
class PermissionLiveData : LiveData<Boolean>() {

    fun requestPermissionsIfNeeded(activity: Activity, permissions: Array<String>, requestCode: Int) {
        if (permissions.all { ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED }) {
            postValue(true)
        } else {
            // Nothing is posted on this path, so observers get no value until onPermissionsResult
            // is called.
            ActivityCompat.requestPermissions(activity, permissions, requestCode)
        }
    }

    /**
     * Posts false for an empty (cancelled) request or when the counts differ, and true only if
     * every result is PERMISSION_GRANTED.
     */
    fun onPermissionsResult(permissions: Array<out String>, grantResults: IntArray, activity: Activity) {
        postValue(permissions.isNotEmpty() && grantResults.size == permissions.size &&
                grantResults.all { it == PackageManager.PERMISSION_GRANTED })
    }
}
