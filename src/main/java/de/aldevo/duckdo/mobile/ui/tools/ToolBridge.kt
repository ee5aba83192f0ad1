/*
 * Connects JavaScript running in a tool's WebView to Android-side storage and notes. The script
 * built in the companion defines window.duckdoo, whose methods send an id, a method name and a
 * JSON params string to call through the interface named INTERFACE. call moves the work onto the
 * main thread, handle dispatches by method name, and the result or error message returns through
 * window.__duckdooReply, which settles the matching pending promise. Store methods are scoped to
 * the tool's slug and a validated key, and notes methods first check the tool's declared
 * permissions. Replies reach the page only while webView is set.
 */
package de.aldevo.duckdo.mobile.ui.tools

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import de.aldevo.duckdo.mobile.core.ToolPaths
import de.aldevo.duckdo.mobile.data.ToolStore
import de.aldevo.duckdo.mobile.sync.ToolEntry
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Die Android-Seite der `window.duckdoo`-Bridge.
 */
class ToolBridge(
    private val tool: ToolEntry,
    private val store: ToolStore,
    private val notes: ToolNotes,
    private val onStoreChanged: () -> Unit,
) {
    /**
     * Only parseToJsonElement is used on this instance, for request params and stored values.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * JavascriptInterface methods run on a WebView background thread, while evaluateJavascript
     * must run on the UI thread, so every request is posted here.
     */
    private val main = Handler(Looper.getMainLooper())

    /** Ziel der Antworten; ohne WebView gehen sie verloren. */
    var webView: WebView? = null

    @JavascriptInterface
    fun call(id: String, method: String, params: String) {
        // Requests run one after another on the main thread in the order they were posted,
        // including the store and notes calls.
        main.post {
            val result = runCatching {
                // Params that are valid JSON but not an object, such as "[]" or "5", become an
                // empty object, so handlers fail on missing keys; unparseable text throws and
                // becomes an error reply.
                val payload = json.parseToJsonElement(params) as? JsonObject ?: JsonObject(emptyMap())
                handle(method, payload)
            }
            // On success the message is the result's JSON text; on failure the exception message
            // is encoded as a JSON string, e.g. "Berechtigung fehlt: x" becomes a quoted literal
            // that the script wraps in an Error.
            val (ok, message) = result.fold(
                onSuccess = { true to it.toString() },
                onFailure = { false to JsonPrimitive(it.message ?: "Fehler").toString() },
            )
            // The id is quoted as a JSON string, giving e.g. window.__duckdooReply("3", true,
            // {"a":1}); with no webView the reply is dropped and the promise stays pending.
            webView?.evaluateJavascript("window.__duckdooReply(${JsonPrimitive(id)}, $ok, $message)", null)
        }
    }

    /** Fehlende Berechtigung erklärt, wie sie zu geben ist. */
    private fun need(permission: String) {
        // notes.read guards list, read, search and open; notes.write guards append and toggle.
        if (!tool.permissions.contains(permission)) {
            error("Berechtigung fehlt: $permission in tool.json eintragen")
        }
    }

    /**
     * Only string primitives count: a number such as 5 or a JSON null (whose isString is false)
     * yields null.
     */
    private fun str(payload: JsonObject, key: String): String? =
        (payload[key] as? JsonPrimitive)?.let { if (it.isString) it.content else null }

    private fun handle(method: String, p: JsonObject): JsonElement = when (method) {
        "store.get" -> {
            val bytes = store.read(tool.slug, ToolPaths.dataPath(key(p)))
            // Stored bytes are parsed back into JSON; a missing entry answers JsonNull, which the
            // page receives as null.
            bytes?.let { json.parseToJsonElement(String(it, Charsets.UTF_8)) } ?: JsonNull
        }
        "store.set" -> {
            // An explicit JSON null is present and is stored as "null"; a value of undefined is
            // dropped by JSON.stringify in the script, so the key is missing and this errors.
            val value = p["value"] ?: error("Parameter fehlt oder falsch: value")
            store.write(tool.slug, ToolPaths.dataPath(key(p)), value.toString().toByteArray(Charsets.UTF_8))
            // Runs only after successful writes or deletes, never after reads.
            onStoreChanged()
            JsonPrimitive(true)
        }
        "store.remove" -> {
            store.delete(tool.slug, ToolPaths.dataPath(key(p)))
            onStoreChanged()
            JsonPrimitive(true)
        }
        "store.list" -> buildJsonArray {
            store.localPaths(tool.slug)
                .filter(ToolPaths::isWritable)
                .sorted()
                .forEach { add(it.removePrefix("data/").removeSuffix(".json")) }
        }
        "notes.list" -> {
            need("notes.read")
            buildJsonArray {
                notes.list().forEach { note ->
                    add(buildJsonObject {
                        put("id", note.id); put("title", note.title); put("kind", note.kind); put("path", note.id)
                    })
                }
            }
        }
        "notes.read" -> {
            need("notes.read")
            val id = str(p, "id") ?: error("Parameter fehlt oder falsch: id")
            // A null from notes.read becomes a not-found error.
            val (title, lines) = notes.read(id) ?: error("Notiz nicht gefunden: $id")
            buildJsonObject {
                put("id", id); put("title", title); put("lines", JsonArray(lines.map(::JsonPrimitive)))
            }
        }
        "notes.search" -> {
            need("notes.read")
            // Accepts "query" first, then "text", which is the key the script sends.
            val query = str(p, "query") ?: str(p, "text") ?: error("Parameter fehlt oder falsch: text")
            buildJsonArray {
                notes.search(query).forEach { hit ->
                    add(buildJsonObject {
                        put("id", hit.id); put("title", hit.title); put("lineIndex", hit.lineIndex); put("line", hit.line)
                    })
                }
            }
        }
        "notes.open" -> {
            need("notes.read")
            notes.open(str(p, "id") ?: error("Parameter fehlt oder falsch: id"))
            JsonPrimitive(true)
        }
        "notes.append" -> {
            need("notes.write")
            val id = str(p, "id") ?: error("Parameter fehlt oder falsch: id")
            // Each element must be a primitive, since jsonPrimitive throws on objects or arrays.
            // Blank entries are dropped, e.g. ["a", " ", ""] becomes ["a"], and if none are left
            // the call fails.
            val lines = (p["lines"] as? JsonArray)?.mapNotNull { el ->
                el.jsonPrimitive.content.takeIf { it.isNotBlank() }
            }?.takeIf { it.isNotEmpty() } ?: error("Parameter fehlt oder falsch: lines")
            if (!notes.append(id, lines)) error("Notiz nicht gefunden: $id")
            JsonPrimitive(true)
        }
        "notes.toggle" -> {
            need("notes.write")
            val id = str(p, "id") ?: error("Parameter fehlt oder falsch: id")
            // A value that is not an integer, such as 2.5, fails here.
            val lineIndex = (p["lineIndex"] as? JsonPrimitive)?.intOrNull
                ?: error("Parameter fehlt oder falsch: lineIndex/expectedLine")
            val expected = str(p, "expecting") ?: str(p, "expectedLine")
                ?: error("Parameter fehlt oder falsch: lineIndex/expectedLine")
            // null means an unknown note, false means the line no longer matches and nothing was
            // written.
            val toggled = notes.toggle(id, lineIndex, expected) ?: error("Notiz nicht gefunden: $id")
            if (!toggled) error("Zeile hat sich geändert — nicht geschrieben")
            JsonPrimitive(true)
        }
        // Auf Android gibt es keine Befehle; der Aufruf wird abgelehnt.
        "shell.run" -> error("Befehle gibt es nur am Mac")
        else -> error("Parameter fehlt oder falsch: unbekannte Methode $method")
    }

    /**
     * Every store method resolves its key here, so an invalid or missing key fails before
     * ToolPaths builds a path.
     */
    private fun key(p: JsonObject): String {
        val key = str(p, "key")
        if (key != null && ToolPaths.isSafeKey(key)) return key
        error("Ungültiger Schlüssel (erlaubt: A–Z, a–z, 0–9, _ -, max. 64)")
    }

    companion object {
        /**
         * The bridge object must be registered under this name, since the generated script calls
         * it directly.
         */
        const val INTERFACE = "DuckDooAndroid"

        /** Baut das Skript, das `window.duckdoo` bereitstellt, gefolgt vom Theme-Skript. */
        fun script(tool: ToolEntry, theme: String): String {
            // Name and slug are inserted as JSON string literals, so quotes in them stay escaped
            // inside the script; the theme script follows the bridge setup, so it runs after
            // window.duckdoo exists.
            val name = JsonPrimitive(tool.name)
            val slug = JsonPrimitive(tool.slug)
            return """
            (() => {
              let seq = 0; const pending = {};
              window.__duckdooReply = (id, ok, payload) => {
                const p = pending[id]; if (!p) return; delete pending[id];
                ok ? p.resolve(payload) : p.reject(new Error(payload));
              };
              const call = (method, params) => new Promise((resolve, reject) => {
                const id = String(++seq); pending[id] = { resolve, reject };
                $INTERFACE.call(id, method, JSON.stringify(params || {}));
              });
              window.duckdoo = {
                tool: { name: $name, slug: $slug, folder: '' },
                theme: {},
                store: {
                  get: (key) => call('store.get', { key }),
                  set: (key, value) => call('store.set', { key, value }),
                  remove: (key) => call('store.remove', { key }),
                  list: () => call('store.list', {})
                },
                notes: {
                  list: () => call('notes.list', {}),
                  read: (id) => call('notes.read', { id }),
                  search: (text) => call('notes.search', { text }),
                  open: (id) => call('notes.open', { id }),
                  append: (id, lines) => call('notes.append', { id, lines: Array.isArray(lines) ? lines : [String(lines)] }),
                  toggle: (id, lineIndex, expectedLine) => call('notes.toggle', { id, lineIndex, expectedLine })
                },
                shell: { run: (command, opts) => call('shell.run', Object.assign({ command }, opts || {})) }
              };
            })();
            $theme
            """.trimIndent()
        }
    }
}
