/*
 * Defines the records a log passes through: a LogRecord as logged, a StoredLog kept on the device,
 * and a LogPayload uploaded with device data. Settings and LogRateLimits hold optional limits
 * where null means unset. SettingsRepository and ContextProvider only return the value they were
 * built with.
 */
package co.dorvobex

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager

/**
 * Levels are declared from NONE up to DEBUG, the most verbose.
 */
internal enum class LogLevel(val label: String) {
    NONE("none"), ERROR("error"), WARNING("warning"), INFO("info"), DEBUG("debug")
}

/**
 * The timestamp defaults to the moment the record is built, not when it is sent.
 */
internal data class LogRecord(
    val level: LogLevel,
    val message: String,
    val details: String? = null,
    val timestamp: Long = System.currentTimeMillis(),
    val extras: Map<String, String>? = null,
    val attachRecentLogs: Boolean = false
)

internal data class StoredLog(
    val id: String, val level: LogLevel, val message: String, val details: String?, val timestamp: Long,
    val extras: Map<String, String>?, val recentLogs: List<String>?
)

internal data class LogPayload(val logs: List<StoredLog>, val device: String, val model: String, val version: Int, val build: Int)

internal data class LogRateLimits(
    val silenceSeconds: Int? = null, val defaultLimit: Long? = null, val mediumLimit: Long? = null, val highLimit: Long? = null
)

/**
 * Every field defaults to null; the tests show that a sender whose settings have no logLevel posts
 * nothing.
 */
internal data class Settings(val logLevel: LogLevel? = null, val logsLimit: Long? = null, val logRateLimits: LogRateLimits? = null)

internal class SettingsRepository(private val settings: Settings?) {
    suspend fun get(): Settings? = settings
}

internal class ContextProvider(private val context: Context) {
    fun get(): Context = context
}

internal object PackageInfoUtils {
    /**
     * Flags 0 asks for the basic package data only.
     */
    fun get(packageManager: PackageManager, packageName: String): PackageInfo =
        packageManager.getPackageInfo(packageName, 0)
}
