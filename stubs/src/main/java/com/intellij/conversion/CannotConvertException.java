// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.conversion;

public class CannotConvertException extends Exception {
  public CannotConvertException(String message) {
    super(message);
  }

  public CannotConvertException(String message, Throwable cause) {
    super(message, cause);
  }
}
