// Stand-in for the IPTV provider, an outside server that can't be had here: a small HTTP server on
// this machine (the JDK's own) that answers the four player_api actions from a catalogue file,
// refuses a wrong user or password, and serves each film's media (one sample file) at
// /movie/<user>/<password>/<stream_id>.<container_extension>.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors

class ProviderStandIn(
    catalogueText: String = File(DIR, "catalogue.json").readText(),
    private val media: File = File(DIR, "sample.mp4")
) : AutoCloseable {
    private val catalogue = JSONObject(catalogueText)
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The address to give ProviderSettings.baseUrl. */
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        server.createContext("/player_api.php") { exchange -> exchange.use { playerApi(it) } }
        server.createContext("/movie/") { exchange -> exchange.use { movie(it) } }
        server.start()
    }

    private fun loggedIn(user: String?, password: String?) =
        user == catalogue.getString("username") && password == catalogue.getString("password")

    private fun playerApi(exchange: HttpExchange) {
        val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { "=" in it }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }
        val action = query["action"]
        when {
            !loggedIn(query["username"], query["password"]) -> reply(exchange, 401, """{"user_info":{"auth":0}}""".toByteArray())
            action == null || !catalogue.has(action) -> reply(exchange, 400, """{"error":"unknown action"}""".toByteArray())
            else -> reply(exchange, 200, catalogue.getJSONArray(action).toString().toByteArray(), "application/json")
        }
    }

    private fun movie(exchange: HttpExchange) {
        val parts = exchange.requestURI.path.removePrefix("/movie/").split("/")
        val file = parts.getOrNull(2) ?: ""
        val films = catalogue.getJSONArray("get_vod_streams")
        val known = (0 until films.length()).map { films.getJSONObject(it) }.any {
            file == "${it.get("stream_id")}.${it.optString("container_extension")}"
        }
        when {
            parts.size != 3 || !loggedIn(parts[0], parts[1]) -> reply(exchange, 403, ByteArray(0))
            !known -> reply(exchange, 404, ByteArray(0))
            else -> reply(exchange, 200, media.readBytes(), "video/mp4")
        }
    }

    private fun reply(exchange: HttpExchange, status: Int, body: ByteArray, type: String = "application/json") {
        exchange.responseHeaders.add("Content-Type", type)
        if (exchange.requestMethod == "HEAD" || body.isEmpty()) {
            exchange.sendResponseHeaders(status, -1)
        } else {
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.write(body)
        }
    }

    override fun close() = server.stop(0)

    companion object {
        val DIR = File("stubs/provider")
    }
}
