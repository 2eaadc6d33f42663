// Host stand-in for tests and runs (not app code): a local HTTPS server on 127.0.0.1:443 answering for
// www.instagram.com (post JSON, media bytes, login page) and script.google.com (the version sheet).
// The JVM reaches it by name through -Djdk.net.hosts.file and trusts it through -Djavax.net.ssl.trustStore
// (both made by tools/https-fixture.sh).
package standin

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.Properties
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * Posts folder: one subfolder per post, named by its shortcode, holding the media files (.jpg/.mp4, taken
 * in name order) and post.txt (a properties file: username, id, caption, private).
 * Sheet file: a properties file with version, priority, sessionId.
 */
class HttpsStandIn private constructor(
    private val postsDir: File,
    private val sheetFile: File,
    private val server: HttpsServer,
    private val executor: ExecutorService,
) {
    fun stop() {
        server.stop(0)
        executor.shutdownNow()
    }

    private fun handle(ex: HttpExchange) {
        try {
            val parts = ex.requestURI.path.split("/").filter { it.isNotEmpty() }
            when {
                parts.size >= 2 && parts[0] == "p" -> post(ex, parts[1])
                parts.size == 3 && parts[0] == "media" -> media(ex, File(File(postsDir, parts[1]), parts[2]))
                parts.size == 1 && parts[0] == "profile.png" -> send(ex, 200, "image/png", PNG)
                parts.size == 4 && parts[0] == "macros" && parts[3] == "exec" -> sheet(ex)
                else -> send(ex, 404, "text/plain", "not found".toByteArray())
            }
        } finally {
            ex.close()
        }
    }

    private fun post(ex: HttpExchange, shortcode: String): Int {
        val dir = File(postsDir, shortcode)
        val infoFile = File(dir, POST_FILE)
        if (!infoFile.isFile) return send(ex, 404, "text/plain", "not found".toByteArray())
        val info = load(infoFile)
        if (info.getProperty("private") == "true" && !hasSession(ex)) {
            return send(ex, 200, "text/html; charset=utf-8", LOGIN_PAGE.toByteArray())
        }
        return send(ex, 200, "application/json; charset=utf-8", postJson(dir, shortcode, info).toByteArray())
    }

    private fun postJson(dir: File, shortcode: String, info: Properties): String {
        val id = info.getProperty("id", "")
        val username = info.getProperty("username", "")
        val caption = info.getProperty("caption", "")
        val files = dir.listFiles { f -> f.name.endsWith(".jpg") || f.name.endsWith(".mp4") }!!
            .sortedBy { it.name }
        val base = "https://www.instagram.com/media/$shortcode/"
        val firstJpg = files.firstOrNull { it.name.endsWith(".jpg") }?.let { base + it.name }
        fun node(f: File, nodeId: String): MutableMap<String, Any?> {
            val video = f.name.endsWith(".mp4")
            return linkedMapOf(
                "__typename" to if (video) "GraphVideo" else "GraphImage",
                "id" to nodeId,
                "shortcode" to shortcode,
                "is_video" to video,
                "display_url" to if (video) (firstJpg ?: base + f.name) else base + f.name,
                "video_url" to if (video) base + f.name else null,
            )
        }
        val media: MutableMap<String, Any?> =
            if (files.size == 1) node(files[0], id)
            else linkedMapOf(
                "__typename" to "GraphSidecar",
                "id" to id,
                "shortcode" to shortcode,
                "is_video" to false,
                "display_url" to (firstJpg ?: "https://www.instagram.com/profile.png"),
                "edge_sidecar_to_children" to mapOf(
                    "edges" to files.mapIndexed { i, f -> mapOf("node" to node(f, id + (i + 1))) }
                ),
            )
        media["owner"] = linkedMapOf(
            "username" to username,
            "id" to "${Math.abs(username.hashCode())}",
            "profile_pic_url" to (firstJpg ?: "https://www.instagram.com/profile.png"),
            "is_private" to (info.getProperty("private") == "true"),
        )
        media["edge_media_to_caption"] = mapOf(
            "edges" to if (caption.isEmpty()) emptyList() else listOf(mapOf("node" to mapOf("text" to caption)))
        )
        return Gson().toJson(mapOf("graphql" to mapOf("shortcode_media" to media)))
    }

    private fun media(ex: HttpExchange, file: File): Int {
        if (!file.isFile) {
            return send(ex, 404, "text/plain", "not found".toByteArray())
        }
        return send(ex, 200, if (file.extension == "mp4") "video/mp4" else "image/jpeg", file.readBytes())
    }

    private fun sheet(ex: HttpExchange): Int {
        if (!sheetFile.isFile) return send(ex, 404, "text/plain", "not found".toByteArray())
        val p = load(sheetFile)
        val row = linkedMapOf<String, Any?>(
            "version" to p.getProperty("version"),
            "priority" to (p.getProperty("priority")?.toIntOrNull() ?: p.getProperty("priority")),
            "sessionId" to p.getProperty("sessionId"),
        )
        return send(ex, 200, "application/json; charset=utf-8", Gson().toJson(mapOf("Sheet1" to listOf(row))).toByteArray())
    }

    /** True when the Cookie header holds a non-empty sessionid (the app sends "sessionid=" when logged out). */
    private fun hasSession(ex: HttpExchange): Boolean =
        ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(";") }.map { it.trim() }
            .any { it.startsWith("sessionid=") && it.length > "sessionid=".length && it != "sessionid=null" }

    private fun send(ex: HttpExchange, code: Int, type: String, body: ByteArray): Int {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.use { it.write(body) }
        return code
    }

    companion object {
        const val POST_FILE = "post.txt"

        private const val LOGIN_PAGE = "<!DOCTYPE html><html><head><title>Login • Instagram</title></head>" +
            "<body><form method=\"post\" action=\"/accounts/login/\"><input name=\"username\">" +
            "<input name=\"password\" type=\"password\"><button>Log in</button></form></body></html>"

        /** A 1x1 PNG, the profile picture of posts without a .jpg. */
        private val PNG: ByteArray = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="
        )

        /** The server key store: next to the trust store when -Djavax.net.ssl.trustStore is set, else target/https. */
        fun defaultKeyStore(): File =
            System.getProperty("javax.net.ssl.trustStore")?.let { File(File(it).absoluteFile.parentFile, "server.p12") }
                ?: File("target/https/server.p12")

        /** Starts the server on 127.0.0.1:[port]; call [stop] when done. */
        fun start(postsDir: File, sheetFile: File, keyStore: File = defaultKeyStore(), port: Int = 443): HttpsStandIn {
            val ks = KeyStore.getInstance("PKCS12")
            keyStore.inputStream().use { ks.load(it, "changeit".toCharArray()) }
            val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            kmf.init(ks, "changeit".toCharArray())
            val ssl = SSLContext.getInstance("TLS")
            ssl.init(kmf.keyManagers, null, null)
            val server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 50)
            server.httpsConfigurator = HttpsConfigurator(ssl)
            val executor = Executors.newCachedThreadPool { r -> Thread(r, "https-standin").apply { isDaemon = true } }
            server.executor = executor
            val standIn = HttpsStandIn(postsDir, sheetFile, server, executor)
            server.createContext("/") { standIn.handle(it) }
            server.start()
            return standIn
        }

        /**
         * Writes postsDir/<shortcode>/ with post.txt and the media files (name -> bytes, e.g. "1.jpg" to bytes).
         * One .jpg -> GraphImage, one .mp4 -> GraphVideo, several -> GraphSidecar (child ids: id + 1, id + 2, ...).
         * With media given positionally, pass [private] positionally too.
         */
        fun writePost(
            postsDir: File, shortcode: String, username: String, id: String, caption: String,
            private: Boolean = false, vararg media: Pair<String, ByteArray>,
        ): File {
            val dir = File(postsDir, shortcode)
            dir.mkdirs()
            val p = Properties()
            p.setProperty("username", username)
            p.setProperty("id", id)
            p.setProperty("caption", caption)
            p.setProperty("private", private.toString())
            File(dir, POST_FILE).writer().use { p.store(it, "HTTPS stand-in post") }
            for ((name, bytes) in media) File(dir, name).writeBytes(bytes)
            return dir
        }

        /** Writes the version sheet served at https://script.google.com/macros/s/<id>/exec. */
        fun writeSheet(sheetFile: File, version: String, priority: Int, sessionId: String) {
            sheetFile.absoluteFile.parentFile.mkdirs()
            val p = Properties()
            p.setProperty("version", version)
            p.setProperty("priority", priority.toString())
            p.setProperty("sessionId", sessionId)
            sheetFile.writer().use { p.store(it, "HTTPS stand-in version sheet") }
        }

        private fun load(file: File): Properties = Properties().apply { file.reader().use { load(it) } }
    }
}
