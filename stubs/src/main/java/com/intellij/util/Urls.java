// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Makes {@link Url}s from their parts or their text.
 */
public final class Urls {
  private static final Pattern URL_PATTERN = Pattern.compile("^([a-zA-Z][a-zA-Z0-9+.\\-]*):(//)?([^/?#]*)?([^?#]*)(.*)$");

  private Urls() {
  }

  @NotNull
  public static Url newUri(@Nullable String scheme, @NotNull String path) {
    return new UrlImpl(scheme, null, path, null);
  }

  @NotNull
  public static Url newUrl(@NotNull String scheme, @NotNull String authority, @Nullable String path) {
    return new UrlImpl(scheme, authority, path, null);
  }

  @NotNull
  public static Url newLocalFileUrl(@NotNull String path) {
    return new LocalFileUrl(path.replace('\\', '/'));
  }

  /**
   * A URL that could not be parsed: kept as a path.
   */
  @NotNull
  public static Url newUnparsable(@NotNull String url) {
    return new UrlImpl(null, null, url, null);
  }

  /**
   * The URL of the text: with a scheme when it has one, else a local file URL.
   */
  @NotNull
  public static Url newFromIdea(@NotNull CharSequence url) {
    Url result = parse(url.toString(), true);
    return result == null ? newUnparsable(url.toString()) : result;
  }

  /**
   * The URL of the text; text without a scheme is a local file path when {@code asLocalIfNoScheme}, else null.
   */
  @Nullable
  public static Url parse(@NotNull String url, boolean asLocalIfNoScheme) {
    if (url.isEmpty()) return null;
    Matcher matcher = URL_PATTERN.matcher(url);
    // a drive letter ("C:/dir") is a path, not a scheme
    if (!matcher.matches() || (matcher.group(1).length() == 1 && matcher.group(2) == null)) {
      return asLocalIfNoScheme ? newLocalFileUrl(url) : null;
    }
    String scheme = matcher.group(1);
    String authority = matcher.group(2) == null ? null : matcher.group(3);
    String path = matcher.group(2) == null ? matcher.group(3) + matcher.group(4) : matcher.group(4);
    if ("file".equals(scheme)) {
      return newLocalFileUrl(path);
    }
    return new UrlImpl(scheme, authority, path, matcher.group(5));
  }
}
