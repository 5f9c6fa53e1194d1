/*
 * Builds the proxy core from the start Intent's config text and closes it when destroyed; a failed
 * build broadcasts the startup error and stops the service.
 */
package com.tecclub.flutter_singbox.bg

import android.content.Intent
import android.net.VpnService
import android.os.Binder
import core.ProxyCore

/** Runs the proxy core with the config text that the start Intent carries. */
class VPNService : VpnService() {
    private var core: ProxyCore? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            core = ProxyCore(intent?.getStringExtra("config_content") ?: "")
        } catch (e: Exception) {
            sendBroadcast(Intent(ACTION_STARTUP_ERROR).setPackage(packageName))
            stopSelf()
        }
        return START_NOT_STICKY
    }

    /**
     * Plain binds get a bare Binder so the plugin's bindService can connect.
     */
    override fun onBind(intent: Intent) = super.onBind(intent) ?: Binder()

    override fun onDestroy() {
        core?.close()
        core = null
    }

    companion object {
        const val ACTION_STARTUP_ERROR = "com.tecclub.flutter_singbox.STARTUP_ERROR"
    }
}
