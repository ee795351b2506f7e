// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

/**
 * A URL with a scheme: {@code scheme://authority/path?query#fragment}, or {@code scheme:path} without an authority.
 */
public final class UrlImpl implements Url {
  /**
   * Holds the parts of a URL and rebuilds its text from them on request, writing "//" after the
   * scheme when there is an authority or the scheme is file.
   */
  private final String myScheme;
  private final String myAuthority;
  private final String myPath;
  private final String myParameters;

  public UrlImpl(@Nullable String scheme, @Nullable String authority, @Nullable String path, @Nullable String parameters) {
    myScheme = scheme;
    myAuthority = authority;
    myPath = path == null ? "" : path;
    myParameters = parameters == null || parameters.isEmpty() ? null : parameters;
  }

  @NotNull
  @Override
  public String getPath() {
    return myPath;
  }

  @Override
  public boolean isInLocalFileSystem() {
    return "file".equals(myScheme);
  }

  @NotNull
  @Override
  public String toDecodedForm() {
    return toString(URLDecoder.decode(myPath.replace("+", "%2B"), StandardCharsets.UTF_8));
  }

  @NotNull
  @Override
  public String toExternalForm() {
    return toString(myPath);
  }

  @NotNull
  private String toString(@NotNull String path) {
    StringBuilder builder = new StringBuilder();
    if (myScheme != null) {
      builder.append(myScheme).append(':');
      if (myAuthority != null || "file".equals(myScheme)) builder.append("//");
    }
    if (myAuthority != null) builder.append(myAuthority);
    builder.append(path);
    if (myParameters != null) builder.append(myParameters);
    return builder.toString();
  }

  @Nullable
  @Override
  public String getScheme() {
    return myScheme;
  }

  @Nullable
  @Override
  public String getAuthority() {
    return myAuthority;
  }

  @Nullable
  @Override
  public String getParameters() {
    return myParameters;
  }

  @NotNull
  @Override
  public Url trimParameters() {
    return myParameters == null ? this : new UrlImpl(myScheme, myAuthority, myPath, null);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof UrlImpl)) return false;
    UrlImpl url = (UrlImpl)o;
    return Objects.equals(myScheme, url.myScheme) && Objects.equals(myAuthority, url.myAuthority) &&
           myPath.equals(url.myPath) && Objects.equals(myParameters, url.myParameters);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myScheme, myAuthority, myPath, myParameters);
  }

  @Override
  public String toString() {
    return toExternalForm();
  }
}
