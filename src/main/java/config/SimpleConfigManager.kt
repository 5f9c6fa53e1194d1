package config

import java.io.File

/** Reads the config that the host app saved as config.json in the app's files folder. */
object SimpleConfigManager {
    lateinit var filesDir: File

    /**
     * A missing file gives an empty string; filesDir must be set first.
     */
    fun loadConfig(): String = File(filesDir, "config.json").takeIf { it.exists() }?.readText() ?: ""
}
