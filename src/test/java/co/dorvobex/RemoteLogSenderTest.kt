/*
 * Drives RemoteLogSender against an in-process HTTP server on a loopback port, decoding each
 * captured body as a LogPayload. All senders in a test share one storage, and the mutable status
 * field sets every reply, so changing it makes later uploads fail or succeed. The cases cover
 * cutting long fields, level filtering, storing after failed posts, the stored-log limit, batching
 * of saved logs, rate-limit silence and attached recent logs.
 */
package co.dorvobex

import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class RemoteLogSenderTest {
    private val bodies = LinkedBlockingQueue<String>()
    private var status = 200
    /**
     * Port 0 takes a free port; each request body is queued and answered with the current status
     * and an empty body.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") {
            bodies.add(it.requestBody.readBytes().decodeToString())
            it.sendResponseHeaders(status, -1)
            it.close()
        }
        start()
    }
    private val storage = RemoteLoggerStorage(RuntimeEnvironment.getApplication())

    private fun sender(settings: Settings) = RemoteLogSender(
        RemoteLoggerDataSource("http://127.0.0.1:${server.address.port}/"),
        ContextProvider(RuntimeEnvironment.getApplication()), storage, SettingsRepository(settings)
    )

    /**
     * Waits up to five seconds for one request; null means none arrived.
     */
    private fun received(): List<StoredLog>? =
        bodies.poll(5, TimeUnit.SECONDS)?.let { Gson().fromJson(it, LogPayload::class.java).logs }

    @After
    fun stop() {
        server.stop(0)
        // Logger is a single shared object, so clearing its sinks keeps a sender registered here
        // from receiving records from the next test.
        Logger.sinks.clear()
    }

    @Test
    fun sendLogPostsCutRecordAndStoresItWhenThePostFails() = runBlocking {
        val sender = sender(Settings(LogLevel.INFO))
        sender.sendLog(LogRecord(LogLevel.ERROR, "m".repeat(250), "d".repeat(3100)))
        val log = received()!!.single()
        // The 250-character message arrives as 200 characters and the 3100-character details as
        // 3000.
        assertEquals(200 to 3000, log.message.length to log.details!!.length)
        UUID.fromString(log.id)
        sender.sendLog(LogRecord(LogLevel.DEBUG, "below the minimum"))
        // Neither a DEBUG record under an INFO minimum nor a record sent with no minimum set is
        // posted, as the final poll shows.
        sender(Settings()).sendLog(LogRecord(LogLevel.ERROR, "no minimum set"))
        status = 500
        sender.sendLog(LogRecord(LogLevel.WARNING, "refused"))
        // The refused post still reached the server; taking it off the queue leaves the queue
        // empty for the last check, while the record itself stays in storage.
        bodies.remove()
        assertEquals(listOf("refused"), storage.loadLogs().map { it.message })
        assertNull(bodies.poll())
    }

    @Test
    fun saveLogKeepsTheNewestUpToTheLimit() = runBlocking {
        val sender = sender(Settings(LogLevel.INFO, logsLimit = 2))
        listOf("a", "b", "c").forEach { sender.saveLog(LogRecord(LogLevel.INFO, it)) }
        assertEquals(listOf("b", "c"), storage.loadLogs().map { it.message })
    }

    @Test
    fun sendSavedLogsPrunesThenSendsBatchesOfThirty() = runBlocking {
        val verbose = sender(Settings(LogLevel.DEBUG))
        repeat(2) { verbose.saveLog(LogRecord(LogLevel.DEBUG, "debug")) }
        // 67 logs are stored; the INFO sender drops the two DEBUG ones before sending, so 65
        // remain even though the upload fails.
        repeat(65) { verbose.saveLog(LogRecord(LogLevel.INFO, "info")) }
        val sender = sender(Settings(LogLevel.INFO))
        status = 500
        // The failed upload makes only one request, since the later run yields exactly three
        // batches.
        sender.sendSavedLogs()
        bodies.remove()
        assertEquals(65, storage.loadLogs().size)
        status = 200
        sender.sendSavedLogs()
        // 65 stored logs go out as 30, 30 and 5, and each success removes its batch from storage.
        assertEquals(listOf(30, 30, 5), List(3) { received()!!.size })
        assertEquals(0, storage.loadLogs().size)
    }

    @Test
    fun reachingTheRateLimitSendsTheNoticeThenGoesSilent() = runBlocking {
        val sender = sender(Settings(LogLevel.INFO, logRateLimits = LogRateLimits(60, defaultLimit = 2)))
        Logger.sinks.add(sender)
        // With defaultLimit 2, only a is posted; the INFO notice follows, and b and c are neither
        // posted nor stored during the 60-second silence.
        listOf("a", "b", "c").forEach { sender.sendLog(LogRecord(LogLevel.ERROR, it)) }
        assertEquals("a", received()!!.single().message)
        val notice = received()!!.single()
        assertEquals(LogLevel.INFO to "Log rate limit exceeded for level error. Going silent for 60000ms", notice.level to notice.message)
        assertNull(bodies.poll(1, TimeUnit.SECONDS))
        assertEquals(0, storage.loadLogs().size)
    }

    @Test
    fun attachRecentLogsCarriesEveryRecordThatPassedTheSilenceCheck() = runBlocking {
        val sender = sender(Settings(LogLevel.INFO))
        sender.sendLog(LogRecord(LogLevel.ERROR, "x"))
        // z falls below the INFO minimum and is not posted, yet it still enters the recent-log
        // list.
        sender.sendLog(LogRecord(LogLevel.DEBUG, "z"))
        sender.sendLog(LogRecord(LogLevel.ERROR, "y", attachRecentLogs = true))
        assertNull(received()!!.single().recentLogs)
        // The attached list ends with the record that carries it.
        assertEquals(listOf("x", "z", "y"), received()!!.single().recentLogs)
    }
}
