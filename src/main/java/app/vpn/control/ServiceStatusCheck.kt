/*
 * Resyncs the shared state with whether the VPN service is running, and unlike the other status
 * checks it unbinds both controllers when the service is not running. Failures are logged and
 * swallowed, so setState is skipped if anything throws.
 */
package app.vpn.control

import android.app.ActivityManager
import android.content.Context
import android.util.Log
import com.tecclub.flutter_singbox.bg.VPNService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import status.VpnState

internal suspend fun SingboxPlugin.checkServiceStatus() {
    try {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val isRunning = withContext(Dispatchers.IO) {
            am.isServiceRunning(VPNService::class.java)
        }

        Log.e("FlutterSingboxPlugin", "VPN service running check: $isRunning")
        if (isRunning) {
            state.value = VpnState.Started
            if (!vpnController().binder.isBound()) {
                vpnController().connect()
            }
            val deferred = deferredService
            // The service controller connects only when deferredService is non-null and its binder
            // is not already bound, so repeated checks do not bind it twice.
            if (deferred != null && !serviceController().binder.isBound()) {
                serviceController().connect()
            }
        } else {
            state.value = VpnState.Stopped
            vpnController().disconnect()
            serviceController().disconnect()
        }
        setState(state.value)
    } catch (e: Exception) {
        Log.e("FlutterSingboxPlugin", "Error checking service status: ${e.message}")
    }
}
