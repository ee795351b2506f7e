// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.util;

/**
 * Unchecked here, unlike the platform's, which extends Exception.
 */
public class InvalidDataException extends RuntimeException {
  public InvalidDataException() {
  }

  public InvalidDataException(String message) {
    super(message);
  }
}
