/*
 * Asks for RECORD_AUDIO on behalf of a Flutter plugin and reports the answer through a
 * ResultCallback. setActivity must supply the current activity first; without one the request
 * fails at once. If the permission is already held, the callback fires immediately. Otherwise the
 * callback is stored until onRequestPermissionsResult arrives with the matching request code.
 */
package permission

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import io.flutter.plugin.common.PluginRegistry

class MicPermissionHelper : PluginRegistry.RequestPermissionsResultListener {

    private var pendingCallback: ResultCallback? = null
    private var activity: Activity? = null

    fun setActivity(activity: Activity?) {
        this.activity = activity
    }

    fun requestMicPermission(resultCallback: ResultCallback) {
        val act = activity ?: run {
            resultCallback.onResult(false)
            return
        }

        if (hasMicPermission(act)) {
            resultCallback.onResult(true)
        } else {
            // Only one callback is held; a second request before the answer replaces the first,
            // which then never hears back.
            pendingCallback = resultCallback
            ActivityCompat.requestPermissions(
                act,
                arrayOf(Manifest.permission.RECORD_AUDIO),
                REQUEST_CODE
            )
        }
    }

    fun hasMicPermission(activity: Activity): Boolean {
        return ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ): Boolean {
        if (requestCode == REQUEST_CODE) {
            pendingCallback?.let {
                // An empty result array counts as denied; only the first entry is checked because
                // a single permission is requested.
                val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
                it.onResult(granted)
                pendingCallback = null
                return true
            }
        }
        // Returns false for other request codes or when nothing is pending, leaving the result to
        // other listeners.
        return false
    }

    companion object {
        private const val REQUEST_CODE = 1001
    }
}
