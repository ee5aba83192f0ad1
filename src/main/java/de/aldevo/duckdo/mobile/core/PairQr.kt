/*
 * Turns scanned pairing text into a Payload. It returns null on a wrong prefix, a version other
 * than "1", a missing or non-numeric port, an empty code or no hosts.
 */
package de.aldevo.duckdo.mobile.core

import java.net.URLDecoder

/**
 * Der QR-Code encodiert
 *   duckdo://pair?v=1&c=<code>&p=<port>&h=<ip,ip>&n=<name, urlencoded>
 */
object PairQr {

    data class Payload(val code: String, val port: Int, val name: String, val hosts: List<String>)

    fun parse(text: String): Payload? {
        if (!text.startsWith("duckdo://pair?")) return null
        /**
         * Each pair is split at its first '=', so values may contain '='. Pairs without a key are
         * dropped, and for duplicate keys the last one wins.
         */
        val q = text.removePrefix("duckdo://pair?").split("&").mapNotNull { kv ->
            val i = kv.indexOf('=')
            if (i <= 0) null else kv.substring(0, i) to kv.substring(i + 1)
        }.toMap()
        if (q["v"] != "1") return null
        val code = q["c"].orEmpty()
        val port = q["p"]?.toIntOrNull() ?: return null
        val hosts = q["h"].orEmpty().split(",").filter { it.isNotBlank() }
        if (code.isEmpty() || hosts.isEmpty()) return null
        /**
         * Only the name is URL-decoded. A missing or undecodable name becomes "".
         */
        val name = q["n"]?.let { runCatching { URLDecoder.decode(it, "UTF-8") }.getOrDefault("") } ?: ""
        return Payload(code, port, name, hosts)
    }
}
