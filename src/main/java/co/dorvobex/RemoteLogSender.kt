/*
 * Decides whether each log record may be sent, then sends it at once or stores it for a later
 * batch upload. Both sendLog and saveLog first pass through tryAcquireLogSlot, which applies a
 * silence window, a minimum level and per-level rate limits under a shared mutex. It then builds a
 * truncated StoredLog. A failed immediate send falls back to storage, and sendSavedLogs later
 * drains that storage in batches of 30, each tagged with device and app build information.
 */
package co.dorvobex

import android.os.Build
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.UUID
import java.util.concurrent.TimeUnit

internal class RemoteLogSender(
    private val dataSource: RemoteLoggerDataSource,
    private val contextProvider: ContextProvider,
    private val storage: RemoteLoggerStorage,
    private val settingsRepository: SettingsRepository
) : LogSink {

    /**
     * Uses the configured silenceSeconds when present, so 60 gives 60000 ms; otherwise it falls
     * back to one day, which is 86400000 ms.
     */
    private suspend fun getRetryIntervalMillis(): Long {
        val limits = settingsRepository.get()?.logRateLimits
        val intervalSeconds = limits?.silenceSeconds
        return if (intervalSeconds != null && limits != null) {
            TimeUnit.SECONDS.toMillis(intervalSeconds.toLong())
        } else {
            TimeUnit.DAYS.toMillis(1)
        }
    }

    // Maximum number of logs of the given level allowed before going silent
    private suspend fun getRateLimit(level: LogLevel): Long {
        val limits = settingsRepository.get()?.logRateLimits
        // The branch is chosen by the enum ordinal: ordinal 2 falls back to 30, ordinal 3 to 500,
        // and every other level to 20 when no limit is configured.
        return when (level.ordinal) {
            2 -> limits?.mediumLimit ?: 30L
            3 -> limits?.highLimit ?: 500L
            else -> limits?.defaultLimit ?: 20L
        }
    }

    private suspend fun getLogsLimit(): Long =
        settingsRepository.get()?.logsLimit ?: 1000L

    /**
     * Zero when no silence was ever saved, so the silence check in tryAcquireLogSlot passes.
     */
    private suspend fun getSilenceStart(): Long = storage.silenceStart() ?: 0L

    private suspend fun getMinLogLevel(): LogLevel =
        settingsRepository.get()?.logLevel ?: LogLevel.NONE

    private suspend fun pruneLogsBelowLevel() {
        val logs = storage.loadLogs() ?: return
        val level = getMinLogLevel()
        // Logs whose level orders after the minimum are removed from storage. All others are
        // kept.
        storage.removeLogs(logs.filter { it.level > level }.map { it.id }.toSet())
    }

    /**
     * Makes the silence check, the recent and per-level updates and the saving of a silence start
     * one unit, so concurrent callers cannot both pass a limit.
     */
    private val mutex = Mutex()

    private suspend fun tryAcquireLogSlot(logRecord: LogRecord): StoredLog? = mutex.withLock {
        val retryInterval = getRetryIntervalMillis()
        // Records with this text skip both the silence window and the per-level count, so the
        // notice logged below is not itself blocked.
        val isGlobalRateLimit = logRecord.message.contains("Log rate limit exceeded for level")
        // Stay silent for the configured period after the rate limit was hit
        if (!isGlobalRateLimit && getSilenceStart() + retryInterval > System.currentTimeMillis()) {
            // For example, with silence saved at 1000000 and an interval of 60000, records before
            // 1060000 are dropped.
            return@withLock null
        }

        // Runs before the level check, so filtered-out records still reach this update.
        val recentLogs = storage.update(RecentLogsUpdate(logRecord))
        if (logRecord.level > getMinLogLevel()) {
            return@withLock null
        }

        if (!isGlobalRateLimit) {
            val levelEvents = storage.update(LevelEventsUpdate(logRecord, System.currentTimeMillis()))
            val logsSentWithSameLevel: Int = levelEvents
                ?.count { it.level == logRecord.level } ?: 0

            val backoff = getRateLimit(logRecord.level)
            // Once the stored events with this level reach the limit, for example 30 against a
            // limit of 30, the silence window starts now.
            if (logsSentWithSameLevel >= backoff) {
                storage.saveSilenceStart(System.currentTimeMillis())
                Logger.i("Log rate limit exceeded for level ${logRecord.level.label}. Going silent for ${retryInterval}ms")
                return@withLock null
            }
        }

        // The message is cut to 200 characters and details to 3000, and each slot gets a fresh
        // random id.
        return@withLock StoredLog(
            UUID.randomUUID().toString(),
            logRecord.level,
            logRecord.message.take(200),
            logRecord.details?.take(3000),
            logRecord.timestamp,
            logRecord.extras,
            if (logRecord.attachRecentLogs) recentLogs else null,
        )
    }

    override suspend fun sendLog(logRecord: LogRecord) {
        val storedLog = tryAcquireLogSlot(logRecord) ?: return
        // Any exception from the context, the package lookup or the send is caught here instead of
        // reaching the caller.
        val result = runCatching {
            val logs = listOf(storedLog)
            val context = contextProvider.get()
            val packageInfo = PackageInfoUtils.get(context.packageManager, context.packageName)
            val logPayload = LogPayload(
                logs = logs,
                device = Build.MANUFACTURER,
                model = Build.MODEL,
                version = Build.VERSION.SDK_INT,
                build = packageInfo.versionCode
            )
            dataSource.send(logPayload)
        }

        if (result.isSuccess) {
            return
        }
        // Keep the log to retry later
        storage.saveLog(storedLog, getLogsLimit())
    }

    /**
     * Same gating as sendLog, but the log is only stored, capped by the logs limit, which defaults
     * to 1000.
     */
    suspend fun saveLog(logRecord: LogRecord) {
        val storedLog = tryAcquireLogSlot(logRecord) ?: return
        storage.saveLog(storedLog, getLogsLimit())
    }

    suspend fun sendSavedLogs() {
        pruneLogsBelowLevel()
        val minLevel = getMinLogLevel()
        var pending = 0
        var count = 0

        val result = runCatching {
            // Send stored logs in batches until a batch is not full
            while (true) {
                // Storage is reloaded on each pass because sent chunks are removed. For example,
                // 65 eligible logs go out as 30, 30 and 5.
                val logs = storage.loadLogs()?.filter { it.level <= minLevel }
                pending = logs?.size ?: 0
                if (pending == 0 || logs == null) {
                    break
                }
                val chunk = logs.take(30)
                val context = contextProvider.get()
                val packageInfo = PackageInfoUtils.get(context.packageManager, context.packageName)
                val payload = LogPayload(
                    logs = chunk,
                    device = Build.MANUFACTURER,
                    model = Build.MODEL,
                    version = Build.VERSION.SDK_INT,
                    build = packageInfo.versionCode
                )

                dataSource.send(payload)
                count += chunk.size
                storage.removeLogs(chunk.map { it.id }.toSet())
                // With exactly 60 logs, the third pass loads none and stops at the empty check
                // instead.
                if (chunk.size != 30) {
                    break
                }
            }
        }

        // On failure, pending is the size of the last loaded list, which still includes the chunk
        // that failed.
        Logger.d(if (result.isSuccess) "sendSavedLogs success. sent $count/$count logs" else "sendSavedLogs failure. sent $count/${count + pending}")
    }

    companion object {
        val SILENCE_PERIOD_MILLIS = TimeUnit.HOURS.toMillis(1)
    }
}
