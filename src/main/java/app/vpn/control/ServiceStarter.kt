/*
 * Starts the VPN service. In vpn mode it first runs prepareVpn on the main thread, then loads the
 * saved config text and hands it to the service in a start intent.
 */
package app.vpn.control

import android.content.Intent
import android.util.Log
import com.tecclub.flutter_singbox.bg.VPNService
import config.SimpleConfigManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import launcher.PrepareLauncher
import settings.Settings

internal suspend fun SingboxPlugin.launchService(prepareLauncher: PrepareLauncher) {
    Log.e("FlutterSingboxPlugin", "Starting service in IO coroutine")

    if (Settings.serviceMode == "vpn") {
        Log.e("FlutterSingboxPlugin", "Service mode is VPN, checking if prepare is needed")
        val prepared = withContext(Dispatchers.Main) {
            prepareVpn(prepareLauncher)
        }
        // A true result from prepareVpn ends the launch with nothing started; only false lets it
        // go on to load the config.
        if (prepared) {
            Log.e("FlutterSingboxPlugin", "VPN prepare returned true, exiting launch")
            return
        }
        Log.e("FlutterSingboxPlugin", "VPN prepare returned false, continuing")
    }

    // Load config from the simple config manager
    val content = SimpleConfigManager.loadConfig()
    Log.e("FlutterSingboxPlugin", "Loaded config from SimpleConfigManager, length: ${content.length}")

    val intent = Intent(context, VPNService::class.java).apply {
        action = "io.nekohasekai.sfa.ACTION_START"
        // The whole config text travels as an intent extra, and the service is started back on the
        // main thread.
        putExtra("config_content", content)
    }
    Log.e("FlutterSingboxPlugin", "Created intent with ACTION_START and config extra")

    withContext(Dispatchers.Main) {
        startVpnService(intent)
    }
}
