/*
 * Sends real records through a RemoteLogSender to the server at LOG_SERVER_URL with an INFO
 * minimum: one error with recent logs attached, one stored warning, then a flush of stored logs.
 */
package co.dorvobex

import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        val sender = RemoteLogSender(
            RemoteLoggerDataSource(System.getenv("LOG_SERVER_URL")),
            ContextProvider(context), RemoteLoggerStorage(context), SettingsRepository(Settings(LogLevel.INFO))
        )
        // Registering the sender as a Logger sink lets records logged through Logger reach it too.
        Logger.sinks.add(sender)
        sender.sendLog(LogRecord(LogLevel.ERROR, "Checkout failed", "IllegalStateException: empty cart", attachRecentLogs = true))
        sender.saveLog(LogRecord(LogLevel.WARNING, "Slow response: 4200ms"))
        sender.sendSavedLogs()
    }
}
