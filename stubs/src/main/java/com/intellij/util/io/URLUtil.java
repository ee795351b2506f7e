// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util.io;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Pattern;

public final class URLUtil {
  public static final Pattern URL_PATTERN = Pattern.compile("\\b(mailto:|(news|(ht|f)tp(s?))://|((?<![\\p{L}0-9_.])(www\\.)))[-A-Za-z0-9+$&@#/%?=~_|!:,.;]*[-A-Za-z0-9+$&@#/%=~_|]");

  private URLUtil() {
  }

  /**
   * A quick check before matching {@link #URL_PATTERN}.
   */
  public static boolean canContainUrl(@NotNull String text) {
    return text.contains("mailto:") || text.contains("://") || text.contains("www.");
  }

  /**
   * Encodes like JavaScript's encodeURIComponent.
   */
  @NotNull
  public static String encodeURIComponent(@NotNull String s) {
    try {
      return URLEncoder.encode(s, "UTF-8")
        .replace("+", "%20")
        .replace("%21", "!")
        .replace("%27", "'")
        .replace("%28", "(")
        .replace("%29", ")")
        .replace("%7E", "~");
    }
    catch (UnsupportedEncodingException e) {
      return s;
    }
  }

  @NotNull
  public static String decode(@NotNull String string) {
    return URLDecoder.decode(string.replace("+", "%2B"), StandardCharsets.UTF_8);
  }

  /**
   * The bytes of a "data:[type][;base64],data" URI; null when it is not one.
   */
  public static byte @Nullable [] getBytesFromDataUri(@NotNull String dataUrl) {
    String uri = dataUrl.trim();
    if (uri.length() > 1 && (uri.charAt(0) == '"' || uri.charAt(0) == '\'') && uri.charAt(uri.length() - 1) == uri.charAt(0)) {
      uri = uri.substring(1, uri.length() - 1);
    }
    if (!uri.regionMatches(true, 0, "data:", 0, 5)) return null;
    int comma = uri.indexOf(',');
    if (comma < 0) return null;
    String header = uri.substring(5, comma);
    String data = uri.substring(comma + 1);
    try {
      if (header.toLowerCase().endsWith(";base64")) {
        return Base64.getMimeDecoder().decode(data);
      }
      return URLDecoder.decode(data, StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8);
    }
    catch (IllegalArgumentException e) {
      return null;
    }
  }
}
