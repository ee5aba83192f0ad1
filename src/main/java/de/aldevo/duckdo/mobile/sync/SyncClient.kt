/*
 * HTTP client that talks to a Mac over plain HTTP for pairing, note sync, note assets, toolbox
 * files, app updates and commits. Every public call is a suspend function that moves to
 * Dispatchers.IO and runs one blocking OkHttp request on the shared client, then decodes JSON with
 * the shared Json instance. Connection IOExceptions become SyncUnreachableException, a 401 becomes
 * SyncUnauthorizedException, and any other failing status becomes SyncException with a text from
 * errorMessage. The asset and tool calls instead turn failures into null or false, but they still
 * rethrow the 401 exception so that callers can notice a lost pairing. hello and pair send no
 * token, while the other calls send the token held in the MacPeer they are given.
 */
package de.aldevo.duckdo.mobile.sync

import de.aldevo.duckdo.mobile.core.NoteManifest
import de.aldevo.duckdo.mobile.core.SyncScope
import de.aldevo.duckdo.mobile.data.MacPeer
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * ignoreUnknownKeys lets the Mac add response fields without breaking decoding, and encodeDefaults
 * writes default-valued properties into request bodies too.
 */
class SyncClient(private val json: Json = Json { ignoreUnknownKeys = true; encodeDefaults = true }) {

    // Lokale Verbindung: knappe Timeouts.
    private val http = OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS).retryOnConnectionFailure(false).build()

    // Content type for every JSON request body, and also used by putToolFile for its raw bytes.
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    private fun base(host: String, port: Int) = "http://$host:$port"

    // reified lets the serializer for T be resolved at each call site. path must already contain
    // any encoded query string, and a null token sends no Authorization header.
    private inline fun <reified T> get(host: String, port: Int, path: String, token: String?): T {
        val req = Request.Builder().url(base(host, port) + path).get()
        if (token != null) req.header("Authorization", "Bearer $token")
        // Refused connections and timeouts end up here; if e.message is null, the fallback text is
        // used instead.
        val resp = try {
            http.newCall(req.build()).execute()
        } catch (e: IOException) {
            throw SyncUnreachableException("Mac nicht erreichbar (${e.message ?: "keine Verbindung"}).")
        }
        // use closes the response even when one of the checks below throws.
        resp.use {
            // The body is read before the status checks so that errorMessage can quote it. A
            // missing body becomes an empty string.
            val body = it.body?.string().orEmpty()
            // 401 is checked before the generic failure so that callers can tell a lost pairing
            // apart from other errors.
            if (it.code == 401) throw SyncUnauthorizedException(errorMessage(401, body))
            if (!it.isSuccessful) throw SyncException(errorMessage(it.code, body))
            // A body that does not match T throws the serialization exception unwrapped, not a
            // SyncException.
            return json.decodeFromString<T>(body)
        }
    }

    // Same request pipeline as get, but the caller supplies a prepared builder and its own decoder
    // for the body text.
    private fun <T> withRequest(req: Request.Builder, token: String?, decode: (String) -> T): T {
        if (token != null) req.header("Authorization", "Bearer $token")
        val resp = try {
            http.newCall(req.build()).execute()
        } catch (e: IOException) {
            throw SyncUnreachableException("Mac nicht erreichbar (${e.message ?: "keine Verbindung"}).")
        }
        resp.use {
            val body = it.body?.string().orEmpty()
            if (it.code == 401) throw SyncUnauthorizedException(errorMessage(401, body))
            if (!it.isSuccessful) throw SyncException(errorMessage(it.code, body))
            return decode(body)
        }
    }

    // Known codes get a fixed message and ignore the body. Only the else branch uses the body.
    private fun errorMessage(code: Int, body: String): String = when (code) {
        401 -> "Nicht gekoppelt — am Mac neu koppeln."
        403 -> "Der Mac wartet gerade nicht auf eine Kopplung, oder der Code stimmt nicht."
        404 -> "Der Mac kennt diese Notiz nicht."
        429 -> "Zu viele Fehlversuche — am Mac einen neuen Code erzeugen."
        else -> {
            // Only the first 120 characters are quoted. For example, 500 with an empty body gives
            // "Der Mac antwortet mit Fehler 500.", and 500 with body "boom" appends ": boom".
            val snippet = body.take(120)
            "Der Mac antwortet mit Fehler $code" + if (snippet.isBlank()) "." else ": $snippet"
        }
    }

    /** Ruft /v1/hello auf und liefert die Antwort des Macs. */
    suspend fun hello(host: String, port: Int): Hello = withContext(Dispatchers.IO) {
        // No token is sent, so this works before any pairing exists.
        get<Hello>(host, port, "/v1/hello", null)
    }

    /** Koppelt dieses Geraet mit dem Mac. */
    suspend fun pair(host: String, port: Int, code: String, deviceId: String, deviceName: String): PairResponse =
        withContext(Dispatchers.IO) {
            // The pairing code and device identity go in a JSON body. Neither is sent as a header.
            val payload = json.encodeToString(
                PairRequest.serializer(),
                PairRequest(code, deviceId, deviceName),
            )
            val req = Request.Builder().url(base(host, port) + "/v1/pair")
                .post(payload.toRequestBody(jsonType))
            // Same error pipeline as get. A 403 (wrong code or no pairing window) and a 429 (too
            // many attempts) get their messages from errorMessage.
            val resp = try {
                http.newCall(req.build()).execute()
            } catch (e: IOException) {
                throw SyncUnreachableException("Mac nicht erreichbar (${e.message ?: "keine Verbindung"}).")
            }
            resp.use {
                val body = it.body?.string().orEmpty()
                if (it.code == 401) throw SyncUnauthorizedException(errorMessage(401, body))
                if (!it.isSuccessful) throw SyncException(errorMessage(it.code, body))
                // This value is the last expression of use and so becomes the result of
                // withContext.
                json.decodeFromString<PairResponse>(body)
            }
        }

    /** Meldet dieses Geraet am Mac ab. Fehlerantworten und Verbindungsfehler werden als Ausnahme gemeldet. */
    suspend fun unpair(peer: MacPeer) = withContext(Dispatchers.IO) {
        // The POST carries an empty JSON object as its body.
        val req = Request.Builder().url(base(peer.host, peer.port) + "/v1/unpair")
            .post("{}".toRequestBody(jsonType))
        // The header is added only when the peer has a token.
        peer.token?.let { req.header("Authorization", "Bearer $it") }
        val resp = try {
            http.newCall(req.build()).execute()
        } catch (e: IOException) {
            throw SyncUnreachableException("Mac nicht erreichbar (${e.message ?: "keine Verbindung"}).")
        }
        resp.use {
            val body = it.body?.string().orEmpty()
            if (it.code == 401) throw SyncUnauthorizedException(errorMessage(401, body))
            // On success the body is discarded and the call returns Unit.
            if (!it.isSuccessful) throw SyncException(errorMessage(it.code, body))
        }
    }

    suspend fun manifest(peer: MacPeer): NoteManifest = withContext(Dispatchers.IO) {
        // SyncScope.REQUESTED is inserted into the query without URL encoding.
        get<NoteManifest>(peer.host, peer.port, "/v1/manifest?kinds=${SyncScope.REQUESTED}", peer.token)
    }

    suspend fun note(peer: MacPeer, id: String): NotePayload = withContext(Dispatchers.IO) {
        // The id is URL-encoded so that characters such as & or spaces cannot split the query.
        get<NotePayload>(peer.host, peer.port, "/v1/note?id=${URLEncoder.encode(id, "UTF-8")}", peer.token)
    }

    /** Asset-Liste einer Notiz; null bei einem Fehler (ausser fehlender Kopplung). */
    suspend fun assets(peer: MacPeer, noteId: String): List<String>? = withContext(Dispatchers.IO) {
        // runCatching collapses unreachable hosts, HTTP errors and decode errors into null. Only
        // the 401 exception is passed on.
        runCatching {
            get<AssetList>(peer.host, peer.port, "/v1/assets?id=${URLEncoder.encode(noteId, "UTF-8")}", peer.token).names
        }.getOrElse {
            if (it is SyncUnauthorizedException) throw it
            null
        }
    }

    /** Bytes eines Asset; null, wenn der Mac es nicht liefert oder ein Fehler auftritt. */
    suspend fun getAsset(peer: MacPeer, noteId: String, name: String): ByteArray? = withContext(Dispatchers.IO) {
        // Both query values are encoded separately. The note id and asset name together identify
        // the file on the Mac.
        val url = "${base(peer.host, peer.port)}/v1/asset?id=" +
            "${URLEncoder.encode(noteId, "UTF-8")}&name=${URLEncoder.encode(name, "UTF-8")}"
        // Unlike get, this request always sets the Authorization header from peer.token.
        val req = Request.Builder().url(url).header("Authorization", "Bearer ${peer.token}").get().build()
        runCatching {
            // An IOException from execute is caught by runCatching and leads to null.
            http.newCall(req).execute().use { resp ->
                when {
                    // errorMessage ignores the body for 401, so an empty string is passed here.
                    resp.code == 401 -> throw SyncUnauthorizedException(errorMessage(401, ""))
                    // Any other failing status, for example 404, yields null rather than an
                    // exception.
                    !resp.isSuccessful -> null
                    else -> resp.body?.bytes()
                }
            }
        }.getOrElse { if (it is SyncUnauthorizedException) throw it; null }
    }

    /** Zeichnung hochladen (PNG). true bei Erfolg. */
    suspend fun putAsset(peer: MacPeer, noteId: String, name: String, bytes: ByteArray): Boolean =
        withContext(Dispatchers.IO) {
            val url = "${base(peer.host, peer.port)}/v1/asset?id=" +
                "${URLEncoder.encode(noteId, "UTF-8")}&name=${URLEncoder.encode(name, "UTF-8")}"
            // The drawing bytes are sent as the raw PUT body with type image/png.
            val req = Request.Builder().url(url)
                .header("Authorization", "Bearer ${peer.token}")
                .put(bytes.toRequestBody("image/png".toMediaType())).build()
            runCatching {
                http.newCall(req).execute().use { resp ->
                    if (resp.code == 401) throw SyncUnauthorizedException(errorMessage(401, ""))
                    // Any 2xx status counts as success. Connection errors also end as false
                    // through getOrElse.
                    resp.isSuccessful
                }
            }.getOrElse { if (it is SyncUnauthorizedException) throw it; false }
        }

    /** Werkzeugkasten-Tools des Macs; null bei einem Fehler (ausser fehlender Kopplung). */
    suspend fun tools(peer: MacPeer): ToolList? = withContext(Dispatchers.IO) {
        // Same failure policy as assets: null on every error except the 401 exception.
        runCatching {
            get<ToolList>(peer.host, peer.port, "/v1/tools", peer.token)
        }.getOrElse {
            if (it is SyncUnauthorizedException) throw it
            null
        }
    }

    // Shared by toolFile and putToolFile. putToolFile appends its own base parameter to this URL.
    private fun toolFileUrl(peer: MacPeer, slug: String, path: String) =
        "${base(peer.host, peer.port)}/v1/tool/file?slug=${URLEncoder.encode(slug, "UTF-8")}" +
            "&path=${URLEncoder.encode(path, "UTF-8")}"

    /** Eine Datei eines Tools. null, wenn der Mac sie nicht liefert oder ein Fehler auftritt. */
    suspend fun toolFile(peer: MacPeer, slug: String, path: String): ByteArray? =
        withContext(Dispatchers.IO) {
            // Failures other than 401, including connection errors, give null.
            val req = Request.Builder().url(toolFileUrl(peer, slug, path))
                .header("Authorization", "Bearer ${peer.token}").get().build()
            runCatching {
                http.newCall(req).execute().use { resp ->
                    when {
                        resp.code == 401 -> throw SyncUnauthorizedException(errorMessage(401, ""))
                        !resp.isSuccessful -> null
                        else -> resp.body?.bytes()
                    }
                }
            }.getOrElse { if (it is SyncUnauthorizedException) throw it; null }
        }

    /** Schreibt eine Datei eines Tools zurueck. Antwort: der neue Hash, null bei einem Fehler.
     *  @param base zuletzt gesehener Hash der Datei. */
    suspend fun putToolFile(peer: MacPeer, slug: String, path: String, bytes: ByteArray, base: String?): String? =
        withContext(Dispatchers.IO) {
            // A null base sends an empty "base=" parameter. The base value is appended without
            // encoding.
            val req = Request.Builder().url(toolFileUrl(peer, slug, path) + "&base=${base ?: ""}")
                .header("Authorization", "Bearer ${peer.token}")
                .put(bytes.toRequestBody(jsonType)).build()
            runCatching {
                http.newCall(req).execute().use { resp ->
                    when {
                        resp.code == 401 -> throw SyncUnauthorizedException(errorMessage(401, ""))
                        // On success the body is decoded to ToolPutResponse and its hash is
                        // returned. A decode failure is caught as well and yields null.
                        !resp.isSuccessful -> null
                        else -> json.decodeFromString<ToolPutResponse>(resp.body?.string().orEmpty()).hash
                    }
                }
            }.getOrElse { if (it is SyncUnauthorizedException) throw it; null }
        }

    /** Schickt eine Nutzer-Aenderung an den Mac. */
    suspend fun put(peer: MacPeer, request: PutRequest): PutOutcome = withContext(Dispatchers.IO) {
        // The change is sent as a JSON body with a PUT to /v1/note.
        val payload = json.encodeToString(PutRequest.serializer(), request)
        val req = Request.Builder().url(base(peer.host, peer.port) + "/v1/note")
            .header("Authorization", "Bearer ${peer.token}")
            .put(payload.toRequestBody(jsonType))
        val resp = try {
            http.newCall(req.build()).execute()
        } catch (e: IOException) {
            throw SyncUnreachableException("Mac nicht erreichbar (${e.message ?: "keine Verbindung"}).")
        }
        resp.use {
            val body = it.body?.string().orEmpty()
            // Only exactly 200 counts as written. Other 2xx codes fall through to else and throw
            // SyncException.
            when (it.code) {
                200 -> PutOutcome.Written(json.decodeFromString<PutResponse>(body).hash)
                // A 409 body carries the Mac's current hash and text, which callers receive
                // through PutOutcome.Conflict.
                409 -> {
                    val c = json.decodeFromString<ConflictResponse>(body)
                    PutOutcome.Conflict(c.hash, c.text)
                }
                // A 404 is returned as an outcome instead of an exception, so the caller can
                // handle a note the Mac does not know.
                404 -> PutOutcome.UnknownNote
                401 -> throw SyncUnauthorizedException(errorMessage(401, body))
                else -> throw SyncException(errorMessage(it.code, body))
            }
        }
    }

    /**
     * Fragt den Mac nach einem App-Update. `null`, wenn der Mac keines
     * kennt (404).
     */
    suspend fun appUpdate(peer: MacPeer): AppUpdateInfo? = withContext(Dispatchers.IO) {
        val req = Request.Builder().url(base(peer.host, peer.port) + "/v1/app/android")
            .header("Authorization", "Bearer ${peer.token}").get()
        val resp = try {
            http.newCall(req.build()).execute()
        } catch (e: IOException) {
            throw SyncUnreachableException("Mac nicht erreichbar (${e.message ?: "keine Verbindung"}).")
        }
        resp.use {
            val body = it.body?.string().orEmpty()
            // Order matters: 401 first, then 404 to null, because 404 is not successful and would
            // otherwise throw.
            when {
                it.code == 401 -> throw SyncUnauthorizedException(errorMessage(401, body))
                it.code == 404 -> null
                !it.isSuccessful -> throw SyncException(errorMessage(it.code, body))
                else -> json.decodeFromString<AppUpdateInfo>(body)
            }
        }
    }

    /**
     * Laedt die APK vom Mac, streamend mit Fortschritt (0f..1f, wenn die
     * Laenge bekannt ist). Bei einem Lese- oder Schreibfehler wird die Datei
     * geloescht und als Fehler gemeldet.
     */
    suspend fun downloadApk(peer: MacPeer, target: java.io.File, expectedSize: Long, onProgress: (Float) -> Unit) =
        withContext(Dispatchers.IO) {
            // newBuilder shares the connection pool with http but raises the read timeout to 120
            // seconds for the large streamed APK.
            val longCall = http.newBuilder().readTimeout(120, TimeUnit.SECONDS).build()
            val req = Request.Builder().url(base(peer.host, peer.port) + "/v1/app/android/apk")
                .header("Authorization", "Bearer ${peer.token}").get()
            val resp = try {
                longCall.newCall(req.build()).execute()
            } catch (e: IOException) {
                throw SyncUnreachableException("Mac nicht erreichbar (${e.message ?: "keine Verbindung"}).")
            }
            resp.use {
                // The body is not read here, because it is streamed to the file below.
                if (it.code == 401) throw SyncUnauthorizedException(errorMessage(401, ""))
                if (!it.isSuccessful) throw SyncException("Der Mac liefert die APK nicht (Fehler ${it.code}).")
                val body = it.body ?: throw SyncException("Leere Antwort vom Mac.")
                // contentLength is -1 when unknown, so expectedSize is used. If both are at most
                // 0, no progress is reported.
                val total = body.contentLength().takeIf { n -> n > 0 } ?: expectedSize
                try {
                    body.byteStream().use { input ->
                        target.outputStream().use { output ->
                            val buf = ByteArray(64 * 1024)
                            var done = 0L
                            while (true) {
                                val n = input.read(buf)
                                if (n < 0) break
                                output.write(buf, 0, n)
                                done += n
                                // Example: with total 10,000,000 and done 2,500,000, progress is
                                // 0.25. coerceIn caps the value at 1 if more bytes arrive than
                                // announced.
                                if (total > 0) onProgress((done.toFloat() / total).coerceIn(0f, 1f))
                            }
                        }
                    }
                } catch (e: IOException) {
                    // The partial file is removed so that no truncated APK remains. Failing to
                    // open the target file is also an IOException and is handled here.
                    target.delete()
                    throw SyncException("Download abgebrochen (${e.message ?: "Verbindung weg"}).")
                }
            }
        }

    // Sends the commit request as JSON. As in unpair, the token is attached only when present.
    suspend fun commit(peer: MacPeer, request: CommitRequest) = withContext(Dispatchers.IO) {
        val payload = json.encodeToString(CommitRequest.serializer(), request)
        val req = Request.Builder().url(base(peer.host, peer.port) + "/v1/commit")
            .post(payload.toRequestBody(jsonType))
        peer.token?.let { req.header("Authorization", "Bearer $it") }
        val resp = try {
            http.newCall(req.build()).execute()
        } catch (e: IOException) {
            throw SyncUnreachableException("Mac nicht erreichbar (${e.message ?: "keine Verbindung"}).")
        }
        resp.use {
            val body = it.body?.string().orEmpty()
            if (it.code == 401) throw SyncUnauthorizedException(errorMessage(401, body))
            // A successful response body is read but not decoded. The call returns Unit.
            if (!it.isSuccessful) throw SyncException(errorMessage(it.code, body))
        }
    }
}
