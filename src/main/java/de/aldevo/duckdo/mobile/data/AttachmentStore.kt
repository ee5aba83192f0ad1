package de.aldevo.duckdo.mobile.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import de.aldevo.duckdo.mobile.core.Embeds
import java.io.File

/**
 * Der Anhangordner: Handschrift-PNGs und sonstige flache Dateien.
 * Der Name muss den File-Contract halten ([Embeds.isSafeName]); dekodierte Bilder werden
 * gecacht (geleert, sobald mehr als 20 Einträge darin liegen).
 */
class AttachmentStore(private val root: File) {
  /**
   * The folder is created up front so the first write finds its directory.
   */
  init {
    root.mkdirs()
  }

  private val decoded = HashMap<String, Bitmap>()

  /** Auflösung eines Anhangnamens auf eine Datei — innerhalb des Wurzelordners. */
  fun file(name: String): File? = if (Embeds.isSafeName(name)) File(root, name) else null

  fun exists(name: String): Boolean = file(name)?.exists() == true

  /** Die Datei als Bytes — null bei unsicherem oder fehlendem Namen. */
  fun read(name: String): ByteArray? = file(name)?.takeIf { it.exists() }?.readBytes()

  /**
   * Schreibt einen Anhang exklusiv: existiert der Name schon, bleibt die vorhandene
   * Datei unangetastet (`true`). Geschrieben wird per Temp-Datei + Rename.
   */
  fun write(name: String, bytes: ByteArray): Boolean {
    val target = file(name) ?: return false
    // An existing name counts as success; its content is not compared with bytes.
    if (target.exists()) return true
    // The temp file sits in the same folder as the target, so the rename stays within one
    // directory.
    val tmp = File(root, "$name.tmp")
    return try {
      tmp.writeBytes(bytes)
      if (!tmp.renameTo(target)) {
        target.writeBytes(bytes)
        tmp.delete()
      }
      true
    } catch (t: Throwable) {
      false
    }
  }

  /**
   * Das neue Handschriftblatt als PNG-Datei; belegte Namen bekommen ein Suffix "-n".
   * null, wenn nach 100 Versuchen kein freier Name gefunden wurde oder das Schreiben scheitert.
   */
  fun writeHandwriting(png: ByteArray): String? {
    // The first attempt uses no suffix, then "-1" to "-99".
    for (attempt in 0..99) {
      val name = Embeds.handwritingName(suffix = if (attempt == 0) "" else "-$attempt")
      if (exists(name)) continue
      // A failed write returns null at once instead of trying the next suffix.
      return if (write(name, png)) name else null
    }
    return null
  }

  /** Größenbeschränkt dekodiertes Bild zum Namen — unsichere Namen liefern null. */
  fun bitmap(name: String, maxWidth: Int): Bitmap? {
    val target = file(name) ?: return null
    if (!target.exists()) return null
    // The key holds path, modification time and width, so a rewritten file or a different width
    // never hits an old entry.
    val key = "${target.absolutePath}|${target.lastModified()}|$maxWidth"
    decoded[key]?.let { return it }
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(target.absolutePath, bounds)
    // A non-positive width means the file could not be read as an image.
    if (bounds.outWidth <= 0) return null
    var sample = 1
    // Halves in powers of two until the width is at most twice maxWidth, capped at 16. Example:
    // 4000 px at maxWidth 500 gives sample 4, so 1000 px.
    while (bounds.outWidth / sample > maxWidth * 2 && sample < 16) sample *= 2
    val options = BitmapFactory.Options().apply { inSampleSize = sample }
    val bitmap = BitmapFactory.decodeFile(target.absolutePath, options) ?: return null
    // The whole cache is emptied when it holds more than 20 entries, so it never exceeds 21.
    if (decoded.size > 20) decoded.clear()
    decoded[key] = bitmap
    return bitmap
  }
}
