/*
 * Builds regular expressions that match script URLs for a breakpoint location, and tests input
 * against them. createUrlRegExp picks one of three shapes: an anchored path when the URL has no
 * scheme; scheme, authority, an optional directory and an optional file name for a non-local
 * index.* file; or else the full path or just a slash and the file name, unanchored. All URL text
 * goes through escapePath, and each pattern ends with PATTERN_PARAMETERS_POSTFIX.
 */
package com.intellij.javascript.debugger

import com.intellij.util.LocalFileUrl
import com.intellij.util.PathUtilRt
import org.jetbrains.debugger.Location
import java.util.regex.Pattern
import java.util.regex.PatternSyntaxException

/**
 * Allows an optional trailing part starting with ;, ?, # or ! before the end of input.
 */
const val PATTERN_PARAMETERS_POSTFIX = "([;?#!].*)?$"

const val DIRECT_SLASH_OR_DISK_LETTER = "(?:(?:file:\\/\\/)?\\/|(?:[\\w]:))"

const val SLASH = "[\\/|\\\\]"
const val ESCAPED_SLASH = "[/\\\\]"

internal fun createUrlRegExp(location: Location, useCaseSensitiveUrl: Boolean): String {
  val builder = StringBuilder()
  val url = location.url

  val scheme = url.scheme
  if (scheme == null) {
    builder.append('^')
    escapePath(url is LocalFileUrl, builder, url.path, useCaseSensitiveUrl = useCaseSensitiveUrl)
  }
  else {
    var filename = PathUtilRt.getFileName(url.path)
    if (filename.startsWith("index.") && !url.isInLocalFileSystem()) {
      builder.append('^')

      builder.append(scheme).append("://")

      escapePath(false, builder, url.authority!!, useCaseSensitiveUrl = useCaseSensitiveUrl)

      builder.append('/')

      // the directory part is optional, so the index file may also be addressed without it
      val dirLength = url.path.length - filename.length
      // For path "/app/index.js", the file name is "index.js" and dirLength is 5, so characters 1
      // to 4, "app/", are escaped as the first alternative.
      if (dirLength > 0) {
        builder.append('(')
        escapePath(false, builder, url.path, 1, dirLength, useCaseSensitiveUrl)
        // The second alternative accepts any run of characters without dots, semicolons, question
        // marks or hashes in place of the exact directory.
        builder.append('|').append("[^.;?#]+")
        builder.append(')').append('?')
      }

      builder.append('(')
      escapePath(false, builder, filename, useCaseSensitiveUrl = useCaseSensitiveUrl)
      builder.append(')').append('?')
    }
    else {
      // Without a known script, only a slash and the file name are matched, case-insensitively
      // unless asked otherwise; with a script, the full path is matched and case always counts.
      val detailed = location.script != null
      if (!detailed) {
        builder.append(ESCAPED_SLASH)
      }
      escapePath(false, builder, if (detailed) url.path else filename, useCaseSensitiveUrl = detailed || useCaseSensitiveUrl)
    }
  }
  builder.append(PATTERN_PARAMETERS_POSTFIX)
  return builder.toString()
}

// Appends the given part of the url as a regular expression, also matching percent-encoded and (optionally) other-case forms
fun escapePath(backslashAware: Boolean, builder: StringBuilder, encodedUrl: String, start: Int = 0, end: Int = encodedUrl.length, useCaseSensitiveUrl: Boolean = true) {
  var c: Char
  for (i in start until end) {
    c = encodedUrl.get(i)
    if (backslashAware && c == '\\') {
      builder.append(ESCAPED_SLASH)
    }
    else if (c == '/') {
      if (backslashAware) {
        builder.append(ESCAPED_SLASH)
      }
      else {
        builder.append(c)
      }
    }
    else if (".?*+^\$[](){}|-\\".indexOf(c) != -1) {
      builder.append('\\').append(c)
    }
    else {
      if (!useCaseSensitiveUrl && Character.isLetter(c)) {
        val upperCasedChar = Character.toUpperCase(c)
        val lowerCasedChar = Character.toLowerCase(c)
        // A letter with two distinct cases matches either case, e.g. 'a' gives [aA]; if the
        // escaper does not treat it as safe, its percent-encoded form is also allowed.
        if (upperCasedChar != lowerCasedChar) {
          if (CharPercentEscaper.isSafe(c)) {
            builder.append('[').append(lowerCasedChar).append(upperCasedChar).append(']')
            continue
          }

          builder.append('(').append(lowerCasedChar).append('|').append(upperCasedChar).append('|')
          CharPercentEscaper.escape(encodedUrl.codePointAt(i), builder)
          builder.append(')')
          continue
        }
      }

      // Characters not treated as safe match either literally or in their percent-encoded form.
      if (!CharPercentEscaper.isSafe(c)) {
        builder.append('(').append(c).append('|')
        CharPercentEscaper.escape(encodedUrl.codePointAt(i), builder)
        builder.append(')')
      }
      else {
        builder.append(c)
      }
    }
  }
}

fun match(regExp: String, input: String): Boolean {
  try {
    // find() matches anywhere in the input, so patterns without '^' match a URL that ends with the
    // given path.
    return Pattern.compile(regExp).matcher(input).find();
  }
  catch (e: PatternSyntaxException) {
    LOG.error(e);
    return false;
  }
}
