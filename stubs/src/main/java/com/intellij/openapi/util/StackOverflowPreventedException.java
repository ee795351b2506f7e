// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.util;

/**
 * Thrown where a computation would recurse without end.
 */
public class StackOverflowPreventedException extends RuntimeException {
  public StackOverflowPreventedException(String message) {
    super(message);
  }
}
