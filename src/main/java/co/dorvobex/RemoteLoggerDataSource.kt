/*
 * Uploads a payload as a JSON POST to a fixed URL, opening a new connection on each call.
 */
package co.dorvobex

import com.google.gson.Gson
import java.net.HttpURLConnection
import java.net.URL

internal class RemoteLoggerDataSource(private val url: String) {
    fun send(payload: LogPayload) {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(Gson().toJson(payload).toByteArray()) }
        // Reading the response code sends the request and waits for the reply; any status outside
        // 200 to 299 then throws IllegalStateException.
        val code = connection.responseCode
        connection.disconnect()
        check(code in 200..299) { "Log upload failed with HTTP $code" }
    }
}
