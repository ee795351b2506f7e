// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util.text;

import org.jetbrains.annotations.NotNull;

import java.util.Enumeration;

/**
 * Splits a string into tokens at delimiter characters; the delimiters are tokens too when asked.
 */
public class StringTokenizer implements Enumeration<String> {
  private final java.util.StringTokenizer myTokenizer;

  public StringTokenizer(@NotNull String str, @NotNull String delim) {
    myTokenizer = new java.util.StringTokenizer(str, delim);
  }

  public StringTokenizer(@NotNull String str, @NotNull String delim, boolean returnDelims) {
    myTokenizer = new java.util.StringTokenizer(str, delim, returnDelims);
  }

  public boolean hasMoreTokens() {
    return myTokenizer.hasMoreTokens();
  }

  @NotNull
  public String nextToken() {
    return myTokenizer.nextToken();
  }

  @Override
  public boolean hasMoreElements() {
    return hasMoreTokens();
  }

  @Override
  public String nextElement() {
    return nextToken();
  }
}
