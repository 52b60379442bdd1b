/*
 * Keeps stored logs, recent messages, level events and a silence start in a private
 * SharedPreferences file, each list as a JSON string. Every list change runs through change, which
 * reads, transforms and writes back under one lock.
 */
package co.dorvobex

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

internal class RecentLogsUpdate(val record: LogRecord)

internal class LevelEventsUpdate(val record: LogRecord, val now: Long)

internal data class LevelEvent(val level: LogLevel, val timestamp: Long)

/** Stores logs and counters as JSON in SharedPreferences; each change is one atomic step. */
internal class RemoteLoggerStorage(context: Context) {
    private val prefs = context.getSharedPreferences("remote_logger", Context.MODE_PRIVATE)
    private val gson = Gson()

    /**
     * A missing key reads as an empty list; reified T lets TypeToken keep the element type for
     * Gson.
     */
    private inline fun <reified T> read(key: String): List<T> =
        prefs.getString(key, null)?.let { gson.fromJson(it, object : TypeToken<List<T>>() {}) } ?: emptyList()

    /**
     * Locking on the instance stops two threads from interleaving read and write and losing an
     * entry; apply updates the in-memory preferences at once and saves to disk later.
     */
    private inline fun <reified T> change(key: String, block: (List<T>) -> List<T>): List<T> =
        synchronized(this) {
            block(read(key)).also { prefs.edit().putString(key, gson.toJson(it)).apply() }
        }

    /**
     * Keeps the newest entries, so with limit 2, adding a, b and c leaves b and c.
     */
    fun saveLog(log: StoredLog, limit: Long) = change<StoredLog>(LOGS) { (it + log).takeLast(limit.toInt()) }

    fun loadLogs(): List<StoredLog> = read(LOGS)

    fun removeLogs(ids: Set<String>) = change<StoredLog>(LOGS) { logs -> logs.filter { it.id !in ids } }

    fun saveSilenceStart(time: Long) = prefs.edit().putLong(SILENCE, time).apply()

    /**
     * Null means no silence start has ever been saved.
     */
    fun silenceStart(): Long? = if (prefs.contains(SILENCE)) prefs.getLong(SILENCE, 0) else null

    fun update(update: RecentLogsUpdate): List<String> =
        change<String>(RECENT) { (it + update.record.message).takeLast(RECENT_LOGS_SIZE) }

    /**
     * Keeps only events strictly newer than now minus the silence period, the new event included.
     */
    fun update(update: LevelEventsUpdate): List<LevelEvent> = change<LevelEvent>(EVENTS) { events ->
        (events + LevelEvent(update.record.level, update.now))
            .filter { it.timestamp > update.now - RemoteLogSender.SILENCE_PERIOD_MILLIS }
    }

    private companion object {
        const val LOGS = "logs"
        const val SILENCE = "silence_until"
        const val RECENT = "recent_logs"
        const val EVENTS = "level_events"
        const val RECENT_LOGS_SIZE = 20
    }
}
