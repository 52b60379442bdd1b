package co.dorvobex

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.util.concurrent.CopyOnWriteArrayList

internal interface LogSink {
    suspend fun sendLog(logRecord: LogRecord)
}

internal object Logger {
    val sinks = CopyOnWriteArrayList<LogSink>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun d(message: String) = log(LogRecord(LogLevel.DEBUG, message))

    fun i(message: String) = log(LogRecord(LogLevel.INFO, message))

    // Each sink gets the record in a coroutine of its own: Logger.i is called while a sender
    // holds its mutex.
    private fun log(record: LogRecord) {
        sinks.forEach { sink -> scope.launch { sink.sendLog(record) } }
    }
}
