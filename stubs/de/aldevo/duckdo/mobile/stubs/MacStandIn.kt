/*
 * Stand-in for the paired desktop app ("the Mac"), for tests and local tries; it is not part of
 * the app. A small HTTP server on the JDK that answers the LAN sync protocol as
 * sync/SyncClient.kt uses it, over a vault folder of markdown notes:
 *   <vault>/<note id>.md      e.g. page/work.md, zettel/Haus.md, sub/Haus/Plan.md,
 *                             daily/2025-01-31.md, tpl/Tagesnotiz.md
 *   <vault>/attachments/      embedded images (![[name.png]])
 *   <vault>/tools/<slug>/     the files of one tool (only data/<key>.json is writable); its
 *                             tool.json, where there is one, gives name, permissions and the rest
 * Pairing takes the code given at start; tokens live in memory, so after a restart the app is
 * told it is unpaired (401) and pairs again. An APK given at start is offered as the app update.
 *
 * Start: main(port, vault folder, pairing code[, APK file, versionCode, versionName]).
 */
package de.aldevo.duckdo.mobile.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import de.aldevo.duckdo.mobile.core.Embeds
import de.aldevo.duckdo.mobile.core.NoteEntry
import de.aldevo.duckdo.mobile.core.NoteHash
import de.aldevo.duckdo.mobile.core.NoteIds
import de.aldevo.duckdo.mobile.core.NoteManifest
import de.aldevo.duckdo.mobile.core.SyncProtocol
import de.aldevo.duckdo.mobile.core.SyncScope
import de.aldevo.duckdo.mobile.core.ToolPaths
import de.aldevo.duckdo.mobile.data.DailyNotes
import de.aldevo.duckdo.mobile.data.ToolStore
import de.aldevo.duckdo.mobile.sync.AppUpdateInfo
import de.aldevo.duckdo.mobile.sync.AssetList
import de.aldevo.duckdo.mobile.sync.CommitRequest
import de.aldevo.duckdo.mobile.sync.ConflictResponse
import de.aldevo.duckdo.mobile.sync.Hello
import de.aldevo.duckdo.mobile.sync.NotePayload
import de.aldevo.duckdo.mobile.sync.PairRequest
import de.aldevo.duckdo.mobile.sync.PairResponse
import de.aldevo.duckdo.mobile.sync.PutRequest
import de.aldevo.duckdo.mobile.sync.PutResponse
import de.aldevo.duckdo.mobile.sync.ToolEntry
import de.aldevo.duckdo.mobile.sync.ToolFileEntry
import de.aldevo.duckdo.mobile.sync.ToolList
import de.aldevo.duckdo.mobile.sync.ToolPutResponse
import java.io.File
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.SecureRandom
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.system.exitProcess
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject

class MacStandIn(
    private val vault: File,
    private val code: String,
    private val apk: File? = null,
    private val apkVersionCode: Long = 0,
    private val apkVersionName: String = "",
) {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val attachments = File(vault, Embeds.FOLDER_NAME)
    private val toolsDir = File(vault, TOOLS)
    private val vaultId = UUID.nameUUIDFromBytes(vault.canonicalPath.toByteArray()).toString()
    private val macId = UUID.nameUUIDFromBytes("mac:$vaultId".toByteArray()).toString()

    /** Token -> the phone's device id. */
    private val tokens = ConcurrentHashMap<String, String>()
    private var wrongCodes = 0
    private var server: HttpServer? = null

    /** Prints what happens; on for the command line, off in tests. */
    var verbose = false

    /** Every commit received, oldest first. */
    val commits: MutableList<CommitRequest> = CopyOnWriteArrayList()

    /** Binds to [address] and serves; returns the port bound. */
    fun start(address: InetSocketAddress): Int {
        val http = HttpServer.create(address, 0)
        http.createContext("/") { ex ->
            // A request that cannot be read gets a 400 rather than a dropped connection.
            ex.use { runCatching { handle(it) }.onFailure { _ -> runCatching { send(ex, 400, "") } } }
        }
        http.start()
        server = http
        return http.address.port
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(ex: HttpExchange) {
        val q = query(ex.requestURI.rawQuery)
        val route = "${ex.requestMethod} ${ex.requestURI.path}"
        when (route) {
            "GET /v1/hello" -> return send(ex, 200, json.encodeToString(Hello(SyncProtocol.VERSION)))
            "POST /v1/pair" -> return pair(ex)
        }
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        if (token == null || !tokens.containsKey(token)) return send(ex, 401, "")
        when (route) {
            "POST /v1/unpair" -> {
                tokens.remove(token)
                send(ex, 200, "{}")
            }
            "GET /v1/manifest" -> send(ex, 200, json.encodeToString(manifest(q["kinds"])))
            "GET /v1/note" -> {
                val text = q["id"]?.let(::noteFile)?.takeIf { it.isFile }?.readText()
                    ?: return send(ex, 404, "")
                send(ex, 200, json.encodeToString(NotePayload(q.getValue("id"), NoteHash.hash(text), text)))
            }
            "PUT /v1/note" -> putNote(ex, json.decodeFromString<PutRequest>(ex.requestBody.readBytes().decodeToString()))
            "GET /v1/assets" -> {
                val text = q["id"]?.let(::noteFile)?.takeIf { it.isFile }?.readText()
                    ?: return send(ex, 404, "")
                val names = Embeds.names(text).filter { Embeds.isSafeName(it) && File(attachments, it).isFile }
                send(ex, 200, json.encodeToString(AssetList(q.getValue("id"), names)))
            }
            "GET /v1/asset" -> {
                val file = q["name"]?.takeIf(Embeds::isSafeName)?.let { File(attachments, it) }
                if (file == null || !file.isFile) send(ex, 404, "") else send(ex, 200, file.readBytes())
            }
            "PUT /v1/asset" -> {
                val name = q["name"]?.takeIf(Embeds::isSafeName) ?: return send(ex, 400, "")
                attachments.mkdirs()
                File(attachments, name).writeBytes(ex.requestBody.readBytes())
                send(ex, 200, "{}")
            }
            "GET /v1/tools" -> send(ex, 200, json.encodeToString(tools()))
            "GET /v1/tool/file" -> {
                val file = toolFile(q["slug"], q["path"])
                if (file == null || !file.isFile) send(ex, 404, "") else send(ex, 200, file.readBytes())
            }
            "PUT /v1/tool/file" -> putToolFile(ex, q)
            "GET /v1/app/android" -> {
                val offered = apk?.takeIf { it.isFile } ?: return send(ex, 404, "")
                val info = AppUpdateInfo(
                    versionCode = apkVersionCode,
                    versionName = apkVersionName,
                    size = offered.length(),
                    sha256 = ToolStore.hash(offered.readBytes()),
                    file = offered.name,
                )
                send(ex, 200, json.encodeToString(info))
            }
            "GET /v1/app/android/apk" -> {
                val offered = apk?.takeIf { it.isFile } ?: return send(ex, 404, "")
                ex.sendResponseHeaders(200, offered.length())
                offered.inputStream().use { it.copyTo(ex.responseBody) }
            }
            "POST /v1/commit" -> {
                val commit = json.decodeFromString<CommitRequest>(ex.requestBody.readBytes().decodeToString())
                commits += commit
                log("Commit: ${commit.notes.size} Notizen, ${commit.conflicts.size} Konflikte, ${commit.resolved.size} gelöst")
                send(ex, 200, "{}")
            }
            else -> send(ex, 404, "")
        }
    }

    /** 403 for a wrong code; after [MAX_WRONG_CODES] wrong codes only 429, until a restart. */
    private fun pair(ex: HttpExchange) {
        val request = json.decodeFromString<PairRequest>(ex.requestBody.readBytes().decodeToString())
        synchronized(this) {
            if (wrongCodes >= MAX_WRONG_CODES) return send(ex, 429, "")
            if (request.code != code) {
                wrongCodes++
                return send(ex, 403, "")
            }
        }
        // One token per device: pairing again replaces the old one.
        tokens.values.removeIf { it == request.deviceId }
        val token = ByteArray(24).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it) }
        tokens[token] = request.deviceId
        log("Gekoppelt: ${request.deviceName}")
        send(ex, 200, json.encodeToString(PairResponse(token, macId, NAME, vaultId)))
    }

    /** Pages and projects always, plus the requested kinds; daily notes of the last 30 days. */
    private fun manifest(requested: String?): NoteManifest {
        val kinds = listOf("page", "zettel") + requested.orEmpty().split(",").filter { it in setOf("sub", "daily", "tpl") }
        val dailyFrom = LocalDate.now().minusDays(DailyNotes.WINDOW_DAYS).toString()
        val notes = vault.walkTopDown()
            .onEnter { it == vault || !(it.name.startsWith(".") || it == attachments || it == toolsDir) }
            .filter { it.isFile && it.name.endsWith(".md") }
            .map { it.relativeTo(vault).invariantSeparatorsPath.removeSuffix(".md") }
            .filter { SyncScope.covers(it, kinds, dailyFrom) }
            .map { id ->
                val file = File(vault, "$id.md")
                val text = file.readText()
                NoteEntry(id, id.substringAfterLast('/'), NoteHash.hash(text), text.toByteArray().size, file.lastModified() / 1000.0)
            }
            .sortedBy { it.id }
            .toList()
        return NoteManifest(
            vaultId = vaultId,
            notes = notes,
            kinds = kinds,
            dailyFrom = dailyFrom,
            dailyFormat = DAILY_FORMAT,
        )
    }

    /**
     * Writes when the base is the current hash, when forced, when the text is already there or the
     * note is gone; otherwise 409 with the current text. A sub-page of an unknown project is 404.
     */
    private fun putNote(ex: HttpExchange, request: PutRequest) {
        val file = noteFile(request.id) ?: return send(ex, 404, "")
        if (NoteIds.isSubpage(request.id) && NoteIds.parentZettel(request.id)?.let(::noteFile)?.isFile != true) {
            return send(ex, 404, "")
        }
        val current = file.takeIf { it.isFile }?.readText()
        val currentHash = current?.let(NoteHash::hash)
        val hash = NoteHash.hash(request.text)
        if (current != null && request.force != true && request.baseHash != currentHash && hash != currentHash) {
            return send(ex, 409, json.encodeToString(ConflictResponse(currentHash!!, current)))
        }
        file.parentFile.mkdirs()
        file.writeText(request.text)
        log("Geschrieben: ${request.id}")
        send(ex, 200, json.encodeToString(PutResponse(hash)))
    }

    private fun tools(): ToolList = ToolList(
        toolsDir.listFiles().orEmpty()
            .filter { it.isDirectory && !it.name.startsWith(".") }
            .sortedBy { it.name }
            .map { dir ->
                val files = dir.walkTopDown().filter { it.isFile }
                    .map { it.relativeTo(dir).invariantSeparatorsPath to it.readBytes() }
                    .filter { ToolPaths.isSafe(it.first) }
                    .map { (path, bytes) -> ToolFileEntry(path, ToolStore.hash(bytes), bytes.size) }
                    .toList()
                // The tool's own tool.json, where it has one, gives its name, icon, description,
                // entry, kind and permissions; without it the name is the slug.
                val declared = File(dir, "tool.json").takeIf { it.isFile }
                    ?.let { json.parseToJsonElement(it.readText()).jsonObject }.orEmpty()
                val fields = mapOf("name" to JsonPrimitive(dir.name)) + declared + mapOf("slug" to JsonPrimitive(dir.name))
                json.decodeFromJsonElement<ToolEntry>(JsonObject(fields - "files")).copy(files = files)
            },
    )

    /** Only data/<key>.json of an existing tool, and only over the hash last seen (`base`). */
    private fun putToolFile(ex: HttpExchange, q: Map<String, String>) {
        val file = toolFile(q["slug"], q["path"])
        if (file == null || !File(toolsDir, q.getValue("slug")).isDirectory) return send(ex, 404, "")
        if (!ToolPaths.isWritable(q.getValue("path"))) return send(ex, 403, "")
        val current = file.takeIf { it.isFile }?.readBytes()?.let(ToolStore::hash)
        if (q["base"].orEmpty().ifEmpty { null } != current) return send(ex, 409, "")
        val bytes = ex.requestBody.readBytes()
        file.parentFile.mkdirs()
        file.writeBytes(bytes)
        send(ex, 200, json.encodeToString(ToolPutResponse(ToolStore.hash(bytes))))
    }

    /** The file of a note id; null for ids that would leave the vault or enter its folders. */
    private fun noteFile(id: String): File? {
        val parts = id.split("/")
        if ('\\' in id || parts.any { it.isEmpty() || it.startsWith(".") }) return null
        if (parts.size > 1 && parts[0] in setOf(Embeds.FOLDER_NAME, TOOLS)) return null
        return File(vault, "$id.md")
    }

    private fun toolFile(slug: String?, path: String?): File? {
        if (slug == null || path == null || '/' in slug || !ToolPaths.isSafe(slug) || !ToolPaths.isSafe(path)) return null
        return File(File(toolsDir, slug), path)
    }

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split("&")
        .filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun send(ex: HttpExchange, status: Int, body: String) = send(ex, status, body.toByteArray())

    private fun send(ex: HttpExchange, status: Int, body: ByteArray) {
        if (status >= 400) log("${ex.requestMethod} ${ex.requestURI.path} -> $status")
        ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.write(body)
    }

    private fun log(line: String) {
        if (verbose) println(line)
    }

    companion object {
        const val NAME = "Mac (Stand-in)"
        const val TOOLS = "tools"
        const val DAILY_FORMAT = "yyyy-MM-dd"
        const val MAX_WRONG_CODES = 5
    }
}

/** Startet den Stand-in: <port> <vault-ordner> <code> [<apk> <versionCode> <versionName>]. */
fun main(args: Array<String>) {
    if (args.size != 3 && args.size != 6) {
        System.err.println("Aufruf: <port> <vault-ordner> <code> [<apk> <versionCode> <versionName>]")
        exitProcess(2)
    }
    val vault = File(args[1]).also { it.mkdirs() }
    val standIn = MacStandIn(vault, args[2], args.getOrNull(3)?.let(::File), args.getOrNull(4)?.toLong() ?: 0L, args.getOrNull(5).orEmpty())
    standIn.verbose = true
    // Every local address, so the phone reaches it over the LAN.
    val port = standIn.start(InetSocketAddress(args[0].toInt()))
    val hosts = NetworkInterface.getNetworkInterfaces().toList()
        .filter { it.isUp && !it.isLoopback }
        .flatMap { it.inetAddresses.toList() }
        .filterIsInstance<Inet4Address>()
        .map { it.hostAddress }
    println("${MacStandIn.NAME}: Port $port, Vault ${vault.absolutePath}, Code ${args[2]}")
    println("Adressen: ${hosts.joinToString().ifEmpty { "-" }}")
    println("QR-Text: duckdo://pair?v=1&c=${args[2]}&p=$port&h=${hosts.joinToString(",")}&n=${URLEncoder.encode(MacStandIn.NAME, "UTF-8")}")
    Thread.currentThread().join()
}
