package com.intellij.javascript.debugger

/**
 * Percent-encoding of URL characters (RFC 3986): the unreserved characters and the delimiters that may stand in a
 * path are safe, any other character is written as the "%XX" escapes of its UTF-8 bytes.
 */
internal object CharPercentEscaper {
  private const val SAFE_PUNCTUATION = "-._~!$&'()*+,;=:@"
  private val HEX_DIGITS = "0123456789ABCDEF".toCharArray()

  fun isSafe(c: Char): Boolean {
    // Only ASCII letters and digits are matched, so a non-ASCII letter such as 'é' is not safe and
    // gets escaped.
    return (c in 'a'..'z') || (c in 'A'..'Z') || (c in '0'..'9') || SAFE_PUNCTUATION.indexOf(c) != -1
  }

  /**
   * Appends the escapes of the code point, e.g. "%C3%A9" for 'é'.
   */
  fun escape(codePoint: Int, builder: StringBuilder) {
    val bytes = String(Character.toChars(codePoint)).toByteArray(Charsets.UTF_8)
    for (b in bytes) {
      // Masks the sign away: the byte 0xC3 is -61 as a Byte, 195 after the mask, and is written
      // "C3".
      val value = b.toInt() and 0xFF
      builder.append('%').append(HEX_DIGITS[value shr 4]).append(HEX_DIGITS[value and 0xF])
    }
  }
}
