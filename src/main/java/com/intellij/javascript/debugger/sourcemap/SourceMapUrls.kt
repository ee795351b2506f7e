package com.intellij.javascript.debugger.sourcemap

import com.intellij.openapi.util.text.StringUtil
import com.intellij.util.Url
import com.intellij.util.Urls
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.charset.StandardCharsets
import java.nio.file.Path

/**
 * Bytes read from the end of the file; a comment further up than this is not found.
 */
private const val TAIL_LENGTH = 4096
private val SOURCE_MAPPING_URL_PREFIXES = arrayOf("//# sourceMappingURL=", "//@ sourceMappingURL=")

/**
 * The URL of the source map a generated script names in its last "//# sourceMappingURL=" comment, as written there;
 * null when the script names none or can't be read. Only the end of the file is read.
 */
internal fun getSourceMapUrl(file: Path): String? {
  val tail = try {
    RandomAccessFile(file.toFile(), "r").use {
      val length = it.length()
      // A file shorter than the tail is read whole.
      val start = Math.max(0, length - TAIL_LENGTH)
      val bytes = ByteArray((length - start).toInt())
      it.seek(start)
      it.readFully(bytes)
      // The tail may start inside a multi-byte character; only the first line can be spoiled by
      // that.
      String(bytes, StandardCharsets.UTF_8)
    }
  }
  catch (e: IOException) {
    return null
  }

  // From the last line up, so the last comment wins.
  for (line in tail.lines().asReversed()) {
    val trimmed = line.trim()
    for (prefix in SOURCE_MAPPING_URL_PREFIXES) {
      if (trimmed.startsWith(prefix)) {
        // An empty URL after the prefix gives null.
        return StringUtil.nullize(trimmed.substring(prefix.length).trim())
      }
    }
  }
  return null
}

/**
 * The URL of a source map as a script names it, made absolute: a path ("/maps/app.js.map") is on the server of the
 * script, a relative one ("app.js.map", "../maps/app.js.map") is next to the script.
 *
 * @param fallbackDevelopmentServer the URL of the script
 */
internal fun canonicalizeUrl(url: String, fallbackDevelopmentServer: Url): Url {
  // Absolute and data URLs are kept; one that doesn't parse stays as written.
  if (url.contains("://") || url.startsWith("data:")) {
    return Urls.parse(url, false) ?: Urls.newUnparsable(url)
  }

  val path = if (url.startsWith('/')) {
    url
  }
  else {
    val scriptPath = fallbackDevelopmentServer.path
    scriptPath.substring(0, scriptPath.lastIndexOf('/') + 1) + url
  }
  val normalizedPath = normalizePath(path)
  val scheme = fallbackDevelopmentServer.scheme
  val authority = fallbackDevelopmentServer.authority
  // A script URL without scheme or authority is taken as a local file.
  return if (scheme == null || authority == null) Urls.newLocalFileUrl(normalizedPath) else Urls.newUrl(scheme, authority, normalizedPath)
}

/**
 * Drops the "." parts of the path and the parts its ".." parts go back over: "/a/./b/../c.map" gives "/a/c.map".
 */
private fun normalizePath(path: String): String {
  val parts = ArrayList<String>()
  // Empty parts are dropped, so "//" collapses and the result always starts with "/" and never
  // ends with one.
  for (part in path.split('/')) {
    when (part) {
      "", "." -> {
      }
      ".." -> if (parts.isNotEmpty()) parts.removeAt(parts.size - 1)
      else -> parts.add(part)
    }
  }
  return parts.joinToString("/", prefix = "/")
}
