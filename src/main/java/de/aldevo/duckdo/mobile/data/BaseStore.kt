package de.aldevo.duckdo.mobile.data

import java.io.File
import java.net.URLEncoder

/**
 * Datei-Ablage der Notiz-Rohfassungen: je Notiz eine
 * `URLEncoder.encode(id).md`-Datei im Wurzelordner, geschrieben per
 * Temp-Datei + Rename; `read` liefert `null` für unbekannte IDs.
 */
class BaseStore(private val root: File) {
  init {
    root.mkdirs()
  }

  /**
   * URL-encoding keeps characters such as "/" out of the file name, so "a/b" is stored as
   * "a%2Fb.md".
   */
  private fun fileFor(id: String): File = File(root, "${URLEncoder.encode(id, "UTF-8")}.md")

  fun read(id: String): String? = fileFor(id).let { if (it.exists()) it.readText() else null }

  fun write(id: String, text: String) {
    val target = fileFor(id)
    // The temp file lies next to the target, so the rename does not cross directories.
    val tmp = File(root, "${target.name}.tmp")
    tmp.writeText(text)
    // renameTo ist innerhalb desselben Verzeichnisses atomar; schlägt es fehl,
    // wird der Text direkt, ohne Atomarität, in die Zieldatei geschrieben.
    if (!tmp.renameTo(target)) {
      target.writeText(text)
      tmp.delete()
    }
  }

  fun delete(id: String) {
    fileFor(id).delete()
  }
}
