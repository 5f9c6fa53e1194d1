/*
 * Checks on the IO dispatcher whether the VPN service is running and sets the shared state to
 * Started or Stopped. When the service is running, it reconnects any unbound controllers. It then
 * pushes the result out through setState.
 */
package app.vpn.control

import android.app.ActivityManager
import android.content.Context
import android.util.Log
import com.tecclub.flutter_singbox.bg.VPNService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import status.VpnState

internal suspend fun SingboxPlugin.sendInitialStatus() {
    val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val isRunning = withContext(Dispatchers.IO) {
        am.isServiceRunning(VPNService::class.java)
    }
    if (isRunning) {
        state.value = VpnState.Started
        if (!vpnController().binder.isBound()) {
            vpnController().connect()
        }
        val deferred = deferredService
        // The service controller is bound only when a deferred service handle exists, and that
        // handle is read into a local first.
        if (deferred != null && !serviceController().binder.isBound()) {
            serviceController().connect()
        }
    } else {
        state.value = VpnState.Stopped
    }
    Log.e("FlutterSingboxPlugin", "Sending initial status: ${state.value}")
    setState(state.value)
}
