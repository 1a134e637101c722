/*
 * Stands for the cloud hosts the app calls, which can't be reached here: Gemini's generateContent,
 * Muse's chat completions, the model file hosts and the update feed. It is one JDK HttpServer on a
 * free loopback port; start() points the app at it through the system property `vista.endpoint`
 * (read by com.garlerex.glasses.endpoint), stop() ends it and clears the property.
 * - POST /v1beta/models/{model}:generateContent (key in `?key=`) and POST /v1/chat/completions
 *   (`Authorization: Bearer <key>`): the key given to start() is accepted, any other is refused
 *   with 401 in that API's error JSON. The answer is computed from the request: it quotes the text
 *   of the last message and states the MIME type and decoded size of each inline image or audio,
 *   marked as the stand-in's.
 * - Any other path: the file at that path below the folder given to start() (404 if absent), with
 *   `Range: bytes=N-` / `bytes=N-M` answered by 206 and Content-Range.
 */
package com.garlerex.glasses.cloud

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.channels.Channels
import java.util.Base64
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

object StandInServer {
    private var server: HttpServer? = null

    /** Serves on a free loopback port and returns its base URL, e.g. http://127.0.0.1:41234. */
    fun start(key: String, folder: File): String {
        stop()
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "stand-in-server").apply { isDaemon = true } }
        s.createContext("/") { ex ->
            try {
                val path = ex.requestURI.path
                when {
                    ex.requestMethod == "POST" && path.endsWith(":generateContent") -> gemini(ex, key)
                    ex.requestMethod == "POST" && path == "/v1/chat/completions" -> chat(ex, key)
                    else -> file(ex, File(folder, path.trimStart('/')))
                }
            } catch (e: Exception) {
                send(ex, 400, JSONObject().put("error", JSONObject().put("code", 400).put("message", e.toString())))
            }
        }
        s.start()
        server = s
        return "http://127.0.0.1:${s.address.port}".also { System.setProperty("vista.endpoint", it) }
    }

    fun stop() {
        server?.let { it.stop(0); (it.executor as ExecutorService).shutdown() }
        server = null
        System.clearProperty("vista.endpoint")
    }

    private fun gemini(ex: HttpExchange, key: String) {
        val req = JSONObject(ex.requestBody.bufferedReader().readText())
        val given = ex.requestURI.query.orEmpty().split('&').firstOrNull { it.startsWith("key=") }?.removePrefix("key=")
        if (given != key) return send(ex, 401, JSONObject().put("error", JSONObject().put("code", 401)
            .put("message", "API key not valid. Please pass a valid API key.").put("status", "UNAUTHENTICATED")))
        val contents = req.getJSONArray("contents")
        val parts = contents.getJSONObject(contents.length() - 1).getJSONArray("parts")
        val objs = (0 until parts.length()).map { parts.getJSONObject(it) }
        val text = answer(objs.mapNotNull { it.optString("text").ifEmpty { null } },
            objs.mapNotNull { it.optJSONObject("inline_data") }.map { it.getString("mime_type") to it.getString("data") })
        send(ex, 200, JSONObject().put("candidates", JSONArray().put(JSONObject()
            .put("content", JSONObject().put("role", "model").put("parts", JSONArray().put(JSONObject().put("text", text))))
            .put("finishReason", "STOP").put("index", 0))))
    }

    private fun chat(ex: HttpExchange, key: String) {
        val req = JSONObject(ex.requestBody.bufferedReader().readText())
        if (ex.requestHeaders.getFirst("Authorization") != "Bearer $key") return send(ex, 401, JSONObject().put("error",
            JSONObject().put("message", "Incorrect API key provided.").put("type", "invalid_request_error").put("code", "invalid_api_key")))
        val messages = req.getJSONArray("messages")
        val content = messages.getJSONObject(messages.length() - 1).get("content")
        val objs = (content as? JSONArray)?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
            ?: listOf(JSONObject().put("type", "text").put("text", content.toString()))
        // Images come as data URIs: data:<mime>;base64,<data>
        val text = answer(objs.filter { it.optString("type") == "text" }.map { it.getString("text") },
            objs.mapNotNull { it.optJSONObject("image_url")?.getString("url") }
                .map { it.substringAfter("data:").substringBefore(";") to it.substringAfter("base64,") })
        send(ex, 200, JSONObject().put("id", "chatcmpl-standin-${System.nanoTime()}").put("object", "chat.completion")
            .put("created", System.currentTimeMillis() / 1000).put("model", req.optString("model"))
            .put("choices", JSONArray().put(JSONObject().put("index", 0).put("finish_reason", "stop")
                .put("message", JSONObject().put("role", "assistant").put("content", text)))))
    }

    /** [media] holds (MIME type, base64 data) pairs. */
    private fun answer(texts: List<String>, media: List<Pair<String, String>>): String =
        "[stand-in server] You asked: \"${texts.joinToString(" ")}\"." +
            media.joinToString("") { (mime, b64) -> " Received $mime data of ${Base64.getDecoder().decode(b64).size} bytes." }

    private fun file(ex: HttpExchange, f: File) {
        if (!f.isFile) return send(ex, 404, JSONObject().put("error", JSONObject().put("code", 404).put("message", "no such file")))
        val len = f.length()
        val range = ex.requestHeaders.getFirst("Range")?.let { Regex("""bytes=(\d+)-(\d*)""").find(it) }
        val from = range?.groupValues?.get(1)?.toLong() ?: 0L
        val to = range?.groupValues?.get(2)?.toLongOrNull()?.coerceAtMost(len - 1) ?: (len - 1)
        if (range != null && from >= len) {
            ex.responseHeaders.set("Content-Range", "bytes */$len")
            ex.sendResponseHeaders(416, -1); ex.close(); return
        }
        if (range != null) ex.responseHeaders.set("Content-Range", "bytes $from-$to/$len")
        ex.sendResponseHeaders(if (range != null) 206 else 200, if (to >= from) to - from + 1 else -1)
        ex.responseBody.use { out ->
            RandomAccessFile(f, "r").use { raf ->
                val target = Channels.newChannel(out)
                var pos = from
                while (pos <= to) pos += raf.channel.transferTo(pos, to + 1 - pos, target)
            }
        }
    }

    private fun send(ex: HttpExchange, code: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray()
        ex.responseHeaders.set("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
